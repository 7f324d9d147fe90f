/*
 * Tests how a space tap that lands just below a bottom-row letter is undone. The low space tap,
 * the words recorded around it and their tap points are fed to LowSep. LowSep returns a fix
 * holding the old and the new tail of the text. A three-word dictionary is set as the join
 * dictionary, so "can", "be" and "from" are the only words it knows.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Space taps that landed just below the bottom letter row, judged on the shipped English tables. */
@RunWith(RobolectricTestRunner.class)
public class LowSepTest {
    /**
     * An empty previous-word context for two words, used where no prior word matters.
     */
    private static final NgramContext NONE = NgramContext.getEmptyPrevWordsContext(2);
    private final Keyboard kbd = new Keyboard(new KeyboardId(true), 1000, 600, Keyboard.QWERTY);

    /** A main dictionary of a few words; its decoder offers a word only as typed. */
    private static final class Words extends Dictionary {
        private final HashMap<String, Integer> bytes = new HashMap<>();
        Words(String... words) {
            super("main", Locale.ENGLISH);
            for (String w : words) bytes.put(w, 200);
        }
        @Override
        public ArrayList<SuggestedWordInfo> getSuggestions(ComposedData d, NgramContext c, long p,
                SettingsValuesForSuggestion s, int id, float w, float[] lm) {
            final ArrayList<SuggestedWordInfo> out = new ArrayList<>();
            // Every known word gets the same fixed score of 1000000; an unknown typed word gives
            // an empty list.
            if (bytes.containsKey(d.mTypedWord)) out.add(new SuggestedWordInfo(d.mTypedWord, "", 1000000, 0, this, -1, -1));
            return out;
        }
        @Override
        public int getFrequency(String word) {
            final Integer b = bytes.get(word);
            // -1 marks a word outside the set; every known word has frequency 200.
            return b == null ? -1 : b;
        }
    }

    @Before
    public void setUp() {
        final EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_CLASS_TEXT;
        Privacy.onStartInput(field);
        // TapRecorrect is reached statically, so words and spaces recorded by an earlier test are
        // cleared first.
        TapRecorrect.forget();
        TapContext.sJoinMain = new Words("can", "be", "from");
    }

    private InputPointers taps(String word) {
        final InputPointers p = new InputPointers(word.length());
        for (char c : word.toCharArray()) {
            // Each letter is tapped at the centre of its key's hit box, so the points spell the
            // word exactly.
            final Rect r = kbd.getKey(c).getHitBox();
            p.addPointer(r.centerX(), r.centerY(), 0, 0);
        }
        return p;
    }

    /** A space tap just below the key {@code above}. */
    private void spaceBelow(char above) {
        final Rect r = kbd.getKey(above).getHitBox();
        // 5 px below the hit box's bottom edge, so the tap lies outside the letter key itself.
        TapJoin.separator(' ', r.centerX(), r.bottom + 5, kbd);
    }

    @Test
    public void decideMovesTheLetterTheSpaceTradedPlacesWith() {
        // "you ca nbe", meant "you can be"; a move needs the word before for context
        spaceBelow('n');
        TapRecorrect.record("ca", "ca", false, true, new NgramContext(new NgramContext.WordInfo("you")), 6,
                Locale.ENGLISH);
        LowSep.noteWord("ca", taps("ca"));
        // Unlike the first space, this one carries -1 for both coordinates rather than a point
        // below a key.
        TapJoin.separator(' ', -1, -1, kbd);               // the space after "nbe"
        final TapRecorrect.Word ca = TapRecorrect.record("nbe", "nbe", false, true, NONE, 10, Locale.ENGLISH);
        // The space below 'n' sits between "ca" and "nbe"; decide moves the 'n' back across it,
        // giving "can" and "be", both in the join dictionary.
        final LowSep.Fix fix = LowSep.decide(ca, "nbe", "nbe", 10, taps("nbe"), " ca nbe", NONE,
                Locale.ENGLISH, kbd);
        assertEquals("ca nbe", fix.oldTail);
        assertEquals("can be", fix.newTail);
    }

    @Test
    public void tailPutsBackTheLetterTheSpaceSwallowed() {
        TapRecorrect.record("fro", "fro", false, true, NONE, 3, Locale.ENGLISH);
        LowSep.noteWord("fro", taps("fro"));
        spaceBelow('m');
        // The space below 'm' after "fro" is read as the swallowed 'm', and "from" is in the join
        // dictionary, so the tail " fro " becomes "from ".
        final LowSep.Fix fix = LowSep.tail(TapRecorrect.last(), 4, " fro ", Locale.ENGLISH, kbd);
        assertEquals("from ", fix.newTail);
    }
}
