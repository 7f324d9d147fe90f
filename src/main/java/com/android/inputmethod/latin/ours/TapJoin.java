package com.android.inputmethod.latin.ours;

import android.graphics.Rect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import dravilio.JoinRules;

/**
 * Joins a word that a tap on the space bar split in two.
 *
 * separator() notes the letters the space tap may have stood for, and
 * decide() judges the join once the next word is known. takePending()
 * hands over a join that has to wait for the word after.
 */
public final class TapJoin {

    public static volatile boolean ENABLED = true;

    // bottom letter row, whose keys sit next to the space bar
    private static final String ROW = "zxcvbnm";

    private static String sCur = "", sPrev = "";  // lost letters for current / previous space

    private static Pending sPending;

    public static final class Pending {
        public final TapRecorrect.Word a;     // part A
        public final String typedB, shownB, lost;
        public final int cursorB;
        Pending(TapRecorrect.Word w, String tb, String sb, String l, int c) {
            a = w; typedB = tb; shownB = sb; lost = l; cursorB = c;
        }
    }

    private TapJoin() { }

    /**
     * Note the letters that may have been lost on this space. Only a space
     * tap with a position on a known keyboard is measured.
     */
    public static synchronized void separator(int code, int x, int y, Keyboard kb) {
        // Shift before any early return, so every separator ages the record and clears the current
        // slot, even when nothing is measured.
        sPrev = sCur;
        sCur = "";
        if (Privacy.password()) return;
        if (code != ' ' || kb == null || x < 0 || y < 0) return;
        // the row's live keys give centres and sizes on the current layout
        float[] cx = new float[ROW.length()];
        float w = 0, top = 0, h = 0;
        for (int i = 0; i < ROW.length(); i++) {
            Key k = kb.getKey(ROW.charAt(i));
            // A layout without every row letter measures nothing and leaves the lost letters
            // empty.
            if (k == null) return;
            Rect r = k.getHitBox();
            cx[i] = (r.left + r.right) / 2f;
            // Width, bottom and height come from the last key, 'm'; only the centres are taken per
            // key.
            w = r.width(); top = r.bottom; h = r.height();
        }
        sCur = JoinRules.lostLetters(x, y, ROW, cx, w, top, h);
    }

    public static synchronized void forget() {
        sCur = ""; sPrev = ""; sPending = null;
    }

    /** The letters the last space tap may have stood for; with {@code previous}, the space before it. */
    public static synchronized String lost(boolean previous) {
        return previous ? sPrev : sCur;
    }

    /** Takes the stashed join; keyed by cursor so a stale one is dropped. */
    public static synchronized Pending takePending(TapRecorrect.Word w,
            String nextWord, int cursor) {
        // Cleared before the checks, so a stashed join is handed out at most once, even when
        // rejected.
        Pending p = sPending; sPending = null;
        if (!ENABLED || p == null || w == null || nextWord == null) return null;
        if (w.cursor != p.cursorB || !p.shownB.equals(w.text)) return null;
        // The cursor must sit after B, one space and the next word: cursorB 20 with nextWord "is"
        // needs 23.
        if (cursor != p.cursorB + 1 + nextWord.length()) return null;
        return p;
    }

    /** Next word landed. Return the fused rendering, or null to leave it. */
    public static String decideNext(Pending p, String nextTyped) {
        if (p == null || TapRecorrect.isKept(p.a)) return null;
        return TapContext.joinNext(p.a.locale, p.a.typed, p.typedB,
                p.a.text, p.shownB, p.lost, p.a.ctx, nextTyped);
    }

    /**
     * A space was just chosen; if the previous auto-accepted word looks
     * split, return the joined text. If the join needs the next word,
     * stash a Pending and return null.
     */
    public static String decide(TapRecorrect.Word w, String nextTyped,
            String nextWord, int cursor) {
        if (!ENABLED || w == null || !w.auto || TapRecorrect.isKept(w)
                || nextTyped == null || nextWord == null) return null;
        if (cursor != w.cursor + 1 + nextWord.length()) return null;
        // Read under the class lock because decide() itself is not synchronized.
        String lost; synchronized (TapJoin.class) { lost = sPrev; }
        if (JoinRules.needsNext(w.typed, nextTyped)) {
            synchronized (TapJoin.class) {
                sPending = new Pending(w, nextTyped, nextWord, lost, cursor);
            }
            return null;
        }
        return TapContext.join(w.locale, w.typed, nextTyped, w.text,
                nextWord, lost, w.ctx);
    }
}
