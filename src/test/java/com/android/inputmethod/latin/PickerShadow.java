package com.android.inputmethod.latin;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Stand-in for the system's input-method picker (a host dialog): it only counts the times it is shown. */
@Implements(InputMethodManager.class)
public class PickerShadow extends ShadowInputMethodManager {
    static int sShown;

    @Implementation
    protected void showInputMethodPicker() {
        sShown++;
    }
}
