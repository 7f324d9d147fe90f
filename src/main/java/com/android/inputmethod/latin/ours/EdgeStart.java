package com.android.inputmethod.latin.ours;

import android.graphics.Rect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import java.util.List;

/**
 * Moves the first touch of a word that landed outside every key onto the
 * nearest letter key.
 */
public final class EdgeStart {

    private EdgeStart() {}

    /** No snapped position. */
    public static final long NONE = Long.MIN_VALUE;

    /**
     * Snaps the point (start + offset) to the nearest letter key of an alphabet keyboard
     * and returns the snapped point minus the start point, packed with x in the high
     * and y in the low 32 bits.
     *
     * Returns NONE if the keyboard is not an alphabet one, the point is on a key,
     * or no letter key is within the most common key width.
     */
    public static long snap(
            Keyboard kbd,
            int prevStartX,
            int prevStartY,
            int offsetX,
            int offsetY
    ) {
        if (kbd == null || kbd.mId == null || !kbd.mId.isAlphabetKeyboard()) return NONE;

        final int x = offsetX + prevStartX;
        final int y = offsetY + prevStartY;
        final List<Key> keys = kbd.getSortedKeys();
        final int n = keys.size();
        final int[] xs = new int[n];
        final int[] ys = new int[n];
        final int[] xe = new int[n];
        final int[] ye = new int[n];
        final boolean[] alpha = new boolean[n];
        for (int i = 0; i < n; i++) {
            final Key k = keys.get(i);
            final Rect r = k.getHitBox();
            xs[i] = r.left;
            ys[i] = r.top;
            xe[i] = r.right;
            ye[i] = r.bottom;
            alpha[i] = Character.isLetter(k.getCode());
        }
        final long packed = nearest(x, y, xs, ys, xe, ye, alpha, kbd.mMostCommonKeyWidth);
        // nearest's NONE is the same value, passed on.
        if (packed == Long.MIN_VALUE) return NONE;
        final int sx = (int) (packed >> 32);
        final int sy = (int) packed;
        // x - offsetX is prevStartX, so this is the move from the start point: start (100, 500)
        // snapped to (110, 520) gives (10, 20). Minus binds before &, so the y difference is
        // masked and a negative one cannot fill the high 32 bits.
        return ((long) (sx - (x - offsetX)) << 32) | (sy - (y - offsetY) & 0xFFFFFFFFL);
    }

    /**
     * The point moved into the nearest letter key, no farther from it than the most
     * common key width, and clamped to the key's hit box shrunk by a quarter on each side.
     * Packed with x in the high and y in the low 32 bits.
     *
     * Returns NONE if the point is on any key or no letter key is near enough.
     */
    public static long nearest(
            int x,
            int y,
            int[] xs,
            int[] ys,
            int[] xe,
            int[] ye,
            boolean[] alpha,
            int mostCommonWidth
    ) {
        if (mostCommonWidth <= 0) return NONE;
        // Squared distances avoid a square root, and long keeps the products from overflowing. On
        // ties the first key stays.
        long best = Long.MAX_VALUE;
        int bi = -1;
        for (int i = 0; i < xs.length; i++) {
            // Empty or inverted boxes neither block a snap nor receive one. Boxes are half-open,
            // so the right and bottom edges lie outside.
            if (xe[i] <= xs[i] || ye[i] <= ys[i]) continue;
            // A touch on a key is left alone.
            if (x >= xs[i] && x < xe[i] && y >= ys[i] && y < ye[i]) return NONE;
            if (!alpha[i]) continue; // only letter keys are snap targets

            // Squared distance from the point to the key's rectangle.
            final long dx = x < xs[i] ? xs[i] - x : (x >= xe[i] ? x - (xe[i] - 1) : 0);
            final long dy = y < ys[i] ? ys[i] - y : (y >= ye[i] ? y - (ye[i] - 1) : 0);
            final long d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                bi = i;
            }
        }
        // The key must be within the most common key width.
        if (bi < 0 || best > (long) mostCommonWidth * mostCommonWidth) return NONE;

        // Clamp into the key, a quarter of its size away from each edge.
        final int mx = (xe[bi] - xs[bi]) / 4;
        final int my = (ye[bi] - ys[bi]) / 4;
        final int rx = Math.max(xs[bi] + mx, Math.min(xe[bi] - 1 - mx, x));
        final int ry = Math.max(ys[bi] + my, Math.min(ye[bi] - 1 - my, y));
        return ((long) rx << 32) | (ry & 0xFFFFFFFFL);
    }
}
