package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.NgramContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ours. Keeps the last few words typed whole, one after another, and names those that
 * should be checked again when the most probable language is no longer the one they
 * were typed in.
 */
public final class LangRecheck {

    private LangRecheck() {}

    /** A word typed whole, with its touches, its context and the language it was typed in. */
    public static final class Typed {
        public final String text;
        public final int[] codes;
        public final int[] xs;
        public final int[] ys;
        public final NgramContext ctx; // the words before it
        public final int cursorEnd;    // the cursor position where the word ended
        public final int capsMode;
        /** The language it was typed in. */
        final int typedIn;

        Typed(String text, int[] codes, int[] xs, int[] ys, NgramContext ctx, int cursorEnd,
              int capsMode, int typedIn) {
            this.text = text; this.codes = codes; this.xs = xs; this.ys = ys;
            this.ctx = ctx; this.cursorEnd = cursorEnd; this.capsMode = capsMode;
            this.typedIn = typedIn;
        }
    }

    /** How many words before the newest may be asked again. */
    public static final int MAX_BACK = 2;

    /** Whether words are kept and rechecked at all. */
    public static boolean ON = true;

    /** The least summed lean toward the most probable language for a word to be rechecked. */
    public static int FAVOUR_MIN;

    /**
     * Holds at most three words, oldest first, all from one unbroken run. Guarded by the class
     * lock.
     */
    private static final ArrayDeque<Typed> sRing = new ArrayDeque<>();

    public static synchronized void forget() { sRing.clear(); }

    /**
     * A word the user wrote, if it was written whole; anything else clears the kept words.
     */
    public static synchronized void typed(String word, int[] codes, int[] xs, int[] ys,
                                          NgramContext ctx, int cursorEnd, int capsMode) {
        // Being off, a word with a space, or an empty word ends the run: nothing before it can be
        // rechecked.
        if (!ON || !Languages.active() || word == null || word.isEmpty() || word.indexOf(' ') >= 0) {
            sRing.clear();
            return;
        }
        // A word that does not follow the last one right after its space starts a new run.
        Typed last = sRing.peekLast();
        // The word must start one space after the last one ended. Last ended at 20 and "cat" must
        // end at 24.
        if (last != null && last.cursorEnd + 1 + word.length() != cursorEnd) sRing.clear();
        // The language is taken now, at typing time. The trim below keeps the newest plus MAX_BACK
        // words.
        sRing.addLast(new Typed(word, codes, xs, ys, ctx, cursorEnd, capsMode, Languages.lastTypedIn()));
        while (sRing.size() > 3) sRing.removeFirst();
    }

    /**
     * The words to ask again, oldest first. None when the newest word was typed in the most
     * probable language, when there are no words kept, or when the words lean too little
     * toward the most probable language.
     */
    public static synchronized List<Typed> toRecheck() {
        List<Typed> out = new ArrayList<>();
        Typed last = sRing.peekLast();
        if (!ON || last == null) return out;
        int target = Languages.mostProbable();
        // The newest word is never in the result. It only opens the sum.
        if (last.typedIn == target) return out; // the newest already fits the probable language
        /* Sum each word's lean toward the probable language, newest first; stop at a word
         * typed in it, or once the sum falls short. */
        int direction = target == 1 ? 1 : -1;
        // For target 1 a positive langDiff leans toward it; otherwise the sign is turned.
        int score = direction * Languages.langDiff(last.text);
        int n = 1;
        Iterator<Typed> i = sRing.descendingIterator();
        // Safe because last was non-null, so the ring has at least one word.
        i.next(); // the newest is already counted
        // Older words are checked only after the newest, so the newest's own score is never held
        // against FAVOUR_MIN.
        for (; i.hasNext() && n <= MAX_BACK;) {
            Typed w = i.next();
            if (w.typedIn == target) break;
            score += direction * Languages.langDiff(w.text);
            // The word that drops the sum below FAVOUR_MIN is left out, and so is everything
            // older. With FAVOUR_MIN 0, the newest at +3 and an older word at -5, the sum is -2
            // and the list stays empty.
            if (score < FAVOUR_MIN) break;
            // Inserting at the front keeps the result oldest first.
            out.add(0, w);
            n++;
        }
        return out;
    }
}
