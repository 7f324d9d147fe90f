package com.android.inputmethod.latin;

/** Where a dictionary lies: a file, and the offset and length of its bytes in it. */
public final class AssetFileAddress {
    public final String mFilename;
    public final long mOffset;
    public final long mLength;

    public AssetFileAddress(final String filename, final long offset, final long length) {
        mFilename = filename;
        mOffset = offset;
        mLength = length;
    }
}
