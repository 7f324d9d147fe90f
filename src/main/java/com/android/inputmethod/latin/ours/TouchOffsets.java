/*
 * Learned finger positions. Per letter key a..z it keeps where the user's taps, and the starts and
 * ends of swipes, land relative to the key centre, in keys: x in key widths, y in rows, + = right
 * / below. Key detection reports each touch with touched; touches stay staged until the commit
 * path reports their word with committed, which pairs them with its letters, learns them and
 * scores the T1 arms of ABTests. Key detection reads the shift to apply with shift, scaled by
 * ABTests.t1Strength. Every average is a history.Dial, folded every Dial.BATCH touches; a key
 * with few touches leans on the shared average of all keys. All state is static and guarded by the
 * class monitor; it lives in OursCe's files dir as touch_offsets.bin, which clear deletes.
 */
package com.android.inputmethod.latin.ours;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import history.Dial;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Where the user really touches each letter key; the keys move a little toward it. Learns while
 * {@link #setEnabled} is on and the field does not block learning.
 */
public final class TouchOffsets {
    private TouchOffsets() {}

    /** Kinds of touch, for {@link #touched} and {@link #shift}. */
    public static final int TAP = 0, SWIPE_START = 1, SWIPE_END = 2;
    /** Both swipe ends together, for the map. */
    private static final int SWIPES = 3;

    /** The store's name: the file is STORE + ".bin" (KeyMapMath.stores lists the .bin files). */
    static final String STORE = "touch_offsets";
    static final String FILE = STORE + ".bin";
    static final String MAGIC = "touch_offsets 1";

    /** How many of its touches a key's own average remembers, and the shared ones. */
    static final double KEY_MEMORY = 200, SHARED_MEMORY = 2000;
    /** A touch farther than this (in keys, on either axis) from its letter's centre was not
     *  aimed at it and is not learned. */
    static final double MAX_OFF = 1.0;
    /** Staged taps of one word at most; a longer word is not learned. */
    private static final int MAX_WORD = 48;
    private static final int SAVE_EVERY = 25;
    private static final int KEYS = 26;

    // Per key tap x, tap y, swipe x, swipe y; then shared x, y of taps, swipe starts, swipe ends.
    private static final int TAP_X = 0, TAP_Y = KEYS, SWIPE_X = 2 * KEYS, SWIPE_Y = 3 * KEYS,
            SHARED = 4 * KEYS;
    private static final Dial[] DIALS = new Dial[SHARED + 6];

    static {
        for (int i = 0; i < DIALS.length; i++) {
            DIALS[i] = new Dial(i < SHARED ? KEY_MEMORY : SHARED_MEMORY);
        }
    }

    /** A keyboard's letter keys in its pixels: {centre x, centre y, width, height}, null for a
     *  letter it lacks, and the pitch of a key and a row. */
    private static final class Geo {
        final Keyboard kb;
        final double[][] box = new double[KEYS][];
        final double pitchX, pitchY;
        boolean all = true;

        Geo(Keyboard k) {
            kb = k;
            pitchX = k.mMostCommonKeyWidth;
            pitchY = k.mMostCommonKeyHeight;
            for (int i = 0; i < KEYS; i++) {
                Key key = k.getKey('a' + i);
                if (key == null) key = k.getKey(Character.toUpperCase('a' + i));
                if (key == null) { all = false; continue; }
                box[i] = new double[] { key.getX() + key.getWidth() / 2.0,
                        key.getY() + key.getHeight() / 2.0, key.getWidth(), key.getHeight() };
            }
        }
    }

    /** One reported touch: where it landed, on which keyboard, and for a tap the letter key
     *  typed there (0..25, -1 for another) and the key each T1 arm would pick there. */
    private static final class Touch {
        final Geo g;
        final double x, y;
        final int[] arms;
        int typed = -1;

        Touch(Geo g, double x, double y, int[] arms) {
            this.g = g; this.x = x; this.y = y; this.arms = arms;
        }
    }

    private static boolean sEnabled;
    /** The keyboard last seen, kept for the map. */
    private static Geo sGeo;
    /** Staged: the taps and the swipe start / end of the word in progress. */
    private static final ArrayList<Touch> sTaps = new ArrayList<>();
    private static final Touch[] sSwipe = new Touch[2];
    /** Recent: {dial, value} of each value the last committed word nudged, for reverted. */
    private static final ArrayList<double[]> sRecent = new ArrayList<>();
    private static boolean sLoaded;
    private static int sWords;

    /** Learning and applying offsets on or off; off also drops what is staged. */
    public static synchronized void setEnabled(boolean on) {
        sEnabled = on;
        if (!on) {
            forgetPending();
            sRecent.clear();
        }
    }

    /**
     * Key detection reports a touch: a tap on {@code key} (kind {@link #TAP}), or the first or
     * last point of a swipe ({@link #SWIPE_START}, {@link #SWIPE_END}; key may be null), at the
     * raw touch point in {@code kb}'s pixels, before any {@link #shift}. Letter taps are staged
     * for {@link #committed}; a tap on delete (-5) takes back the last staged tap; other keys
     * are ignored.
     */
    public static synchronized void touched(Keyboard kb, Key key, int x, int y, int kind) {
        if (!sEnabled || Privacy.blocked()) return;
        final Geo g = geo(kb);
        if (g == null) return;
        if (kind != TAP) {
            sSwipe[kind == SWIPE_START ? 0 : 1] = new Touch(g, x, y, null);
            return;
        }
        if (key == null) return;
        if (key.getCode() == -5) {
            if (!sTaps.isEmpty()) sTaps.remove(sTaps.size() - 1);
            return;
        }
        if (!Character.isLetter(key.getCode()) || sTaps.size() >= MAX_WORD) return;
        ensureLoaded();
        final int[] arms = new int[ABTests.ARMS_T1.length];
        for (int a = 0; a < arms.length; a++) arms[a] = nearest(g, x, y, ABTests.ARMS_T1[a], TAP);
        final Touch t = new Touch(g, x, y, arms);
        final int c = Character.toLowerCase(key.getCode());
        t.typed = c >= 'a' && c <= 'z' ? c - 'a' : -1;
        sTaps.add(t);
    }

    /**
     * The commit path reports the word just committed (null: the word in progress was dropped
     * without a commit). Staged taps are paired with its letters in order, when as many taps as
     * letters were staged; a staged swipe start and end with its first and last letter. Each
     * touch is learned for the key of its letter unless it lies too far from it, or typed another
     * letter that the commit replaced (an auto-correction). Staging ends.
     */
    public static synchronized void committed(String word) {
        final ArrayList<Touch> taps = new ArrayList<>(sTaps);
        final Touch start = sSwipe[0], end = sSwipe[1];
        forgetPending();
        sRecent.clear();
        if (word == null || !sEnabled || Privacy.blocked()) return;
        final int[] meant = word.toLowerCase(Locale.ROOT).codePoints()
                .filter(Character::isLetter).map(c -> c >= 'a' && c <= 'z' ? c - 'a' : -1).toArray();
        if (meant.length == 0) return;
        ensureLoaded();
        int learned = 0;
        if (taps.size() == meant.length) {
            final int[][] arms = new int[ABTests.ARMS_T1.length][meant.length];
            for (int i = 0; i < meant.length; i++) {
                for (int a = 0; a < arms.length; a++) arms[a][i] = meant[i] < 0 ? -1 : taps.get(i).arms[a];
                if (taps.get(i).typed == meant[i] && learn(taps.get(i), meant[i], TAP)) learned++;
            }
            ABTests.t1Word(arms, meant);
        }
        if (start != null && learn(start, meant[0], SWIPE_START)) learned++;
        if (end != null && learn(end, meant[meant.length - 1], SWIPE_END)) learned++;
        if (learned == 0) return;
        // Each touch nudged exactly one shared x dial, so they count the touches since the fold.
        if (DIALS[SHARED].sinceFold() + DIALS[SHARED + 2].sinceFold() + DIALS[SHARED + 4].sinceFold()
                >= Dial.BATCH) {
            for (Dial d : DIALS) d.fold();
            sRecent.clear();   // folded values cannot be taken back
            save();
        } else if (++sWords >= SAVE_EVERY) {
            save();
        }
    }

    /** The commit path reports that the last committed word was undone: what it taught is taken
     *  back, unless a fold came in between. */
    public static synchronized void reverted() {
        for (double[] r : sRecent) DIALS[(int) r[0]].unnudge(r[1]);
        sRecent.clear();
    }

    /**
     * The shift {dx, dy}, in {@code kb}'s pixels, that the user's touches of this kind carry near
     * (x, y): the learned offset of the nearest letter key times {@link ABTests#t1Strength()}.
     * Key detection looks up the key at (x - dx, y - dy). {0, 0} while off, away from the letter
     * keys or before anything is learned.
     */
    public static synchronized int[] shift(Keyboard kb, int x, int y, int kind) {
        final Geo g = sEnabled ? geo(kb) : null;
        if (g == null) return new int[2];
        ensureLoaded();
        final double s = ABTests.t1Strength();
        final int i = nearest(g, x, y, s, kind);
        if (i < 0) return new int[2];
        final double[] off = offset(i, kind, g.pitchY / g.pitchX);
        return new int[] { (int) Math.round(s * off[0] * g.pitchX),
                (int) Math.round(s * off[1] * g.pitchY) };
    }

    /** Drops the last committed word's touches from what reverted can take back (a new field). */
    public static synchronized void forgetRecent() {
        sRecent.clear();
    }

    /** Drops the staged touches, so nothing staged is learned. */
    public static synchronized void forgetPending() {
        sTaps.clear();
        sSwipe[0] = sSwipe[1] = null;
    }

    /** Forgets everything learned, in memory and the files touch_offsets*. */
    public static synchronized void clear() {
        for (Dial d : DIALS) d.clear();
        forgetPending();
        sRecent.clear();
        sWords = 0;
        final File dir = OursCe.filesDir(OursCe.app());
        final File[] files = dir == null ? null : dir.listFiles((d, n) -> n.startsWith(STORE));
        if (files != null) for (File f : files) f.delete();
    }

    /** Forgets the in-memory state, so the next use reads the files dir again. */
    static synchronized void oursCeReset() {
        for (Dial d : DIALS) d.clear();
        forgetPending();
        sRecent.clear();
        sWords = 0;
        sLoaded = false;
    }

    private static Geo geo(Keyboard kb) {
        if (kb == null) return null;
        if (sGeo == null || sGeo.kb != kb) {
            final Geo g = new Geo(kb);
            if (!(g.pitchX > 0 && g.pitchY > 0)) return null;
            sGeo = g;
        }
        return sGeo;
    }

    /** The letter key whose centre, moved by strength times its offset, is nearest (x, y) and
     *  less than a key away; -1 for none. */
    private static int nearest(Geo g, double x, double y, double strength, int kind) {
        final double zy = g.pitchY / g.pitchX;
        int best = -1;
        double bestD = 1;
        for (int i = 0; i < KEYS; i++) {
            final double[] b = g.box[i];
            if (b == null) continue;
            final double[] off = strength == 0 ? new double[2] : offset(i, kind, zy);
            final double dx = (x - b[0]) / g.pitchX - strength * off[0];
            final double dy = (y - b[1]) / g.pitchY - strength * off[1];
            if (dx * dx + dy * dy < bestD) { bestD = dx * dx + dy * dy; best = i; }
        }
        return best;
    }

    /** Key i's offset for this kind: its own average leaning on the shared one, by the weight
     *  the map's key panel shows (KeyMapMath.weight with the aspect zy). */
    private static double[] offset(int i, int kind, double zy) {
        final Dial x = DIALS[(kind == TAP ? TAP_X : SWIPE_X) + i];
        final Dial y = DIALS[(kind == TAP ? TAP_Y : SWIPE_Y) + i];
        final double[] sh = shared(kind);
        final double w = KeyMapMath.weight(x.liveWeight(), zy);
        return new double[] { w * x.longValue(0) + (1 - w) * sh[0],
                w * y.longValue(0) + (1 - w) * sh[1] };
    }

    private static double[] shared(int kind) {
        if (kind != SWIPES) {
            return new double[] { DIALS[SHARED + 2 * kind].longValue(0),
                    DIALS[SHARED + 2 * kind + 1].longValue(0) };
        }
        final double w = DIALS[SHARED + 2].liveWeight() + DIALS[SHARED + 4].liveWeight();
        if (!(w > 0)) return new double[2];
        return new double[] { (DIALS[SHARED + 2].liveSum() + DIALS[SHARED + 4].liveSum()) / w,
                (DIALS[SHARED + 3].liveSum() + DIALS[SHARED + 5].liveSum()) / w };
    }

    /** Learns one touch aimed at key i (-1: not a letter a..z); false when it lies too far. */
    private static boolean learn(Touch t, int i, int kind) {
        if (i < 0 || t.g.box[i] == null) return false;
        final double dx = (t.x - t.g.box[i][0]) / t.g.pitchX;
        final double dy = (t.y - t.g.box[i][1]) / t.g.pitchY;
        if (Math.abs(dx) > MAX_OFF || Math.abs(dy) > MAX_OFF) return false;
        final int k = (kind == TAP ? TAP_X : SWIPE_X) + i;
        final int s = SHARED + 2 * kind;
        nudge(k, dx);
        nudge(k + KEYS, dy);
        nudge(s, dx);
        nudge(s + 1, dy);
        return true;
    }

    private static void nudge(int dial, double v) {
        DIALS[dial].nudge(v);
        sRecent.add(new double[] { dial, v });
    }

    private static File file() {
        final File dir = OursCe.filesDir(OursCe.app());
        return dir == null ? null : new File(dir, FILE);
    }

    private static void ensureLoaded() {
        // While OursCe is not ready sLoaded stays false, so a later call tries again.
        if (sLoaded || !OursCe.ready()) return;
        sLoaded = true;
        final File f = file();
        if (f == null || !f.exists()) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            if (!MAGIC.equals(in.readUTF()) || in.readInt() != DIALS.length) return;
            for (Dial d : DIALS) d.fromLine(in.readUTF());
        } catch (IOException e) {
            for (Dial d : DIALS) d.clear();   // a partial read must not leave half the keys
        }
    }

    /** Writes a temp file and renames it over the store; nothing before the store was read. */
    static synchronized void save() {
        sWords = 0;
        final File f = sLoaded ? file() : null;
        if (f == null) return;
        f.getParentFile().mkdirs();
        final File tmp = new File(f.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeUTF(MAGIC);
            out.writeInt(DIALS.length);
            for (Dial d : DIALS) out.writeUTF(d.toLine());
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (tmp.renameTo(f)) f.setLastModified(0);   // don't keep when it was last written
        else tmp.delete();
    }

    /** Per key and shared: the long averages in keys, their fading counts and the touches since
     *  the last fold; empty while nothing is learned. */
    public static synchronized String describe() {
        ensureLoaded();
        final StringBuilder sb = new StringBuilder();
        line(sb, "Taps, all keys", SHARED, SHARED + 1);
        line(sb, "Swipe starts, all keys", SHARED + 2, SHARED + 3);
        line(sb, "Swipe ends, all keys", SHARED + 4, SHARED + 5);
        for (int i = 0; i < KEYS; i++) {
            line(sb, (char) ('a' + i) + " taps", TAP_X + i, TAP_Y + i);
            line(sb, (char) ('a' + i) + " swipes", SWIPE_X + i, SWIPE_Y + i);
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, int x, int y) {
        final Dial dx = DIALS[x], dy = DIALS[y];
        if (!(dx.liveWeight() > 0)) return;
        sb.append(String.format(Locale.ROOT, "%s: long x %+.2f, y %+.2f (fading count %.1f), since %d\n",
                label, dx.longValue(0), dy.longValue(0), dx.liveWeight(), dx.sinceFold()));
    }

    /** A snapshot for the finger-position map (KeyMapView); keys 0..25 are a..z. */
    static final class OursMap {
        /** The pitch of a key and of a row, in the units of box. */
        double pitchX, pitchY;
        /** Per key {centre x, centre y, width, height}, and its centre {x, y}. */
        double[][] box, centre;
        /** Per key {dx, dy} in keys, as applied at full strength. */
        double[][] tap, swipe;
        /** Per key fading counts of taps and of swipe starts and ends. */
        double[] tapCount, swipeCount;
        /** Shared {dx, dy} of all taps, all swipe starts and all swipe ends. */
        double[] tapShared, swipeStart, swipeEnd;
        /** Whether box holds the keyboard's own keys as last shown, not the standard grid. */
        boolean fromKeyboard;
    }

    /** The map of what is learned, over the last keyboard seen when it had all 26 letters, else
     *  over the standard QWERTY grid. */
    static synchronized OursMap map() {
        ensureLoaded();
        final OursMap m = new OursMap();
        final Geo g = sGeo;
        m.fromKeyboard = g != null && g.all;
        if (m.fromKeyboard) {
            m.pitchX = g.pitchX;
            m.pitchY = g.pitchY;
            m.box = g.box.clone();
        } else {
            final String[] rows = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
            final double[] indent = { 0, 0.5, 1.5 };
            final double[][] nominal = new double[KEYS][];
            for (int r = 0; r < rows.length; r++) {
                for (int j = 0; j < rows[r].length(); j++) {
                    nominal[rows[r].charAt(j) - 'a'] = new double[] { indent[r] + j, r };
                }
            }
            m.pitchX = 1;
            m.pitchY = KeyMapMath.GRID_ASPECT;
            m.box = KeyMapMath.gridBoxes(nominal, KeyMapMath.GRID_ASPECT);
        }
        final double zy = m.pitchY / m.pitchX;
        m.centre = new double[KEYS][];
        m.tap = new double[KEYS][];
        m.swipe = new double[KEYS][];
        m.tapCount = new double[KEYS];
        m.swipeCount = new double[KEYS];
        for (int i = 0; i < KEYS; i++) {
            m.centre[i] = new double[] { m.box[i][0], m.box[i][1] };
            m.tap[i] = offset(i, TAP, zy);
            m.swipe[i] = offset(i, SWIPES, zy);
            m.tapCount[i] = DIALS[TAP_X + i].liveWeight();
            m.swipeCount[i] = DIALS[SWIPE_X + i].liveWeight();
        }
        m.tapShared = shared(TAP);
        m.swipeStart = shared(SWIPE_START);
        m.swipeEnd = shared(SWIPE_END);
        return m;
    }
}
