package com.android.inputmethod.latin.ours;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import hangul.Hangul;

import history.LearnRanks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Read and write user dictionary entries */
public final class UserDictWords {

    public static final int RARE_BELOW = 105;

    private static final String OWN_FILE = "userdict-own.tsv";

    private static final String USERDICT_PREFIX = "userunigram.";

    public static int rareBelow(Locale locale) {
        return LearnRanks.neverSave(locale);
    }

    private UserDictWords() {
    }

    /**
    Whether words may be written: words in use, privacy not blocking, and an app context available
     */
    static boolean writable() {
        return Personalisation.wordsUsed() && !Privacy.blocked() && OursCe.app() != null;
    }

    /**
    Add one committed word to the user dictionary, under the language it was typed in
     */
    static void add(Locale locale, String word, boolean untyped, int probability) {
        if (word == null || word.isEmpty() || untyped) {
            return;
        }
        // Only words rarer than the locale's threshold are saved.
        if (probability >= rareBelow(locale)) {
            return;
        }
        if (!writable()) {
            return;
        }
        write(locale, word);
    }

    public static final int FREQ_STRIP = 249;

    private static void write(final Locale locale, final String word) {
        final String composed = Hangul.compose(word);
        final Context context = OursCe.app();
        if (context == null) {
            return;
        }
        final String localeTag = locale == null ? "" : locale.toString();
        sIo.execute(() -> {
            try {
                // Checking first keeps a second row out of the provider when the word is already
                // stored under this locale.
                if (has(context, composed, localeTag)) { 
                    return;
                }
                // FREQ_STRIP marks rows this class added. rows() reports them as "strip", and
                // deleteStripRow only touches rows with it.
                UserDictionary.Words.addWord(context, composed, FREQ_STRIP, null, locale);  
                ownEdit(context, composed, localeTag, null, true); 
            } catch (RuntimeException e) {
            }
        });
    }

    static boolean has(Context context, String word, String localeTag) {
        try (Cursor c = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD, UserDictionary.Words.LOCALE,
                        UserDictionary.Words.FREQUENCY}, where(localeTag),
                args(word, localeTag), null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    String l = c.getString(1);
                    // The query already filters, but the word and the locale are compared again
                    // here. A null locale counts as "".
                    if (word.equals(c.getString(0)) && localeTag.equals(l == null ? "" : l)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every user dictionary row as {word, locale, kind}; kind is "strip" for rows at
     * {@code FREQ_STRIP} and "you" otherwise.
     */
    public static List<String[]> rows(Context context) {
        List<String[]> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        try (Cursor c = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD, UserDictionary.Words.LOCALE,
                        UserDictionary.Words.FREQUENCY}, null, null,
                UserDictionary.Words.WORD)) {
            if (c != null) {
                while (c.moveToNext()) {
                    String locale = c.getString(1);
                    out.add(new String[] {
                            c.getString(0),
                            locale == null ? "" : locale,
                            c.getInt(2) == FREQ_STRIP ? "strip" : "you",
                    });
                }
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    /**
    Remove every word the ledger lists from the provider, drop the ledger and move markers,
    then rebuild the copies
     */
    static void clearStrip() {
        Context context = OursCe.app();
        if (context == null) {
            return;
        }
        sIo.execute(() -> {
            File ownFile = ownFile(context);
            // Only rows still at FREQ_STRIP are deleted. The ledger is then dropped even if some
            // deletes failed.
            for (String[] e : parseOwn(readOwn(ownFile))) {
                deleteStripRow(context, e[0], e[1]);
            }
            if (ownFile != null) {
                ownFile.delete();
            }
            deleteMoved(context);
            rebuildCopies(context);
        });
    }

    /**
    Remove one word this app added, if the ledger lists it
     */
    static void removeStrip(Locale locale, String word) {
        Context context = OursCe.app();
        if (context == null || word == null) {
            return;
        }
        final String localeTag = locale == null ? "" : locale.toString();
        sIo.execute(() -> {
            // Only words in the ledger are deleted, so rows the user added stay.
            if (ownEdit(context, word, localeTag, null, false)) {
                deleteStripRow(context, word, localeTag);
            }
            rebuildCopies(context);
        });
    }

    /**
     * The user deleted a word: drop it from the provider and the ledger, then rebuild the copies.
     */
    public static void remove(Context context, String word, String locale) {
        if (context == null || word == null) {
            return;
        }
        try {
            // The provider row is deleted now, at any frequency. The ledger and copies are updated
            // on the I/O thread.
            context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI,
                    where(locale), args(word, locale));
        } catch (RuntimeException ignored) {
        }
        sIo.execute(() -> {
            ownEdit(context, word, locale == null ? "" : locale, null, false);
            rebuildCopies(context);
        });
    }

    /**
     * The key is the dict object itself. Registering it again replaces its locale and regen.
     */
    public static synchronized void live(Object dict, Locale locale, Runnable regen) {
        if (dict != null && regen != null) {
            sLive.put(dict, new Object[] {locale, regen});
        }
    }

    /**
    Drop a live entry
     */
    public static synchronized void gone(Object dict) {
        sLive.remove(dict);
    }

    /**
    - Run every live regen
    - delete all copies no live entry owns
     */
    static void rebuildCopies(Context context) {
        List<Object[]> regens;
        synchronized (UserDictWords.class) {
            // The regens are copied under the lock and run outside it, so a regen may call live or
            // gone without deadlock.
            regens = new ArrayList<>(sLive.values());
        }
        HashSet<String> kept = new HashSet<>();
        for (Object[] r : regens) {
            try {
                ((Runnable) r[1]).run();
                // The name is kept only when the regen finished without throwing. Otherwise the
                // file is deleted below. For en_US the name is "userunigram.en_US.dict".
                kept.add(USERDICT_PREFIX + (r[0] == null ? "" : r[0].toString()) + ".dict");
            } catch (RuntimeException e) {
                // a copy left stale
            }
        }
        File root = OursCe.ceFilesDir(context);
        File[] files = root == null ? null : root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Every other copy file or directory is removed, including copies of dictionaries no
            // longer live.
            if (f.getName().startsWith(USERDICT_PREFIX) && !kept.contains(f.getName())) {
                deleteAll(f);
            }
        }
    }

    /** Delete a file, or a directory and everything under it */
    private static void deleteAll(File f) {
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                deleteAll(k);
            }
        }
        f.delete();
    }

    /**
     * The user edited a word: rename it in the provider and the ledger, then rebuild the copies.
     */
    public static void rename(Context context, String oldWord, String locale, String newWord) {
        if (context == null || oldWord == null || newWord == null || newWord.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(UserDictionary.Words.WORD, newWord);
        try {
            // Rows at any frequency are renamed, on the caller's thread.
            context.getContentResolver().update(UserDictionary.Words.CONTENT_URI, values,
                    where(locale), args(oldWord, locale));
        } catch (RuntimeException ignored) {
        }
        sIo.execute(() -> {
            ownEdit(context, oldWord, locale == null ? "" : locale, newWord, false);
            rebuildCopies(context);
        });
    }

    /**
     * The ledger of words this app added to the provider.
     */
    private static File ownFile(Context context) {
        File root = OursCe.ceFilesDir(context);
        return root == null ? null : new File(root, OWN_FILE);
    }

    /** The ledger as text, "" if missing or unreadable */
    private static String readOwn(File f) {
        if (f == null || !f.isFile()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, and never 0 for a non-empty buffer.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** How many words the ledger lists */
    static int ownCount(Context context) {
        return context == null ? 0 : parseOwn(readOwn(ownFile(context))).size();
    }

    /** Parse the ledger into [word, locale] pairs; "" locale is null locale */
    static List<String[]> parseOwn(String text) {
        List<String[]> entries = new ArrayList<>();
        // A trailing newline gives no extra entry, and empty text gives an empty list.
        for (String line : text.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line without a tab is read as a word with no locale. Only the first tab splits.
            entries.add(tab < 0 ? new String[] {line, ""} :
                    new String[] {line.substring(0, tab), line.substring(tab + 1)});
        }
        return entries;
    }

    /**
    Fold one word/locale pair into the ledger text. Returns the new contents, or null
    if there was nothing to do. Removing with a newWord renames the entry.
     */
    static String editOwn(String text, String word, String locale, String newWord, boolean add) {
        // Insertion order is kept and duplicate lines collapse to one.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String[] e : parseOwn(text)) {
            set.add(e[0] + "\t" + e[1]);
        }
        String key = word + "\t" + locale;
        // Adding a listed key or removing an unlisted one returns null, and the file is left
        // untouched.
        if (add ? !set.add(key) : !set.remove(key)) {
            return null;
        }
        // A renamed entry moves to the end. If newWord is already listed, it stays listed once.
        if (!add && newWord != null) {
            set.add(newWord + "\t" + locale);
        }
        StringBuilder sb = new StringBuilder();
        for (String e : set) {
            sb.append(e).append('\n');
        }
        return sb.toString();
    }

    /**
     * Apply one {@link #editOwn} to the ledger file.
     * An empty result deletes the file; returns whether anything changed.
     */
    private static boolean ownEdit(Context context, String word, String locale, String newWord,
            boolean add) {
        // A tab or newline would split the ledger line or its fields, so such words are never
        // recorded.
        if (word == null || word.indexOf('\n') >= 0 || word.indexOf('\t') >= 0) {
            return false;
        }
        File f = ownFile(context);
        if (f == null) {
            return false;
        }
        String next = editOwn(readOwn(f), word, locale == null ? "" : locale, newWord, add);
        if (next == null) {
            return false; // nothing to do
        }
        // The empty text from removing the last entry deletes the file instead of writing zero
        // bytes.
        if (next.isEmpty()) {
            f.delete();
            return true;
        }
        // The new ledger is written to a temp file and renamed over it, so a reader never sees a
        // half-written ledger.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(next.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            tmp.delete();
            return true;
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
        }
        return true;
    }

    /**
     * Delete this word's provider row in this locale, only if it has the strip frequency;
     * returns the number of rows deleted.
     */
    private static int deleteStripRow(Context context, String word, String locale) {
        String[] a = args(word, locale);
        // For example, ("word", "en_US") gives {word, en_US, "249"} for "word=? AND locale=? AND
        // frequency=?". With no locale it gives {word, "249"}.
        String[] withFreq = Arrays.copyOf(a, a.length + 1);
        withFreq[a.length] = Integer.toString(FREQ_STRIP);
        try {
            return context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI,
                    where(locale) + " AND frequency=?", withFreq);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Prefix of the marker files recording which language pairs were tidied
    private static final String MOVED_PREFIX = "userdict-moved-";

    // Language pairs already tidied in this process
    private static final HashSet<String> sTidied = new HashSet<>();

    /**
     * Once per language pair: ledger words under the primary language that its main dictionary
     * lacks are removed there, and re-added under the second language when rare enough in it.
     */
    static void tidyPair(Locale primary, Locale second) {
        if (primary == null || second == null
                || primary.getLanguage().equals(second.getLanguage()) || !writable()) {
            return;
        }
        String pair = primary.getLanguage() + "-" + second.getLanguage();
        synchronized (UserDictWords.class) {
            // Claimed under the lock, so each language pair is tidied at most once per process,
            // whatever thread calls.
            if (!sTidied.add(pair)) {
                return;
            }
        }
        Context context = OursCe.app();
        if (context == null) {
            return;
        }
        int rare = rareBelow(second);
        sIo.execute(() -> {
            try {
                File root = OursCe.ceFilesDir(context);
                if (root == null) {
                    return;
                }
                File marker = new File(root, MOVED_PREFIX + pair + ".tsv");
                if (marker.exists()) {
                    return;
                }
                // Only tidy when this exact pair is active and both main dictionaries are ready
                if (!primary.equals(Languages.primaryLocale()) || !second.equals(Languages.second())
                        || !Languages.bothMainsReady()) {
                    synchronized (UserDictWords.class) {
                        // Removing the pair lets a later call retry once this pair is active and
                        // both main dictionaries are ready.
                        sTidied.remove(pair); // allow a later retry
                    }
                    return;
                }
                List<String[]> moves = planMoves(parseOwn(readOwn(ownFile(context))),
                        primary.getLanguage(), second.toString(),
                        w -> !Languages.primaryMainHas(w), Languages::secondMainProb, rare);
                // Write the marker before moving anything
                StringBuilder text = new StringBuilder();
                for (String[] m : moves) {
                    text.append(m[0]).append('\t').append(m[1]).append('\t').append(m[2]).append('\n');
                }
                File tmp = new File(marker.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
                // If the rename fails, nothing is moved. The pair stays in sTidied, so no retry
                // happens until clearStrip or a new process.
                if (!tmp.renameTo(marker)) {
                    tmp.delete();
                    return;
                }
                if (moves.isEmpty()) {
                    return;
                }
                for (String[] m : moves) {
                    // Only rows at FREQ_STRIP are deleted. If no such row exists, the ledger entry
                    // is left as it is and the word is not re-added.
                    if (deleteStripRow(context, m[0], m[1]) <= 0) {
                        continue; // no such row in the provider
                    }
                    ownEdit(context, m[0], m[1], null, false);
                    // The word is re-added only when planMoves gave it a new locale and the
                    // provider lacks it there. It is then listed in the ledger under that locale.
                    if (!m[2].isEmpty() && !has(context, m[0], m[2])) {
                        UserDictionary.Words.addWord(context, m[0], FREQ_STRIP, null, second);
                        ownEdit(context, m[0], m[2], null, true);
                    }
                }
                rebuildCopies(context);
            } catch (RuntimeException | IOException ignored) {
            }
        });
    }

    /**
     * Turn ledger entries into {word, old locale, new locale}; new locale is "" when the word
     * is only removed.
     */
    static List<String[]> planMoves(List<String[]> entries, String primaryLang, String trailLocale,
            Predicate<String> notOnPrimary, ToIntFunction<String> secondProb, int rareBelow) {
        List<String[]> moves = new ArrayList<>();
        for (String[] e : entries) {
            String locale = e[1] == null ? "" : e[1];
            int u = locale.indexOf('_');
            // The entry's language part decides the match: "en_US" gives "en". An entry with no
            // locale never matches a non-empty language.
            if (!(u < 0 ? locale : locale.substring(0, u)).equals(primaryLang)) {
                continue; // another language
            }
            if (!notOnPrimary.test(e[0])) {
                continue; // the primary main dictionary has it
            }
            int p = secondProb.applyAsInt(e[0]);
            // A word with no probability is neither moved nor removed, so it stays in the ledger.
            if (p < 0) {
                continue; // no probability from the second main dictionary
            }
            // If rareBelow were 105, p = 40 would move the word and p = 200 would only remove it.
            moves.add(new String[] {e[0], locale, p < rareBelow ? trailLocale : ""});
        }
        return moves;
    }

    private static void deleteMoved(Context context) {
        File root = OursCe.ceFilesDir(context);
        File[] files = root == null ? null : root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(MOVED_PREFIX)) {
                f.delete();
            }
        }
        synchronized (UserDictWords.class) {
            // Clearing lets tidyPair run again for every pair once the markers are gone.
            sTidied.clear(); // allow tidying again
        }
    }

    // Live dictionaries: key -> {locale, regen}
    private static final HashMap<Object, Object[]> sLive = new HashMap<>();

    private static String where(String locale) {
        // An empty or null locale matches rows whose locale is null, and then args() must give one
        // argument instead of two.
        return UserDictionary.Words.WORD + "=? AND " + UserDictionary.Words.LOCALE
                + (locale == null || locale.isEmpty() ? " is null" : "=?");
    }

    private static String[] args(String word, String locale) {
        return locale == null || locale.isEmpty() ? new String[] {word} : new String[] {word, locale};
    }

    /**
     * A single thread runs every ledger read-modify-write and check-then-add in order, so two
     * edits never interleave.
     */
    private static final ExecutorService sIo = Executors.newSingleThreadExecutor();

    // Words collected per name between begin and end
    private static final HashMap<String, ArrayList<String>> sLoading = new HashMap<>();

    public static synchronized void begin(String name) {
        // A new begin drops anything collected under the same name. Rows before begin are ignored.
        sLoading.put(name == null ? "" : name, new ArrayList<>());
    }

    public static synchronized void row(String name, String word) {
        if (name == null) {
            name = "";
        }
        ArrayList<String> words = sLoading.get(name);
        if (words != null && word != null) {
            words.add(word);
        }
    }

    public static void end(String name) {
        ArrayList<String> words;
        synchronized (UserDictWords.class) {
            words = sLoading.remove(name == null ? "" : name);
        }
        if (words != null) {
            // History is called outside the lock with the collected words. A null name becomes "".
            History.oursUserDict(name == null ? "" : name, words);
        }
    }
}
