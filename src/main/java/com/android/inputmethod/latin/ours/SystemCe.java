package com.android.inputmethod.latin.ours;

import android.content.Context;

/** Credential-encrypted storage context; this flavour has none and gives null. */
final class SystemCe {
    static final String FLAVOUR = "app";

    private SystemCe() {}

    static Context context(Context ctx) {
        // This always gives null here, so callers must handle having no such context.
        return null;
    }
}
