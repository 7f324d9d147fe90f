/*
 * Draws a heatmap for the 26 letter keys from a TouchOffsets.OursMap, using tab 0 for tap data and
 * any other tab for swipe data. set stores the map and picks a display scale, and fitTo caches the
 * box-to-view mapping for one width. onMeasure, onSizeChanged and onDraw all call fitTo before
 * they read mFit, mView or mCentre. onDraw paints each key's outline, letter, centre dot and an
 * accent smudge moved by its scaled offset, then a band below for the extra maps and the scale
 * label. Touch down or move hit-tests the cached key boxes, updates the selection and reports it
 * through OnKey.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The per-key heatmap. One view, two tabs: "tap position" and "swipe path". Each key is drawn
 * with its centre and a smudge at its offset. Tap-to-select highlights the key and reports it
 * via a callback.
 */
final class KeyMapView extends View {
    interface OnKey { void onKey(int idx); }

    // One shared formula so the grid and the corner dots cannot drift apart. sqrt because ellipse
    // area grows with radius², and sqrt(samples) is what shrinks a mean's sampling error.
    static final double SMUDGE = 1.2;
    static final double SMUDGE_MIN = 0.08;  static final double SMUDGE_MAX = 0.45;
    /**
     * Gives the smudge radius in key pitches, shrinking as 1/sqrt(samples + 5) and clamped. For
     * example, 0 samples gives 1.2/√5 ≈ 0.54, clamped to 0.45; 20 samples gives 1.2/5 = 0.24; 220
     * samples gives 0.08; anything more stays at 0.08. Negative counts are treated as 0.
     */
    static double smudgeKeys(double samples) {
        return Math.max(SMUDGE_MIN, Math.min(SMUDGE_MAX, SMUDGE / Math.sqrt(Math.max(0, samples) + 5)));
    }

    private final float mDp;
    private final int mFg, mSec, mAccent;
    private final Paint mKey = new Paint(Paint.ANTI_ALIAS_FLAG),
            mDot = new Paint(Paint.ANTI_ALIAS_FLAG),
            mText = new Paint(Paint.ANTI_ALIAS_FLAG),
            mSelP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mR = new RectF();

    private OnKey mOnKey;
    private TouchOffsets.OursMap mMap;
    private int mTab, mScale = 1, mSel = -1;
    private double[] mFit;       // [0] scale, [3] height
    private double[][] mView;    // layout box -> view px
    private double[][] mCentre;   // key centres -> view px
    /**
     * Width the cached fit was computed for; -1 forces the next fitTo to recompute.
     */
    private int mFitW = -1;

    KeyMapView(Context c, int fg, int sec, int accent) {
        super(c);
        mDp = c.getResources().getDisplayMetrics().density;
        mFg = fg; mSec = sec; mAccent = accent;
        mKey.setStyle(Paint.Style.STROKE); mKey.setStrokeWidth(Math.max(1, mDp));
        mDot.setStyle(Paint.Style.FILL);
        mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                c.getResources().getDisplayMetrics()));
        mSelP.setStyle(Paint.Style.STROKE); mSelP.setStrokeWidth(2.5f * mDp); mSelP.setColor(accent);
        setClickable(true); setFocusable(true);
    }

    void setOnKey(OnKey l) { mOnKey = l; }

    /**
     * mMap and mTab must be assigned before offsets(), counts() and extra() are read. The
     * selection is cleared and mFitW is reset so the next measure refits. A null map falls back to
     * scale 1.
     */
    void set(TouchOffsets.OursMap map, int tab) {
        mMap = map; mTab = tab; mSel = -1; mFitW = -1;
        mScale = map == null ? 1 : KeyMapMath.scaleFor(
                KeyMapMath.longest(offsets(), counts(), extra(), map.pitchY / map.pitchX));
        requestLayout(); invalidate();
    }

    int scale() { return mScale; }
    int tab() { return mTab; }

    double[][] offsets() { return mMap == null ? null : (mTab == 0 ? mMap.tap : mMap.swipe); }
    double[] counts() { return mMap == null ? null : (mTab == 0 ? mMap.tapCount : mMap.swipeCount); }
    /**
     * Tap has one shared map and swipe has two (start, end). A null map returns an empty array, so
     * corner draws no boxes.
     */
    double[][] extra() {
        if (mMap == null) return new double[0][];
        return mTab == 0 ? new double[][] { mMap.tapShared }
                         : new double[][] { mMap.swipeStart, mMap.swipeEnd };
    }

    private float pad() { return 6 * mDp; }
    /**
     * The band under the keys is 0.95 of a key pitch in view pixels, or 0 before the first fit.
     */
    private float band() { return mFit == null ? 0 : (float) (mMap.pitchY * mFit[0] * 0.95); }

    /**
     * Recomputes only when the width changes, so repeated measure and draw passes reuse the
     * arrays.
     */
    private void fitTo(int w) {
        if (mMap == null || w == mFitW) return;
        mFit = KeyMapMath.fit(mMap.box, w, pad());
        mView = KeyMapMath.toView(mMap.box, mFit);
        mCentre = KeyMapMath.toViewPoints(mMap.centre, mFit);
        mFitW = w;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // With no width constraint, 360dp is used.
        if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED || w <= 0) w = Math.round(360 * mDp);
        if (mMap == null) { setMeasuredDimension(w, 0); return; }
        fitTo(w);
        // Total height is the fitted layout height plus the band for the extra maps.
        setMeasuredDimension(w, (int) Math.ceil(mFit[3] + band()));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { fitTo(w); }

    @Override protected void onDraw(Canvas canvas) {
        if (mMap == null) return;
        // Covers a draw at a width that measure has not fitted yet.
        fitTo(getWidth());
        double[][] off = offsets(); double[] cnt = counts();
        float rad = 4 * mDp;

        // The loop expects 26 entries in every per-key array, with index i drawn as letter 'a' +
        // i, so 0 is 'a' and 25 is 'z'.
        for (int i = 0; i < 26; i++) {
            double[] v = mView[i];
            // The same alpha is applied to this key's outline, letter, dot and smudge.
            int a = KeyMapMath.alpha(cnt[i], 5.0);
            float cx = (float) mCentre[i][0], cy = (float) mCentre[i][1];

            // The key square occupies the box.
            mR.set((float) (v[0] - v[2] / 2), (float) (v[1] - v[3] / 2),
                    (float) (v[0] + v[2] / 2), (float) (v[1] + v[3] / 2));
            mKey.setColor(mSec); mKey.setAlpha(a);
            canvas.drawRoundRect(mR, rad, rad, mKey);
            mText.setColor(mFg); mText.setAlpha(a);
            canvas.drawText(String.valueOf((char) ('a' + i)), mR.left + 3 * mDp,
                    mR.top + mText.getTextSize(), mText);

            oursSpread(canvas, i, cx, cy, a);

            // The centre dot.
            mDot.setColor(mFg); mDot.setAlpha(a);
            canvas.drawCircle(cx, cy, 2.5f * mDp, mDot);

            // The smudge: ONE ellipse at the offset, non-isotropic, alpha = confidence.
            smudge(canvas, cx + KeyMapMath.px(off[i][0], mMap.pitchX, mFit[0], mScale),
                    cy + KeyMapMath.px(off[i][1], mMap.pitchY, mFit[0], mScale), cnt[i], a);

            // The selection outline is drawn last, so it sits on top of the smudge.
            if (i == mSel) canvas.drawRoundRect(mR, rad, rad, mSelP);
        }

        // One outlined square + a dot at the offset, per extra map, in the band below the body,
        // in the same scale.
        corner(canvas);
    }

    private void corner(Canvas canvas) {
        double[][] extra = extra();
        // Tap has ONE map spanning every key, so say so; swipe has TWO (start, end), so say which.
        String[] tag = mTab == 0 ? new String[] { "all keys" } : new String[] { "start", "end" };
        // Each extra-map box is 1.5 key pitches wide.
        float cell = (float) (mMap.pitchX * mFit[0] * 1.5);   // 1.5 keys wide
        float top = (float) mFit[3] - pad(), h = band();
        float right = getWidth() - pad();
        mText.setColor(mSec); mText.setAlpha(255);
        mDot.setColor(mFg); mDot.setAlpha(255);
        for (int k = 0; k < extra.length; k++) {
            // Boxes are right-aligned. With two extras, k=0 starts at right − 2·cell and k=1 at
            // right − cell.
            float x = right - (extra.length - k) * cell;
            mR.set(x + mDp, top + mDp, x + cell - mDp, top + h - mDp);
            mKey.setColor(mSec); mKey.setAlpha(90);            // drawn dimmer than the key squares
            canvas.drawRoundRect(mR, 4 * mDp, 4 * mDp, mKey);
            canvas.drawText(tag[k], mR.left + 3 * mDp, mR.top + mText.getTextSize(), mText);

            // The parked dot sits right of centre, leaving the tag room to read.
            float dx = mR.centerX() + cell * 0.12f, dy = mR.centerY() + 2 * mDp;
            canvas.drawCircle(dx, dy, 2.5f * mDp, mDot);
            // A fixed count of 20 gives a radius of 1.2/5 = 0.24 pitch, drawn at full alpha.
            smudge(canvas, dx + KeyMapMath.px(extra[k][0], mMap.pitchX, mFit[0], mScale),
                    dy + KeyMapMath.px(extra[k][1], mMap.pitchY, mFit[0], mScale),
                    20.0, 255);
        }
        mText.setColor(mSec); mText.setAlpha(255);
        // The scale label sits at the left of the band, vertically centred.
        canvas.drawText(KeyMapMath.scaleText(mScale), pad(), top + h / 2 + mText.getTextSize() / 2, mText);
    }

    private final Paint mSmudge = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The gradient is built on a unit circle, and the canvas is scaled by rx and ry to stretch it
     * into an ellipse. restore undoes that transform before the next draw. Each radius is k
     * pitches in view pixels, but never under 3dp.
     */
    private void smudge(Canvas canvas, float cx, float cy, double samples, int alpha) {
        double k = smudgeKeys(samples);
        float rx = (float) Math.max(3 * mDp, mMap.pitchX * k * mFit[0]);
        float ry = (float) Math.max(3 * mDp, mMap.pitchY * k * mFit[0]);
        // Peak opacity is alpha scaled to at most 200, so alpha 255 gives a centre of 200, a mid
        // stop of 100 and a fully transparent rim.
        int rgb = mAccent & 0x00FFFFFF, hi = Math.min(255, alpha * 200 / 255);
        mSmudge.setShader(new RadialGradient(0, 0, 1f,
                new int[] { (hi << 24) | rgb, (hi / 2 << 24) | rgb, rgb },
                new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(rx, ry);
        canvas.drawCircle(0, 0, 1f, mSmudge);
        canvas.restore();
    }

    private void oursSpread(Canvas c, int i, float cx, float cy, int a) {}

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Touches are ignored until a map has been set and fitted.
        if (mMap == null || mView == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // Hit-testing uses 2dp of slop. The listener fires only when the selection
                // changes, so dragging within one key does not report it again.
                int idx = KeyMapMath.hit(mView, e.getX(), e.getY(), 2 * mDp);
                if (idx >= 0 && idx != mSel) {
                    mSel = idx; invalidate();
                    if (mOnKey != null) mOnKey.onKey(idx);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                performClick();   // a real ACTION_UP must run the accessibility contract
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default: return super.onTouchEvent(e);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override public boolean performClick() { return super.performClick(); }
}
