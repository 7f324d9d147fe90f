package com.android.inputmethod.latin.ours;

import android.graphics.Rect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.common.InputPointers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import dravilio.EdgeSlipRules;
import dravilio.LangRules;
import dravilio.LowSepRules;
import dravilio.NumberSlipRules;

/**
 * Recovers letters lost when a tap meant for a letter key lands on a
 * neighbouring edge key (backspace, shift or the period), either right
 * beside the letter key or in the band just below it.
 *
 * Backspace and shift taps are remembered as a pending slip that
 * {@link #pick} later turns into a corrected word; a period tap right after
 * a word is offered back as a suggestion.
 *
 * Can be turned off per language (tap.edge_slip).
 */
public final class EdgeSlip {

    /** Kill switch. */
    public static volatile boolean ENABLED = true;

    /** Candidates requested from the decoder. */
    private static final int TOP = 5;

    // Which edge key took the tap.
    private static final int KIND_BACKSPACE = 0;
    private static final int KIND_SHIFT = 1;
    private static final int KIND_PERIOD = 2;

    /** A tap on an edge key that may have been meant for a letter key. */
    private static final class Slip {
        final int kind;      // which edge key took the tap
        final String head;   // word typed before the slip
        final int at;        // code point position of the slipped letter
        final int deleted;   // letter removed by a backspace slip
        final int dx, dy, edge; // where the removed letter was typed, and the letter key meant
        final int ex, ey, fx, fy; // centre of the letter key meant, and the word's first touch

        Slip(
                int kind,
                String head,
                int at,
                int deleted,
                int dx,
                int dy,
                int edge,
                int ex,
                int ey,
                int fx,
                int fy
        ) {
            this.kind = kind;
            this.head = head;
            this.at = at;
            this.deleted = deleted;
            this.dx = dx;
            this.dy = dy;
            this.edge = edge;
            this.ex = ex;
            this.ey = ey;
            this.fx = fx;
            this.fy = fy;
        }

        /** True if the letter key meant is the one above, not the one beside. */
        boolean fromAbove;
    }

    // Pending slip from the last backspace or shift tap.
    private static Slip sSlip;

    // The word as typed with the period, the word with the letter meant instead,
    // and the suggestion shown to undo the letter.
    private static String sPeriodWas;

    private static String  sPeriodNow;
    private static SuggestedWords.SuggestedWordInfo sPeriodShown;

    private EdgeSlip() { }

    /**
     * Drops the pending slip and all remembered period state, so no later pick or placePeriod acts
     * on them.
     */
    public static synchronized void forget() {
        sSlip = null;
        sPeriodWas = null;
        sPeriodNow = null;
        sPeriodShown = null;
    }

    /**
     * The nearest letter key on the given side of the rect, overlapping it vertically,
     * no more than a quarter of its width away.
     */
    private static Key neighbour(Keyboard kbd, Rect r, boolean left) {
        // Keys must overlap the rect vertically. The gap runs from the rect's side to the key's
        // facing side, so up to 2 px of overlap still counts. A 100 px wide key may be up to 25 px
        // away, and on equal gaps the first key in sorted order stays.
        Key best = null;
        int bestGap = Integer.MAX_VALUE;
        for (Key k : kbd.getSortedKeys()) {
            if (!Character.isLetter(k.getCode())) continue;
            Rect f = k.getHitBox();
            if (f.top >= r.bottom || f.bottom <= r.top) continue;
            final int g;
            if (left) g = r.left - f.right; else g = f.left - r.right;
            if (g < -2 || g > f.width() / 4) continue;
            if (Math.abs(g) < bestGap) {
                bestGap = Math.abs(g);
                best = k;
            }
        }
        return best;
    }

    /**
     * First key in sorted order with this code, or null.
     */
    private static Key key(Keyboard kbd, int code) {
        for (Key k : kbd.getSortedKeys()) {
            if (k.getCode() == code) return k;
        }
        return null;
    }

    /**
     * Remembers a backspace tap near a letter key as a possible slip that
     * removed the last letter of the word.
     */
    public static synchronized void backspace(
            int x,
            int y,
            boolean deleted,
            String head,
            InputPointers point,
            Keyboard kbd
    ) {
        // The pending slip is cleared on every backspace before any check, so a slip from an
        // earlier tap never outlives this one.
        final Slip forBack = sSlip;
        sSlip = null;
        // A backspace right after a remembered backspace slip is not taken as another slip.
        if (forBack != null && forBack.kind == KIND_BACKSPACE) return;
        if (!ENABLED || deleted || Privacy.password() || Privacy.fixBlocked()) return;
        if (kbd == null || head == null || point == null) return;
        if (x < 0 || y < 0) return;

        // Every letter of the word needs its touch point.
        final int at = head.codePointCount(0, head.length());
        // An empty word has no letter to restore, and the touch points at index 0 and at - 1 are
        // read below.
        if (at < 1 || point.getPointerSize() < at) return;

        final Key b = key(kbd, -5); // backspace
        if (b == null) return;
        final Rect r = b.getHitBox();
        if (y < r.top || y > r.bottom) return; // the tap must be within the key's row

        // The letter key on the left, or else on the right.
        Key side = neighbour(kbd, r, true);
        boolean left = true;
        if (side == null) {
            side = neighbour(kbd, r, false);
            left = false;
        }

        final Key edge = edgeOrAbove(kbd, r, x, y, side, left);
        if (edge == null) return;

        // Example: for head "cat", last is 2, cut is 2 and del is 't', and the slip keeps "ca" as
        // its head.
        final int last = at - 1; // the letter the backspace removed
        final int cut = head.offsetByCodePoints(0, last);
        final int del = head.codePointAt(cut);
        final Rect e = edge.getHitBox();
        // Touch points are indexed by code point, so index last is where the removed letter was
        // typed and index 0 is the word's first touch, which pick later compares.
        sSlip = new EdgeSlip.Slip(
                KIND_BACKSPACE,
                head.substring(0, cut),
                last,
                del,
                point.getXCoordinates()[last],
                point.getYCoordinates()[last],
                edge.getCode(),
                (e.left + e.right) / 2,
                (e.top + e.bottom) / 2,
                point.getXCoordinates()[0],
                point.getYCoordinates()[0]
        );
        // Set when edgeOrAbove chose the key above rather than the side key; pick then also needs
        // tap.edge_above to be on.
        sSlip.fromAbove = edge != side;
    }

    /**
     * Returns the side key, the key above, or null. wall can only be true with a side key, so side
     * is non-null wherever its hit box is read below.
     */
    private static Key edgeOrAbove(Keyboard kbd, Rect r, int x, int y, Key side, boolean left) {
        // Near the wall facing the side key, or in the upper band below the key above.
        final boolean wall = side != null && EdgeSlipRules.nearEdge(
                x,
                r.left,
                r.right,
                left,
                side.getHitBox().width()
        );
        Key above = null;

        if (EdgeSlipRules.upperPart(y, r.top, r.bottom, EdgeSlipRules.ABOVE_Y)) above = above(kbd, r, x);
        if (above != null) {
            if (!wall) return above;

            // In the corner pick the key the tap is relatively closer to:
            // depth below the top edge against distance from the wall.
            final double fromWall = (double) (left ? x - r.left : r.right - x)
                    / Math.max(1, side.getHitBox().width());
            final double fromOver = (double) (y - r.top)
                    / Math.max(1, above.getHitBox().height());
            return fromOver < fromWall ? above : side;
        }
        if (!wall) return null;
        return side;
    }

    /**
     * Remembers a shift tap near a letter key as a possible slip that
     * lost the next letter of the word.
     */
    public static synchronized boolean shift(
            int x,
            int y,
            String head,
            InputPointers point,
            Keyboard kbd
    ) {
        // The pending slip is cleared first, so every false return leaves none behind.
        sSlip = null;
        if (!ENABLED
                || Privacy.password()
                || Privacy.fixBlocked()
                || kbd == null
                || head == null
                || head.isEmpty()) {
            return false;
        }
        if (point == null || point.getPointerSize() < 1 || x < 0 || y < 0) return false;

        final Key s = key(kbd, -1); // shift
        if (s == null) return false;
        final Rect r = s.getHitBox();
        if (y < r.top || y > r.bottom) return false;

        // The letter key on the right, or else on the left.
        Key side = neighbour(kbd, r, false);
        // Shift tries the right side first, backspace the left.
        boolean left = false;
        if (side == null) {
            final Key n = neighbour(kbd, r, true);
            if (n != null) {
                side = n;
                left = true;
            }
        }

        final Key top = edgeOrAbove(kbd, r, x, y, side, left);
        if (top == null) return false;

        final Rect e = top.getHitBox();
        // The missing letter follows the whole word, so at is its code point count. No letter was
        // removed, so deleted and its touch point stay 0.
        final Slip sl = new Slip(
                KIND_SHIFT,
                head,
                head.codePointCount(0, head.length()),
                0,
                0,
                0,
                top.getCode(),
                (e.left + e.right) / 2,
                (e.top + e.bottom) / 2,
                point.getXCoordinates()[0],
                point.getYCoordinates()[0]
        );
        sl.fromAbove = top != side;
        sSlip = sl;
        return true;
    }

    /**
     * Checks whether a period tap after a word was meant for the letter key above it.
     * If so, remembers the word both ways and returns that letter key, otherwise null.
     */
    public static Key period(int x, int y, String head, NgramContext ctx, Locale loc, Keyboard kbd) {
        // Runs without the lock until the remembered words are written; sPeriodShown is left to
        // placePeriod.
        if (!ENABLED || !EdgeSlipRules.ENABLED || head == null || head.isEmpty()) return null;
        if (kbd == null || loc == null || x < 0 || y < 0) return null;

        final String lang = loc.getLanguage();
        if (!LangRules.on("tap.edge_slip", lang) || Privacy.password() || Privacy.fixBlocked()) {
            return null;
        }

        // The word must be letters only.
        for (int i = 0; i < head.length(); i += Character.charCount(head.codePointAt(i))) {
            if (!Character.isLetter(head.codePointAt(i))) return null;
        }

        final Key dot = key(kbd, '.');
        if (dot == null) return null;
        final Rect d = dot.getHitBox();

        // The tap must be in the upper band of the period key.
        if (x < d.left || x > d.right || !EdgeSlipRules.upperPart(y, d.top, d.bottom)) return null;
        final Key period = above(kbd, d, x);
        if (period == null) return null;

        final int at = head.codePointCount(0, head.length());
        // A null result means the letter above cannot take the period's place in this word.
        final String rest = EdgeSlipRules.restore(
                KIND_PERIOD,
                head,
                at,
                0,
                period.getCode(),
                loc
        );
        if (rest == null) return null;

        final String prev1 = prevWord(ctx, 1);
        final String prev2 = prevWord(ctx, 2);
        // With no previous word, "<s>" is passed, the token prevWord returns at a sentence start.
        final String p1 = prev1 != null ? prev1 : "<s>";

        final LowSepRules.Pick pick = EdgeSlipRules.choosePeriod(
                TapContext.lowSepWords(loc),
                TapContext.lowSepGains(loc),
                head,
                rest,
                prev2,
                p1,
                loc
        );
        if (pick == null) return null;
        if (MyWords.blockedAny(pick.word, null)) return null;

        synchronized (EdgeSlip.class) {
            // Example: head "hell" with o above the period gives sPeriodWas "hell." and sPeriodNow
            // "hello"; toChars keeps a supplementary letter whole.
            sPeriodWas = head + ".";
            sPeriodNow = head + new String(Character.toChars(period.getCode()));
        }
        return period;
    }

    /**
     * Unlike period, takes no word and remembers nothing; needs tap.period_start as well as
     * tap.edge_slip.
     */
    public static Key periodStart(int x, int y, Locale loc, Keyboard kbd) {
        if (!ENABLED || !EdgeSlipRules.ENABLED || kbd == null || loc == null || x < 0 || y < 0) {
            return null;
        }
        final String lang = loc.getLanguage();
        if (!LangRules.on("tap.edge_slip", lang)
                || !LangRules.on("tap.period_start", lang)
                || Privacy.password()
                || Privacy.fixBlocked()) {
            return null;
        }

        final Key dot = key(kbd, '.');
        if (dot == null) return null;
        final Rect d = dot.getHitBox();

        // A period tap at the start of a word, in the upper band of the period key.
        if (x < d.left || x > d.right || !EdgeSlipRules.upperPart(y, d.top, d.bottom)) return null;
        final Key period = above(kbd, d, x);
        if (period == null || !Character.isLetter(period.getCode())) return null;
        return period;
    }

    /**
     * Inserts the word with the period as a suggestion at position 1, or 2 when
     * twoFull, as long as the word being typed still is the word with the letter
     * taken instead of the period.
     */
    public static synchronized void placePeriod(
            List<SuggestedWords.SuggestedWordInfo> sugs,
            String head,
            boolean twoFull
    ) {
        // Cleared on every call, so isPeriodTap only accepts the suggestion from the latest call.
        sPeriodShown = null;
        if (sPeriodWas == null || sugs == null) return;
        // Once something else is typed the remembered period is dropped.
        if (head == null || !head.equalsIgnoreCase(sPeriodNow)) {
            sPeriodWas = null;
            sPeriodNow = null;
            return;
        }
        if (Privacy.password() || Privacy.fixBlocked()) return;

        final int pos = twoFull ? 2 : 1;
        // A list of exactly pos entries still takes the new one at its end; with twoFull and three
        // suggestions it becomes the third of four.
        if (sugs.size() < pos) return;

        // Takes the score of the current last suggestion.
        final int score = sugs.get(sugs.size() - 1).mScore;
        final SuggestedWords.SuggestedWordInfo d = new SuggestedWords.SuggestedWordInfo(
                sPeriodWas,
                "",
                score,
                SuggestedWords.SuggestedWordInfo.KIND_RESUMED,
                Dictionary.DICTIONARY_RESUMED,
                SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE
        );
        sugs.add(pos, d);
        sPeriodShown = d;
    }

    /**
     * True if the suggestion is the period one offered by {@link #placePeriod};
     * the remembered period is then cleared.
     */
    public static synchronized boolean isPeriodTap(SuggestedWords.SuggestedWordInfo w) {
        // Compared by identity, so only the very object placePeriod inserted matches, not an equal
        // word.
        final boolean taken = w != null && w == sPeriodShown;
        if (taken) {
            sPeriodShown = null;
            sPeriodWas = null;
            sPeriodNow = null;
        }
        return taken;
    }

    /**
     * The letter key right above the rect at x.
     */
    private static Key above(Keyboard kbd, Rect r, int x) {
        // Keys whose bottom is at most 2 px below the rect's top and whose span holds x are
        // candidates. The lowest wins, and on ties the first in sorted order.
        Key best = null;
        int deep = Integer.MIN_VALUE;
        for (Key k : kbd.getSortedKeys()) {
            final Rect u = k.getHitBox();
            if (u.bottom > r.top + 2) { // not above the rect
                continue;
            }
            if (x < u.left || x > u.right) continue;
            if (u.bottom > deep) {
                deep = u.bottom;
                best = k;
            }
        }
        // Only the lowest candidate is tried; a non-letter there hides any letter key further up.
        // For a 120 px tall rect the gap below may reach 60 px.
        if (best == null || !Character.isLetter(best.getCode())) return null;

        // The gap to it must be no more than half the rect's height.
        if (r.top - best.getHitBox().bottom > r.height() / 2) return null;
        return best;
    }

    /**
     * Returns the word corrected for a pending edge slip or for digits typed
     * instead of letters, or null if there is nothing to fix.
     */
    public static String pick(
            String head,
            InputPointers point,
            NgramContext ctx,
            Locale loc,
            Keyboard kbd
    ) {
        if (!ENABLED
                || !EdgeSlipRules.ENABLED
                || head == null
                || point == null
                || kbd == null
                || loc == null) {
            return null;
        }
        if (!LangRules.on("tap.edge_slip", loc.getLanguage()) || Privacy.fixBlocked()) {
            return null;
        }

        // Digits typed in place of the letters below them.
        final int[] num = NumberSlipRules.slipDigits(head);
        // Digits take precedence, and the pending slip is left as it is.
        if (num != null) return numberSlip(head, num, point, ctx, loc, kbd);

        final Slip s;
        // The pending slip is read under the class lock, like every write to it.
        synchronized (EdgeSlip.class) {
            s = sSlip;
        }

        // Only a word that continues the one typed at the slip.
        if (s == null || !head.startsWith(s.head)) return null;
        if (s.fromAbove && !LangRules.on("tap.edge_above", loc.getLanguage())) return null;
        final int at = head.codePointCount(0, head.length());
        // The word must reach the slip position, and every letter needs its touch point. s.at is 0
        // only for a backspace slip on a one-letter word, whose first touch was the removed
        // letter, so the check below is then skipped.
        if (at < s.at || point.getPointerSize() < at) return null;
        // The first touch must be the same as when the slip was seen.
        if (s.at > 0 && (point.getXCoordinates()[0] != s.fx || point.getYCoordinates()[0] != s.fy)) {
            return null;
        }

        final String rest = s.fromAbove
                ? EdgeSlipRules.restoreAbove(s.kind, head, s.at, s.deleted, s.edge, loc)
                : EdgeSlipRules.restore(s.kind, head, s.at, s.deleted, s.edge, loc);
        if (rest == null) return null;

        // New touch points: the old ones up to the slip, the deleted letter's for a
        // backspace, the centre of the key meant, then the rest.
        final int n = at + (s.kind == KIND_BACKSPACE ? 2 : 1);
        // Example: "cat" with the t backspaced (s.at 2) and then "s" typed gives head "cas" and
        // five points: c, a, the t's touch, the centre of the key meant, then s.
        final int[] nx = new int[n];
        final int[] ny = new int[n];
        final int[] ox = point.getXCoordinates();
        final int[] oy = point.getYCoordinates();
        int j = 0;
        for (int i = 0; i < s.at; i++) {
            nx[j] = ox[i];
            ny[j] = oy[i];
            j++;
        }
        if (s.kind == KIND_BACKSPACE) {
            nx[j] = s.dx;
            ny[j] = s.dy;
            j++;
        }
        nx[j] = s.ex;
        ny[j] = s.ey;
        j++;
        for (int i = s.at; i < at; i++) {
            nx[j] = ox[i];
            ny[j] = oy[i];
            j++;
        }

        // Decodes the rebuilt touches, asking for TOP candidates; an empty list ends the pick.
        final List<LowSepRules.Cand> cs = TapContext.lowSepDecode(
                loc,
                nx,
                ny,
                rest,
                (char) s.edge,
                ctx,
                kbd,
                TOP
        );
        if (cs.isEmpty()) return null;

        final String prev1 = prevWord(ctx, 1);
        final String prev2 = prevWord(ctx, 2);
        final String p1 = prev1 != null ? prev1 : "<s>";
        final LowSepRules.Pick pick = EdgeSlipRules.choose(
                TapContext.lowSepWords(loc),
                TapContext.lowSepGains(loc),
                head,
                rest,
                cs,
                prev2,
                p1,
                loc
        );
        if (pick == null) return null;

        String word = pick.word;

        // A stored casing for the lowercase word replaces the decoded one.
        final String stored = TapContext.oursCasing(word.toLowerCase(loc));
        if (stored != null) word = stored;

        if (MyWords.blockedAny(word, null)) return null;

        // Keep the typed word's capital.
        if (Character.isUpperCase(head.codePointAt(0)) && Character.isLowerCase(word.codePointAt(0))) {
            // Only the first code point is raised, and only when the typed word began upper case
            // and the pick begins lower case.
            word = word.substring(0, Character.charCount(word.codePointAt(0))).toUpperCase(loc)
                    + word.substring(Character.charCount(word.codePointAt(0)));
        }
        return word;
    }

    private static String numberSlip(
            String head,
            int[] pos,
            InputPointers pt,
            NgramContext ctx,
            Locale loc,
            Keyboard kbd
    ) {
        // at counts chars. With no surrogate pairs, char index, code point index and touch index
        // agree.
        final int at = head.length();
        // Only words without surrogate pairs, with a touch point per char.
        if (head.codePointCount(0, at) != at || pt.getPointerSize() < at) return null;

        final int[] nx = new int[at];
        final int[] ny = new int[at];
        final int[] ox = pt.getXCoordinates();
        final int[] oy = pt.getYCoordinates();
        final StringBuilder sb = new StringBuilder(head);
        // The first replaced letter, passed to the decoder; '\0' marks none yet.
        char code = '\0';
        for (int i = 0; i < at; i++) {
            nx[i] = ox[i];
            ny[i] = oy[i];
        }
        // Each slipped digit becomes the letter key below it, touched at its centre row.
        for (final int i : pos) {
            // The key is found by the digit's own code, and the key below is searched at the
            // original touch x, which nx keeps.
            final Key orig = key(kbd, head.charAt(i));
            if (orig == null) return null;

            final Key up = below(kbd, orig.getHitBox(), ox[i]);
            if (up == null) return null;

            sb.setCharAt(i, (char) up.getCode());
            final Rect u = up.getHitBox();
            ny[i] = (u.top + u.bottom) / 2;
            if (code == '\0') code = (char) up.getCode();
        }
        String rest = sb.toString();

        final LowSepRules.Words words = TapContext.lowSepWords(loc);
        // At the end, the body without the digit is judged against a single candidate, the
        // replaced word, and only an exact pick is used.
        if (NumberSlipRules.atEnd(head, pos)) {
            // A digit at the end is only replaced by an exact word.
            if (words == null) return null;
            final String body = head.substring(0, at - 1);
            final String prev1 = prevWord(ctx, 1);
            final String prev2 = prevWord(ctx, 2);
            final String p1 = prev1 != null ? prev1 : "<s>";

            final LowSepRules.Pick pick = EdgeSlipRules.choose(
                    words,
                    TapContext.lowSepGains(loc),
                    body,
                    rest,
                    Collections.singletonList(new LowSepRules.Cand(rest, code, 1.0)),
                    prev2,
                    p1,
                    loc
            );
            if (pick == null || !pick.exact) return null;
            rest = pick.word;
        } else if (words == null || words.byteOf(rest.toLowerCase(loc)) < EdgeSlipRules.JOIN_BYTE) {
            // The replaced word is not common enough by itself; decode the touches again.
            final List<LowSepRules.Cand> cs = TapContext.lowSepDecode(
                    loc,
                    nx,
                    ny,
                    rest,
                    code,
                    ctx,
                    kbd,
                    TOP
            );
            if (cs.isEmpty()) return null;
            final String prev1 = prevWord(ctx, 1);
            final String prev2 = prevWord(ctx, 2);
            final String p1 = prev1 != null ? prev1 : "<s>";

            final LowSepRules.Pick pick = EdgeSlipRules.choose(
                    words,
                    TapContext.lowSepGains(loc),
                    rest,
                    rest,
                    cs,
                    prev2,
                    p1,
                    loc
            );
            if (pick == null) return null;
            rest = pick.word;
        }

        // A replaced word common enough by itself skips decoding and comes here unchanged, then
        // gets the same casing, block and capital checks as pick.
        final String stored = TapContext.oursCasing(rest.toLowerCase(loc));
        if (stored != null) rest = stored;
        if (MyWords.blockedAny(rest, null)) return null;
        if (Character.isUpperCase(head.codePointAt(0)) && Character.isLowerCase(rest.codePointAt(0))) {
            rest =
                    rest.substring(0, Character.charCount(rest.codePointAt(0))).toUpperCase(loc)
                            + rest.substring(Character.charCount(rest.codePointAt(0)));
        }
        return rest;
    }

    /**
     * The letter key in the nearest row below the rect, closest to x,
     * no more than one rect height below it.
     */
    private static Key below(Keyboard kbd, Rect r, int x) {
        // Keys whose top is at least r.bottom - 2 qualify. Tops within 2 px count as one row,
        // where the key whose centre is closest to x wins. A top more than 2 px above the current
        // row starts a new nearest row.
        Key best = null;
        int shelf = Integer.MAX_VALUE;
        int dx = Integer.MAX_VALUE;
        for (final Key k : kbd.getSortedKeys()) {
            final Rect u = k.getHitBox();
            if (u.top < r.bottom - 2) continue;
            final int d = Math.abs((u.left + u.right) / 2 - x);
            if (u.top < shelf - 2 || (Math.abs(u.top - shelf) <= 2 && d < dx)) {
                shelf = u.top;
                best = k;
                dx = d;
            }
        }
        // The row may lie at most one rect height below, e.g. 120 px for a 120 px tall key.
        if (best == null || !Character.isLetter(best.getCode())) return null;
        if (best.getHitBox().top - r.bottom > r.height()) return null;
        return best;
    }

    /**
     * Returns "<s>" at a sentence start, and null when there is no nth previous word or it is
     * empty.
     */
    private static String prevWord(NgramContext ctx, int n) {
        if (ctx == null || ctx.getPrevWordCount() < n) return null;
        if (ctx.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        final CharSequence w = ctx.getNthPrevWord(n);
        return w == null || w.length() == 0 ? null : w.toString();
    }
}
