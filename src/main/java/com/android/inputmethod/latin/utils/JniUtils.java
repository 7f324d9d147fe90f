package com.android.inputmethod.latin.utils;

/**
 * The state of the native dictionary library. Dictionaries are read and searched in Java
 * ({@code ours.VeldaRia}), so nothing loads it and the state stays "not tried yet".
 */
public final class JniUtils {
    /** "not tried yet", null once the library loaded, or the error of a failed load. */
    public static volatile String sOursLoadError = "not tried yet";

    private JniUtils() {
    }
}
