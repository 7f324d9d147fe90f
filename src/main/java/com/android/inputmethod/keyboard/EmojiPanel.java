package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.ours.EmojiRecents;
import com.android.inputmethod.latin.ours.EmojiSearch;
import com.android.inputmethod.latin.ours.EmojiSuggest;

import emoji.EmojiFind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The emoji panel, shown in place of the keys by the emoji key: a row of page tabs (the recent
 * emoji, then the pages of {@code res/values/emoji.xml}), the page's emoji in rows, and a key back
 * to the letters. A cell is the emoji's code points in hex split by commas, then '|' and its name;
 * the cells the font cannot draw are left out. A tapped emoji is typed and put first among the
 * recent ones, which {@link EmojiRecents} keeps as cells split by tabs.
 */
public final class EmojiPanel extends LinearLayout implements EmojiSearch.Host {
    /** Where the panel's input goes. */
    public interface Listener {
        /** An emoji typed from the panel or from the search. */
        void onTextInput(String text);

        /** True opens the panel over the keys, false goes back to the letters. */
        void showEmojiPanel(boolean show);
    }

    /** The recents tab, and the label of the key back to the letters. */
    public static final String RECENTS = "\uD83D\uDD58";
    public static final String LETTERS = "ABC";
    private static final String SEARCH = "\uD83D\uDD0D";
    private static final int COLUMNS = 8;
    private static final int MAX_RECENTS = 2 * COLUMNS;
    private static final int[] PAGES = {R.array.emoji_faces, R.array.emoji_food,
            R.array.emoji_hearts};
    private static final int BACKGROUND = Color.rgb(0x26, 0x2a, 0x2e);

    private final Listener mListener;
    private final String[][] mPages = new String[PAGES.length][];
    private final ArrayList<String> mRecents = new ArrayList<>();
    /** The {@link EmojiRecents#generation()} the recents were read at; a clear drops them. */
    private int mRecentsGeneration = -1;
    private final LinearLayout mGrid;
    private final int mRowHeight;
    /** The page shown: -1 the recents. */
    private int mPage;

    public EmojiPanel(final Context context, final Listener listener) {
        super(context);
        mListener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(BACKGROUND);
        mRowHeight = context.getResources().getDimensionPixelSize(
                R.dimen.config_suggestions_strip_height);
        for (int i = 0; i < PAGES.length; i++) {
            mPages[i] = EmojiSuggest.panelDrawable(context.getResources().getStringArray(PAGES[i]));
        }
        EmojiSearch.panelChanged();
        final LinearLayout tabs = row();
        tabs.addView(key(RECENTS, () -> showPage(-1)), cell());
        for (int i = 0; i < PAGES.length; i++) {
            final int page = i;
            if (mPages[i].length > 0) tabs.addView(key(text(mPages[i][0]), () -> showPage(page)), cell());
        }
        addView(tabs);
        final ScrollView scroll = new ScrollView(context);
        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        scroll.addView(mGrid);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        final LinearLayout bottom = row();
        final LayoutParams wide = cell();
        wide.width *= 2;
        bottom.addView(key(LETTERS, () -> mListener.showEmojiPanel(false)), wide);
        if (EmojiSearch.SHOWN) {
            bottom.addView(key(SEARCH, () -> {
                mListener.showEmojiPanel(false);
                EmojiSearch.start(this, Color.WHITE);
            }), cell());
        }
        addView(bottom);
    }

    /** Opens on the recent emoji, or on the first page while there are none. */
    public void open() {
        readRecents();
        showPage(mRecents.isEmpty() ? 0 : -1);
    }

    private void showPage(final int page) {
        readRecents();
        mPage = page;
        mGrid.removeAllViews();
        final List<String> cells = page < 0 ? mRecents : Arrays.asList(mPages[page]);
        LinearLayout row = null;
        for (int i = 0; i < cells.size(); i++) {
            if (i % COLUMNS == 0) {
                row = row();
                mGrid.addView(row);
            }
            final String cell = cells.get(i);
            row.addView(key(text(cell), () -> pick(cell)), cell());
        }
    }

    private void pick(final String cell) {
        if (EmojiRecents.allowed()) {
            readRecents();
            mRecents.remove(cell);
            mRecents.add(0, cell);
            while (mRecents.size() > MAX_RECENTS) mRecents.remove(mRecents.size() - 1);
            EmojiRecents.write(devicePrefs(), TextUtils.join("\t", mRecents));
        }
        mListener.onTextInput(text(cell));
        if (mPage < 0) showPage(-1);
    }

    /** The recents as stored, read again after a clear. */
    private void readRecents() {
        final int generation = EmojiRecents.generation();
        if (generation == mRecentsGeneration) return;
        mRecentsGeneration = generation;
        mRecents.clear();
        for (final String cell : EmojiRecents.read(devicePrefs()).split("\t")) {
            if (!cell.isEmpty()) mRecents.add(cell);
        }
    }

    private SharedPreferences devicePrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /** The emoji of a cell. */
    static String text(final String cell) {
        final int bar = cell.indexOf('|');
        final StringBuilder sb = new StringBuilder();
        for (final String hex : (bar < 0 ? cell : cell.substring(0, bar)).split(",")) {
            sb.appendCodePoint(Integer.parseInt(hex, 16));
        }
        return sb.toString();
    }

    private LinearLayout row() {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
        return row;
    }

    private LayoutParams cell() {
        return new LayoutParams(getResources().getDisplayMetrics().widthPixels / COLUMNS,
                mRowHeight);
    }

    private TextView key(final String label, final Runnable action) {
        final TextView key = new TextView(getContext());
        key.setText(label);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        key.setOnClickListener(v -> action.run());
        return key;
    }

    @Override
    public void typeEmoji(final String emoji) {
        mListener.onTextInput(emoji);
    }

    /** The pages' emoji by {@link EmojiFind#key}, each with its name. */
    @Override
    public Map<String, String[]> shownEmoji() {
        final Map<String, String[]> shown = EmojiFind.newShown();
        for (final String[] page : mPages) {
            for (final String cell : page) {
                final int bar = cell.indexOf('|');
                final String emoji = text(cell);
                shown.put(EmojiFind.key(emoji), new String[] {emoji,
                        EmojiFind.name(bar < 0 ? null : cell.substring(bar + 1))});
            }
        }
        return shown;
    }

    @Override
    public void backToEmojiPanel() {
        EmojiSearch.stop();
        mListener.showEmojiPanel(true);
    }
}
