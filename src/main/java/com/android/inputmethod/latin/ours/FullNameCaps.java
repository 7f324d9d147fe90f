/*
 * Capitalises the start of words that complete a known full name, using name rules read from a
 * bundled asset. init stores the application context and starts a one-off background load, so
 * isFullName, stripCase and afterCommit do nothing useful until sRules has been set. stripCase
 * title-cases matching suggestion candidates, while afterCommit rewrites text already committed
 * and keeps the changed prefix so that undo can restore it. The undo pair is shared static state:
 * every afterCommit call clears it, and undo consumes it.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.RichInputConnection;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;

import fullnames.FullNameRules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import dravilio.LangPack;
import dravilio.LangRules;

/** Title-cases words that complete a known full name. */
public final class FullNameCaps {
    private static final String TAG = "OursFullNameCaps";

    /**
     * Base asset name; open tries this name with ".gz" appended before the plain name.
     */
    public static final String ASSET = LangPack.file("full_caps", "en");

    /**
     * Volatile so that the rules published by the loader thread become visible to readers, which
     * copy it into a local once per call.
     */
    private static volatile FullNameRules sRules;
    private static volatile Context sContext;
    /**
     * Read and written only inside the synchronized load, where it stops a second load from
     * starting while one is in progress.
     */
    private static boolean sLoading;

    private FullNameCaps() {
    }

    /** Loads the name data off the calling thread. */
    public static void init(final Context context) {
        // The application context is kept rather than the caller's, so the static field outlives
        // any component that passed it in.
        sContext = context.getApplicationContext();
        load();
    }

    private static synchronized void load() {
        // Skips the load when rules already exist, a load is running, or init has not supplied a
        // context.
        if (sRules != null || sLoading || sContext == null)
            return;
        sLoading = true;
        // A single-thread executor runs the read off the caller's thread, and the shutdown call
        // below lets its worker exit once this task finishes.
        final ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(open(sContext), java.nio.charset.StandardCharsets.UTF_8), 64 * 1024)) {
                // sRules stays null if reading throws an IOException, and every public method then
                // returns early.
                sRules = FullNameRules.read(in);
                Log.i(TAG, "full-name capitals: " + sRules.size() + " names");
            } catch (IOException e) {
                Log.e(TAG, "no full-name data", e);
            }
        });
        pool.shutdown();
    }

    public static boolean isFullName(String word, String nextWord) {
        final FullNameRules rules = sRules;
        return rules != null && rules.has(word, nextWord);
    }

    /**
     * Title-cases lowercase single-word candidates that would end a known full name after the
     * previous one or two words, when auto-capitalisation applies to the field.
     */
    public static void stripCase(final ArrayList<SuggestedWords.SuggestedWordInfo> suggestions,
            final NgramContext context, final Locale locale) {
        final FullNameRules rules = sRules;
        // Any missing input or a language not enabled through LangRules leaves the list untouched.
        if (rules == null || suggestions == null || suggestions.isEmpty() || context == null || !english(locale))
            return;
        final SettingsValues settings = Settings.getInstance().getCurrent();
        // Runs only when auto-capitalisation is on, the field is general text, and at least one
        // previous word exists that is not a sentence start.
        if (settings == null || !settings.mAutoCap || settings.mInputAttributes == null
                || !settings.mInputAttributes.mIsGeneralTextInput
                || context.getPrevWordCount() < 1 || context.isNthPrevWordBeginningOfSentence(1))
            return;
        final CharSequence a1 = context.getNthPrevWord(1);
        // The second previous word counts as context only when it exists and does not begin a
        // sentence; otherwise endsName gets null.
        final CharSequence a2 = context.getPrevWordCount() >= 2 && !context.isNthPrevWordBeginningOfSentence(2)
                ? context.getNthPrevWord(2) : null;
        for (int i = 0; i < suggestions.size(); i++) {
            final SuggestedWords.SuggestedWordInfo s = suggestions.get(i);
            // Only all-lowercase single words that start with a letter and that endsName accepts
            // after a2 and a1 are rewritten.
            if (s == null || s.mWord == null || s.mWord.isEmpty()
                    || s.mWord.indexOf(' ') >= 0 || !s.mWord.equals(s.mWord.toLowerCase(Locale.ROOT))
                    || !Character.isLetter(s.mWord.charAt(0)) || !rules.endsName(a2, a1, s.mWord))
                continue;
            // Uses code points so a first letter outside the BMP is title-cased whole. For
            // example, "mary" becomes "Mary", keeping the rest of the word.
            final int first = s.mWord.codePointAt(0);
            final String capped = new String(Character.toChars(Character.toTitleCase(first)))
                    + s.mWord.substring(Character.charCount(first));
            // Replaces the entry in place with a copy that keeps every other field, so ranking and
            // source are unchanged.
            suggestions.set(i, new SuggestedWords.SuggestedWordInfo(capped, s.mPrevWordsContext, s.mScore,
                    s.mKindAndFlags, s.mSourceDict, s.mIndexOfTouchPointOfSecondWord,
                    s.mAutoCommitFirstWordConfidence));
        }
    }

    static InputStream open(final Context context) throws IOException {
        try {
            // Prefers the gzip-compressed asset and falls back to the uncompressed one when that
            // open fails.
            return new GZIPInputStream(context.getAssets().open(ASSET + ".gz"));
        } catch (final IOException e) {
            return context.getAssets().open(ASSET);
        }
    }

    /** Tests only. */
    public static void setRulesForTest(final FullNameRules rules) {
        sRules = rules;
    }

    // Enabled per language by LangRules.
    private static boolean english(final Locale locale) {
        return locale != null && LangRules.on("names.full_caps", locale.getLanguage());
    }

    // The last replacement made by afterCommit, kept for undo.
    private static String sUndoOriginal, sUndoReplacement;

    /**
     * Called for every commit; clears any pending undo. When the text before the cursor ends with
     * `typed` and completes a known name, rewrites it capitalised and returns what remains of `typed`.
     */
    public static String afterCommit(final RichInputConnection connection, final Locale locale,
            final String typed, final boolean committing) {
        // Clearing first means an undo is possible only right after the commit that made it.
        sUndoOriginal = sUndoReplacement = null;
        final FullNameRules rules = sRules;
        if (!committing || rules == null || connection == null || typed == null || typed.isEmpty()
                || !english(locale))
            return typed;
        try {
            final CharSequence before = connection.getTextBeforeCursor(96, 0);
            // The cursor text must end with the word being committed, or the rewrite would touch
            // text other than this commit.
            if (before == null || !before.toString().endsWith(typed))
                return typed;
            final FullNameRules.Fix fix = rules.fix(before);
            if (fix == null)
                return typed;
            // Deletes fix.length() characters before the cursor and commits the replacement in
            // their place.
            connection.deleteTextBeforeCursor(fix.length());
            connection.commitText(fix.replacement, 1);
            // Only the part before `typed` is remembered for undo; the rest is handed back.
            final int keepLen = fix.length() - typed.length();
            // Nothing is stored for undo when the prefix is unchanged.
            if (keepLen > 0 && !fix.original.substring(0, keepLen).equals(fix.replacement.substring(0, keepLen))) {
                sUndoOriginal = fix.original.substring(0, keepLen);
                sUndoReplacement = fix.replacement.substring(0, keepLen);
            }
            return fix.replacement.substring(keepLen);
        } catch (RuntimeException e) {
            Log.e(TAG, "full-name capitals skipped", e);
            return typed;
        }
    }

    /** Restores the original text while the replacement is still the last thing in the field. */
    public static void undo(final RichInputConnection connection) {
        final String original = sUndoOriginal, replacement = sUndoReplacement;
        sUndoOriginal = sUndoReplacement = null;
        if (original == null || replacement == null || connection == null)
            return;
        final CharSequence before = connection.getTextBeforeCursor(replacement.length(), 0);
        // Undo happens only while the field still ends with the stored replacement.
        if (before == null || !replacement.contentEquals(before))
            return; // text has changed since the replacement
        connection.deleteTextBeforeCursor(replacement.length());
        connection.commitText(original, 1);
    }
}
