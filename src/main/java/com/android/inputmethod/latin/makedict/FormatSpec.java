package com.android.inputmethod.latin.makedict;

import java.util.HashMap;

/** What a dictionary file's header says about it. */
public final class FormatSpec {
    private FormatSpec() {}

    /** The header's attributes, e.g. "locale", "version", "HAS_HISTORICAL_INFO". */
    public static final class DictionaryOptions {
        public final HashMap<String, String> mAttributes;

        public DictionaryOptions(final HashMap<String, String> attributes) {
            mAttributes = attributes;
        }
    }

    public static final class FormatOptions {
        /** The format version: 2, 201 or 202. */
        public final int mVersion;
        public final boolean mHasHistoricalInfo;

        public FormatOptions(final int version, final boolean hasHistoricalInfo) {
            mVersion = version;
            mHasHistoricalInfo = hasHistoricalInfo;
        }
    }
}
