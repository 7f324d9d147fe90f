/*
 * Holds a single compile-time constant flag, CORE, set to false.
 */
package com.android.inputmethod.latin.ours;

public final class OursBuild {
    private OursBuild() {}
    public static final boolean CORE = false;
}
