package com.android.inputmethod.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.android.inputmethod.latin.InputAttributes;
import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;

import history.BufferedRankStep;

/** Holds the current SettingsValues and applies the learning settings. */
public final class Settings {
    private static final Settings sInstance = new Settings();

    private volatile SettingsValues mSettingsValues;

    private Settings() {}

    public static Settings getInstance() {
        return sInstance;
    }

    /** Null until the first loadSettings. */
    public SettingsValues getCurrent() {
        return mSettingsValues;
    }

    /** Reads the settings for a field; the keyboard calls this when a field starts. */
    public void loadSettings(final Context context, final InputAttributes inputAttributes) {
        // The personal keys live in the credential-encrypted store once it is ready.
        final SharedPreferences prefs =
                OursCe.personal(PreferenceManager.getDefaultSharedPreferences(context));
        mSettingsValues = new SettingsValues(prefs,
                readFromBuildConfigIfGestureInputEnabled(context.getResources()), inputAttributes);
    }

    /** Whether this build offers gesture typing at all. */
    public static boolean readFromBuildConfigIfGestureInputEnabled(final Resources res) {
        return res.getBoolean(R.bool.gesture_input_build);
    }

    /**
     * Starts OursCe with the callbacks that apply the learning settings once the first unlock is
     * handled and whenever a personal setting changes. OursCe never runs a ready callback given
     * after the unlock, so they are applied at once when it is ready already.
     */
    public static void startLearning(final Context context) {
        final Context app = context.getApplicationContext();
        OursCe.start(app, () -> applyLearning(app), key -> applyLearning(app));
        if (OursCe.ready()) applyLearning(app);
    }

    /** The personalisation switch and "Remember words used once" reach the learning code. */
    static synchronized void applyLearning(final Context app) {
        final SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(app);
        // fromPrefs returns the switch, and false while the personal store is not there.
        History.setPersonalized(Personalisation.fromPrefs(app, global, false));
        final boolean monthly = OursCe.personal(global).getBoolean(Personalisation.PREF_MONTHLY, true);
        final boolean was = BufferedRankStep.MONTHLY;
        BufferedRankStep.MONTHLY = monthly;
        if (was && !monthly) History.wipeMonthly();
    }
}
