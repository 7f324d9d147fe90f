package com.android.inputmethod.latin.ours;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

/**
 * The personalisation switch and the entry that opens the learned-words screen.
 */
public final class PersonalisationSettings {

    public static final String PREF_SWITCH = "pref_key_use_personalized_dicts";
    public static final String PREF_VIEW = "pref_personalisation_view";
    public static final String PREF_DIAGNOSTICS = "screen_ours_diagnostics";

    private PersonalisationSettings() {}

    /**
     * Binds the personalisation switch, removes the view and diagnostics entries
     * outside preview builds, and wires the view entry to the learned-words screen.
     */
    public static void attach(final PreferenceFragment f) {
        // Every later step needs the activity as a context, so nothing is bound without one.
        if (f == null || f.getActivity() == null) return;
        OursCe.ensure(f.getActivity());
        OursCePrefs.bind(f);
        oursSwitch(f);
        final boolean debug = DevProbe.preview(f.getActivity());
        // Outside preview builds both entries are taken off the screen; the view entry is then
        // wired only if it can still be found.
        for (final String key : new String[] {PREF_VIEW, PREF_DIAGNOSTICS}) {
            final Preference p = f.findPreference(key);
            if (p != null && !debug) f.getPreferenceScreen().removePreference(p);
        }
        final Preference view = f.findPreference(PREF_VIEW);
        if (view != null) {
            view.setOnPreferenceClickListener(pref -> {
                show(f.getActivity());
                return true;
            });
        }
    }

    /*
     * The personalisation switch. Turning it on goes through at once; turning it off
     * asks first, because it forgets what the keyboard has learned. Without a
     * personal store the switch is disabled.
     */
    static void oursSwitch(final PreferenceFragment f) {
        final Preference pref = f.findPreference(PREF_SWITCH);
        if (!(pref instanceof TwoStatePreference)) return;
        final TwoStatePreference sw = (TwoStatePreference) pref;
        // Without a personal store the switch stays visible but cannot be changed, and no listener
        // is set.
        if (OursCe.personalPrefs() == null) { sw.setEnabled(false); return; }
        sw.setOnPreferenceChangeListener((p, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) return true;
            final int n = UserDictWords.ownCount(f.getActivity());
            // With no saved words the extra sentence is left out; n=1 reads "the 1 word", n=5 "the
            // 5 words".
            final String note = n == 0 ? "" : "\n\n" + "Turning this off removes the " + n
                    + (n == 1 ? " word" : " words") + " the keyboard saved, including words you tapped "
                    + "on the suggestion strip. Words you typed into Settings > Personal dictionary stay.";
            new AlertDialog.Builder(f.getActivity())
                    .setMessage("Turn off personalized suggestions? The keyboard will forget everything it has "
                            + "learned from your typing. This cannot be undone." + note)
                    .setPositiveButton("Turn off", (d, w) -> sw.setChecked(false))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returning false keeps the switch on; only the dialog's positive button turns it off,
            // and setChecked does not call this listener again.
            return false;
        });
    }

    /** Opens the learned-words screen in a new task. */
    static void show(final Context context) {
        if (context == null) return;
        // NEW_TASK lets a context that is not an activity start the screen.
        context.startActivity(new Intent(context, LearnedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
