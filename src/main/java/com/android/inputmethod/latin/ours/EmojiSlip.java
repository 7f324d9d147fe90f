package com.android.inputmethod.latin.ours;

import android.graphics.Rect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import java.util.Locale;

import dravilio.EdgeSlipRules;
import dravilio.LangRules;

/**
 * A touch on the upper part of the emoji key, while a word of letters is being
 * typed, is taken as a slip from the letter key right above it. The same word
 * head is corrected only once in a row.
 */
public final class EmojiSlip {

    /** Switch for this correction. */
    public static volatile boolean ENABLED = true;

    /**
     * Only static members; never instantiated.
     */
    private EmojiSlip() {
    }

    /**
     * Word head of the last corrected slip; the same head again is not
     * corrected.
     */
    private static String sHead;

    /**
     * Clears the remembered head.
     */
    public static synchronized void forget() {
        // Lets the next slip on any head be corrected.
        sHead = null;
    }

    /**
     * The letter key to use instead of the emoji key, or null.
     * @param x touch x, keyboard coordinates
     * @param y touch y, keyboard coordinates
     * @param head letters typed so far in the word
     * @param locale keyboard locale
     * @param layout the keyboard
     * @return the letter key above the emoji key, or null
     */
    public static synchronized Key letter(final int x, final int y, final String head,
            final Locale locale, final Keyboard layout) {
        // Any missing input, negative coordinate, language without the rule, password field or
        // blocked fix means no correction.
        if (!ENABLED || !EdgeSlipRules.ENABLED || head == null || head.isEmpty()
                || layout == null || locale == null || x < 0 || y < 0
                || !LangRules.on("tap.edge_slip", locale.getLanguage())
                || Privacy.password() || Privacy.fixBlocked()) {
            return null;
        }
        // Clearing the head makes corrections alternate for one head: corrected, left alone,
        // corrected again.
        if (head.equals(sHead)) {
            // already corrected for this head: leave this touch alone
            sHead = null;
            return null;
        }
        // only words made of letters
        for (int i = 0; i < head.length(); i += Character.charCount(head.codePointAt(i))) {
            if (!Character.isLetter(head.codePointAt(i))) {
                return null;
            }
        }
        // the emoji key
        Key emoji = null;
        for (Key k : layout.getSortedKeys()) {
            if (k.getCode() == -11) {
                emoji = k;
                break;
            }
        }
        if (emoji == null) {
            return null;
        }
        final Rect p = emoji.getHitBox();
        // only touches within its width and on its upper part
        if (x < p.left || x > p.right || !EdgeSlipRules.upperPart(y, p.top, p.bottom)) {
            return null;
        }
        // lowest key above it that spans the touch's x
        Key upper = null;
        // Holds the largest bottom edge found so far; any real key beats it.
        int best = Integer.MIN_VALUE;
        for (Key k : layout.getSortedKeys()) {
            final Rect h = k.getHitBox();
            // Keys whose bottom edge reaches up to 2 px past the emoji key's top still count as
            // above; both x edges are included.
            if (h.bottom > p.top + 2 || x < h.left || x > h.right) {
                continue;
            }
            // The largest bottom edge is the row nearest the emoji key.
            if (h.bottom > best) {
                best = h.bottom;
                upper = k;
            }
        }
        // A function key above, whose code is no letter, gives no correction.
        if (upper == null || !Character.isLetter(upper.getCode())) {
            return null;
        }
        // the gap to that key may be at most half the emoji key's height
        if (p.top - upper.getHitBox().bottom <= p.height() / 2) {
            sHead = head;
            return upper;
        }
        return null;
    }
}
