/*
 * The learned-data screen, built in code: a search field above a scrolling column that holds the
 * summary line, "Clear all", one block per LearnedStores section and the saved-swipes block of
 * TorleMexPage. load() reads the stores (after writing them out, so the sizes match the rows);
 * show() lays the column out again from what load() read, so a search or a tap on a heading does
 * not touch the stores. A section heading opens and closes it; a row that can be deleted or edited
 * opens a dialog. Sort and open state live in the "ours_learned_page" prefs under LearnedSort's
 * keys.
 */
package com.android.inputmethod.latin.ours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** What the keyboard has learned, store by store, with search, delete and edit. */
public final class LearnedActivity extends Activity {

    /** The page's own prefs file (OursCe moves it with the personal data). */
    static final String PREFS = "ours_learned_page";

    private SharedPreferences mPrefs;
    private EditText mSearch;
    private LinearLayout mColumn;
    private List<LearnedStores.Section> mSections;
    /** The finger-position map's tab: KeyMapMath.TAPS or SWIPES. */
    private int mTab = KeyMapMath.TAPS;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final int m = dp(16);
        mSearch = new EditText(this);
        mSearch.setHint("Search learned words");
        mSearch.setSingleLine(true);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int a,
                    final int c, final int d) {}
            @Override public void onTextChanged(final CharSequence s, final int a,
                    final int b, final int c) {}
            @Override public void afterTextChanged(final Editable s) {
                show();
            }
        });
        final LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(m, m / 2, m, 0);
        root.addView(mSearch, sp);
        final ScrollView scroll = new ScrollView(this);
        mColumn = new LinearLayout(this);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        mColumn.setPadding(m, m / 2, m, m);
        scroll.addView(mColumn);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard may have learned more while the screen was away.
        load();
    }

    /** Reads every store again and shows it. */
    private void load() {
        LearnedStores.flushAll(this);
        TouchOffsets.save();
        mSections = LearnedStores.sections(this);
        show();
    }

    private void show() {
        // A search text restored with the page arrives before the first load.
        if (mSections == null) return;
        mColumn.removeAllViews();
        final String query = mSearch.getText().toString();
        final TextView summary = text(LearnedStores.sOursSummary, 15);
        summary.setTypeface(Typeface.DEFAULT_BOLD);
        mColumn.addView(summary);
        mColumn.addView(button("Clear all", () -> confirm(
                "Clear everything the keyboard has learned, finger positions included? "
                        + "This cannot be undone.", "Clear all", Personalisation::clearAll)));
        for (final LearnedStores.Section s : mSections) section(s, query);
        TorleMexPage.add(this, mColumn, this::load);
    }

    private void section(final LearnedStores.Section s, final String query) {
        final int n = s.entries.size();
        final String[] words = new String[n];
        final String[] finds = new String[n];
        final double[] level = new double[n];
        for (int i = 0; i < n; i++) {
            final LearnedStores.Entry e = s.entries.get(i);
            words[i] = e.key;
            finds[i] = e.find;
            level[i] = e.level;
        }
        final String sortKey = LearnedSort.sortKey(s.title);
        final String openKey = LearnedSort.openKey(s.title);
        final int sort = mPrefs.getInt(sortKey, LearnedSort.AZ);
        // Sections that are not searchable keep all their rows while searching.
        final LearnedSort.Shown shown = LearnedSort.view(words, finds, level, null, sort,
                s.searchable ? query : "", mPrefs.getBoolean(openKey, LearnedSort.defaultOpen(s.title)));

        final TextView head = text((s.oursName != null ? s.oursName : s.title) + " "
                + LearnedSort.countText(shown) + (s.bytes >= 0
                ? String.format(Locale.getDefault(), " · %,d bytes", s.bytes) : ""), 17);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, dp(14), 0, dp(2));
        head.setOnClickListener(v -> {
            mPrefs.edit().putBoolean(openKey, !shown.open).apply();
            show();
        });
        mColumn.addView(head);
        if (s.oursPlain != null) mColumn.addView(text(s.oursPlain, 13));
        if (!shown.open) return;
        if (s.note != null) mColumn.addView(text(s.note, 12));
        if (s.oursKeymap) keyMap();

        final LinearLayout chips = new LinearLayout(this);
        if (LearnedSort.anyLevel(level)) {
            final boolean byLevel = sort == LearnedSort.LEVEL;
            chips.addView(button("Order: " + LearnedSort.orderText(sort, level)
                    + (byLevel && s.oursLevelHint != null ? " (" + s.oursLevelHint + ")" : ""), () -> {
                mPrefs.edit().putInt(sortKey, byLevel ? LearnedSort.AZ : LearnedSort.LEVEL).apply();
                show();
            }));
        }
        boolean deletable = false;
        for (int i = 0; i < n; i++) deletable |= shown.shown[i] && s.entries.get(i).delete != null;
        if (deletable) {
            chips.addView(button(LearnedSort.chipText("Delete", shown), () -> confirm(
                    LearnedSort.chipText("Rows to delete:", shown) + ". This cannot be undone.", "Delete", () -> {
                        for (int i = 0; i < n; i++) {
                            final Runnable delete = s.entries.get(i).delete;
                            if (shown.shown[i] && delete != null) delete.run();
                        }
                    })));
        }
        mColumn.addView(chips);

        final double max = LearnedSort.max(level);
        for (final int i : shown.order) {
            if (shown.shown[i]) row(s.entries.get(i), LearnedSort.bar(level[i], max));
        }
    }

    /** A row: its label, a bar for its sort value, and a dialog when it can change. */
    private void row(final LearnedStores.Entry e, final float bar) {
        final TextView t = text(e.label, 14);
        t.setPadding(0, dp(6), 0, dp(6));
        if (e.delete != null || e.edit != null) t.setOnClickListener(v -> rowDialog(e));
        mColumn.addView(t);
        if (bar > 0) {
            final ProgressBar p = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            p.setMax(100);
            p.setProgress(Math.round(bar * 100));
            mColumn.addView(p, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
        }
    }

    private void rowDialog(final LearnedStores.Entry e) {
        final AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(e.label)
                .setNegativeButton(android.R.string.cancel, null);
        if (e.edit != null) {
            final EditText field = new EditText(this);
            field.setText(e.editText);
            b.setView(field).setNeutralButton("Save", (d, w) -> {
                e.edit.accept(field.getText().toString().trim());
                load();
            });
        }
        if (e.delete != null) {
            b.setPositiveButton("Delete", (d, w) -> {
                e.delete.run();
                load();
            });
        }
        b.show();
    }

    /** The finger-position map of what TouchOffsets has learned, with its texts. */
    private void keyMap() {
        final TouchOffsets.OursMap map = TouchOffsets.map();
        final TextView panel = text("", 13);
        final int fg = panel.getCurrentTextColor();
        final KeyMapView view = new KeyMapView(this, fg, (fg & 0xFFFFFF) | 0x99000000, 0xFF1E88E5);
        view.set(map, mTab);
        final double[][] off = view.offsets();
        final double[] counts = view.counts();
        final double zy = map.pitchY / map.pitchX;
        view.setOnKey(i -> panel.setText(KeyMapMath.keyInfo(mTab, (char) ('a' + i), counts[i],
                off[i][0], off[i][1], zy)));
        panel.setText(KeyMapMath.prompt(mTab, counts));
        mColumn.addView(button(mTab == KeyMapMath.TAPS ? "Show swipes" : "Show taps", () -> {
            mTab = mTab == KeyMapMath.TAPS ? KeyMapMath.SWIPES : KeyMapMath.TAPS;
            show();
        }));
        mColumn.addView(text(KeyMapMath.legend(mTab, view.scale()), 12));
        mColumn.addView(view);
        mColumn.addView(text(KeyMapMath.cornerText(mTab, view.extra()) + "\n"
                + KeyMapMath.layoutText(map.fromKeyboard) + "\n" + KeyMapMath.fadeText(), 12));
        mColumn.addView(panel);
    }

    private void confirm(final String message, final String ok, final Runnable action) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(ok, (d, w) -> {
                    action.run();
                    load();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private TextView text(final String s, final int sp) {
        final TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private Button button(final String label, final Runnable onClick) {
        final Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    private int dp(final int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
