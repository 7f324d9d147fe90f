package com.android.inputmethod.latin;

import android.view.inputmethod.InputMethodSubtype;

import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.Locale;

/** A subtype of this keyboard (res/xml/method.xml) with its locale and its extra values. */
public final class RichInputMethodSubtype {
    /** The extra value naming the subtype's layout set, e.g. "qwerty". */
    public static final String KEYBOARD_LAYOUT_SET = "KeyboardLayoutSet";

    private final InputMethodSubtype mSubtype;
    private final Locale mLocale;

    public RichInputMethodSubtype(final InputMethodSubtype subtype) {
        mSubtype = subtype;
        mLocale = SubtypeLocaleUtils.getSubtypeLocale(subtype);
    }

    public InputMethodSubtype getRawSubtype() {
        return mSubtype;
    }

    /** Null when the subtype has no such extra value. */
    public String getExtraValueOf(final String key) {
        return mSubtype.getExtraValueOf(key);
    }

    public Locale getLocale() {
        return mLocale;
    }

    /** A subtype declared without a language has no dictionary. */
    public boolean isNoLanguage() {
        return mLocale.getLanguage().isEmpty();
    }

    public String getKeyboardLayoutSetName() {
        return getExtraValueOf(KEYBOARD_LAYOUT_SET);
    }
}
