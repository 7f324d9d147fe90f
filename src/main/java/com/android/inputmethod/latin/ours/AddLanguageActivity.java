/*
 * Builds a language-adding screen in code: a search field above a scrolling list. Every keystroke
 * and every resume rebuilds the whole list through fill(). rows() gathers language codes from the
 * built-in and add-on sets, puts the phone's own languages first, and maps each to a subtype and
 * title. fill() filters them by substring, and rowView chooses each row's note, button and action
 * from built-in status, the installed packs, on-state, pack state and channel. Actions either
 * enable the subtype or open where the pack can be added, then refresh the list.
 */
package com.android.inputmethod.latin.ours;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The screen for adding languages to the keyboard, with a search field:
 *
 * <ul>
 *   <li><b>Built-in or installed</b>: one button that turns it on, or a check
 *       mark when it is already on.
 *   <li><b>Word pack available</b>: a button that opens where the pack can be
 *       added or updated.
 *   <li>Otherwise a note says why nothing can be done.
 * </ul>
 */
public final class AddLanguageActivity extends Activity {

    /**
     * fill reads this, so it must exist before the first fill; onCreate always runs before
     * onResume.
     */
    private EditText mSearch;
    private LinearLayout mList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ours_add_language);

        // Must run before row() asks SubtypeLocaleUtils for display names.
        SubtypeLocaleUtils.init(this);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp; the search field gets 16 dp side margins and 8 dp above.
        final int m = dp(16);

        mSearch = new EditText(this);
        mSearch.setHint(R.string.ours_add_language_search);
        mSearch.setSingleLine(true);
        // Each edit rebuilds the full list, including rows() and the pack lookup.
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int a,
                    final int c, final int d) {}
            @Override public void onTextChanged(final CharSequence s, final int a,
                    final int b, final int c) {}
            @Override public void afterTextChanged(final Editable s) {
                fill();
            }
        });
        final LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(m, m / 2, m, 0);
        root.addView(mSearch, sp);

        final ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        // Height 0 with weight 1 lets the list take all the height left below the search field.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is also the first fill, since onCreate never sets text and the watcher does not
        // fire.
        fill(); // state may have changed while the user was away
    }

    /** One language that can be offered: the subtype that adds it. */
    private static final class Row {
        final String lang;
        final String title;
        final InputMethodSubtype subtype;
        /**
         * Example: title "Deutsch", lang "de" gives "deutsch de", and a query "  DE " trimmed and
         * lowercased to "de" matches.
         */
        final String search;

        Row(final String lang, final String title, final InputMethodSubtype subtype) {
            this.lang = lang;
            this.title = title;
            this.subtype = subtype;
            this.search = (title + " " + lang).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Our own and add-on languages: those the phone already lists come first,
     * in the phone's order, followed by the rest by title.
     */
    private List<Row> rows() {
        // Keeps the phone's order and drops repeated codes.
        final Set<String> result = new LinkedHashSet<>();
        final Set<String> can = AddOns.phoneLanguages(this);
        // Sorted by code and free of duplicates, whether a code is built in, an add-on or both.
        final Set<String> have = new TreeSet<>(LangData.ownLanguages(this));
        have.addAll(AddOns.addonLanguages(this));
        // Only phone languages that this keyboard also has reach the first group.
        for (final String lang : can)
            if (have.contains(lang)) result.add(lang);

        final List<Row> canType = new ArrayList<>();
        final List<Row> rest = new ArrayList<>();
        for (final String lang : result) {
            final Row r = row(lang);
            // Languages with no subtype are left out of the screen entirely.
            if (r != null) canType.add(r);
        }
        for (final String lang : have) // sorted: TreeSet
            if (!result.contains(lang)) {
                final Row r = row(lang);
                if (r != null) rest.add(r);
            }
        // The rest by display name, A to Z.
        final Comparator<Row> byTitle =
                (a, b) -> a.title.compareToIgnoreCase(b.title);
        // A stable sort, so titles equal ignoring case keep their code order from the TreeSet.
        Collections.sort(rest, byTitle);
        canType.addAll(rest);
        return canType;
    }

    private Row row(final String lang) {
        final InputMethodSubtype subtype = AddOns.subtypeFor(this, lang);
        if (subtype == null) return null;
        final String nameInUiLocale =
                SubtypeLocaleUtils.getSubtypeDisplayNameInSystemLocale(subtype);
        final String explicitLabel =
                SubtypeLocaleUtils.getSubtypeLocaleDisplayName(subtype.getLocale());
        // When the two names differ beyond case, both appear joined by a middle dot; otherwise the
        // system-locale name stands alone.
        final String title = !explicitLabel.equalsIgnoreCase(nameInUiLocale)
                ? explicitLabel + " \u00b7 " + nameInUiLocale
                : nameInUiLocale;
        return new Row(lang, title, subtype);
    }

    private void fill() {
        mList.removeAllViews();
        // An empty query skips the filter and shows every row.
        final String q = mSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Fetched once per fill and shared by every row.
        final Map<String, String> packs = LangData.packLanguages(this);
        for (final Row row : rows()) {
            if (!q.isEmpty() && !row.search.contains(q)) continue;
            mList.addView(rowView(row, packs));
        }
    }

    private View rowView(final Row row, final Map<String, String> packs) {
        // A built-in language without a region part needs no pack.
        final boolean ownBuild = LangData.builtIn(this, row.lang) && row.lang.indexOf('_') < 0;
        final AddOnList.Pack pack = ownBuild ? null : AddOns.packFor(this, row.lang);
        // An add-on counts as available only when its code is a key in the pack map.
        final boolean available = ownBuild || packs.containsKey(row.lang);
        // The on check runs only for available languages.
        final boolean on = available && AddOns.isOn(this, row.subtype);

        String note;
        final String button;
        final Runnable onClick;
        if (ownBuild) {
            // Default notes; the pack branches below overwrite them for unavailable languages.
            note = getString(R.string.ours_addons_note_builtin);
        } else {
            note = getString(R.string.ours_addons_note_installed);
        }
        if (on) {
            // A check mark with no action; the layout below shows it as text, not a button.
            button = "\u2713";
            onClick = null;
        } else if (available) {
            button = getString(R.string.ours_addons_button_on);
            // If enabling fails, open the system's language settings instead.
            onClick = () -> {
                final List<InputMethodSubtype> chosen = new ArrayList<>();
                chosen.add(row.subtype);
                // After either path the list is refilled, so a success shows the check mark.
                if (!AddOns.enable(this, chosen))
                    AddOns.openAndroidLanguages(this);
                fill();
            };
        } else if (pack == null) {
            // Neither available nor offered as a pack: an empty view is returned, so fill can add
            // every row without checking.
            return new View(this); // nothing to offer
        } else {
            final LangData.PackState state = LangData.packState(this, pack.pkg);
            final AddOns.Channel ch = AddOns.channel(this);
            // TOO_NEW and NOT_OURS are checked before the channel, so they never get a button.
            if (state == LangData.PackState.TOO_NEW) {
                button = null;
                onClick = null;
                note = getString(R.string.ours_addons_note_too_new);
            } else if (state == LangData.PackState.NOT_OURS) {
                // An installed package under the pack's name that is not ours.
                button = null;
                onClick = null;
                note = getString(R.string.ours_addons_note_not_ours);
            } else if (ch != AddOns.Channel.NONE) {
                // TOO_OLD and WITHDRAWN offer an update; any other state offers an add, with
                // pack.mb filled into the label.
                final boolean update = state == LangData.PackState.TOO_OLD
                        || state == LangData.PackState.WITHDRAWN;
                note = (update ? getString(R.string.ours_addons_note_update) + " \u00b7 "
                        : "") + where(ch);
                button = update ? getString(R.string.ours_addons_button_update)
                        : getString(R.string.ours_addons_button_add,
                                pack.mb);
                onClick = () -> {
                    // On failure only a toast appears; the list is refreshed when the user
                    // returns, through onResume.
                    if (!AddOns.openAdd(this, row.lang))
                        Toast.makeText(this, R.string.ours_addons_open_failed,
                                Toast.LENGTH_LONG).show();
                };
            } else {
                // No channel to get the pack from.
                button = null;
                onClick = null;
                note = getString(R.string.ours_addons_note_none);
            }
        }

        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final int p = dp(16);
        ll.setPadding(p, dp(10), p, dp(10));

        final LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        final TextView name = new TextView(this);
        name.setText(row.title);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        final TextView sub = new TextView(this);
        sub.setText(note);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setAlpha(0.7f);
        texts.addView(name);
        texts.addView(sub);
        ll.addView(texts, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // With no button text the row shows only the title and note.
        if (button != null) {
            if (onClick == null) {
                // Already on: a plain check mark, not a button.
                final TextView done = new TextView(this);
                done.setText(button);
                done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                done.setPadding(dp(12), 0, dp(12), 0);
                ll.addView(done);
            } else {
                final Button b = new Button(this);
                b.setText(button);
                b.setAllCaps(false);
                b.setOnClickListener(v -> onClick.run());
                ll.addView(b);
            }
        }
        return ll;
    }

    /** Where packs come from on this channel, as a note. */
    private String where(final AddOns.Channel ch) {
        switch (ch) {
            // Any channel besides the three named gets the link note; NONE never gets here,
            // because the caller checks it first.
            case PLAY: return getString(R.string.ours_addons_note_play);
            case ACCRESCENT: return getString(R.string.ours_addons_note_accrescent);
            case FDROID: return getString(R.string.ours_addons_note_fdroid);
            default: return getString(R.string.ours_addons_note_link);
        }
    }

    private int dp(final int dp) {
        // Rounds to whole pixels: 16 dp at density 2.625 gives 42.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
