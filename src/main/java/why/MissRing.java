package why;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The live list of missed cold starts: typed words the engine answered with
 * something else.
 *
 * <p>The list is a bounded ring of the most recent {@value #CAP} rows, kept in
 * memory and optionally in a file so it survives a restart. A row is taken out
 * again when a later re-correction claims its word ({@link #takenBack}).
 */
public final class MissRing
{
    /** Version of the row shape. */
    public static final int VERSION = 1;
    /** Most rows kept; older ones fall off. */
    public static final int CAP = 100;
    /** How many of the newest rows {@link #takenBack} looks at. */
    public static final int LATER_WINDOW = 3;
    /** Longest row accepted. */
    public static final int MAX_LINE = 16_000;

    private final ArrayDeque<String[]> mLines = new ArrayDeque<>(); // {json, word}
    private final File mFile;

    /** @param file backing file; null = memory only. */
    public MissRing(final File file)
    {
        mFile = file;
        load();
    }

    /** Append one row; the oldest falls off past {@link #CAP}. */
    public synchronized void add(final String json, final String word)
    {
        // One row per line in the file, so a row may not hold a newline
        if (json == null || json.isEmpty() || json.length() > MAX_LINE
                || json.indexOf('\n') >= 0)
        {
            return;
        }
        mLines.addLast(new String[]{json, word});
        // Rows beyond CAP are dropped oldest first, so a file longer than 100 lines keeps only its
        // newest 100 rows after load.
        while (mLines.size() > CAP)
        {
            mLines.removeFirst();
        }
    }

    public synchronized int size()
    {
        return mLines.size();
    }

    /**
     * The keyboard re-corrected this typed word later, so the row is not a
     * miss after all: take out any matching row among the newest
     * {@link #LATER_WINDOW} rows.
     */
    public synchronized boolean takenBack(final String word)
    {
        if (word == null)
        {
            return false;
        }
        boolean taken = false;
        int looked = 0;
        // looked counts every row inspected, removed or not, so only the newest three rows are
        // checked, newest first. Every match among them is removed, not just the first.
        for (final Iterator<String[]> it = mLines.descendingIterator();
             it.hasNext() && looked < LATER_WINDOW; looked++)
        {
            final String[] row = it.next();
            // row[1] may be null when wordOf found no word; equals on null is false, so such rows
            // are never taken back.
            if (word.equals(row[1]))
            {
                it.remove();
                taken = true;
            }
        }
        return taken;
    }

    /** The whole live list, newline-separated, oldest first. */
    public synchronized String text()
    {
        final StringBuilder sb = new StringBuilder();
        for (final String[] row : mLines)
        {
            sb.append(row[0]).append('\n');
        }
        return sb.toString();
    }

    /** Empty the live list and delete its files. */
    public synchronized void clear()
    {
        mLines.clear();
        if (mFile != null)
        {
            mFile.delete();
            // Also removes a temp file left behind by an interrupted save.
            new File(mFile.getPath() + ".tmp").delete();
        }
    }

    /** Persist to the backing file (write a temp file, then rename). */
    public void save() throws IOException
    {
        synchronized (this)
        {
            if (mFile == null)
            {
                return;
            }
            // text() is reentrant under this lock, so the snapshot matches the list at this
            // moment.
            final String out = text();
            // An empty list removes the file instead of writing an empty one.
            if (out.isEmpty())
            {
                mFile.delete();
                return;
            }
            final File parent = mFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            {
                throw new IOException("no dir");
            }
            // The backing file is only replaced by rename after the full text is written to the
            // temp file.
            final File tmp = new File(mFile.getPath() + ".tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp),
                    StandardCharsets.UTF_8))
            {
                w.write(out);
            }
            if (!tmp.renameTo(mFile))
            {
                // On a failed rename the temp file is removed and the error goes to the caller.
                tmp.delete();
                throw new IOException("rename");
            }
        }
    }

    /**
     * The typed word inside a row, or null if the row has none or its string
     * is not closed. Scans the JSON by hand, unescaping as it goes.
     */
    static String wordOf(final String json)
    {
        final int i = json.indexOf(",\"word\":");
        // The key with its comma and quotes is 8 chars, so i + 8 is where the value starts and i +
        // 9 skips its opening quote. For {"v":1,"word":"ab"}, i is 6 and p starts at 15.
        if (i < 0 || json.startsWith("null", i + 8))
        {
            return null;
        }
        final StringBuilder w = new StringBuilder();
        int p = i + 9;
        while (p < json.length())
        {
            final char c = json.charAt(p);
            if (c == '"')
            {
                return w.toString();
            }
            if (c == '\\' && p + 1 < json.length())
            {
                final char e = json.charAt(p + 1);
                // Reads exactly four hex digits, the form str() writes for control chars. Any
                // other escape keeps the char after the backslash, which covers the \" and \\ that
                // str() writes.
                if (e == 'u' && p + 5 < json.length())
                {
                    w.append((char) Integer.parseInt(json.substring(p + 2, p + 6), 16));
                    p += 6;
                    continue;
                }
                w.append(e);
                p += 2;
                continue;
            }
            w.append(c);
            p++;
        }
        // Hit the end without a closing quote, so the row counts as having no word.
        return null;
    }

    private void load()
    {
        if (mFile == null || !mFile.isFile())
        {
            return;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(mFile), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Only rows of the current VERSION are kept. Other lines are skipped silently.
                if (line.startsWith("{\"v\":" + VERSION + ","))
                {
                    add(line, wordOf(line));
                }
            }
        }
        catch (final IOException e)
        {
            // A failed read drops everything read so far, so the ring starts empty rather than
            // half loaded.
            mLines.clear();
        }
    }
}
