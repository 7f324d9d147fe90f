package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keyboard side of phonetic conversion: letters go into a reading run
 * (the composing text, gaps shown with spaces), digit keys choose among the
 * syllables consistent with the keys pressed so far (pinyin digit mode),
 * apostrophe separates syllables, candidates render from the engine, and space
 * or any other key picks the top candidate. Punctuation with nothing composed
 * is converted to its full-width form unless it follows a digit.
 */
public final class Conversion {

    /** Subtype extra carrying the conversion engine name. */
    public static final String EXTRA_KEY = "ConversionEngine";
    /** Subtype extra enabling digit-key syllable selection (pinyin digit mode). */
    public static final String KEYS_KEY = "ConversionKeys";
    /** Subtype extra marking the inline keyboard. */
    public static final String INLINE_KEY = "ConversionInline";

    /** Keyboard-side output for conversion. */
    public interface Io {
        void commit(CharSequence text);
        void setComposing(CharSequence text);
        void show(List<String> candidates);
    }

    /**
     * One conversion result. A positive consumed is how many leading reading chars picking it
     * commits; a negative one marks a syllable choice whose absolute value is the span of the
     * reading it overwrites.
     */
    public static final class Candidate {
        public final String text;
        /** Reading chars eaten by picking this candidate (negative: digit choice). */
        public final int consumed;

        /** Spelled reading (pinyin letters, apostrophe-separated); null if unknown. */
        public final String spelled;

        public Candidate(String text, int consumed) {
            this(text, consumed, null);
        }

        public Candidate(String text, int consumed, String spelled) {
            this.text = text;
            this.consumed = consumed;
            this.spelled = spelled;
        }
    }

    /**
     * Null means conversion is off, and every entry point returns early on it. It is volatile
     * because on(), inline() and composing() read it without the class lock.
     */
    private static volatile String sEngine;
    private static boolean sKeys;
    private static boolean sInline;

    /**
     * Holds lowercased letters, digits 2 to 9 in digit mode, apostrophes and the engine's extra
     * reading chars. Empty means nothing is being composed.
     */
    private static final StringBuilder sReading = new StringBuilder();
    /**
     * The last TAIL chars committed or passed through. It is the context for conversion and for
     * next-word predictions.
     */
    private static final StringBuilder sTail = new StringBuilder();
    private static final int TAIL = 8;
    private static final int MAX_CANDIDATES = 48;
    /**
     * The candidates in the order they were shown. onPick matches them by text, so among equal
     * texts the first one wins.
     */
    private static List<Candidate> sShown = Collections.emptyList();
    /**
     * True only while the shown list holds next-word predictions and at least one was returned.
     */
    private static boolean sPredictions;

    private Conversion() {}

    public static boolean on() {
        return sEngine != null;
    }

    /** The inline keyboard (same engine). */
    public static boolean inline() {
        return sEngine != null && sInline;
    }

    /** True while a reading is being typed (a commit boundary is pending). */
    public static boolean composing() {
        return sEngine != null && sReading.length() > 0;
    }

    public static synchronized void onStart(
            final Context context, final InputMethodSubtype subtype, final EditorInfo attribute) {
        // Clear first, so a reading or tail from the previous field never carries into this one.
        clear();
        String engine = subtype != null && subtype.containsExtraValueKey(EXTRA_KEY)
                ? subtype.getExtraValueOf(EXTRA_KEY) : null;
        if (engine != null && attribute != null && Privacy.passwordType(attribute.inputType)) {
            engine = null;
        }
        // The engine is kept only when ConvBridge.has accepts it. Otherwise conversion is off for
        // this field.
        sEngine = engine != null && ConvBridge.has(engine) ? engine : null;
        // subtype cannot be null here, because a non-null sEngine required a non-null subtype.
        sKeys = sEngine != null && subtype.containsExtraValueKey(KEYS_KEY);
        sInline = sEngine != null && subtype.containsExtraValueKey(INLINE_KEY);
        if (sEngine != null) {
            ConvBridge.prepare(context, sEngine);
        }
    }

    /** Reseed the commit-history tail when the keyboard reattaches in a field. */
    public static synchronized void seed(final CharSequence text) {
        // only a boundary lets the tail be replaced
        if (sEngine == null || text == null || sReading.length() > 0) {
            return;
        }
        sTail.setLength(0);
        tail(text);
    }

    public static synchronized void clear() {
        sReading.setLength(0);
        sTail.setLength(0);
        sShown = Collections.emptyList();
        sPredictions = false;
    }

    /**
     * Keeps only the newest TAIL chars. For example, 6 chars plus 5 appended gives 11, so the
     * first 3 are dropped and 8 remain.
     */
    private static void tail(final CharSequence text) {
        sTail.append(text);
        if (sTail.length() > TAIL) {
            sTail.delete(0, sTail.length() - TAIL);
        }
    }

    /**
     * Try to consume a keystroke.
     *
     * @param delete whether the key is a backspace
     * @return true when the keyboard must not process the event
     */
    public static synchronized boolean onCode(
            final Context context, int code, boolean delete, final Io io) {
        if (sEngine == null) {
            return false;
        }
        if (delete) {
            // With nothing composed, backspace trims the tail to mirror the deletion and returns
            // false so the editor deletes the char itself.
            if (sReading.length() == 0) {
                if (sTail.length() > 0) {
                    sTail.setLength(sTail.length() - 1);
                }
                sShown = Collections.emptyList();
                return false;
            }
            // Removing the last reading char makes update clear the composing text and show
            // predictions.
            sReading.setLength(sReading.length() - 1);
            update(context, io);
            return true;
        }
        if ((code >= 'a' && code <= 'z') || (code >= 'A' && code <= 'Z')) {
            sReading.append(Character.toLowerCase((char) code));
            update(context, io);
            return true;
        }
        // Only 2 to 9 count as digit keys. 0 and 1 fall through like any other key.
        if (sKeys && code >= '2' && code <= '9') {
            sReading.append((char) code);
            update(context, io);
            return true;
        }
        if (sReading.length() > 0) {
            // An apostrophe is a separator only inside a reading. With nothing composed it goes
            // down the full-width path.
            if (code == '\'') {
                sReading.append('\'');
                update(context, io);
                return true;
            }
            if (ConvBridge.readingChar(sEngine, code)) {
                sReading.append((char) code);
                update(context, io);
                return true;
            }
            if (code == ' ') {
                commitFirst(context, io);
                return true;
            }
            if (code == '\n') {
                // Enter commits the raw reading rather than the top candidate, and is consumed so
                // no newline is inserted.
                finish(context, io, ConvBridge.commitRaw(sEngine, sReading.toString()));
                return true;
            }
            // any other key auto-commits the top candidate, then proceeds
            commitFirst(context, io);
        }
        // punctuation becomes the engine's full-width form, falling back to
        // the built-in table; right after a digit it stays as typed
        final int fullwidth = ConvBridge.fullWidth(sEngine, code);
        // The last tail char decides this, so typing 3 then '.' keeps an ASCII point, as in "3.5".
        final boolean afterDigit = sTail.length() > 0
                && Character.isDigit(sTail.charAt(sTail.length() - 1));
        // A positive engine result wins. The built-in table returns -1 for codes it does not map.
        final int mapped = fullwidth > 0 ? fullwidth : fullWidth(code);
        if (mapped > 0 && !afterDigit) {
            final String text = new String(Character.toChars(mapped));
            io.commit(text);
            tail(text);
            showPredictions(context, io);
            return true;
        }
        // Non-positive codes are special keys and are kept out of the tail.
        if (code > 0) {
            tail(new String(Character.toChars(code)));
        }
        sShown = Collections.emptyList();
        sPredictions = false;
        return false;
    }

    /** Pick candidate or prediction by its text. True when the keyboard owns it. */
    public static synchronized boolean onPick(
            final Context context, final String text, final Io io) {
        if (sEngine == null || text == null) {
            return false;
        }
        if (sReading.length() > 0) {
            for (final Candidate candidate : sShown) {
                if (candidate.text.equals(text)) {
                    if (candidate.consumed < 0) {
                        // a digit choice: fill the reading on the matching syllables
                        sReading.replace(0, Math.min(-candidate.consumed, sReading.length()),
                                candidate.text);
                        update(context, io);
                        return true;
                    }
                    final int consumed = candidate.consumed;
                    // An overlong consumed just empties the reading. Leading apostrophes are then
                    // stripped so the remainder never starts with a separator.
                    sReading.delete(0, Math.min(consumed, sReading.length()));
                    while (sReading.length() > 0 && sReading.charAt(0) == '\'') {
                        sReading.deleteCharAt(0);
                    }
                    if (sReading.length() == 0) {
                        finish(context, io, candidate.text);
                    } else {
                        io.commit(candidate.text);
                        tail(candidate.text);
                        update(context, io);
                    }
                    return true;
                }
            }
            // While composing, a text that is not among the shown candidates is left to the
            // keyboard.
            return false;
        }
        // With nothing composed, any picked text is accepted while predictions are showing,
        // without checking it against the list.
        if (sPredictions) {
            io.commit(text);
            tail(text);
            showPredictions(context, io);
            return true;
        }
        return false;
    }

    private static void commitFirst(final Context context, final Io io) {
        // The top shown candidate, or the engine's raw form when nothing is shown.
        final String text = sShown.isEmpty()
                ? ConvBridge.commitRaw(sEngine, sReading.toString())
                : sShown.get(0).text;
        finish(context, io, text);
    }

    private static void finish(final Context context, final Io io, final String text) {
        // The reading is emptied before the commit, so composing() already reports false when
        // io.commit runs.
        sReading.setLength(0);
        io.commit(text);
        tail(text);
        showPredictions(context, io);
    }

    private static void update(final Context context, final Io io) {
        if (sReading.length() == 0) {
            io.setComposing("");
            showPredictions(context, io);
            return;
        }
        final String reading = sReading.toString();
        List<Candidate> candidates = ConvBridge.convert(
                context, sEngine, reading, sTail.toString(), MAX_CANDIDATES);
        // An empty engine result falls back to the reading itself, consuming it all. That keeps
        // sShown non-empty while composing and makes get(0) below always valid.
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(new Candidate(reading, reading.length()));
        }
        if (sKeys) {
            final List<Candidate> syllables =
                    ConvBridge.choices(context, sEngine, reading, TAIL);
            if (!syllables.isEmpty()) {
                // syllable choices after the first three candidates, before the rest
                final List<Candidate> merged = new ArrayList<>(
                        candidates.size() + syllables.size());
                // Syllable choices go after the first three candidates. For example, 5 candidates
                // and 2 syllables give c0 c1 c2 s0 s1 c3 c4. Negating consumed makes onPick treat
                // the syllables as digit choices.
                merged.addAll(candidates.subList(0, Math.min(3, candidates.size())));
                for (final Candidate syllable : syllables) {
                    merged.add(new Candidate(syllable.text, -syllable.consumed));
                }
                merged.addAll(candidates.subList(
                        Math.min(3, candidates.size()), candidates.size()));
                candidates = merged;
            }
        }
        sShown = candidates;
        sPredictions = false;
        // the composing line follows the engine's spelled reading when one matched
        final String spelled = candidates.get(0).spelled;
        // The display form is used when nothing is spelled. In digit mode the spelled form is
        // shown with spaces. Otherwise the typed letters are split at the spelled boundaries.
        io.setComposing(spelled == null || spelled.isEmpty()
                ? ConvBridge.display(sEngine, reading)
                : sKeys ? spelled.replace('\'', ' ') : split(reading, spelled));
        final List<String> texts = new ArrayList<>(candidates.size());
        for (final Candidate candidate : candidates) {
            texts.add(candidate.text);
        }
        io.show(texts);
    }

    /** Reading split at the spelled parts' boundaries (qianming -> qian ming). */
    static String split(final String reading, final String spelled) {
        final StringBuilder out = new StringBuilder();
        int position = 0;
        for (final String part : spelled.split("'")) {
            if (position >= reading.length()) break;
            // A typed apostrophe at a part boundary is skipped, because the output already
            // separates parts with a space.
            if (reading.charAt(position) == '\'') position++;
            int k = 0;
            // match letter by letter, tolerating u typed for the engine's v spelling
            while (position < reading.length() && k < part.length() &&
                    (reading.charAt(position) == part.charAt(k) ||
                     (reading.charAt(position) == 'u' && part.charAt(k) == 'v'))) {
                out.append(reading.charAt(position));
                position++;
                k++;
            }
            if (position < reading.length()) out.append(' ');
        }
        if (position < reading.length()) {
            // the unmatched rest verbatim, apostrophes as spaces
            out.append(reading.substring(position).replace('\'', ' '));
        }
        // trim drops a trailing space left by a final apostrophe in the reading.
        return out.toString().trim();
    }

    private static void showPredictions(final Context context, final Io io) {
        // Emptying sShown makes a later onPick with an empty reading go through sPredictions.
        sShown = Collections.emptyList();
        final List<String> next = ConvBridge.next(context, sEngine, sTail.toString(), 12);
        sPredictions = !next.isEmpty();
        io.show(next);
    }

    /**
     * The fallback table. Any code not listed returns -1.
     */
    private static int fullWidth(final int code) {
        switch (code) {
            case ',': return '，';
            case '.': return '。';
            case '?': return '？';
            case ':': return '：';
            case ';': return '；';
            case '!': return '！';
            case '(': return '（';
            case ')': return '）';
        }
        return -1;
    }
}
