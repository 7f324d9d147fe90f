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

import java.util.Map;

/**
 * The suggestion strip above the keys: the first words of the list in three slots, in list order
 * (the typed word, then the auto-correction in bold when it will be taken). A tap picks a word;
 * a long press asks for the word's panel, which then stands over the strip until an entry is
 * tapped or the strip changes.
 */
public final class SuggestionStripView extends LinearLayout {
    /** Where a tapped word goes. */
    public interface Listener {
        void pickSuggestionManually(SuggestedWordInfo info);

        /** A word held: the listener shows its panel ({@link #showPanel}). */
        void onLongPressSuggestion(SuggestedWordInfo info);
    }

    private static final int SLOTS = 3;

    private final TextView[] mSlots = new TextView[SLOTS];
    private final SuggestedWordInfo[] mShown = new SuggestedWordInfo[SLOTS];
    /** The word's panel, shown in the strip's place; null while the strip shows. */
    private LinearLayout mPanel;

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
            slot.setOnLongClickListener(v -> {
                if (mShown[index] == null) return false;
                listener.onLongPressSuggestion(mShown[index]);
                return true;
            });
            addView(slot, new LayoutParams(0, height, 1f));
            mSlots[i] = slot;
        }
    }

    /**
     * Shows a word's panel over the strip: the word, then an entry for each label, which runs its
     * action when tapped and closes the panel.
     */
    public void showPanel(final String word, final Map<String, Runnable> entries) {
        closePanel();
        mPanel = new LinearLayout(getContext());
        mPanel.setBackgroundColor(Color.rgb(0x30, 0x44, 0x58));
        mPanel.addView(panelText(word, null), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        for (final Map.Entry<String, Runnable> e : entries.entrySet()) {
            mPanel.addView(panelText(e.getKey(), e.getValue()),
                    new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        for (final TextView slot : mSlots) slot.setVisibility(GONE);
        addView(mPanel, new LayoutParams(0, mSlots[0].getLayoutParams().height, 1f));
    }

    private TextView panelText(final String text, final Runnable action) {
        final TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setText(text);
        view.setTextColor(action == null ? Color.rgb(0xc8, 0xd0, 0xd8) : Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (action != null) {
            view.setOnClickListener(v -> {
                closePanel();
                action.run();
            });
        }
        return view;
    }

    private void closePanel() {
        if (mPanel == null) return;
        removeView(mPanel);
        mPanel = null;
        for (final TextView slot : mSlots) slot.setVisibility(VISIBLE);
    }

    /**
     * Shows the list; null or empty clears the strip. A gesture's word is in the text already:
     * with the Lxx strip its list shows from index 1.
     */
    public void setSuggestions(final SuggestedWords words) {
        closePanel();
        final SettingsValues settingsValues = Settings.getInstance().getCurrent();
        int slot = 0;
        for (int i = words != null && words.mInputStyle == 3 && settingsValues != null
                && settingsValues.mShouldShowLxxSuggestionUi ? 1 : 0;
                words != null && i < words.size() && slot < SLOTS; i++) {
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
