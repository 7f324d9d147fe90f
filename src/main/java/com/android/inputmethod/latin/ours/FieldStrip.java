/*
 * Decides, from an editor's input type, whether the suggestion strip shows for a text field, and
 * whether a URI field's text looks like something other than an address. Both checks read the
 * class and variation bits of the input type, and the address check also scans the text once.
 */
package com.android.inputmethod.latin.ours;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public final class FieldStrip {

    private FieldStrip() {}

    public static boolean spaceInAddress(EditorInfo attr, CharSequence fulltext) {
        return attr != null
                && spaceInAddress(attr.inputType, fulltext);
    }

    /**
     * Whether a URI field holds text with whitespace, or text without any dot or slash.
     */
    public static boolean spaceInAddress(int inputType, CharSequence fulltext) {
        // Only text-class fields with the URI variation are checked; any other field returns false
        // whatever its text.
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT
                || (inputType & InputType.TYPE_MASK_VARIATION)
                != InputType.TYPE_TEXT_VARIATION_URI) {
            return false;
        }
        if (fulltext == null || fulltext.length() == 0) return false;
        boolean separator = false;
        for (int i = 0; i < fulltext.length(); ++i) {
            final char c = fulltext.charAt(i);
            // Whitespace ends the scan at once, so "my site.com" returns true despite its dot.
            if (Character.isWhitespace(c)) return true;
            if (c == '.' || c == '/') separator = true;
        }
        // "example" returns true and "example.com" returns false.
        return !separator;
    }

    /** Whether the strip shows for a text field: never for password or e-mail fields, and for
     *  auto-complete fields only when {@code suppressAutoComplete} is false. */
    public static boolean show(int inputType, boolean suppressAutoComplete) {
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) return false;
        final int var = inputType & InputType.TYPE_MASK_VARIATION;
        if (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return false;
        final boolean autoComplete =
                (inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0;
        if (autoComplete && suppressAutoComplete) return false;
        // A plain text field with none of these flags or variations returns false.
        return var == InputType.TYPE_TEXT_VARIATION_URI
                || var == InputType.TYPE_TEXT_VARIATION_FILTER
                || autoComplete
                || (inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;
    }
}
