package com.android.inputmethod.latin.ours;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * Per-field privacy state, settled on field entry: whether learning and fixes are
 * blocked in the focused field, and whether it is a password or incognito field.
 */
public final class Privacy {

    /**
     * Starts true so learning stays blocked until the first onStartInput.
     */
    private static volatile boolean sBlocked = true;   // blocked until a field is seen

    /**
     * Starts true so fixes stay blocked until the first onStartInput.
     */
    private static volatile boolean sFixBlocked = true;

    private static volatile boolean sPassword;

    private Privacy() {}

    /** Whether nothing typed in this field may be learned: not ready, no field,
     *  the app opted out of learning, or a blocked input type. */
    public static boolean learningBlocked(final EditorInfo a) {
        if (!OursCe.ready()) return true;
        if (a == null) return true;
        // IME_FLAG_NO_PERSONALIZED_LEARNING
        if ((a.imeOptions & 0x1000000) != 0) return true;
        return blockedType(a.inputType);
    }

    /**
     * Whether an input type rules out learning: no class; text that is a password,
     * URI or filter, or flagged auto-complete or no-suggestions; a numeric password.
     */
    public static boolean blockedType(final int v) {
        final int cls = v & InputType.TYPE_MASK_CLASS;
        final int var = v & InputType.TYPE_MASK_VARIATION;
        // A field with no input class always blocks learning.
        if (cls == InputType.TYPE_NULL) return true;
        if (cls == InputType.TYPE_CLASS_TEXT) {
            if (var == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                    var == InputType.TYPE_TEXT_VARIATION_URI ||
                    var == InputType.TYPE_TEXT_VARIATION_FILTER ||
                    (v & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0 ||
                    (v & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) return true;
        } else if (cls == InputType.TYPE_CLASS_NUMBER) {
            // Among number fields only numeric passwords block; other classes never do.
            return var == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return false;
    }

    /** True for text and numeric password fields. */
    public static boolean passwordType(final int v) {
        final int cls = v & InputType.TYPE_MASK_CLASS;
        final int var = v & InputType.TYPE_MASK_VARIATION;
        if (cls == InputType.TYPE_CLASS_TEXT) {
            return var == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return cls == InputType.TYPE_CLASS_NUMBER &&
                var == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    /** Whether fixes may not rewrite the focused field: no field, or a blocked input type. */
    public static boolean fixBlocked() { return sFixBlocked; }

    /** Recomputes the field's state on field entry and clears every per-field buffer. */
    public static void onStartInput(final EditorInfo a) {
        // Runs before learningBlocked, which reads OursCe.ready().
        OursCe.poll(null);
        // The old value is kept so that leaving a blocked field also clears the caches below.
        final boolean prev = sBlocked;
        sBlocked = learningBlocked(a);
        // Unlike learning, fixes ignore readiness and the no-learning flag, so an incognito field
        // can still be fixed.
        sFixBlocked = a == null || blockedType(a.inputType);
        // Only a move between two unblocked fields keeps these caches.
        if (prev || sBlocked) { Recorrect.forget(); TapRecorrect.forget(); } // entering or leaving a blocked field drops the recorrect caches
        if (prev || sBlocked) Languages.resetState();
        sPassword = a != null && passwordType(a.inputType);
        sIncognito = a != null && (a.imeOptions & 0x1000000) != 0;
        // per-field state starts afresh
        TouchScore.setComposing("");
        Recorrect.dropSlate();
        TouchScore.forget();
        LateUndo.forget();
        LangTap.forget();
        Languages.forgetWord();
        Alternatives.forget();
        MyWords.forget();
        EmojiSuggest.onStartInput();
        Why.forget();
        TapJoin.forget();
        LowSep.forget(); EdgeSlip.forget(); EmojiSlip.forget(); ABTests.forgetPending(); TouchOffsets.forgetRecent();
        if (sBlocked) { TouchOffsets.forgetPending(); TorleMex.forgetStaged(); } // nothing staged is learned in a blocked field
    }

    /** Whether learning is blocked in the focused field. */
    public static boolean blocked() { return sBlocked; }


    /** Incognito = IME_FLAG_NO_PERSONALIZED_LEARNING (0x1000000) on the focused field. */
    private static volatile boolean sIncognito = true;
    /** Set in onStartInput alongside blocked(). */
    public static boolean incognito() { return sIncognito; }

    /** Whether the focused field is a password field. */
    public static boolean password() { return sPassword; }
}
