/*
 * Follows one word from learning to deletion. The user history learns a word typed twice, and the
 * learned-words page lists it. Confirming the delete dialog for its row removes the word from both
 * the history and the page. A recursive search finds the row by its text.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.UserDictionary;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.inputmethod.latin.DictionaryFacilitator;

import history.BufferedRankStep;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UserDictionaryProvider;

@RunWith(RobolectricTestRunner.class)
public class LearnedActivityTest {

    @Test
    public void aLearnedWordIsListedAndDeletingItThereForgetsIt() {
        final Context app = RuntimeEnvironment.getApplication();
        // Registers the user dictionary provider stub under the platform authority, so queries to
        // the user dictionary get answers in the test.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        OursCe.ensure(app);
        // The ranked history, as in SuggestTest: a word used twice is kept once the input ends.
        Personalisation.setLevel(Personalisation.MYWORDS);
        History.setPersonalized(true);
        BufferedRankStep.PLAIN = false;
        Personalisation.setPicked(true);
        Personalisation.beginLearn();
        final DictionaryFacilitator facilitator = new DictionaryFacilitator();
        facilitator.resetDictionaries(app, Locale.US);
        facilitator.addToUserHistory("zorbly");
        facilitator.addToUserHistory("zorbly");
        // Flushes the buffered entries before the page is built, so the page can list the word.
        facilitator.flushUserHistory();

        final Activity page = Robolectric.buildActivity(LearnedActivity.class).setup().get();
        final TextView row = find(page.findViewById(android.R.id.content), "zorbly");
        assertNotNull(row);
        row.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirmation queued on the main looper before the history and the view
        // tree are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is what History reports here for a word it no longer holds.
        assertEquals(-1, History.prob(Locale.US, "zorbly"));
        assertNull(find(page.findViewById(android.R.id.content), "zorbly"));
    }

    /** The first text view under v whose text holds the word. */
    private static TextView find(final View v, final String word) {
        // Matches on a substring of the text, so a row with more text around the word still
        // matches; the search is depth-first and returns the first match in child order.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(word)) {
            return (TextView) v;
        }
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            final TextView t = find(((ViewGroup) v).getChildAt(i), word);
            if (t != null) return t;
        }
        return null;
    }
}
