package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.os.UserManager;

/**
 * Chooses between credential-encrypted and device-protected storage contexts.
 */
public final class OursStorage {
    private OursStorage() {}

    /**
     * Resolves a credential-encrypted Context from any starting context.
     * Null = no credential-encrypted context is available.
     */
    public static Context personal(Context ctx) {
        if (ctx == null) return null;
        // A context that is not device-protected already uses credential-encrypted storage and is
        // returned as is.
        if (!ctx.isDeviceProtectedStorage()) return ctx;
        // Otherwise the SystemCe context is used, and only if it is not device-protected; anything
        // else gives null.
        final Context app = SystemCe.context(ctx);
        if (app != null && !app.isDeviceProtectedStorage()) return app;
        return null;
    }

    /** The device-protected view of any starting context. */
    public static Context device(Context ctx) {
        // Null, or an already device-protected context, is returned unchanged.
        return ctx == null || ctx.isDeviceProtectedStorage() ? ctx : ctx.createDeviceProtectedStorageContext();
    }

    /** Whether the given context already uses device-protected storage. */
    public static boolean stockIsDevice(Context ctx) {
        return ctx != null && ctx.isDeviceProtectedStorage();
    }

    /** Whether the user is unlocked, so credential-encrypted storage is available. */
    public static boolean unlocked(Context ctx) {
        if (ctx == null) return false;
        // Any runtime failure while querying the user state counts as locked.
        try {
            UserManager um = ctx.getSystemService(UserManager.class);
            return um != null && um.isUserUnlocked();
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /** Flavour name for diagnostics. */
    public static String flavour() {
        return "app";
    }
}
