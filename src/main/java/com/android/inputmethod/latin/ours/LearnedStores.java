/*
 * Builds the learned-data screen's sections by reading each keyboard store and turning its rows
 * into entries with a label, a key, search text, a sort value and a delete action. The word stores
 * are serialised to tab-separated text and read in three passes: two collect which words are
 * stored, seen or in a month list, and one builds the rows and splits them between the learned and
 * waiting sections through LearnedSort. Each delete lambda re-serialises the live store, drops the
 * matching lines with without() and loads the result back. The other sections come from the
 * casing, emoji, my-words, personal-dictionary, dial and finger stores, plus a recursive file
 * listing. Sizes come from the files on disk, so they lag in-memory changes until flushAll runs.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;

import emoji.EmojiRules;

import history.BufferedRankStep;
import history.HistoryStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import nextword.NextWordRules;

/** Builds the sections of the learned-data screen from the keyboard's
 * stores: rows with their labels, sort values and delete actions. */
public final class LearnedStores {

    private LearnedStores() {}

    /** One row of a section: display text, identity key, search text,
     * sort value (NaN when the row has none) and the delete action
     * (null when the row cannot be deleted). */
    public static final class Entry {
        final String label; final String key, find; final double level;
        final Runnable delete;
        /** Set only for rows that can be edited: the text to edit and
         * what to do with the new text. */
        String editText; Consumer<String> edit;
        /**
         * The label also serves as the key and the search text, and the row has no sort value.
         */
        Entry(String label, Runnable delete) { this(label, label, label, Double.NaN, delete); }
        Entry(String label, String key, String find, double level, Runnable delete) {
            this.label = label; this.key = key; this.find = find; this.level = level; this.delete = delete;
        }
    }

    /**
     * A titled group of entries; the four ours* texts stay null until oursNames sets them, and
     * oursKeymap is set only on the finger section.
     */
    public static final class Section {
        final String title, note; final boolean searchable;
        final List<Entry> entries = new ArrayList<>();
        /** Size of the section's files in bytes, -1 when unknown. */
        long bytes = -1;
        boolean oursKeymap;
        String oursLevelHint;
        String oursName;
        String oursPlain;
        String oursShort;
        Section(String title, String note, boolean searchable) {
            this.title = title; this.note = note; this.searchable = searchable;
        }
    }

    /** Writes every in-memory store to its file, so the sizes shown
     * match the rows. */
    static void flushAll(Context context) {
        History.oursSaveAll();
        CaseForms.save();
        EmojiSuggest.save();
        EmojiDial.save();
    }

    /** Total size of the files whose names start with {@code tag},
     * leaving out temporary files; -1 when the folder cannot be read. */
    private static long bytesOf(Context context, String tag) {
        // The tag is a name prefix, so "history-" takes in one file per locale, while
        // "mywords.txt" does not match "mywords-blocked.txt"; listFiles returns null when the
        // folder is missing or unreadable.
        File[] all = OursCe.ceFilesDir(context).listFiles();
        if (all == null) return -1;
        long sum = 0;
        for (File f : all)
            if (f.getName().startsWith(tag) && !f.getName().endsWith(".tmp")) sum += f.length();
        return sum;
    }

    /** The word store as text, empty when it cannot be written. */
    private static String text(HistoryStore s) {
        StringWriter w = new StringWriter();
        // On any failure the store contributes no rows to the screen.
        try { s.write(w); } catch (Exception e) { return ""; }
        return w.toString();
    }

    /** The non-empty lines of {@code contents} except the data lines whose
     * tab-separated fields match {@code doomed}; comment lines stay. */
    private static String without(String contents, Predicate<String[]> doomed) {
        StringBuilder out = new StringBuilder();
        // Splitting on "\n" drops trailing empty pieces. Keeping "#" lines means a header such as
        // "#month" survives a delete. The -1 limit keeps trailing empty fields, so "s\tword\t"
        // gives three fields.
        for (String line : contents.split("\n")) {
            if (!line.isEmpty() && (line.startsWith("#") || !doomed.test(line.split("\t", -1)))) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    static List<Section> sections(Context context) {
        List<Section> out = new ArrayList<>();
        // Passed to monthState as its "Remember words used once" flag.
        final boolean daily = BufferedRankStep.MONTHLY;
        Section s1 = new Section("Learned words",
                "level = the word's place on the rank scale (ln rank in 255 steps): lower = used more", true);
        Section waiting = new Section("Waiting (not used yet)",
                "Batch fold: every " + String.format(Locale.getDefault(), "%,d", 1000)
                + " learned words and whenever the keyboard closes. Then a stored word's uses this batch move its level, a dictionary word is stored, and a word the dictionary lacks is stored from its 2nd use (this batch or the next); seen once and not used again, it is forgotten at the following fold."
                + " An emoji after a word is suggested from use 2; over 300 learned, the least used go first. Words used once also wait in this month's or last month's list (setting \"Remember words used once\"): learned at their next use; at the start of a month the older list is dropped, so a word is kept until the end of the next month.", true);
        // One store per locale; an empty locale key gets no "[locale] " prefix on its labels.
        for (Map.Entry<String, HistoryStore> file : History.oursStores().entrySet()) {
            String locale = file.getKey(); final HistoryStore store = file.getValue();
            String body = text(store);
            Set<String> dict = new HashSet<>();
            Set<String> batch = new HashSet<>();
            // Stored ("s") words become waitState's inWords test and seen-once ("o") words its
            // alreadySeen test.
            for (String line : body.split("\n")) {
                String[] f = line.split("\t", -1);
                if (f.length >= 2 && "s".equals(f[0])) dict.add(f[1]);
                else if (f.length >= 2 && "o".equals(f[0])) batch.add(f[1]);
            }
            // Month-list words count as seen before too; the "#month"
            // header gives the month the lists were saved in.
            int savedAt = -1;
            // savedAt stays -1 without a valid "#month" header, and monthShift then gives 0. With
            // savedAt 100 and now 102 the shift is 2, so a "c" row has age 2 and a "p" row age 3;
            // both read "two or more months ago", and waitUses gives (3 - 2) * 0.25 = 0.25.
            for (String line : body.split("\n")) {
                String[] f = line.split("\t", -1);
                if (f.length >= 2 && LearnedSort.isMonthKind(f[0])) batch.add(f[1]);
                else if (f.length == 2 && "#month".equals(f[0])) savedAt = LearnedSort.monthOf(f[1]);
            }
            int shift = LearnedSort.monthShift(savedAt, LearnedSort.monthNow());
            for (String line : body.split("\n")) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                if (f.length < 2) continue;
                String term = f[1]; final String word = term;
                // wordSection returns WAIT (1) for every kind except "s".
                boolean later = LearnedSort.wordSection(f[0]) == 1;
                // Stored rows show their raw level field. Waiting rows take uses from field 2 and
                // level from field 3, defaulting to -1; a malformed number parses to NaN, which
                // the int cast turns into 0. For "b\tfoo\t1\t-1", with foo neither stored nor
                // seen, the label reads "used once in this batch · not in the dictionary ·
                // suggested from its 2nd use".
                String label = (locale.isEmpty() ? "" : "[" + locale + "] ") + term + "  "
                        + (later ? LearnedSort.isMonthKind(f[0]) ? LearnedSort.monthState(f[0], shift, daily)
                        : LearnedSort.waitState(f[0], f.length > 2 ? (int) LearnedSort.num(f[2]) : 0,
                        f.length > 3 ? (int) LearnedSort.num(f[3]) : -1, dict.contains(term), batch.contains(term), false)
                        : "level " + (f.length > 2 ? f[2] : "?"));
                // The sort value: uses for a waiting row, strength for a stored word.
                (later ? waiting : s1).entries.add(new Entry(label, term, term,
                        later ? LearnedSort.waitUses(f, shift)
                                : LearnedSort.storedStrength(f.length > 2 ? f[2] : null),
                        () -> {
                            // Reload the store without this word's rows.
                            try {
                                // The store is serialised again at delete time rather than reusing
                                // the body read above, so changes made since then survive. Every
                                // row whose second field is the word is dropped, of any kind, so a
                                // word in both "b" and "c" rows loses both.
                                store.read(new BufferedReader(new StringReader(
                                        without(text(store), q -> q.length > 1 && q[1].equals(word)))));
                            } catch (Exception e) {
                                // Returning here skips oursForgotten, so it runs only after a
                                // successful reload.
                                return;
                            }
                            History.oursForgotten(locale, word);
                        }));
            }
        }
        // Only the learned section gets a size; the waiting section reads from the same files and
        // keeps -1.
        s1.bytes = bytesOf(context, "history-");
        out.add(s1); out.add(waiting);
        Section s2 = new Section("Casing of words (CaseForms)",
                "per word: each casing's score (recent uses count most), the last two forms used, caps-lock uses", true);
        // Each row holds the word at index 0 (key and search text), the label at 1 and an optional
        // casing score at 2.
        for (String[] row : CaseForms.oursLines()) {
            s2.entries.add(new Entry(row[1], row[0], row[0], row.length > 2 ? LearnedSort.num(row[2]) : Double.NaN,
                    () -> CaseForms.oursRemove(row[0])));
        }
        s2.bytes = bytesOf(context, "casing.txt");
        out.add(s2);
        Section s3 = new Section("Emoji learned after words", null, true);
        EmojiRules emoji = EmojiSuggest.oursRules();
        if (emoji != null) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // A failed save leaves empty or partial text, which yields fewer rows.
            try { emoji.save(raw); } catch (Exception ignored) {}
            String body = new String(raw.toByteArray(), StandardCharsets.UTF_8);
            for (String line : body.split("\n")) {
                if (line.isEmpty()) continue;
                // Without the -1 limit, trailing empty fields are dropped; fields are word, emoji
                // and use count.
                String[] f = line.split("\t");
                double uses = f.length >= 3 ? LearnedSort.num(f[2]) : Double.NaN;
                // A NaN count compares false, so rows without a count go to the emoji section
                // labelled with the raw line. A count of 1 goes to waiting as "used once after
                // this word · suggested from use 2"; a count of 5 shows "word emoji  5".
                boolean later = uses < 2.0; // waits until used twice
                (later ? waiting : s3).entries.add(new Entry(
                        later ? f[0] + " " + f[1] + "  " + LearnedSort.emojiWaitState((int) uses, 2)
                                : f.length >= 3 ? f[0] + " " + f[1] + "  " + f[2] : line,
                        f.length >= 2 ? f[0] : line,
                        f.length >= 2 ? f[0] + " " + f[1] : line,
                        uses,
                        () -> { // reload the rules without this line
                    try {
                        ByteArrayOutputStream current = new ByteArrayOutputStream();
                        emoji.save(current);
                        // without() splits with a -1 limit, so joining the fields with tabs
                        // rebuilds the exact line and only identical lines are removed.
                        emoji.load(new ByteArrayInputStream(without(new String(current.toByteArray(), StandardCharsets.UTF_8),
                                q -> String.join("\t", q).equals(line)).getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        return;
                    }
                    // Reached only when the reload succeeded.
                    EmojiSuggest.save();
                }));
            }
        }
        s3.bytes = bytesOf(context, "emoji-learned-");
        out.add(s3);
        // Called before mine() and blockedWords() are read.
        MyWords.ensure(context);
        Section s4 = new Section("My words",
                "uncommon words you typed out or picked in the suggestions; offered like a learned word; kept until you remove one or Clear all", true);
        for (String w : MyWords.mine()) s4.entries.add(new Entry(w, () -> MyWords.removeMine(w)));
        s4.bytes = bytesOf(context, "mywords.txt");
        out.add(s4);
        // Personal dictionary words, split by where they were added:
        // "strip" rows were picked from the suggestions.
        Section ours = new Section("Added from the strip",
                "words you picked from the suggestions while Personalized suggestions was on; in Settings > Personal dictionary too", true);
        Section added = new Section("Added by you",
                "words you added in Settings > Personal dictionary", true);
        // The second field is shown in parentheses when non-empty and also goes into the key, so
        // the same word with different second fields stays two rows. The third field picks the
        // section, and editing keeps the second field.
        for (String[] word : UserDictWords.rows(context)) {
            String label = word[1].isEmpty() ? word[0] : word[0] + " (" + word[1] + ")";
            Entry entry = new Entry(label, label, word[0], Double.NaN, () -> UserDictWords.remove(context, word[0], word[1]));
            entry.editText = word[0];
            entry.edit = replacement -> UserDictWords.rename(context, word[0], word[1], replacement);
            ("strip".equals(word[2]) ? ours : added).entries.add(entry);
        }
        out.add(ours); out.add(added);
        Section blocked = new Section("Not suggested",
                "words you blocked with a long-press and Don't suggest; typing one exactly still keeps it", true);
        for (String word : MyWords.blockedWords())
            blocked.entries.add(new Entry(word, () -> MyWords.unblock(word)));
        blocked.bytes = bytesOf(context, "mywords-blocked.txt");
        out.add(blocked);
        // A single row whose delete resets the dial.
        Section dial = new Section("Emoji use dial", "two fading counts, no words or emoji; Clear all resets them", false);
        // A single row; its delete clears the dial.
        dial.entries.add(new Entry(EmojiDial.describe(), EmojiDial::clear));
        dial.bytes = bytesOf(context, "emojidial.txt");
        out.add(dial);
        oursNames(dial, "Emoji use dial", "Emoji dial",
                "How often you use emoji: an emoji is offered after a word only if you would likely pick it", null);
        Section fingers = new Section("Finger positions",
                "long and since-recalculation values; Clear all resets them; the switch is in Settings > Text correction", false);
        // A single row without a delete action.
        fingers.entries.add(new Entry(Personalisation.describe(context), null));
        fingers.oursKeymap = true;
        // An unreadable folder shows 0 bytes rather than -1.
        fingers.bytes = Math.max(0, bytesOf(context, "touch_offsets"));
        out.add(fingers);
        Section files = new Section("Every file the keyboard keeps",
                "app-private storage; AOSP's own user-history dictionary is a binary file (size only)", false);
        // The parent of each files folder is listed, so the whole private folder appears, with the
        // device-protected one under its own prefix.
        listFiles(OursCe.ceFilesDir(context).getParentFile(), "", files);
        listFiles(OursCe.deFilesDir(context).getParentFile(), "device-protected/", files);
        out.add(files);
        // Full name, short name, plain description and sort hint per section.
        oursNames(s1, "Learned words", "Words",
                "Words the keyboard has learned from your typing", "lowest rank level first");
        oursNames(waiting, "Waiting (not used yet)", "Waiting",
                "Seen but not learned for good yet; each row says how long it is kept", "most uses first");
        oursNames(s2, "Casing of words", "Casing",
                "How you capitalise each learned word", "highest casing score first");
        oursNames(s4, "My words", "Mine",
                "Words you saved by tapping them again", null);
        oursNames(blocked, "Not suggested", "Blocked",
                "Words you asked the keyboard not to suggest", null);
        oursNames(s3, "Emoji after words", "Emoji",
                "Emoji you pick after a word, used enough to be suggested", "most uses first");
        oursNames(fingers, "Finger positions", "Fingers",
                "Where you really touch each key; the keys move a little toward it", null);
        oursNames(files, "Every file the keyboard keeps", "Files",
                "The keyboard's private storage: every file with its size", null);

        int rank = Personalisation.rank(Personalisation.level());
        int stored = s1.entries.size();
        String status = "Level: " + Personalisation.label(Personalisation.level()) + ". ";
        // With no stored words, rank 0, no casing rows and finger offsets off, the text is "Level:
        // <label>. Nothing is learned or stored."
        if (stored == 0) {
            status += rank == 0 && s2.entries.isEmpty() && !Personalisation.offsetsOn()
                    ? "Nothing is learned or stored." : "No words are stored.";
        } else {
            status += oursN(stored, "word", "words") + ", "
                    + oursN(0, "word pair", "word pairs") + ".";
        }
        // The waiting count is added only at rank 2 or above, e.g. " 3 items wait (not used yet)."
        sOursSummary = rank < 2 || waiting.entries.isEmpty() ? status
                : status + " " + oursN(waiting.entries.size(), "item waits", "items wait") + " (not used yet).";
        // At rank 0 only the file list and, when on, finger positions stay.
        if (rank == 0)
            out.removeIf(s -> s != files && (s != fingers || !Personalisation.offsetsOn()));
        return out;
    }

    /** One-line summary of the stored data, written by {@link #sections}. */
    static volatile String sOursSummary = "";

    /** A count with the singular or plural noun. */
    private static String oursN(int n, String singular, String plural) {
        // In an English locale 1 gives "1 word" and 1234 gives "1,234 words".
        return String.format(Locale.getDefault(), "%,d", n) + " " + (n == 1 ? singular : plural);
    }

    /**
     * A null rank hint is passed for sections that have no sort value.
     */
    private static void oursNames(Section s, String full, String shown, String accessible, String rank) {
        s.oursName = full;
        s.oursShort = shown;
        s.oursPlain = accessible;
        s.oursLevelHint = rank;
    }

    /** The rules as UTF-8 text; empty or partial when saving fails. */
    private static String save(NextWordRules rules) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { rules.save(out); } catch (Exception ignored) {}
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Adds a row per file under {@code dir}, recursing into folders and
     * skipping the cache, code_cache and lib folders. */
    private static void listFiles(File dir, String prefix, Section s) {
        // A null or unreadable folder adds nothing. The three skipped names are skipped at any
        // depth, and each file becomes a row with its byte count, no sort value and no delete
        // action.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.getName().equals("cache") || f.getName().equals("code_cache")
                    || f.getName().equals("lib")) continue;
            if (f.isDirectory()) listFiles(f, prefix + f.getName() + "/", s);
            else s.entries.add(new Entry(prefix + f.getName() + "  " + f.length() + " bytes",
                    prefix + f.getName(), prefix + f.getName(), Double.NaN, null));
        }
    }
}
