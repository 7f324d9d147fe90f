/*
 * Holds one keyboard layout's geometry and a per-cell table of nearby characters, and turns a
 * touch point into the characters it could mean. create validates and copies the layout, stores it
 * under a numeric handle in a shared concurrent map, and get and release look it up or drop it.
 * proximities uses startIndex to find the touch's grid cell in proximityChars, then filters each
 * candidate with isOnKey and squaredLengthToEdge against the key that keyIndexOf finds.
 * normalizedSquaredDistance measures a touch against a key's center or sweet spot through
 * keyCenterX and keyCenterY.
 */
package veldaria;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class JProximity {
    /**
     * Handles start at 1 and only grow, so 0, which create returns on bad input, never names a
     * layout; get returns null after release.
     */
    private static final ConcurrentHashMap<Long, JProximity> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /**
     * proximityChars holds MAX_PROXIMITY_CHARS_SIZE entries per grid cell, and each proximities
     * call writes exactly that many ints.
     */
    static final int MAX_KEY_COUNT = 64;
    static final int NOT_AN_INDEX = -1;
    static final int NOT_A_COORDINATE = -1;
    static final int MAX_PROXIMITY_CHARS_SIZE = 16;
    static final int ADDITIONAL_PROXIMITY_CHAR_DELIMITER_CODE = 2;

    private static final int[] VOWELS = new int[]{'a', 'e', 'i', 'o', 'u'};

    final int gridWidth;
    final int gridHeight;
    final int mostCommonKeyWidth;
    final int keyboardWidth;
    final int keyboardHeight;
    final int cellWidth;
    final int cellHeight;
    final int keyCount;
    final boolean hasTouchPositionCorrectionData;
    final int[] proximityChars;
    final int[] keyX;
    final int[] keyY;
    final int[] keyW;
    final int[] keyH;
    final int[] keyCode;
    /**
     * These are MAX_KEY_COUNT long while the copied key arrays are keyCount long; only the first
     * keyCount entries are filled.
     */
    final int[] centerX = new int[MAX_KEY_COUNT];
    final int[] centerY = new int[MAX_KEY_COUNT];
    /**
     * When two keys lower-case to the same code, the later index wins.
     */
    final HashMap<Integer, Integer> lowerCodeToKey = new HashMap<>();
    final float[] sweetX;
    final float[] sweetY;
    final float[] sweetR;
    public static long create(int keyboardWidth, int keyboardHeight, int gridWidth, int gridHeight,
                              int mostCommonKeyWidth, int mostCommonKeyHeight, int[] proximityChars,
                              int keyCount, int[] keyX, int[] keyY, int[] keyW, int[] keyH, int[] keyCode,
                              float[] sweetX, float[] sweetY, float[] sweetR) {
        // The table must hold one slot group per grid cell, so a 32 by 4 grid needs 32 * 4 * 16 =
        // 2048 ints; otherwise no handle is made.
        if (proximityChars == null || proximityChars.length != gridWidth * gridHeight * MAX_PROXIMITY_CHARS_SIZE) {
            return 0L;
        }

        var proximity = new JProximity(keyboardWidth, keyboardHeight, gridWidth, gridHeight, mostCommonKeyWidth, proximityChars, keyCount, keyX, keyY, keyW, keyH, keyCode, sweetX, sweetY, sweetR);
        var handle = NEXT.getAndIncrement();
        HANDLES.put(handle, proximity);
        return handle;
    }

    public static void release(long handle) {
        HANDLES.remove(handle);
    }

    public static JProximity get(long handle) {
        return HANDLES.get(handle);
    }

    JProximity(int keyboardWidth, int keyboardHeight, int gridWidth, int gridHeight, int mostCommonKeyWidth, int[] proximityChars, int keyCount, int[] keyX, int[] keyY, int[] keyW, int[] keyH, int[] keyCode, float[] sweetX, float[] sweetY, float[] sweetR) {
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.mostCommonKeyWidth = mostCommonKeyWidth;
        this.keyboardWidth = keyboardWidth;
        this.keyboardHeight = keyboardHeight;
        // Ceiling division makes the grid cover the whole keyboard: width 1080 over 32 cells gives
        // (1080 + 31) / 32 = 34 pixels per cell.
        this.cellWidth = (keyboardWidth + gridWidth - 1) / gridWidth;
        this.cellHeight = (keyboardHeight + gridHeight - 1) / gridHeight;
        this.keyCount = Math.min(keyCount, MAX_KEY_COUNT);
        // Decided from the caller's keyCount before capping; when false, keyCenterX and keyCenterY
        // use the computed centers instead of sweetX and sweetY.
        this.hasTouchPositionCorrectionData = keyCount > 0 && keyX != null && keyY != null && keyW != null && keyH != null && keyCode != null && sweetX != null && sweetY != null && sweetR != null;
        this.proximityChars = proximityChars.clone();
        // A null source gives all zeros, and a short one is zero-padded up to keyCount.
        this.keyX = copyInts(keyX, this.keyCount);
        this.keyY = copyInts(keyY, this.keyCount);
        this.keyW = copyInts(keyW, this.keyCount);
        this.keyH = copyInts(keyH, this.keyCount);
        this.keyCode = copyInts(keyCode, this.keyCount);
        this.sweetX = copyFloats(sweetX, this.keyCount);
        this.sweetY = copyFloats(sweetY, this.keyCount);
        this.sweetR = copyFloats(sweetR, this.keyCount);
        for (int i = 0; i < this.keyCount; i++) {
            int keyChar = JChars.toLower(this.keyCode[i]);
            this.centerX[i] = this.keyX[i] + this.keyW[i] / 2;
            this.centerY[i] = this.keyY[i] + this.keyH[i] / 2;
            lowerCodeToKey.put(keyChar, i);
        }
    }

    private static int[] copyInts(int[] source, int length) {
        int[] copy = new int[length];
        if (source != null) {
            System.arraycopy(source, 0, copy, 0, Math.min(length, source.length));
        }
        return copy;
    }

    private static float[] copyFloats(float[] source, int length) {
        float[] copy = new float[length];
        if (source != null) {
            System.arraycopy(source, 0, copy, 0, Math.min(length, source.length));
        }
        return copy;
    }

    int keyIndexOf(int code) {
        if (keyCount == 0 || code == NOT_AN_INDEX) {
            return NOT_AN_INDEX;
        }
        int lowerCase = JChars.toLower(code);
        var keyIndex = lowerCodeToKey.get(lowerCase);
        return keyIndex == null ? NOT_AN_INDEX : keyIndex;
    }

    /**
     * Nothing is clamped here: with 34 by 20 pixel cells on a 32-wide grid, touch (100, 50) lands
     * in cell 2 * 32 + 2 = 66 and starts at 66 * 16 = 1056, so callers bound the result against
     * proximityChars.length.
     */
    int startIndex(int x, int y) {
        int gridX = x / cellWidth;
        int gridY = y / cellHeight;
        int gridIndex = gridY * gridWidth + gridX;
        return gridIndex * MAX_PROXIMITY_CHARS_SIZE;
    }

    boolean hasSpaceProximity(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }
        int startIndex = startIndex(x, y);
        for (int i = 0; i < MAX_PROXIMITY_CHARS_SIZE; i++) {
            if (startIndex + i >= proximityChars.length) {
                break;
            }
            if (proximityChars[startIndex + i] == ' ') {
                return true;
            }
        }
        return false;
    }

    int keyCenterX(int keyIndex, int touchX) {
        if (keyIndex < 0) {
            return 0;
        }
        int x = hasTouchPositionCorrectionData ? (int) sweetX[keyIndex] : centerX[keyIndex];
        if (touchX == NOT_A_COORDINATE || keyW[keyIndex] <= mostCommonKeyWidth) {
            return x;
        }
        // Wide keys: clamp the touch to a band around the center.
        int inset = (keyW[keyIndex] - mostCommonKeyWidth) / 2;
        // For a 300 wide key with common width 100 the inset is 100, so with center 500 a touch at
        // 650 measures from 600, and one at 550 measures from itself with zero horizontal
        // distance.
        if (touchX < x - inset) {
            return x - inset;
        }
        if (touchX > x + inset) {
            return x + inset;
        }
        return touchX;
    }

    int keyCenterY(int keyIndex, int touchY) {
        if (keyIndex < 0) {
            return 0;
        }
        int y = hasTouchPositionCorrectionData ? (int) sweetY[keyIndex] : centerY[keyIndex];
        // Near the bottom edge, where center plus key height passes keyboardHeight, a touch below
        // the center counts as on it: height 800, key height 100, center 760 and touch 790 return
        // 790.
        if (touchY != NOT_A_COORDINATE && keyH[keyIndex] + y > keyboardHeight && y < touchY) {
            return touchY;
        }
        return y;
    }

    float normalizedSquaredDistance(int keyIndex, int x, int y) {
        float distanceX = (float) keyCenterX(keyIndex, x) - x;
        float distanceY = (float) keyCenterY(keyIndex, y) - y;
        // Dividing by the common key width squared: dx 30, dy 40 and width 100 give 2500 / 10000 =
        // 0.25.
        float width = mostCommonKeyWidth;
        return (distanceX * distanceX + distanceY * distanceY) / (width * width);
    }

    private boolean isOnKey(int keyIndex, int x, int y) {
        if (keyIndex < 0) {
            // An unknown key counts as hit, so proximities keeps characters that match no key.
            return true;
        }
        int left = keyX[keyIndex];
        int top = keyY[keyIndex];
        // The right edge reaches one pixel past the key width; empty rectangles never match.
        int right = left + keyW[keyIndex] + 1;
        int bottom = top + keyH[keyIndex];
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    private int squaredLengthToEdge(int keyIndex, int x, int y) {
        if (keyIndex < 0) {
            return 10000000;
        }
        int left = keyX[keyIndex];
        int top = keyY[keyIndex];
        int right = left + keyW[keyIndex];
        int bottom = top + keyH[keyIndex];
        // Clamping the touch to the rectangle makes inside points give 0: for a key spanning x 0
        // to 100, a touch at x 130 within its rows gives 30 * 30 = 900.
        int closestX = x < left ? left : (x > right ? right : x);
        int closestY = y < top ? top : (y > bottom ? bottom : y);
        int dx = x - closestX;
        int dy = y - closestY;
        return dx * dx + dy * dy;
    }

    private static int[] additional(String locale, int code) {
        // Only locales starting with "en" and a code equal to a lowercase vowel get extras, the
        // other four vowels; for 'e' that is a, i, o, u.
        if (locale == null || locale.length() < 2 || locale.charAt(0) != 'e' || locale.charAt(1) != 'n') {
            return null;
        }
        boolean contains = false;
        for (int ch : VOWELS) {
            contains |= ch == code;
        }
        if (!contains) {
            return null;
        }
        var additional = new int[VOWELS.length - 1];
        int index = 0;
        for (int ch : VOWELS) {
            if (ch != code) {
                additional[index++] = ch;
            }
        }
        return additional;
    }

    void proximities(int code, int x, int y, String locale, int[] out, int offset) {
        int end = offset + MAX_PROXIMITY_CHARS_SIZE;
        int index = offset;
        // The typed code always comes first, and unused slots are padded with NOT_AN_INDEX.
        out[index++] = code;
        if (x == NOT_A_COORDINATE || y == NOT_A_COORDINATE) {
            while (index < end) {
                out[index++] = NOT_AN_INDEX;
            }
            return;
        }
        int startIndex = startIndex(x, y);
        int widthSquared = mostCommonKeyWidth * mostCommonKeyWidth;
        // Negative coordinates other than NOT_A_COORDINATE give a negative start and leave only
        // the code and padding.
        if (startIndex >= 0) {
            for (int i = 0; i < MAX_PROXIMITY_CHARS_SIZE; i++) {
                if (startIndex + i >= proximityChars.length) {
                    break;
                }
                int proximity = proximityChars[startIndex + i];
                // Skips entries below space, which include padding values, repeats of the typed
                // code, and anything once all slots are full.
                if (proximity < ' ' || proximity == code || index >= end) {
                    continue;
                }
                int keyIndex = keyIndexOf(proximity);
                // Keeps a neighbour whose key contains the touch or whose edge lies nearer than
                // one common key width, compared squared.
                if (isOnKey(keyIndex, x, y) || squaredLengthToEdge(keyIndex, x, y) < widthSquared) {
                    out[index++] = proximity;
                }
            }
            var additional = additional(locale, code);
            if (additional != null && index < end) {
                // The delimiter separates grid neighbours from vowel substitutes; the duplicate
                // scan covers everything written so far, including the code.
                out[index++] = ADDITIONAL_PROXIMITY_CHAR_DELIMITER_CODE;
                for (int proximity : additional) {
                    boolean duplicate = false;
                    for (int p = offset; p < index; p++) {
                        if (out[p] == proximity) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate && index < end) {
                        out[index++] = proximity;
                    }
                }
            }
        }
        while (index < end) {
            out[index++] = NOT_AN_INDEX;
        }
    }
}
