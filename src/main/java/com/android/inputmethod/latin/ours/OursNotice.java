/*
 * Builds a cancellable dialog without showing it. Its title depends on whether contacts are
 * involved. The positive button switches learning on through Personalisation.turnOn before calling
 * onOn, and the negative button only calls onOff.
 */
package com.android.inputmethod.latin.ours;

import android.app.AlertDialog;
import android.content.Context;

import com.android.inputmethod.latin.R;

/**
 * Dialog offering to turn learning on.
 */
public final class OursNotice {
    private OursNotice() {}

    /** Builds the dialog; {@code onOn} runs after "Turn on", {@code onOff} after "No thanks". */
    public static AlertDialog dialog(final Context context, final boolean contacts,
            final Runnable onOn, final Runnable onOff) {
        AlertDialog d = new AlertDialog.Builder(context)
                .setTitle(contacts
                        ? R.string.ours_notice_learn_and_contacts
                        : R.string.ours_notice_learn)
                .setPositiveButton("Turn on", (dialog, which) -> {
                    // The result of turnOn is ignored, so onOn runs even when the personal prefs
                    // could not be written.
                    Personalisation.turnOn();
                    if (onOn != null) onOn.run();
                })
                .setNegativeButton("No thanks", (dialog, which) -> {
                    if (onOff != null) onOff.run();
                })
                .create();
        // Pressing back or tapping outside dismisses the dialog without running either callback.
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        return d;
    }
}
