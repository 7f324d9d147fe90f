package com.android.inputmethod.latin;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.latin.ours.FieldStrip;

/** What the editor field asks of the keyboard, read from its input type. */
public final class InputAttributes {
    public final int mInputType;
    /** A text or number password field. */
    public final boolean mIsPasswordField;
    /** Plain text: not a password, e-mail address, web address or filter field. */
    public final boolean mIsGeneralTextInput;
    /** General text that does not turn suggestions off or complete itself. */
    public final boolean mShouldShowSuggestions;

    public InputAttributes(final EditorInfo editorInfo) {
        mInputType = editorInfo == null ? InputType.TYPE_NULL : editorInfo.inputType;
        final int cls = mInputType & InputType.TYPE_MASK_CLASS;
        final int var = mInputType & InputType.TYPE_MASK_VARIATION;
        final boolean text = cls == InputType.TYPE_CLASS_TEXT;
        mIsPasswordField = text && (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || cls == InputType.TYPE_CLASS_NUMBER && var == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        mIsGeneralTextInput = text && !mIsPasswordField
                && var != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && var != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                && var != InputType.TYPE_TEXT_VARIATION_URI
                && var != InputType.TYPE_TEXT_VARIATION_FILTER;
        // FieldStrip.show decides where the strip still shows beyond these fields (the app's own
        // completions never take the strip here).
        mShouldShowSuggestions = mIsGeneralTextInput && (mInputType
                & (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)) == 0
                || FieldStrip.show(mInputType, false);
    }
}
