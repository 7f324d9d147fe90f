/*
 * Builds a plain-text report of the keyboard's state and shows it in a selectable monospace
 * TextView inside a ScrollView. The public static fields are written elsewhere in the keyboard and
 * only read here, once per report. onCreate shows a quick report at once, then builds the full
 * report with the dictionary word count on a background thread and swaps it in on the UI thread.
 * Each risky section of the report is wrapped so that a failure adds a "?" line instead of ending
 * the report.
 */
package com.android.inputmethod.latin.ours;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.android.inputmethod.latin.BinaryDictionaryGetter;
import com.android.inputmethod.latin.RichInputMethodManager;
import com.android.inputmethod.latin.RichInputMethodSubtype;
import com.android.inputmethod.latin.utils.DictionaryInfoUtils;
import com.android.inputmethod.latin.utils.JniUtils;

import java.util.Locale;

import veldaria.DictV2;

/**
 * The field-tester's answer to "what is this keyboard doing and what broke":
 * a report of the keyboard's state, its dictionaries and recent errors.
 */
public final class Diagnostics extends Activity {

    /**
     * Counts swipes that fell back while the swipe tables loaded. It is atomic so increments from
     * any thread are not lost, and the report reads it once.
     */
    public static final java.util.concurrent.atomic.AtomicInteger sColdSwipeFallbacks =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Main-dictionary availability as the keyboard sees it. */
    public static volatile Boolean sMainDictAvailable;

    /** Most recent swallowed-and-recovered error, "label: summary". */
    public static volatile String sLastError;

    /**
     * Keeps only the latest error, overwriting the previous one. A null throwable gives "label:
     * ?". Otherwise the class name and message are joined, so an IOException with no message reads
     * "label: IOException null".
     */
    public static void noteError(final String label, final Throwable t) {
        sLastError = label + ": " + (t == null ? "?" : t.getClass().getSimpleName() + " " + t.getMessage());
    }

    /**
     * Set in onCreate, then replaced by the full report. That replacement is posted through
     * runOnUiThread, so the view is only touched on the UI thread.
     */
    private TextView mText;

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        setTitle("Diagnostics");
        mText = new TextView(this);
        mText.setTextIsSelectable(true);
        mText.setTypeface(android.graphics.Typeface.MONOSPACE);
        // Sixteen density-independent pixels converted to pixels and truncated; a density of 2.0
        // gives 32 px on each side.
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        mText.setPadding(pad, pad, pad, pad);
        final android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(mText);
        setContentView(sv);
        // Everything but the dictionary word count is instant; the count walks
        // the whole file and must never block the screen.
        final String quick = report(false);
        // The placeholder line is never edited in place; the whole text is replaced when the full
        // report arrives.
        mText.setText(quick + "\nmain dictionary word count: counting...\n");
        // The full report repeats every quick section and adds the word count.
        new Thread(() -> {
            final String full = report(true);
            runOnUiThread(() -> mText.setText(full));
        }, "OursDiagnostics").start();
    }

    private String report(final boolean withWordCount) {
        final StringBuilder out = new StringBuilder();
        final Context app = getApplicationContext();

        // --- the app itself ---
        try {
            final PackageInfo pi = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            // API 28 and later report the long version code; older releases fall back to the int
            // versionCode field.
            out.append("app: ").append(pi.versionName).append(" (")
                    .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode)
                    .append(")\n");
        } catch (final Exception e) {
            out.append("app: ?\n");
        }
        out.append("android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("device ABIs: ")
                .append(android.text.TextUtils.join(", ", Build.SUPPORTED_ABIS))
                .append("\n")
                .append("system locale: ")
                .append(app.getResources().getConfiguration()
                        .getLocales().toLanguageTags())
                .append("\n");

        // --- native library ---
        out.append("\nnative library: ");
        // There are three outcomes. Null means loaded. "not tried yet" while VeldaRia is enabled
        // means loading was never needed. Any other value is shown as the load error.
        final String err = JniUtils.sOursLoadError;
        // A null load error means the library loaded. "not tried yet" with VeldaRia enabled means
        // the Java reader made the native library unnecessary.
        out.append(err == null ? "loaded"
                : VeldaRia.ENABLED && "not tried yet".equals(err)
                        ? "not loaded (not needed: dictionaries are read and searched"
                                + " in Java)"
                        : "NOT loaded: " + err)
           .append("\n");

        // --- what the keyboard is actually offering ---
        RichInputMethodSubtype keyboard = null;
        // init must run before getInstance. Catching Throwable turns any failure, such as a null
        // subtype, into a single "?" line. keyboard stays null only if the failure comes before
        // its assignment.
        try {
            RichInputMethodManager.init(app);
            final android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            app.getSystemService(Context.INPUT_METHOD_SERVICE);
            final android.view.inputmethod.InputMethodSubtype sub =
                    imm.getCurrentInputMethodSubtype();
            out.append("system's current keyboard language: ")
                    .append(sub == null ? "none"
                            : sub.getLanguageTag() + " / " + sub.getLocale())
                    .append("\n");
            keyboard = RichInputMethodManager.getInstance().getCurrentSubtype();
            out.append("keyboard uses: ").append(keyboard.getLocale())
                    .append(keyboard.isNoLanguage() ? " (NO LANGUAGE: no dictionary)" : "")
                    .append(", layout ").append(keyboard.getKeyboardLayoutSetName())
                    .append("\n");
        } catch (final Throwable t) {
            out.append("keyboard language: ? (").append(t.getClass().getSimpleName()).append(")\n");
        }

        // --- does that language even have a dictionary ---
        final Locale work = keyboard != null ? keyboard.getLocale() : null;
        // Without a subtype locale, the dictionary lookup and the word count are both skipped.
        if (work != null) {
            // A result of 0 means no bundled main dictionary resource for the locale, and is
            // printed as NONE.
            final int dictRes = DictionaryInfoUtils
                    .getMainDictionaryResourceIdIfAvailableForLocale(app.getResources(), work);
            out.append("main dictionary for ").append(work).append(": ")
                    .append(dictRes == 0 ? "NONE"
                            : app.getResources().getResourceEntryName(dictRes))
                    .append("\n");
        }

        // --- swipe-side state ---
        out.append("swipes that fell back while the swipe tables loaded: ")
           .append(sColdSwipeFallbacks.get()).append("\n")
           .append("keyboard reports main dictionary: ");
        // The volatile field is read once so the null test and the printed value agree.
        final Boolean mainDict = sMainDictAvailable;
        out.append(mainDict == null ? "not yet (open the keyboard once)"
                : mainDict ? "available" : "NOT available").append("\n");
        // Counting walks the whole file, so it is only asked for off the main thread.
        if (withWordCount && work != null) {
            // Only the background call asks for the count, because it walks the whole dictionary.
            out.append("main dictionary word count: ")
               .append(countWords(app, work)).append("\n");
        }
        out.append("swipe lexicon: ").append(TorroLia.oursLexiconStatus()).append("\n");
        // --- gesture typing: the two switches that both have to be on ---
        final boolean buildGesture = com.android.inputmethod.latin.settings.Settings
                .readFromBuildConfigIfGestureInputEnabled(app.getResources());
        // Defaults to true when the preference has never been written.
        final boolean userGesture = android.preference.PreferenceManager
                .getDefaultSharedPreferences(app).getBoolean("gesture_input", true);
        out.append("\ngesture typing: build config ").append(yn(buildGesture))
           .append(", user switch ").append(yn(userGesture))
           .append(", keyboard ").append(com.android.inputmethod.keyboard.PointerTracker.oursGestureState())
           .append("\npersonalized suggestions: ").append(yn(!"off".equals(Personalisation.level())))
           .append("\nprevious-word re-correction: ").append(Recorrect.status(app))
           .append("\nstorage: ").append(OursStorage.flavour()).append(" build, stock in ")
           .append(OursStorage.stockIsDevice(app) ? "device" : "credential-encrypted")
           .append(" storage, learned stores ")
           .append(OursStorage.personal(app) == null ? "OFF (no credential-encrypted storage)" : "credential-encrypted")
           .append("; first unlock: ").append(OursCe.sLast)
           .append("\n\nData credits (next-word tables):\n");
        // The volatile field is read once into a local before the report appends it.
        final String lastError = sLastError;
        out.append(oursCredits(app)).append("\n");

        out.append("\nlast error seen: ").append(lastError != null ? lastError : "none").append("\n");

        // --- the kill log: did the OS just take the keyboard down ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Exit-reason history exists from API 30; on older releases the section is left out
            // entirely.
            try {
                final android.app.ActivityManager am = (android.app.ActivityManager)
                        app.getSystemService(Context.ACTIVITY_SERVICE);
                int shown = 0;
                // Asks for at most five recent exit records. Only crashes, native crashes and ANRs
                // are printed; other exits are skipped.
                for (final android.app.ApplicationExitInfo ex
                        : am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 5)) {
                    final int reason = ex.getReason();
                    if (reason != android.app.ApplicationExitInfo.REASON_CRASH
                            && reason != android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                            && reason != android.app.ApplicationExitInfo.REASON_ANR) {
                        continue;
                    }
                    shown++;
                    // Integer division truncates to whole minutes, so 119999 ms ago shows as 1
                    // min.
                    final long ageMin =
                            (System.currentTimeMillis() - ex.getTimestamp()) / 60000L;
                    out.append("recent ")
                       .append(reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                               ? "NATIVE CRASH" : reason == android.app.ApplicationExitInfo.REASON_ANR
                               ? "ANR" : "crash")
                       .append(" ").append(ageMin).append(" min ago: ")
                       .append(ex.getDescription() == null ? "" : ex.getDescription())
                       .append("\n");
                }
                // Printed when none of the fetched records was a crash or ANR, including when none
                // were returned.
                if (shown == 0) out.append("recent crashes: none\n");
            } catch (final Throwable t) {
                out.append("recent crashes: ?\n");
            }
        }
        return out.toString();
    }

    /**
     * Upper-case OFF makes a disabled switch stand out in the report.
     */
    private static String yn(final boolean b) {
        return b ? "on" : "OFF";
    }

    /** Count dictionary words by walking the file. */
    private static String countWords(final Context app, final Locale locale) {
        // Any Throwable, including one from the native dictionary, becomes "? (ClassName)".
        try {
            final java.util.ArrayList<com.android.inputmethod.latin.AssetFileAddress> files =
                    BinaryDictionaryGetter.getDictionaryFiles(locale, app, false);
            if (files == null || files.isEmpty()) {
                return "no dictionary file";
            }
            // Counts from all dictionary files for the locale are summed.
            int total = 0;
            for (final com.android.inputmethod.latin.AssetFileAddress af : files) {
                // The Java reader is offered every file first; any file it
                // declines is counted by the native dictionary's own walker.
                final int[] n = {0};
                // A one-element array holds the count because a lambda can only capture
                // effectively final locals. forEachWord returning true means the Java reader
                // walked the file; false falls through to the native path.
                if (VeldaRia.ENABLED
                        && VeldaRia.forEachWord(af.mFilename, af.mOffset, af.mLength,
                                (word, freq, flags) -> {
                                    // Entries flagged as not-a-word are excluded from the count.
                                    if (!DictV2.isNotAWord(flags)) n[0]++;
                                })) {
                    total += n[0];
                    continue;
                }

                // The native dictionary is only opened for a file the Java reader declined or when
                // VeldaRia is off.
                final com.android.inputmethod.latin.BinaryDictionary d =
                        new com.android.inputmethod.latin.BinaryDictionary(
                                af.mFilename, af.mOffset, af.mLength, false, locale, "main", false);
                try {
                    if (!d.isValidDictionary()) {
                        // This return discards counts already gathered from earlier files, so the
                        // report shows the invalid-file message instead of a partial total.
                        return "file present but NOT valid (native open failed)";
                    }
                    // The walk starts from token 0 and ends when the next token comes back as 0.
                    // Beginning-of-sentence and not-a-word entries are not counted.
                    int token = 0;
                    do {
                        final com.android.inputmethod.latin.BinaryDictionary.GetNextWordPropertyResult r =
                                d.getNextWordProperty(token);
                        final com.android.inputmethod.latin.makedict.WordProperty wp = r.mWordProperty;
                        token = r.mNextToken;
                        if (wp != null && !wp.mIsBeginningOfSentence && !wp.mIsNotAWord) {
                            total++;
                        }
                    } while (token != 0);
                } finally {
                    // Closing in finally releases the native dictionary even when the walk throws.
                    d.close();
                }
            }
            return Integer.toString(total);
        } catch (final Throwable t) {
            return "? (" + t.getClass().getSimpleName() + ")";
        }
    }

    /** The next-word data's credit line, read from the asset it ships with. */
    private static String oursCredits(final Context app) {
        // Try-with-resources closes the asset stream on every path. The file is copied in
        // 4096-byte chunks until read returns no more bytes.
        try (java.io.InputStream in =
                app.getAssets().open("nextword/CREDITS-nextword.txt")) {
            final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            final byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
            }
            // Decoded as UTF-8 and trimmed so trailing newlines do not add blank report lines.
            return new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (final Exception e) {
            // Any failure, including a missing asset, yields this fixed text.
            return "(credits file not found)";
        }
    }
}
