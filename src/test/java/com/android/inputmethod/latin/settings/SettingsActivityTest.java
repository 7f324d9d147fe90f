/*
 * Opens the settings screen and checks that its main entries exist and that the learned-words
 * entry starts LearnedActivity. It then checks that the personal switches reach the learning code.
 * Turning personal learning on sets the MyWords level and personalised history, and the monthly
 * switch clears BufferedRankStep.MONTHLY. Turning learning off goes through a confirmation dialog.
 */
package com.android.inputmethod.latin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.LearnedActivity;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;

import history.BufferedRankStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theScreenShowsItsEntriesAndThePersonalSwitchesReachTheLearningCode() {
        // The first unlock handled on this thread (as after OursApp's start), so nothing races.
        OursCe.ensure(RuntimeEnvironment.getApplication());
        final SettingsActivity activity =
                Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment sits in the activity's content view, so it is looked up by that
        // id.
        final PreferenceFragment f = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (final String key : new String[] {"pref_key_auto_correction", "pref_key_block_offensive",
                "pref_ours_recorrect", "pref_number_row", "gesture_input", "pref_ours_emoji_suggest",
                "screen_ours_diagnostics"}) {
            assertNotNull(key, f.findPreference(key));
        }
        click(f, "pref_personalisation_view");
        assertEquals(LearnedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final TwoStatePreference personal =
                (TwoStatePreference) f.findPreference("pref_key_use_personalized_dicts");
        // setChecked changes the switch directly; the idle below runs whatever the change queued
        // on the main looper before the levels are read.
        personal.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Personalisation.MYWORDS, Personalisation.level());
        assertTrue(History.personalized());

        ((TwoStatePreference) f.findPreference(Personalisation.PREF_MONTHLY)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BufferedRankStep.MONTHLY);

        // Turning learning off asks first.
        click(f, "pref_key_use_personalized_dicts");
        assertTrue(personal.isChecked());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the idle lets the switch-off reach Personalisation and
        // History before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(personal.isChecked());
        assertEquals(Personalisation.OFF, Personalisation.level());
        assertFalse(History.personalized());
    }

    /** A tap on the entry, as the settings list passes it on. */
    private static void click(final PreferenceFragment f, final String key) {
        // Calls the performClick overload that takes the preference screen through reflection, as
        // the list would, so the entry's own click handling and listeners run.
        ReflectionHelpers.callInstanceMethod(Preference.class, f.findPreference(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, f.getPreferenceScreen()));
    }
}
