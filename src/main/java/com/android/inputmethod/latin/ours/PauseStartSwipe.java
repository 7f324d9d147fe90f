package com.android.inputmethod.latin.ours;

/** Geometry check for a swipe started after a pause. */
public final class PauseStartSwipe {
  /** Downward margin, in key heights. */
  public static final float DOWN_MARGIN_KEYS = 1f;
  /** Side margin, in key widths. */
  public static final float SIDE_MARGIN_KEYS = 1f;
  /** Upward margin, in key heights. */
  public static final float UP_MARGIN_KEYS = 1f;

  private PauseStartSwipe() {}

  /** Whether the finger offset has left the area around the start key plus the margins. */
  public static boolean leftPanel(final int fingerX, final int fingerY, final int keyColumnWidth,
      final int keyRowHeight, final int rowCenterX, final int rowCenterY) {
    // With a non-positive row centre, the finger never counts as having left.
    if (rowCenterX <= 0 || rowCenterY <= 0) return false;
    // For example, a column width of 100 and rowCenterX 80 give 100 / 2 + 80 = 130 either side.
    final float sideMargin = Math.max(keyColumnWidth, rowCenterX) / 2f + rowCenterX * SIDE_MARGIN_KEYS;
    if (Math.abs(fingerX) > sideMargin) return true;
    final float down = rowCenterY * DOWN_MARGIN_KEYS;
    // Positive fingerY is downward, and the limit there is only rowCenterY * DOWN_MARGIN_KEYS.
    if (fingerY > down) return true;
    final float up = rowCenterY * UP_MARGIN_KEYS;
    // Upward allows more. For example, a row height of 120 and rowCenterY 100 give 120 + 100 =
    // 220.
    return -fingerY > Math.max(keyRowHeight, rowCenterY) + up;
  }
}
