/*
 * Records one touch stroke as a capped list of points plus a bitmask of reasons, then judges
 * whether the stroke travelled far enough to count as a missed swipe. A caller calls start, then
 * down once, then move for each later event; flag, clear and gesture adjust the state, and missed,
 * reasons and the copied arrays read it. Every mutator does nothing while inactive, so after reset
 * nothing is recorded until the next start. Point times are stored as milliseconds since the down
 * time.
 */
package torlemex;

import java.util.Arrays;

public final class MissedStroke {

    /**
     * Bit i matches names[i] in reasons, so a new flag needs a name at the same index.
     */
    public static final int NOISE = 1 << 0;
    public static final int NOT_ARMED = 1 << 1;
    public static final int DISABLED = 1 << 2;
    public static final int PANEL = 1 << 3;
    public static final int MULTI = 1 << 4;
    public static final int CANCELLED = 1 << 5;
    public static final int SNAPPED = 1 << 6;
    public static final int AFTER_TAP = 1 << 7;
    public static final int NO_KEY_LATER = 1 << 8;

    public static final float MIN_TRAVEL_KEYS = 1.5f;
    public static final int MAX_POINTS = 600;

    /**
     * Parallel arrays: index i of each holds one point, valid only below mPointCount.
     */
    private final int[] mX = new int[MAX_POINTS];
    private final int[] mY = new int[MAX_POINTS];
    private final int[] mT = new int[MAX_POINTS];
    private int mPointCount;
    private int mFlags;
    private int mDownCode;
    private boolean mActive;
    private boolean mGesture;
    private int mRawX;
    private int mRawY;
    /**
     * -1 means no recent tap; reasons then omits since_tap_ms.
     */
    private int mSinceTap = -1;
    private long mDownTime;
    private int mMaxPointers = 1;

    public void start(int rawX, int rawY, long downTime, int extraFingers) {
        mPointCount = 0;
        mFlags = 0;
        mDownCode = 0;
        mSinceTap = -1;
        mGesture = false;
        mActive = true;
        mRawX = rawX;
        mRawY = rawY;
        mDownTime = downTime;
        // extraFingers counts fingers beyond the first, and a negative value counts as zero, so 2
        // gives 3.
        mMaxPointers = Math.max(0, extraFingers) + 1;
        if (extraFingers > 0) mFlags |= MULTI;
    }

    public void flag(int flag) {
        if (mActive) mFlags |= flag;
    }

    public void clear(int flag) {
        if (mActive) mFlags &= ~flag;
    }

    public void down(int px, int py, int code, long sinceTap, int afterTapMs) {
        if (!mActive) return;
        mDownCode = code;
        // SNAPPED is set when the down position differs from the raw position passed to start.
        if (px != mRawX || py != mRawY) mFlags |= SNAPPED;
        // A negative sinceTap means unknown; sinceTap 120 with afterTapMs 300 sets AFTER_TAP and
        // keeps 120.
        if (sinceTap >= 0 && sinceTap < afterTapMs) {
            mFlags |= AFTER_TAP;
            mSinceTap = (int) sinceTap;
        }
        // The down point always gets time 0.
        add(px, py, downTimeMs(mDownTime));
    }

    public void move(int px, int py, long eventTime, boolean stillDisabled, boolean panel, int pointerCount,
            boolean onKey, boolean processing) {
        if (!mActive) return;
        if (stillDisabled) mFlags |= DISABLED;
        if (panel) mFlags |= PANEL;
        if (pointerCount > 1) {
            mFlags |= MULTI;
            mMaxPointers = Math.max(mMaxPointers, pointerCount);
        }
        // Flags only accumulate, so a later move back onto a key leaves NO_KEY_LATER set.
        if (!onKey) mFlags |= NO_KEY_LATER;
        if (processing) mGesture = true;
        add(px, py, downTimeMs(eventTime));
    }

    /** Marks the stroke as taken by a gesture. */
    public void gesture() {
        if (mActive) mGesture = true;
    }

    private int downTimeMs(long eventTime) {
        long t = eventTime - mDownTime;
        // Clamps to the range 0 to Integer.MAX_VALUE so the cast cannot wrap.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, t));
    }

    private void add(int px, int py, int t) {
        // 600 points shrink to the 300 at even indices before the new point goes in, keeping the
        // first point that missed measures from.
        if (mPointCount == MAX_POINTS) {
            // Full: keep every second point so the whole stroke stays inside the cap.
            int kept = 0;
            for (int i = 0; i < mPointCount; i += 2) {
                mX[kept] = mX[i];
                mY[kept] = mY[i];
                mT[kept] = mT[i];
                kept++;
            }
            mPointCount = kept;
        }
        mX[mPointCount] = px;
        mY[mPointCount] = py;
        mT[mPointCount] = t;
        mPointCount++;
    }

    /**
     * True when an active stroke not taken by a gesture has at least three points and some point
     * lies at least MIN_TRAVEL_KEYS key widths from the first one.
     */
    public boolean missed(int keyWidth) {
        if (!mActive || mGesture || mPointCount < 3 || keyWidth <= 0) return false;
        // Truncated: keyWidth 100 gives 150; squared distances in long avoid a square root.
        long need = (long) (keyWidth * MIN_TRAVEL_KEYS);
        for (int i = 1; i < mPointCount; i++) {
            long dx = mX[i] - mX[0];
            long dy = mY[i] - mY[0];
            if (dx * dx + dy * dy >= need * need) return true;
        }
        return false;
    }

    public String reasons() {
        StringBuilder sb = new StringBuilder("missed");
        String[] names = {
                "noise", "not_armed", "tracking_off", "panel", "two_fingers",
                "cancelled", "snapped", "after_tap", "off_keys"
        };
        for (int i = 0; i < names.length; i++) {
            // NOISE and PANEL together give "missed noise panel".
            if ((mFlags & (1 << i)) != 0) sb.append(' ').append(names[i]);
        }
        sb.append(" down_key=").append(mDownCode)
                .append(" raw_down=").append(mRawX).append(',').append(mRawY);
        if (mSinceTap >= 0) sb.append(" since_tap_ms=").append(mSinceTap);
        if (mMaxPointers > 1) sb.append(" fingers=").append(mMaxPointers);
        return sb.toString();
    }

    public int size() {
        // An inactive stroke reports no points.
        return mActive ? mPointCount : 0;
    }

    public int downCode() {
        return mDownCode;
    }

    /**
     * Copies only the used prefix, so callers cannot change the buffer.
     */
    public int[] xs() {
        return Arrays.copyOf(mX, mPointCount);
    }

    public int[] ys() {
        return Arrays.copyOf(mY, mPointCount);
    }

    public int[] ts() {
        return Arrays.copyOf(mT, mPointCount);
    }

    public long downTime() {
        return mDownTime;
    }

    public void reset() {
        // Only the used prefix needs zeroing, since nothing past mPointCount is read.
        Arrays.fill(mX, 0, mPointCount, 0);
        Arrays.fill(mY, 0, mPointCount, 0);
        Arrays.fill(mT, 0, mPointCount, 0);
        mActive = false;
        mPointCount = 0;
        mFlags = 0;
        mGesture = false;
        mDownCode = 0;
        mRawX = 0;
        mRawY = 0;
        mSinceTap = -1;
        mDownTime = 0;
    }
}
