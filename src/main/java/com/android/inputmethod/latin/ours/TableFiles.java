package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/** Opens the tables bundled as APK assets. */
public final class TableFiles {
    private static final String TAG = "OursTableFiles";

    private TableFiles() {}

    /**
     * Maps the asset straight from the APK. Null when there is no context or
     * the asset cannot be opened or mapped, for the caller to fall back on the
     * in-memory reader.
     */
    public static ByteBuffer map(Context ctx, String name) {
        if (ctx == null) return null;
        try {
            // Any failure while opening or mapping, including runtime exceptions, ends in null so
            // that asset() can fall back.
            try (AssetFileDescriptor fd = LangData.openFd(ctx, name);
                 FileInputStream in = fd.createInputStream()) {
                // Maps only the asset's slice of the backing file, from its start offset for its
                // length. The mapping stays valid after the stream and channel are closed.
                MappedByteBuffer mapped = in.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getLength());
                Log.i(TAG, "mapped " + name + ", " + fd.getLength() + " bytes");
                return mapped;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** An InputStream as a buffer: mapped when it is a file, else read into memory. */
    public static ByteBuffer read(InputStream in) throws IOException {
        if (in instanceof FileInputStream) {
            FileChannel channel = ((FileInputStream) in).getChannel();
            // Maps from position 0 over the channel's whole size.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        // A compressed entry comes back as an inflater stream.
        Log.w(TAG, "table asset stored compressed: reading it into memory");
        // Starts with 1 MiB capacity and reads 64 KiB at a time. read gives -1 at the end, which
        // stops the loop.
        ByteArrayOutputStream all = new ByteArrayOutputStream(1 << 20);
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
        return ByteBuffer.wrap(all.toByteArray());
    }

    /** The asset mapped, else read into memory; null when neither works. */
    public static ByteBuffer asset(Context ctx, String name) {
        ByteBuffer mapped = map(ctx, name);
        // Without a context, map has already given null and there is no stream to try.
        if (mapped != null || ctx == null) return mapped;
        try (InputStream in = LangData.open(ctx, name)) {
            return read(in);
        } catch (Exception e) {
            return null;
        }
    }
}
