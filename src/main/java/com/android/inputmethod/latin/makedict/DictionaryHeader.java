package com.android.inputmethod.latin.makedict;

/** A dictionary file's header. */
public final class DictionaryHeader {
    /** Where the words start, in bytes from the file's start. */
    public final int mBodyOffset;
    public final FormatSpec.DictionaryOptions mDictionaryOptions;
    public final FormatSpec.FormatOptions mFormatOptions;

    public DictionaryHeader(final int headerSize, final FormatSpec.DictionaryOptions dictionaryOptions,
            final FormatSpec.FormatOptions formatOptions) {
        mBodyOffset = headerSize;
        mDictionaryOptions = dictionaryOptions;
        mFormatOptions = formatOptions;
    }
}
