/*
 * Records swipe gestures and what became of them in a ring that is written to a file in the
 * no-backup directory of credential-encrypted storage. During a gesture, decoded() and shown()
 * stage the decoder's top candidates and the strip contents under LOCK. commit() then builds one
 * record from the pointer trace, the key layout, the preceding words and whichever staged data
 * matches, adds it to the ring and clears the stage. missed() records undecoded strokes and
 * later() annotates earlier records. Recording needs the build flag, the user's switch, an
 * unlocked user and a sufficient personalisation level; background saves are coalesced onto one
 * daemon thread.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.common.InputPointers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import torrolia.SwipeRules;

import torlemex.MissedStroke;
import torlemex.SwipeRing;

/** On-device log of swipe gestures and their outcomes. */
public final class TorleMex {

    private static final String TAG = "OursTorleMex";

    /**
     * Number of decoder candidates kept per gesture.
     */
    public static final int TOP = 10;
    public static final String FILE = "swipe-log.jsonl";
    public static final String DIR = "no_backup";
    /**
     * Preference key for the user's switch; it defaults to off.
     */
    public static final String PREF = "pref_ours_swipe_log";

    /**
     * Background saves run one at a time on a daemon thread.
     */
    private static final ExecutorService sIo = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a save task is queued and not yet started; further requests in that time add
     * nothing.
     */
    private static final AtomicBoolean sSaveQueued = new AtomicBoolean();

    /**
     * Result of the build flag from init; also false when there is no file location.
     */
    private static volatile boolean sAvailable;
    private static volatile boolean sOn;
    /**
     * The registered ring. Readers copy it to a local once, because setOn and clear may replace
     * it.
     */
    private static volatile SwipeRing sRing;
    private static volatile String sBuild = "";
    private static volatile float sDensity;
    /**
     * Application context. It stays null until init gets past the unlock check, and it is reset to
     * null when the user is locked so that a later call retries.
     */
    private static Context sApp;

    /** Decoder and strip outcome staged until the commit. */
    private static final Object LOCK = new Object();
    private static String[] sDecWords;
    private static double[][] sDecVals;
    private static String[] sShownWords;
    private static int[] sShownScores;
    /**
     * Last timestamp of the gesture that the staged decoder values came from; MIN_VALUE means
     * nothing is staged.
     */
    private static int sDecEnd = Integer.MIN_VALUE;

    private TorleMex() {}

    /** Does nothing once initialised. */
    public static synchronized void init(final Context context) {
        if (sApp != null || context == null) return;
        sApp = context.getApplicationContext();
        // A build resource flag decides whether logging is available at all;
        // without it any existing log file is erased.
        try {
            // A lookup id of 0 means the resource is absent, which counts as unavailable.
            final int id = sApp.getResources().getIdentifier(
                    "ours_swipe_log_build", "bool", sApp.getPackageName());
            sAvailable = id != 0 && sApp.getResources().getBoolean(id);
        } catch (final Exception e) {
            sAvailable = false;
        }
        // sApp must already be set here, because unlocked() reads it.
        final boolean ok = unlocked() && OursCe.ready();
        if (!ok) {
            // Clearing sApp lets init run again after the user unlocks.
            sApp = null;
            return;
        }
        final File file = file(sApp);
        if (file == null) sAvailable = false;
        // sApp stays set on this path, so an unavailable build deletes the file once and later
        // calls return immediately.
        if (!sAvailable) {
            if (file != null && file.exists()) file.delete();
            Why.clear(sApp);
            return;
        }
        try {
            sBuild = String.valueOf(sApp.getPackageManager()
                    .getPackageInfo(sApp.getPackageName(), 0).versionName);
        } catch (final Exception e) {
            sBuild = "";
        }
        sDensity = sApp.getResources().getDisplayMetrics().density;
        sOn = PreferenceManager.getDefaultSharedPreferences(sApp).getBoolean(PREF, false);
        // With the switch off, a leftover log file is removed.
        if (sOn) sRing = new SwipeRing(file);
        else if (file != null && file.exists()) file.delete();
    }

    public static File file(final Context context) {
        // Null when there is no context, the storage is not ready or no directory is returned;
        // callers check for null before deleting or writing.
        if (context == null || !OursCe.ready()) return null;
        final File dir = OursCe.ceNoBackupDir(context);
        return dir == null ? null : new File(dir, FILE);
    }

    /** Credential-encrypted storage is unavailable until the user unlocks. */
    private static boolean unlocked() {
        try {
            // If sApp is still null the call throws and the catch reports locked; a missing
            // UserManager counts as unlocked.
            final UserManager um = sApp.getSystemService(UserManager.class);
            return um == null || um.isUserUnlocked();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Staging and recording need a personalisation level whose rank is at least 2; commit also
     * drops staged data when this fails.
     */
    private static boolean full() { return Personalisation.rank(Personalisation.level()) >= 2; }

    public static boolean available() { return sAvailable; }

    public static boolean on() { return sAvailable && sOn; }

    public static int count() {
        final SwipeRing ring = sRing;
        return ring == null ? 0 : ring.size();
    }

    /** Turning on requires the personal database. */
    public static void setOn(final Context context, final boolean on) {
        // init may not have run yet; once done it returns immediately.
        init(context);
        if (!sAvailable) return;
        // Turning on is refused without a personal database, while turning off always proceeds.
        if (on && OursStorage.personal(sApp) == null) return;
        // The preference is written first; the flag and ring then change under the same class
        // monitor that clear uses.
        PreferenceManager.getDefaultSharedPreferences(sApp).edit().putBoolean(PREF, on).apply();
        synchronized (TorleMex.class) {
            sOn = on;
            if (on && sRing == null) {
                final File f = file(sApp);
                if (f != null) sRing = new SwipeRing(f);
            }
        }
        // Turning off wipes the ring, the staged data and the file.
        if (!on) clear();
    }

    public static void clear() {
        final SwipeRing ring;
        synchronized (TorleMex.class) {
            ring = sRing;
            if (!sOn) sRing = null; // lost a race with setOn(true): keep the ring
        }
        forgetStaged();
        // sApp may be null if init never got past the unlock check, so the storage's own context
        // is the fallback.
        Why.clear(sApp != null ? sApp : OursCe.app());
        if (ring != null) ring.clear();
        final File f = file(sApp != null ? sApp : OursCe.app());
        if (f != null) {
            f.delete();
            // A leftover temporary file beside the log is deleted too.
            new File(f.getPath() + ".tmp").delete();
        }
    }

    public static void forgetStaged() {
        synchronized (LOCK) {
            sDecWords = null; sDecVals = null;
            sShownWords = null; sShownScores = null;
            sDecEnd = Integer.MIN_VALUE;
        }
    }

    /** {@code ends} is the last {@code getTimes()} stamp that {@link #commit} compares. */
    public static void decoded(final int ends, final List<SwipeRules.Cand> cands,
            final Integer[] order, final double[] geo, final double[] lm,
            final double[] person) {
        if (!on() || !full() || Privacy.blocked() || cands == null || order == null) return;
        // Candidates are taken in the given ranking, so index i of the staged arrays is the i-th
        // ranked candidate, with at most TOP of them.
        final int n = Math.min(TOP, order.length);
        final String[] words = new String[n];
        final double[][] vals = new double[n][];
        for (int i = 0; i < n; i++) {
            final int c = order[i];
            words[i] = cands.get(c).word;
            // Per candidate: its own geo value, then the lm, person and geo array entries at its
            // original index, with NaN where an array is missing or too short.
            vals[i] = new double[] {cands.get(c).geo, at(lm, c), at(person, c), at(geo, c)};
        }
        synchronized (LOCK) {
            sDecEnd = ends; sDecWords = words; sDecVals = vals;
        }
    }

    private static double at(final double[] a, final int i) {
        return a != null && i < a.length ? a[i] : Double.NaN;
    }

    /** Up to 18 strip items and their scores. */
    public static void shown(final SuggestedWords suggested) {
        if (!on() || !full() || Privacy.blocked() || suggested == null) return;
        // Capped at 18 entries; each keeps its word and score at the same index.
        final int n = Math.min(18, suggested.size());
        final String[] words = new String[n];
        final int[] scores = new int[n];
        for (int i = 0; i < n; i++) {
            words[i] = suggested.getWord(i);
            scores[i] = suggested.getInfo(i).mScore;
        }
        synchronized (LOCK) {
            sShownWords = words; sShownScores = scores;
        }
    }

    public static void commit(final EditorInfo editorInfo, final boolean hinted,
            final InputPointers ptr, final String committed, final boolean picked,
            final NgramContext ngram, final Keyboard keyboard, final Locale locale) {
        // Only hinted gestures with pointer data are recorded.
        if (!on() || !hinted || ptr == null || !unlocked()) return;
        final SwipeRing ring = sRing;
        if (ring == null) return; // in-flight commit racing an off toggle
        if (Privacy.learningBlocked(editorInfo) || !full()) {
            // Drop what was staged for this gesture.
            forgetStaged();
            return;
        }
        final int n = ptr.getPointerSize();
        // A trace of fewer than two points is not recorded.
        if (n < 2) return;
        final SwipeRing.Swipe s = new SwipeRing.Swipe();
        // Arrays are truncated to the pointer count n.
        s.xs = Arrays.copyOf(ptr.getXCoordinates(), n);
        s.ys = Arrays.copyOf(ptr.getYCoordinates(), n);
        s.ts = Arrays.copyOf(ptr.getTimes(), n);
        s.ids = Arrays.copyOf(ptr.getPointerIds(), n);
        // Wall-clock start of the gesture: now minus the span of the timestamps. Stamps from 1000
        // to 1800 give now minus 800 ms, and a negative span counts as 0.
        s.timeMs = System.currentTimeMillis() - Math.max(0, s.ts[n - 1] - s.ts[0]);
        s.locale = locale == null ? "" : locale.toString();
        s.build = sBuild;
        s.density = sDensity;
        final int[] corrPx = TorroLia.oursCorrection();
        s.corrX = corrPx[0];
        s.corrY = corrPx[1];
        if (keyboard != null) {
            s.kbWidth = keyboard.mOccupiedWidth;
            s.kbHeight = keyboard.mOccupiedHeight;
            // Sized for all keys, then trimmed to k once keys with code -15 are skipped.
            final int[][] keys = new int[keyboard.getSortedKeys().size()][];
            int k = 0;
            for (final Key key : keyboard.getSortedKeys()) {
                if (key.getCode() == -15) continue;
                keys[k++] = new int[] {key.getCode(), key.getX(), key.getY(),
                        key.getWidth(), key.getHeight()};
            }
            s.keys = Arrays.copyOf(keys, k);
        }
        // A sentence start sets bos. Otherwise up to two previous words are kept, the second
        // written as "<s>" when it is itself a sentence start.
        if (ngram != null && ngram.isValid()) {
            if (ngram.isBeginningOfSentenceContext()) {
                s.bos = true;
            } else if (ngram.getPrevWordCount() > 0) {
                final CharSequence w1 = ngram.getNthPrevWord(1);
                s.prev1 = w1 == null ? null : w1.toString();
                if (ngram.getPrevWordCount() >= 2) {
                    final CharSequence w2 = ngram.isNthPrevWordBeginningOfSentence(2)
                            ? "<s>" : ngram.getNthPrevWord(2);
                    s.prev2 = w2 == null ? null : w2.toString();
                }
            }
        }
        synchronized (LOCK) {
            // Strip words are attached whenever they are staged.
            if (sShownWords != null) {
                for (int i = 0; i < sShownWords.length; i++) {
                    s.cands.add(sShownWords[i]);
                    s.scores.add(sShownScores[i]);
                }
            }
            // Decoder values are attached only when they belong to this gesture.
            if (sDecWords != null && sDecEnd == s.ts[n - 1]) {
                for (int i = 0; i < sDecWords.length; i++) {
                    s.decWords.add(sDecWords[i]);
                    s.decVals.add(sDecVals[i]);
                }
            }
            // Everything staged is cleared whether it matched or not, so stale data cannot attach
            // to the next gesture.
            sShownWords = null; sShownScores = null; sDecWords = null; sDecVals = null;
            sDecEnd = Integer.MIN_VALUE;
        }
        // Outcome label: no committed word gives deleted, and a picked suggestion gives picked. A
        // commit that differs from the first strip word gives typed; anything else, including an
        // empty strip, gives kept.
        final String rule = committed == null ? "deleted"
                : picked ? "picked"
                : !s.cands.isEmpty() && !s.cands.get(0).equals(committed)
                ? "typed" : "kept";
        // The save is scheduled rather than run here, keeping file writes off the calling thread.
        ring.add(s, committed, rule);
        saveSoon(ring);
    }

    /** Logs a gesture stroke that was not decoded. */
    public static void missed(final MissedStroke stroke, final Keyboard keyboard,
            final int starts) {
        if (!on() || !full() || Privacy.blocked() || stroke == null || keyboard == null
                || !unlocked()) {
            return;
        }
        final SwipeRing ring = sRing;
        if (ring == null) return;
        final int n = stroke.size();
        if (n < 2) return;
        final SwipeRing.Swipe s = new SwipeRing.Swipe();
        s.xs = stroke.xs();
        s.ys = stroke.ys();
        s.ts = stroke.ts();
        s.ids = new int[n];
        // Every point gets the starts value as its pointer id.
        Arrays.fill(s.ids, starts);
        s.timeMs = System.currentTimeMillis() - Math.max(0, s.ts[n - 1] - s.ts[0]);
        s.build = sBuild;
        s.density = sDensity;
        final int[] corrPx = TorroLia.oursCorrection();
        s.corrX = corrPx[0];
        s.corrY = corrPx[1];
        s.kbWidth = keyboard.mOccupiedWidth;
        s.kbHeight = keyboard.mOccupiedHeight;
        final int[][] keys = new int[keyboard.getSortedKeys().size()][];
        int k = 0;
        for (final Key key : keyboard.getSortedKeys()) {
            if (key.getCode() == -15) continue;
            keys[k++] = new int[] {key.getCode(), key.getX(), key.getY(),
                    key.getWidth(), key.getHeight()};
        }
        s.keys = Arrays.copyOf(keys, k);
        // Unlike commit, no locale, previous words or strip data are recorded, and the stroke's
        // reasons take the place of the outcome label.
        ring.add(s, null, stroke.reasons());
        saveSoon(ring);
    }

    /** Records a later revert or backspace of a committed word; cause 2 is ignored. */
    public static void later(final String committed, final int cause) {
        // Causes map to labels: 3 is revert, 1 is backspace, and any other value except 2 becomes
        // event followed by the number, such as event4.
        if (!on() || !full() || committed == null || cause == 2) {
            return;
        }
        final SwipeRing ring = sRing;
        // A save is scheduled only when ring.later returns true.
        if (ring != null && ring.later(committed, null,
                cause == 3
                        ? "revert"
                        : cause == 1
                                ? "backspace" : ("event" + cause))) {
            saveSoon(ring);
        }
    }

    /** Saves the ring now and returns the log file. */
    public static File flush() {
        // Saves on the caller's thread. A failure is only logged, and the file, which may be null,
        // is still returned.
        final SwipeRing ring = sRing;
        if (ring != null) {
            try {
                ring.save();
            } catch (final Exception e) {
                Log.w(TAG, "save failed");
            }
        }
        return file(sApp);
    }

    private static void saveSoon(final SwipeRing ring) {
        // Only the first request while no task is pending queues one.
        if (!sSaveQueued.compareAndSet(false, true)) return;
        sIo.execute(() -> {
            // The flag is reset before saving, so records added during the save queue another one.
            sSaveQueued.set(false);
            // Off while queued: the captured ring is no longer registered,
            // and writing it would recreate the file clear() just deleted.
            if (!on() || sRing != ring) return;
            try {
                ring.save();
            } catch (final Exception e) {
                Log.w(TAG, "save failed");
            }
        });
    }
}
