package com.android.inputmethod.latin.ours;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import dravilio.TouchScoreRules;

/**
 * Bridges key taps to {@link TouchScore}: for a letter, reports its position in
 * QWERTY grid units relative to the centre of Q.
 *
 * <p>Everything here is best-effort: if a letter key is missing, or the keyboard is
 * not a QWERTY grid, this reports nothing.
 */
public final class TouchTapBridge {
    private static Keyboard lastKeyboard;
    private static boolean ok;
    private static double originX, originY, stepW, stepH;
    // The letter keys a..z of the measured keyboard.
    private static final Key[] KEYS = new Key[26];
    // Every key centre in grid units (Q at the origin, one step per column and row).
    private static final double[] centreX = new double[26], centreY = new double[26];

    private static Key key(Keyboard keyboard, char c) {
        Key k = keyboard.getKey(c);
        return k != null ? k : keyboard.getKey(Character.toUpperCase(c));
    }

    private static synchronized boolean geometry(Keyboard keyboard) {
        if (keyboard == lastKeyboard) {
            return ok;
        }
        lastKeyboard = keyboard;
        ok = false;
        Key q = key(keyboard, 'q'), w = key(keyboard, 'w'), a = key(keyboard, 'a');
        if (q == null || w == null || a == null) {
            return false;
        }
        // Measured once per keyboard; after this every record() is arithmetic.
        originX = q.getX() + q.getWidth() / 2.0;
        originY = q.getY() + q.getHeight() / 2.0;
        stepW = w.getX() + w.getWidth() / 2.0 - originX;
        stepH = a.getY() + a.getHeight() / 2.0 - originY;
        if (stepW <= 0 || stepH <= 0) {
            return false;
        }
        for (int i = 0; i < 26; i++) {
            Key k = key(keyboard, (char) ('a' + i));
            if (k == null) {
                return false;
            }
            KEYS[i] = k;
            centreX[i] = (k.getX() + k.getWidth() / 2.0 - originX) / stepW;
            centreY[i] = (k.getY() + k.getHeight() / 2.0 - originY) / stepH;
        }
        // Accept only a QWERTY-shaped grid.
        if (Math.abs(centreX[15] - 9.0) > 0.3          // p is column 9
                || Math.abs(centreY[25] - 2.0) > 0.3   // z is row 2
                || Math.abs((centreX[12] - centreX[25]) - 6.0) > 0.3) { // m sits 6 columns after z
            return false;
        }
        return ok = true;
    }

    /**
     * The letter whose key centre lies within {@code TouchScoreRules.PRECISE_R} of
     * (x, y) in grid units, or {@code ' '} when there is none.
     */
    private static char centredKey(double x, double y) {
        double bestR2 = TouchScoreRules.PRECISE_R * TouchScoreRules.PRECISE_R;
        for (int i = 0; i < 26; i++) {
            double dx = x - centreX[i], dy = y - centreY[i];
            if (dx * dx + dy * dy < bestR2) {
                return (char) ('a' + i);
            }
        }
        return ' ';
    }

    /** The host tapped {@code key}. Returns the key. */
    public static Key record(Keyboard keyboard, Key key, int touchX, int touchY) {
        return record(keyboard, key, touchX, touchY, touchX, touchY);
    }

    /**
     * Records a tap on {@code key} unless a password is being entered. Returns the key.
     *
     * @param touchX the tap's x, reported as the letter's position
     * @param touchY the tap's y, reported as the letter's position
     * @param cx the x used to find the key the tap was centred on
     * @param cy the y used to find the key the tap was centred on
     */
    public static Key record(Keyboard keyboard, Key key, int touchX, int touchY, int cx, int cy) {
        try {
            if (keyboard == null || key == null || Privacy.password()) {
                return key;
            }
            LangTap.touched(keyboard, key.getCode(), touchX, touchY);
            int c = Character.toLowerCase(key.getCode());
            if (c >= 'a' && c <= 'z' && geometry(keyboard)) {
                TouchScore.touched((char) c,
                        (touchX - originX) / stepW, (touchY - originY) / stepH,
                        centredKey((cx - originX) / stepW, (cy - originY) / stepH));
            }
        } catch (Exception ignored) {
            // best effort: failures are ignored
        }
        return key;
    }
}
