package com.android.inputmethod.latin.ours;

/** Pure keyboard-shape options, with no Android dependencies. */
public final class KeyboardOptions {
    public static final String PREF_NUMBER_ROW = "pref_number_row";

    /** Height factor applied to a layout when the number row is shown. */
    public static final float NUMBER_ROW_HEIGHT_RATIO = 1.25f;

    /** The only layout set that gets a number row. */
    public static final String NUMBER_ROW_LAYOUT_SET = "qwerty";

    private KeyboardOptions() {}

    public static boolean hasNumberRow(final boolean pref, final String layoutSet) {
        // With the constant first, a null layoutSet yields false.
        return pref && NUMBER_ROW_LAYOUT_SET.equals(layoutSet);
    }

    /** Expand a layout's own declared height only when it has the number row. */
    public static int keyboardHeight(final int declared, final boolean hasNumberRow) {
        // A declared height of 200 becomes 250.
        return hasNumberRow
                ? Math.round(declared * NUMBER_ROW_HEIGHT_RATIO)
                : declared;
    }

    /** Shrink the row height back by the same factor when the number row is shown. */
    public static int rowHeight(final int available, final boolean hasNumberRow) {
        // An available height of 250 becomes 200, undoing keyboardHeight for the number-row case.
        return hasNumberRow
                ? Math.round(available / NUMBER_ROW_HEIGHT_RATIO)
                : available;
    }
}
