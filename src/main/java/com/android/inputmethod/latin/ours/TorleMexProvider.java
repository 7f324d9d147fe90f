/*
 * Exposes the swipe log and the misses log through a read-only content provider whose authority is
 * the package name plus ".torlemex", and builds the share intents that point at it. shareIntent
 * flushes both logs and uses their sizes to choose between sending the swipe log alone or the
 * non-empty logs together. It attaches every uri to the ClipData with a read grant, and puts the
 * text itself in EXTRA_TEXT. A receiving app calls query for a display name and size and openFile
 * for the bytes; both resolve the uri through target, which maps only the two fixed path names to
 * files.
 */
package com.android.inputmethod.latin.ours;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Serves the saved swipes and misses logs as shareable files. */
public final class TorleMexProvider extends ContentProvider {

    public static final String MIME = "text/plain";

    /**
     * Must match the authority the provider is registered under, or uri() will not resolve to it.
     */
    public static String authority(Context oursCtx) {
        return oursCtx.getPackageName() + ".torlemex";
    }

    /**
     * A content uri whose last path segment is swipe-log.jsonl, which target maps to the swipe
     * log.
     */
    public static Uri uri(Context oursCtx) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(oursCtx))
                .appendPath("swipe-log.jsonl")
                .build();
    }

    // Null when there is nothing to share.
    public static Intent shareIntent(Context oursCtx) {
        // The two flush calls return the log files whose sizes pick the branch below.
        TorleMex.init(oursCtx);
        File oursFile = TorleMex.flush();
        File oursMisses = Why.flush(oursCtx);
        boolean oursHasMisses = oursMisses != null && oursMisses.isFile()
                && oursMisses.length() > 0;
        boolean oursHasSwipes = oursFile != null && oursFile.isFile()
                && oursFile.length() > 0;
        // This branch runs when the swipe log is unavailable or there are no misses. It can share
        // only the swipe log, and returns null unless that log is available and non-empty.
        if (!TorleMex.available() || !oursHasMisses) {
            boolean oursSwipePlain = TorleMex.available()
                    && oursFile != null && oursFile.isFile()
                    && oursFile.length() != 0;
            if (!oursSwipePlain) return null;
            // Only swipes: a single plain-text stream.
            Uri oursPlain = uri(oursCtx);
            Intent oursSend = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, oursPlain)
                    .putExtra(Intent.EXTRA_SUBJECT, name())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Subject and clip label always carry the timestamped name.
            oursSend.setClipData(ClipData.newRawUri(name(), oursPlain));
            // The swipe text also goes in as EXTRA_TEXT for receivers that take text rather than a
            // stream; it is left out when it comes back null.
            String oursPlainText = oursShareText(oursFile, null);
            if (oursPlainText != null) {
                oursSend.putExtra(Intent.EXTRA_TEXT, oursPlainText);
            }
            // The chooser carries the read-grant flag as well.
            return Intent.createChooser(oursSend, "Share saved swipes")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Reached only with the log available and a non-empty misses file, so the list holds one
        // or two uris, never zero.
        ArrayList<Uri> oursUris = new ArrayList<>();
        if (oursHasSwipes) oursUris.add(uri(oursCtx));
        // Swipes first, misses last.
        oursUris.add(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(oursCtx))
                .appendPath("miss-log.jsonl")
                .build());

        // Two uris are sent as ACTION_SEND_MULTIPLE with an array-list extra; the miss-log uri on
        // its own is sent as plain ACTION_SEND.
        Intent oursSend = new Intent(oursUris.size() > 1
                ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType(MIME)
                .putExtra(Intent.EXTRA_SUBJECT, name())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (oursUris.size() > 1) {
            oursSend.putParcelableArrayListExtra(Intent.EXTRA_STREAM, oursUris);
        } else {
            oursSend.putExtra(Intent.EXTRA_STREAM, oursUris.get(0));
        }
        // Every uri goes into the ClipData so each one gets the read grant.
        ClipData oursClip = ClipData.newRawUri(name(), oursUris.get(0));
        for (int oursI = 1; oursI < oursUris.size(); oursI++) {
            oursClip.addItem(new ClipData.Item(oursUris.get(oursI)));
        }
        oursSend.setClipData(oursClip);
        // The swipe file is passed only when it is non-empty, so EXTRA_TEXT holds the same parts
        // as the streams.
        String oursText = oursShareText(
                oursHasSwipes ? oursFile : null, oursMisses);
        if (oursText != null) {
            oursSend.putExtra(Intent.EXTRA_TEXT, oursText);
        }
        return Intent.createChooser(oursSend, "Share saved swipes and misses")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // Most characters put into EXTRA_TEXT; the oldest lines are cut first.
    static final int TEXT_MAX = 150000;

    /**
     * Joins all non-empty swipe lines, then all non-empty miss lines, and keeps the newest
     * TEXT_MAX characters; returns null when nothing is left.
     */
    static String oursShareText(File oursSwipes, File oursMisses) {
        String oursS = TorleMexPage.oursLastLines(oursSwipes, Integer.MAX_VALUE);
        String oursM = TorleMexPage.oursLastLines(oursMisses, Integer.MAX_VALUE);
        String oursAll;
        if (oursS == null || oursS.isEmpty()) {
            oursAll = oursM == null ? "" : oursM;
        } else {
            oursAll = (oursM == null || oursM.isEmpty()) ? oursS : oursS + "\n" + oursM;
        }
        if (oursAll.length() > TEXT_MAX) {
            // Keeps the tail: with 150010 characters the first 10 go, then the rest of the line
            // they cut into. If the tail holds no newline, it stays as cut.
            oursAll = oursAll.substring(oursAll.length() - TEXT_MAX);
            // Drop the torn first line.
            int oursNl = oursAll.indexOf('\n');
            if (oursNl >= 0) oursAll = oursAll.substring(oursNl + 1);
        }
        return oursAll.isEmpty() ? null : oursAll;
    }

    // A file name with the date and time in it.
    static String name() {
        // Locale.ROOT keeps ASCII digits whatever the device locale; a call at 14:05 gives a name
        // ending in -1405.jsonl.
        return "swipe-log-"
                + new SimpleDateFormat("yyyyMMdd-HHmm",
                Locale.ROOT).format(new Date())
                + ".jsonl";
    }

    // Only the two log files are served; any other path is not found.
    private File target(Uri oursUri) throws FileNotFoundException {
        // The miss-log path is checked first and, like the swipe path, is served only while the
        // swipe log is available.
        if (TorleMex.available() && oursUri != null
                && "miss-log.jsonl".equals(oursUri.getLastPathSegment())) {
            File oursM = Why.file(getContext());
            if (oursM == null || !oursM.isFile()) {
                throw new FileNotFoundException();
            }
            return oursM;
        }
        if (!TorleMex.available() || oursUri == null
                || !"swipe-log.jsonl".equals(oursUri.getLastPathSegment())) {
            throw new FileNotFoundException();
        }
        File oursF = TorleMex.file(getContext());
        if (oursF == null || !oursF.isFile()) throw new FileNotFoundException();
        return oursF;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri oursUri, String oursMode)
            throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or null, is refused.
        if (oursMode == null || !oursMode.equals("r")) {
            throw new SecurityException("read only");
        }
        // Init and both flushes come before the file is opened, so a receiver opening the uri
        // reads the logs as they stand after flush.
        TorleMex.init(getContext());
        TorleMex.flush();
        Why.flush(getContext());
        return ParcelFileDescriptor.open(target(oursUri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri oursUri, String[] oursProj, String oursSel,
                        String[] oursSelArgs, String oursSort) {
        File oursF;
        try {
            oursF = target(oursUri);
        } catch (FileNotFoundException oursE) {
            // An unknown path or a missing file yields a null cursor rather than an exception.
            return null;
        }
        MatrixCursor oursC =
                new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE}, 1);
        // The miss log's display name swaps the prefix to miss-log- with the same timestamp
        // pattern; the size is the file length at query time.
        oursC.addRow(new Object[]{"miss-log.jsonl".equals(oursUri.getLastPathSegment())
                ? name().replace("swipe-log-", "miss-log-") : name(),
                oursF.length()});
        return oursC;
    }

    @Override
    public String getType(Uri oursUri) {
        // Every uri, including paths target would reject, reports text/plain.
        return MIME;
    }

    @Override
    public Uri insert(Uri oursUri, ContentValues oursV) {
        // The provider is read-only, so all writes are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri oursUri, String oursSel, String[] oursSelArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri oursUri, ContentValues oursV, String oursSel,
                      String[] oursSelArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; openFile calls TorleMex.init itself.
        return true;
    }

}
