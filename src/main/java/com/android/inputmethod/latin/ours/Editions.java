package com.android.inputmethod.latin.ours;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * OURs editions: several installed apps of the same family, of which exactly ONE
 * runs the keyboard: the system's default keyboard when it is an edition,
 * otherwise the first enabled edition, otherwise the edition installed first.
 * The others turn their keyboard services off and hand settings over to it.
 */
public final class Editions {

    private static final String TAG = "OursEditions";

    /** The broadcast action that asks another edition to re-check its role. */
    static final String ACTION_CHECK = "org.selrira.keyboard.EDITION_CHECK";

    /** This app's keyboard and spell-check services. */
    private static final String[] OWN_SERVICES = {
        "com.android.inputmethod.latin.LatinIME",
        "com.android.inputmethod.latin.spellcheck.AndroidSpellCheckerService",
    };

    private Editions() { }

    /**
     * The signature-matched editions present, including this app, SORTED by
     * first-install time (oldest first), ties by package name.
     */
    static List<String> installed(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String own = ctx.getPackageName();
        List<long[]> times = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Set<String> candidates = new HashSet<>(Arrays.asList(LangData.EDITIONS));
        candidates.add(own);
        for (String pkg : candidates) {
            PackageInfo info;
            try {
                info = pm.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (!pkg.equals(own) && !LangData.trustedSigner(pm, own, pkg)) continue;
            int at = 0;
            while (at < times.size()
                    && (times.get(at)[0] < info.firstInstallTime
                    || (times.get(at)[0] == info.firstInstallTime
                        && names.get(at).compareTo(pkg) < 0))) {
                at++;
            }
            times.add(at, new long[] {info.firstInstallTime});
            names.add(at, pkg);
        }
        return names;
    }

    /**
     * The one edition that does the keyboardy things for every edition: the
     * system's selected default keyboard when it is an edition, otherwise the
     * first enabled edition, otherwise installed()[0].
     */
    public static String controller(Context ctx) {
        List<String> editions = installed(ctx);
        if (editions.size() <= 1) return ctx.getPackageName();
        try {
            String enabled = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            ComponentName id = enabled == null ? null : ComponentName.unflattenFromString(enabled);
            if (id != null && editions.contains(id.getPackageName())) return id.getPackageName();
        } catch (Exception ignored) {
        }
        // No edition is the default: the first edition the user enabled.
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            Set<String> enabledPkgs = new HashSet<>();
            if (imm != null) {
                for (InputMethodInfo m : imm.getEnabledInputMethodList()) {
                    enabledPkgs.add(m.getPackageName());
                }
            }
            for (String pkg : editions) if (enabledPkgs.contains(pkg)) return pkg;
        } catch (Exception ignored) {
        }
        return editions.get(0);
    }

    /** Whether this app is the controlling edition. */
    public static boolean isController(Context ctx) {
        return ctx.getPackageName().equals(controller(ctx));
    }

    /**
     * Apply the roles: the controller keeps its keyboard services enabled, the
     * rest turn them off. The controller then asks every other edition to
     * check its own role.
     */
    public static void apply(Context ctx) {
        try {
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            boolean controller = isController(app);
            PackageManager pm = app.getPackageManager();
            for (String svc : OWN_SERVICES) {
                ComponentName cn = new ComponentName(app.getPackageName(), svc);
                int want = controller ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                if (pm.getComponentEnabledSetting(cn) != want) {
                    pm.setComponentEnabledSetting(cn, want, PackageManager.DONT_KILL_APP);
                }
            }
            Log.i(TAG, (controller ? "controls the keyboard" : "keyboard entry off, languages read by " + controller(app))
                    + "; editions " + installed(app).size());
            if (!controller) return;
            for (String peer : installed(app)) {
                if (peer.equals(app.getPackageName())) continue;
                app.sendBroadcast(new Intent(ACTION_CHECK)
                        .setPackage(peer)
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
            }
        } catch (Exception e) {
            Log.w(TAG, "edition check failed", e);
        }
    }

    /**
     * Call from a settings/language entry point before showing it. If an edition
     * other than this one controls the keyboard, toast a short hand-over and jump
     * to THAT edition's settings.
     *
     * @return true if it redirected (the caller should finish/return).
     */
    public static boolean redirectSettings(Activity activity) {
        apply(activity);
        String controller = controller(activity);
        if (controller.equals(activity.getPackageName())) return false;
        String label;
        try {
            label = activity.getPackageManager()
                    .getApplicationLabel(activity.getPackageManager().getApplicationInfo(controller, 0))
                    .toString();
        } catch (Exception e) {
            label = controller;
        }
        Toast.makeText(activity,
                "This app's languages are now in your " + label + " keyboard.",
                Toast.LENGTH_LONG).show();
        try {
            activity.startActivity(new Intent(Intent.ACTION_MAIN)
                    .setClassName(controller, "com.android.inputmethod.latin.settings.SettingsActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + controller);
        }
        return true;
    }
}
