package com.android.inputmethod.latin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;

import history.BufferedRankStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theScreenShowsItsSwitchesAndThePersonalOnesReachTheLearningCode() {
        // The first unlock handled on this thread (as after OursApp's start), so nothing races.
        OursCe.ensure(RuntimeEnvironment.getApplication());
        final SettingsActivity activity =
                Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceFragment f = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (final String key : new String[] {"pref_key_auto_correction", "pref_key_block_offensive",
                "pref_ours_recorrect", "pref_number_row", "gesture_input", "pref_ours_emoji_suggest",
                "screen_ours_diagnostics"}) {
            assertNotNull(key, f.findPreference(key));
        }
        final TwoStatePreference personal =
                (TwoStatePreference) f.findPreference("pref_key_use_personalized_dicts");
        personal.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Personalisation.MYWORDS, Personalisation.level());
        assertTrue(History.personalized());

        ((TwoStatePreference) f.findPreference(Personalisation.PREF_MONTHLY)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BufferedRankStep.MONTHLY);

        personal.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Personalisation.OFF, Personalisation.level());
        assertFalse(History.personalized());
    }
}
