package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.RichInputConnection;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;

import emoji.EmojiRules;
import emoji.Smileys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import dravilio.LangPack;
import dravilio.LangRules;

/** Emoji in the suggestion strip: a smiley swap for a typed ASCII smiley, a repeat of the last
 *  picked emoji, and an emoji for the last words from the emoji tables. Picks are remembered in a
 *  learned file next to the other data. */
public final class EmojiSuggest {

    private static final String TAG = "OursEmoji";
    // Language of the emoji table this class loads.
    private static final String TABLE_LANG = "en";
    private static final int SAVE_EVERY = 5;
    public static final String PREF_ON = "pref_ours_emoji_suggest";
    static final int SLOT = 2; // position of the emoji in the suggestion list
    // How many characters before the cursor are read to find the last word.
    static final int LOOKBACK = 48;

    private static volatile EmojiRules sRules;
    private static volatile EmojiRules sCommon; // the common emoji table
    private static volatile Smileys sSmileys; // the ASCII smiley table
    // Emoji offered again after a pick; null when the last pick was no emoji.
    private static volatile List<String> sRepeat;
    // Where the repeats sit in the suggestion list.
    private static volatile int sRepeatAt;
    // The pending pick came from the repeat offer.
    private static volatile boolean sRepeatPick;
    // The smiley last counted, so that each smiley is counted once.
    private static volatile Smileys.Match sCountedSmiley;
    // The pending pick replaces a typed smiley.
    private static volatile boolean sSmileyPick;
    // The pending pick replaces the word before it.
    private static volatile boolean sWordSwap;
    private static volatile Context sContext;
    // The word before the last learned emoji pick.
    private static volatile String sJustAdded;
    // Loader generation: a loader of an older generation does not publish its table.
    private static volatile int sOursGen;
    private static boolean sLoading; // guarded by the class lock
    private static int sUnsaved;

    private static volatile String sReplaceWord; // the word the offered emoji stands for
    private static volatile String sReplaceEmoji;
    // The smiley at the end of the text before the cursor, if any.
    private static volatile Smileys.Match sPendingSmiley;
    // The smiley whose emoji is currently offered.
    private static volatile Smileys.Match sOfferedSmiley;

    private EmojiSuggest() {}

    /** Drops the loaded table and loads it again. */
    static void oursCeReady() {
        synchronized (EmojiSuggest.class) {
            // An in-flight loader now fails the generation check. Clearing sLoading lets the
            // init() below start a fresh one.
            sOursGen++;
            sRules = null;
            sLoading = false;
            sUnsaved = 0;
        }
        EmojiDial.oursCeReset();
        final Context context = sContext;
        if (context != null) init(context);
    }

    /** Keeps the application context and loads the tables in the background. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        EmojiDial.init(context);
        synchronized (EmojiSuggest.class) {
            // sRules stays null while loading, so sLoading is what keeps a second call from
            // starting another loader.
            if (sRules != null || sLoading) return; // one loader per generation
            sLoading = true;
        }
        // This is read after the lock is released. A bump in between makes this loader stale from
        // the outset.
        final int gen = sOursGen;
        final ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            Context appContext = sContext;
            try (InputStream is = open(appContext, "emoji/smileys.tsv")) {
                sSmileys = new Smileys(is);
                Log.i(TAG, "smiley offers: " + sSmileys.size() + " smileys");
            } catch (IOException e) {
                Log.e(TAG, "no smiley table", e);
            }
            // Loaded once per process. A reset does not reload it.
            if (sCommon == null) {
                try (InputStream is = open(appContext, LangPack.file("emoji_common", "en"))) {
                    sCommon = new EmojiRules(is);
                    Log.i(TAG, "common emoji: " + sCommon.size() + " words");
                } catch (IOException e) {
                    Log.e(TAG, "no common emoji table", e);
                }
            }
            try (InputStream is = open(appContext, LangPack.file("emoji", TABLE_LANG))) {
                EmojiRules rules = new EmojiRules(is);
                File f = learnedFile();
                if (f != null && f.exists()) {
                    try (InputStream ls = new FileInputStream(f)) {
                        rules.load(ls);
                    } catch (IOException e) {
                        Log.w(TAG, "learned emoji not loaded", e);
                    }
                }
                synchronized (EmojiSuggest.class) {
                    // The generation was taken before the loader started. oursCeReady() or
                    // clearLearned() bump it, so a table read from stale data is dropped. The
                    // smiley and common tables are published regardless.
                    if (gen != sOursGen) return; // reset in between, do not publish
                    sRules = rules;
                }
                Log.i(TAG, "emoji suggestions: " + rules.size() + " words, "
                        + rules.learnedPairs() + " learned pairs");
            } catch (IOException e) {
                Log.e(TAG, "no emoji table", e);
            }
        });
        loader.shutdown();
    }

    /** Opens `[base].gz`, else the bare file, and unzips it if it starts with the gzip magic. */
    static InputStream open(Context c, String base) throws IOException {
        InputStream is;
        try {
            is = LangData.open(c, base + ".gz");
        } catch (IOException missingGz) {
            is = LangData.open(c, base);
        }
        BufferedInputStream bis = new BufferedInputStream(is, 65536);
        // The two peeked bytes are pushed back, so both the gzip and the plain stream start at
        // byte 0. A file shorter than two bytes reads -1 and is returned as plain.
        bis.mark(2);
        int m0 = bis.read(), m1 = bis.read();
        bis.reset();
        // 0x1f 0x8b is the gzip magic. The check is by content, so a ".gz" file holding plain text
        // also works.
        return (m0 == 0x1f && m1 == 0x8b) ? new GZIPInputStream(bis, 65536) : bis;
    }

    public static void setRulesForTest(EmojiRules rules) { sRules = rules; }

    public static void setCommonForTest(EmojiRules rules) { sCommon = rules; }

    /** May be null while no table is loaded. */
    static EmojiRules oursRules() { return sRules; }

    private static SharedPreferences prefs() {
        if (sContext == null) return null;
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    static boolean enabled() {
        SharedPreferences p = prefs();
        // No context yet, or a stored non-boolean value, count as on.
        if (p == null) return true;
        try { return p.getBoolean(PREF_ON, true); } catch (ClassCastException e) { return true; }
    }

    /** Only general text fields with suggestions on, never password fields. */
    static boolean fieldOk() {
        SettingsValues s = Settings.getInstance().getCurrent();
        return s != null
                && s.mInputAttributes != null
                && s.mInputAttributes.mIsGeneralTextInput
                && !s.mInputAttributes.mIsPasswordField
                && s.mInputAttributes.mShouldShowSuggestions;
    }

    // Caches whether the font can draw an emoji.
    private static final HashMap<String, Boolean> sDraws = new HashMap<>();
    private static final Paint sPaint = new Paint();
    static boolean canDraw(String emoji) {
        synchronized (sDraws) {
            // One entry per distinct string ever checked. The lock also covers the shared Paint.
            Boolean v = sDraws.get(emoji);
            if (v == null) {
                v = sPaint.hasGlyph(emoji);
                sDraws.put(emoji, v);
            }
            return v;
        }
    }

    private static boolean english(Locale locale) {
        return locale != null && LangRules.on("emoji.search", locale.getLanguage());
    }

    /** Puts the repeat offer, the smiley swap or an emoji for the last words into the
     *  suggestion list. */
    public static void place(ArrayList<SuggestedWordInfo> out, NgramContext ctx,
            String typing, Locale locale, int inputStyle) {
        sReplaceWord = null;
        sReplaceEmoji = null;
        // The repeat offer replaces every other emoji offer while it lasts.
        if (typing == null && out != null && oursRepeat(out)) {
            sOfferedSmiley = null;
            return;
        }
        sOfferedSmiley = null;
        if (typing == null && out != null) {
            final Smileys.Match sm = sPendingSmiley;
            if (sm != null && enabled() && fieldOk() && canDraw(sm.emoji)) {
                // Removes copies first, so the emoji appears once in the list.
                for (int i = out.size() - 1; i >= 0; --i) {
                    if (sm.emoji.equals(out.get(i).mWord)) out.remove(i);
                }
                // Takes the score of the lowest listed entry, so the emoji does not outrank the
                // words. An empty list gives 0.
                final int score = out.isEmpty() ? 0 : out.get(out.size() - 1).mScore;
                SuggestedWordInfo info = new SuggestedWordInfo(sm.emoji, "", score,
                        SuggestedWordInfo.KIND_HARDCODED,
                        Dictionary.DICTIONARY_HARDCODED,
                        SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE);
                // Replaces whatever sits at the slot. With SLOT entries or fewer, the emoji is
                // appended.
                if (out.size() > SLOT) out.set(SLOT, info);
                else out.add(info);
                sOfferedSmiley = sm;
                return;
            }
        }
        EmojiRules rules = sRules;
        if (rules == null || out == null
                || !english(locale) || !enabled() || !fieldOk()) {
            return;
        }
        try {
            ArrayList<String> words = new ArrayList<>(4);
            // Walks from the furthest of up to three previous words to the nearest, so the list
            // ends with the word just before the cursor. When ctx is null the loop never runs, so
            // ctx is never dereferenced.
            for (int i = ctx == null ? 0 : Math.min(3, ctx.getPrevWordCount()); i >= 1; --i) {
                // A sentence start or an unknown word drops everything gathered so far. Only the
                // words after it are kept.
                if (ctx.isNthPrevWordBeginningOfSentence(i)) {
                    words.clear(); // do not reach back over the start of a sentence
                } else {
                    CharSequence c = ctx.getNthPrevWord(i);
                    if (c == null) words.clear();
                    else words.add(c.toString());
                }
            }
            if (typing != null) {
                // An empty typed word gets no offer at all, not even one from the previous words.
                if (typing.isEmpty()) return;
                words.add(typing);
            }
            if (words.isEmpty()) return;

            final String last = words.get(words.size() - 1);
            // No offer for the word an emoji was just picked after.
            if (sJustAdded != null) {
                // Only while no word is being typed. Any other state drops the suppression for
                // good.
                if (typing == null && sJustAdded.equalsIgnoreCase(last)) return;
                sJustAdded = null;
            }
            String suggested = rules.suggest(words, tone(), EmojiSuggest::canDraw);
            // The table's own emoji is kept only if the dial allows it for this learned or
            // unlearned word. Otherwise the common table may answer.
            boolean allowed = suggested == null || EmojiDial.allows(rules.hasLearned(last));
            if (!allowed) suggested = null;
            if (suggested == null && sCommon != null && EmojiDial.allowsCommon()) {
                suggested = sCommon.suggest(words, tone(), EmojiSuggest::canDraw);
            }
            if (suggested == null) return;
            // The emoji stands for the last word alone: picking it replaces that word.
            if (standsFor(rules, sCommon, last, suggested)) {
                sReplaceWord = last;
                sReplaceEmoji = suggested;
            }

            for (int i = out.size() - 1; i >= 0; --i) {
                if (suggested.equals(out.get(i).mWord)) out.remove(i);
            }
            final int score = out.isEmpty() ? 0 : out.get(out.size() - 1).mScore;
            SuggestedWordInfo info = new SuggestedWordInfo(suggested, "", score,
                    SuggestedWordInfo.KIND_HARDCODED,
                    Dictionary.DICTIONARY_HARDCODED,
                    SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE);
            // When the typed word is hidden, the emoji moves one slot on to stay in the same
            // visible place.
            final int slot = SLOT + (typedWordHidden(inputStyle) ? 1 : 0);
            if (out.size() > slot) out.set(slot, info);
            else out.add(info);
        } catch (RuntimeException e) {
            // The suggestion strip must not die of emoji table errors.
            Log.e(TAG, "emoji suggestion skipped", e);
        }
    }

    /** Whether either table suggests the emoji for the word on its own. */
    private static boolean standsFor(EmojiRules rules, EmojiRules common, String word, String sug) {
        final List<String> on = Collections.singletonList(word);
        final int t = tone();
        return sug.equals(rules.suggest(on, t, EmojiSuggest::canDraw))
                || (common != null && sug.equals(common.suggest(on, t, EmojiSuggest::canDraw)));
    }

    private static boolean replacesWord(SuggestedWordInfo picked) {
        final String w = sReplaceWord, e = sReplaceEmoji;
        return w != null && e != null && picked != null && e.equals(picked.mWord);
    }

    /** How many characters the word and its trailing spaces take at the end of the text, ignoring
     *  case; 0 if the word is not there or is part of a longer word. */
    static int wordDeleteLength(String before, String word) {
        if (before == null || word == null || word.isEmpty()) return 0;
        int to = before.length();
        while (to > 0 && before.charAt(to - 1) == ' ') --to;
        int from = to - word.length();
        if (from < 0 || !before.regionMatches(true, from, word, 0, word.length())) return 0;
        if (from > 0) {
            final int cp = before.codePointBefore(from);
            if (Character.isLetterOrDigit(cp) || cp == '\'' || cp == '\u2019' || cp == '-') {
                return 0; // that was part of a longer one
            }
        }
        return before.length() - from;
    }

    /** Whether the typed word is not shown in the strip, which moves the emoji one slot on. */
    static boolean typedWordHidden(int mode) {
        SettingsValues s = Settings.getInstance().getCurrent();
        if (s == null || !s.mShouldShowLxxSuggestionUi) return false;
        // Only with the Lxx suggestion UI: mode 3 always, and mode 2 only with the gesture
        // floating preview on.
        return mode == 3
                || mode == 2
                        && s.mGestureFloatingPreviewTextEnabled;
    }

    /** Notes the smiley at the end of the text before the cursor. */
    public static void noteBefore(CharSequence before) {
        Smileys s = sSmileys;
        sPendingSmiley = (s == null || before == null) ? null : s.atEnd(before);
        oursNoteBefore(before);
    }

    /** False when no smiley table is loaded. */
    public static boolean keepSmiley(CharSequence before, String pressed) {
        Smileys s = sSmileys;
        return s != null && s.keepAsTyped(before, pressed);
    }

    /** How many characters before the cursor the pick replaces: the word the emoji stands for, or
     *  the typed smiley; 0 if none. */
    public static int smileyDeleteLength(SuggestedWordInfo picked, RichInputConnection ic, boolean damp) {
        sSmileyPick = false;
        sWordSwap = false;
        final Smileys.Match off = sOfferedSmiley;
        final Smileys s = sSmileys;
        // The word swap wins unless the pick is the offered smiley emoji. damp turns off both
        // swaps.
        if (!damp && ic != null && (off == null || picked == null || !off.emoji.equals(picked.mWord))
                && replacesWord(picked)) {
            final CharSequence before = ic.getTextBeforeCursor(LOOKBACK, 0);
            final int del = wordDeleteLength(before == null ? null : before.toString(), sReplaceWord);
            // Cleared so that a second call for the same pick deletes nothing.
            sReplaceWord = null;
            sReplaceEmoji = null;
            // A word no longer at the end of the text gives 0, which leaves sWordSwap false.
            sWordSwap = del > 0;
            return del;
        }
        if (damp || off == null || s == null || picked == null || ic == null
                || !off.emoji.equals(picked.mWord)) {
            return 0;
        }
        final CharSequence before = ic.getTextBeforeCursor(16, 0);
        Smileys.Match match = before == null ? null : s.atEnd(before);
        // The text may have changed since the offer. Delete only if the same smiley still ends it.
        if (match == null || !match.emoji.equals(off.emoji)) return 0; // the smiley is gone
        sSmileyPick = true;
        sOfferedSmiley = null;
        return match.deleteLength;
    }

    /** Whether the pick is one of the repeated emoji. */
    public static boolean isRepeatPick(SuggestedWordInfo picked, boolean damp) {
        final List<String> rp = sRepeat;
        sRepeatPick = !damp && rp != null && picked != null && rp.contains(picked.mWord);
        return sRepeatPick;
    }

    /** Keeps the panel cells the font can draw; each cell is hex code points split by commas,
     *  optionally followed by '|' and more. */
    public static String[] panelDrawable(String[] panel) {
        if (panel == null) return null;
        ArrayList<String> keep = new ArrayList<>(panel.length);
        for (String cell : panel) {
            try {
                StringBuilder sb = new StringBuilder();
                int s0 = cell.indexOf('|');
                for (String cp : (s0 < 0 ? cell : cell.substring(0, s0)).split(",")) {
                    // Each part is hex, e.g. "1f44d,1f3fb" gives two code points. Text after '|'
                    // is not checked.
                    sb.appendCodePoint(Integer.parseInt(cp, 16));
                }
                if (canDraw(sb.toString())) keep.add(cell);
            } catch (RuntimeException malformed) {
                // A cell that cannot be parsed is kept.
                keep.add(cell);
            }
        }
        return keep.toArray(new String[0]);
    }

    static void onStartInput() { sRepeat = null; sRepeatPick = false;
        sCountedSmiley = null; sReplaceWord = null; sReplaceEmoji = null; sWordSwap = false; }

    /** Whether the current pick replaces a typed smiley. */
    static boolean oursSmileySwapNow() { return sSmileyPick; }

    /** Puts the repeated emoji into the list; false if there is nothing to repeat. */
    private static boolean oursRepeat(ArrayList<SuggestedWordInfo> out) {
        final List<String> rp = sRepeat;
        // Returning false lets place() fall through to the smiley and word offers.
        if (rp == null || rp.isEmpty() || !enabled() || !fieldOk()) return false;
        for (int i = out.size() - 1; i >= 0; --i) {
            if (rp.contains(out.get(i).mWord)) out.remove(i);
        }
        final int score = out.isEmpty() ? 0 : out.get(out.size() - 1).mScore;
        for (int i = 0; i < rp.size(); ++i) {
            SuggestedWordInfo info = new SuggestedWordInfo(rp.get(i), "", score,
                    SuggestedWordInfo.KIND_HARDCODED,
                    Dictionary.DICTIONARY_HARDCODED,
                    SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE);
            // The repeats take consecutive slots from sRepeatAt, overwriting entries there or
            // appending past the end.
            final int at = sRepeatAt + i;
            if (out.size() > at) out.set(at, info);
            else out.add(info);
        }
        return true;
    }

    /** Starts the repeat offer after an emoji pick, ends it after any other pick. */
    private static void oursAfterPick(String picked) {
        if (!isEmoji(picked)) { sRepeat = null; sRepeatPick = false; return; }
        // A pick of a repeated emoji leaves the offer and its position unchanged.
        if (sRepeatPick) { sRepeatPick = false; return; }
        sRepeat = Collections.singletonList(picked);
        sRepeatAt = SLOT;
    }

    /** Ends the repeat offer once the text no longer ends with a repeated emoji, and counts each
     *  newly typed smiley once. */
    private static void oursNoteBefore(CharSequence before) {
        final List<String> rp = sRepeat;
        if (rp != null) {
            boolean endsOn = before != null;
            if (endsOn) {
                final String s = before.toString();
                endsOn = false;
                for (String r : rp) {
                    if (s.endsWith(r)) { endsOn = true; break; }
                }
            }
            if (!endsOn) sRepeat = null;
        }
        // Counts only when the previous note had no smiley. A smiley noted again is not recounted
        // until a note without one resets sCountedSmiley.
        if (sPendingSmiley != null && sCountedSmiley == null) EmojiDial.onSmiley();
        sCountedSmiley = sPendingSmiley;
    }

    public static boolean isEmoji(String s) {
        return EmojiRules.isEmoji(s);
    }

    /** Whether the word must be committed before the picked emoji. */
    public static boolean pickNeedsWordFirst(SuggestedWordInfo picked, boolean damp) {
        // With damp, the word is not committed first. It is replaced by the emoji instead.
        if (damp && replacesWord(picked)) {
            // The emoji replaces the word instead.
            sWordSwap = true;
            sReplaceWord = null;
            sReplaceEmoji = null;
            return false;
        }
        return damp && picked != null && isEmoji(picked.mWord);
    }

    /** Called after each pick from the strip. */
    public static void afterPick(RichInputConnection ic, String picked, EditorInfo attr) {
        oursAfterPick(picked);
        // Swaps are not learned, and they lift the just-added suppression.
        if (sSmileyPick || sWordSwap) { sJustAdded = null; sSmileyPick = false; sWordSwap = false; return; }
        if (isEmoji(picked)) {
            learnFromText(ic, picked, attr);
        }
    }

    /** Called after text typed or entered from the panel. */
    public static void afterTextInput(RichInputConnection ic, String text, EditorInfo attr) {
        if (isEmoji(text)) EmojiDial.onPanelEmoji(attr);
        if (isEmoji(text)) learnFromText(ic, text, attr);
    }

    /** Remembers the word before the emoji, unless learning is blocked for the field. */
    private static void learnFromText(RichInputConnection ic, String picked, EditorInfo attr) {
        if (Privacy.learningBlocked(attr)) return;
        final EmojiRules rules = sRules;
        if (rules == null || ic == null) return;
        try {
            final CharSequence before = ic.getTextBeforeCursor(LOOKBACK, 0);
            sJustAdded = wordBefore(before == null ? null : before.toString(), picked);
            if (sJustAdded != null) {
                rules.learn(sJustAdded, picked);
                if (++sUnsaved >= SAVE_EVERY) save();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "emoji learning skipped", e);
        }
    }

    /** The word before the emoji at the end of the text, skipping spaces, or null. */
    static String wordBefore(String before, String picked) {
        if (before == null || !before.endsWith(picked)) return null;
        // Example: "love it " plus a picked emoji gives "it". Digits and other symbols end the
        // word, and no letters gives null.
        int end = before.length() - picked.length();
        while (end > 0 && before.charAt(end - 1) == ' ') --end;
        int start = end;
        while (start > 0) {
            final int cp = before.codePointBefore(start);
            if (!Character.isLetter(cp) && cp != '\'' && cp != '\u2019') break;
            start -= Character.charCount(cp);
        }
        return start < end ? before.substring(start, end) : null;
    }

    private static File learnedFile() {
        File dir = sContext == null ? null : OursCe.filesDir(sContext);
        return dir == null ? null : new File(dir, "emoji-learned-" + TABLE_LANG + ".txt");
    }

    /** Writes the learned pairs to a temporary file and renames it over the learned file. */
    static void save() {
        EmojiRules rules = sRules;
        File f = learnedFile();
        if (rules == null || f == null) return;
        sUnsaved = 0;
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            rules.save(os);
            // The data is synced before the rename, so a crash leaves either the old file or a
            // complete new one.
            os.getFD().sync();
        } catch (IOException e) {
            Log.w(TAG, "learned emoji not saved", e);
            return; // the old file stays
        }
        // On failure the old file stays and the temporary file is left beside it.
        if (!tmp.renameTo(f)) Log.w(TAG, "learned emoji rename failed");
    }

    /** Forgets the learned pairs and deletes the learned file. */
    public static void clearLearned() {
        synchronized (EmojiSuggest.class) {
            // A running loader would bring back the learned pairs: it must not publish.
            if (sRules == null && sLoading) {
                ++sOursGen;
                sLoading = false;
            }
        }
        final EmojiRules rules = sRules;
        if (rules != null) rules.clearLearned();
        final File f = learnedFile();
        if (f != null && f.exists() && !f.delete()) Log.w(TAG, "learned emoji file not deleted");
        sUnsaved = 0;
    }

    /** Skin tone for suggestions; always the plain one. */
    static int tone() { return 0; }
}
