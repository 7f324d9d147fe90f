package com.android.inputmethod.latin.ours;

/**
 * The build's application id.
 */
public final class AppId {

    public static final String ID = "org.selrira.keyboard.aosp";

    /**
     * Holds only the constant, so it has no instances.
     */
    private AppId() {
    }
}
