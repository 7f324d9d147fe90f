package com.android.inputmethod.latin.suggestions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;

/**
 * The suggestion strip above the keys: the first words of the list in three slots, in list order
 * (the typed word, then the auto-correction in bold when it will be taken). A tap picks a word.
 */
public final class SuggestionStripView extends LinearLayout {
    /** Where a tapped word goes. */
    public interface Listener {
        void pickSuggestionManually(SuggestedWordInfo info);
    }

    private static final int SLOTS = 3;

    private final TextView[] mSlots = new TextView[SLOTS];
    private final SuggestedWordInfo[] mShown = new SuggestedWordInfo[SLOTS];

    public SuggestionStripView(final Context context, final Listener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(0x1e, 0x21, 0x24));
        final int height = context.getResources().getDimensionPixelSize(
                R.dimen.config_suggestions_strip_height);
        for (int i = 0; i < SLOTS; i++) {
            final TextView slot = new TextView(context);
            slot.setGravity(Gravity.CENTER);
            slot.setMaxLines(1);
            slot.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            slot.setTextColor(Color.WHITE);
            slot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            final int index = i;
            slot.setOnClickListener(v -> {
                if (mShown[index] != null) listener.pickSuggestionManually(mShown[index]);
            });
            addView(slot, new LayoutParams(0, height, 1f));
            mSlots[i] = slot;
        }
    }

    /**
     * Shows the list; null or empty clears the strip. A gesture's word is in the text already:
     * with the Lxx strip its list shows from index 1.
     */
    public void setSuggestions(final SuggestedWords words) {
        final SettingsValues settingsValues = Settings.getInstance().getCurrent();
        int slot = 0;
        for (int i = words != null && words.mInputStyle == 3 && settingsValues != null
                && settingsValues.mShouldShowLxxSuggestionUi ? 1 : 0; words != null && i < words.size() && slot < SLOTS; i++) {
            final SuggestedWordInfo info = words.getInfo(i);
            if (TextUtils.isEmpty(info.mWord)) continue;
            mShown[slot] = info;
            mSlots[slot].setText(info.mWord);
            mSlots[slot].setTypeface(null, i == 1 && words.mWillAutoCorrect
                    ? Typeface.BOLD : Typeface.NORMAL);
            slot++;
        }
        for (; slot < SLOTS; slot++) {
            mShown[slot] = null;
            mSlots[slot].setText("");
        }
    }
}
