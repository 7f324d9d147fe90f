package com.android.inputmethod.latin.settings;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.ours.Editions;
import com.android.inputmethod.latin.ours.PersonalisationSettings;
import com.android.inputmethod.latin.ours.TorleMex;

/** The keyboard's settings screen (res/xml/prefs.xml); other editions open it by name. */
public final class SettingsActivity extends Activity {
    /** An extra: the screen was started to ask for the contacts (the learning notice's "Turn on"). */
    public static final String ASK_CONTACTS = "ask_contacts";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The edition that runs the keyboard shows the settings instead.
        if (Editions.redirectSettings(this)) {
            finish();
            return;
        }
        // Changes of the personal switches reach the learning code even while the keyboard is not
        // running.
        Settings.startLearning(this);
        setTitle(R.string.settings_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
            if (getIntent().getBooleanExtra(ASK_CONTACTS, false)) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
            // The personal switches read and write the credential-encrypted store; turning
            // learning off asks first; the preview-only entries.
            PersonalisationSettings.attach(this);
            swipeLog();
        }

        /** The swipe log exists in preview builds only; TorleMex keeps its switch. */
        private void swipeLog() {
            final Preference log = findPreference(TorleMex.PREF);
            TorleMex.init(getActivity());
            if (!TorleMex.available()) {
                getPreferenceScreen().removePreference(log);
                return;
            }
            log.setOnPreferenceChangeListener((p, on) -> {
                TorleMex.setOn(getActivity(), (Boolean) on);
                ((TwoStatePreference) p).setChecked(TorleMex.on());
                return false;
            });
        }
    }
}
