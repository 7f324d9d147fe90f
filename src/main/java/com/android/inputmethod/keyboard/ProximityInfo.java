package com.android.inputmethod.keyboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import veldaria.JProximity;

/**
 * The keys near each part of a keyboard, handed to the typing engine as a {@link JProximity}
 * handle. The keyboard is cut into a grid; each cell lists up to 16 keys that a touch in it could
 * mean, nearest to the cell's centre first.
 */
public final class ProximityInfo {
    private static final int GRID_WIDTH = 32;
    private static final int GRID_HEIGHT = 16;
    private static final int MAX_PROXIMITY_CHARS_SIZE = 16;

    private final long mNativeProximityInfo;

    ProximityInfo(final int width, final int height, final int mostCommonKeyWidth,
            final int mostCommonKeyHeight, final List<Key> keys) {
        // Cells as JProximity cuts them: the division rounds up so the cells cover the keyboard.
        final int cellWidth = (width + GRID_WIDTH - 1) / GRID_WIDTH;
        final int cellHeight = (height + GRID_HEIGHT - 1) / GRID_HEIGHT;
        final long reach = (long) mostCommonKeyWidth * mostCommonKeyWidth;
        final int[] proximityChars = new int[GRID_WIDTH * GRID_HEIGHT * MAX_PROXIMITY_CHARS_SIZE];
        // Slots with no key hold -1, which the engine skips like any code below space.
        java.util.Arrays.fill(proximityChars, -1);
        final ArrayList<Key> near = new ArrayList<>();
        for (int gy = 0; gy < GRID_HEIGHT; gy++) {
            for (int gx = 0; gx < GRID_WIDTH; gx++) {
                final int left = gx * cellWidth;
                final int top = gy * cellHeight;
                final int cx = left + cellWidth / 2;
                final int cy = top + cellHeight / 2;
                near.clear();
                for (final Key key : keys) {
                    // A key counts when some point of the cell lies within a key width of it.
                    if (key.getCode() >= ' ' && squaredDistance(key, left, top,
                            left + cellWidth, top + cellHeight) < reach) {
                        near.add(key);
                    }
                }
                near.sort(Comparator.comparingLong((Key key) -> squaredDistance(key, cx, cy, cx, cy))
                        .thenComparingLong(key -> squaredCentreDistance(key, cx, cy)));
                final int start = (gy * GRID_WIDTH + gx) * MAX_PROXIMITY_CHARS_SIZE;
                for (int i = 0; i < near.size() && i < MAX_PROXIMITY_CHARS_SIZE; i++) {
                    proximityChars[start + i] = near.get(i).getCode();
                }
            }
        }
        final int n = keys.size();
        final int[] keyX = new int[n];
        final int[] keyY = new int[n];
        final int[] keyW = new int[n];
        final int[] keyH = new int[n];
        final int[] keyCode = new int[n];
        for (int i = 0; i < n; i++) {
            final Key key = keys.get(i);
            keyX[i] = key.getX();
            keyY[i] = key.getY();
            keyW[i] = key.getWidth();
            keyH[i] = key.getHeight();
            keyCode[i] = key.getCode();
        }
        mNativeProximityInfo = JProximity.create(width, height, GRID_WIDTH, GRID_HEIGHT,
                mostCommonKeyWidth, mostCommonKeyHeight, proximityChars, n, keyX, keyY, keyW, keyH,
                keyCode, null, null, null);
    }

    /** The squared distance between the key and the rectangle [left, right] x [top, bottom]. */
    private static long squaredDistance(final Key key, final int left, final int top,
            final int right, final int bottom) {
        final long dx = Math.max(0, Math.max(key.getX() - right, left - (key.getX() + key.getWidth())));
        final long dy = Math.max(0, Math.max(key.getY() - bottom, top - (key.getY() + key.getHeight())));
        return dx * dx + dy * dy;
    }

    private static long squaredCentreDistance(final Key key, final int x, final int y) {
        final long dx = key.getX() + key.getWidth() / 2 - x;
        final long dy = key.getY() + key.getHeight() / 2 - y;
        return dx * dx + dy * dy;
    }

    /** The handle {@code JProximity.get} resolves, passed to {@code Dictionary.getSuggestions}. */
    public long getNativeProximityInfo() {
        return mNativeProximityInfo;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        try {
            JProximity.release(mNativeProximityInfo);
        } finally {
            super.finalize();
        }
    }
}
