package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.RichInputMethodManager;

import emoji.EmojiFind;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dravilio.LangPack;

/**
 * Emoji search strip. While open it sits above the keyboard, takes the typed
 * keys as a query and shows the matching emoji as chips; tapping a chip types
 * that emoji through the {@link Host}. The query is capped at 40 chars.
 */
public final class EmojiSearch {

    /**
     * Tag for the warning logged when no emoji table can be opened.
     */
    private static final String TAG = "OursEmojiSearch";

    /** Most results shown in the strip. */
    static final int MAX_RESULTS = 60;

    public static final boolean SHOWN = false;

    /** Language of the fallback emoji table. */
    private static final String TABLE_LANG = "en";

    /** Callbacks into the keyboard while the strip is open. */
    public interface Host {
        /**
         * Types one emoji.
         * @param emoji the chosen emoji
         */
        void typeEmoji(String emoji);

        /**
         * Emoji shown by the panel, handed to the search.
         * @return the panel's emoji
         */
        Map<String, String[]> shownEmoji();

        /**
         * Returns to the emoji panel.
         */
        void backToEmojiPanel();
    }

    /** True while the strip is open. */
    private static boolean sActive;

    public static boolean active() {
        return sActive;
    }

    /**
     * Query typed while the strip is open; onEvent and onTextInput cap it at 40 chars, counted in
     * UTF-16 units, not code points.
     */
    private static final StringBuilder sQuery = new StringBuilder();

    private static Host sHost;
    private static View sKeyboardView;
    private static LinearLayout sStrip;
    private static TextView sQueryView;
    private static LinearLayout sResults;
    private static HorizontalScrollView sScroll;
    private static int sTextColor;
    private static EmojiFind sFind;
    private static String sFindLang;

    /** Emoji shown by the panel; fetched once until the panel changes. */
    private static Map<String, String[]> sShown;

    /** Set while a chosen emoji is typed, so its text is not taken as query. */
    private static boolean sTyping;

    private EmojiSearch() {
    }

    /**
     * Adds the hidden strip to the slot.
     * @param slot view group the strip is added to, at its bottom
     * @param backdrop view whose background is copied as the strip's fill
     * @param keyboard keyboard view; the strip sits right above it
     */
    public static void attach(final ViewGroup slot, final View backdrop,
            final View keyboard) {
        // drop the state of an earlier strip
        stop();
        final Context context = slot.getContext();
        sKeyboardView = keyboard;
        // strip height, also the size of the back button and result cells
        final int h = context.getResources().getDimensionPixelSize(
                R.dimen.config_suggestions_strip_height);
        final LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        // A shared Drawable is copied, not reused; mutate() lets the strip's copy change without
        // touching the backdrop's.
        final Drawable fill = backdrop == null ? null : backdrop.getBackground();
        if (fill != null && fill.getConstantState() != null) {
            strip.setBackground(fill.getConstantState().newDrawable().mutate());
        }
        // taps must not fall through to the keys
        strip.setClickable(true);
        strip.setVisibility(View.GONE);
        final TextView x = new TextView(context);
        x.setText("\u2190");
        x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription(context.getString(
                R.string.ours_emoji_search_back));
        x.setOnClickListener(v -> {
            final Host host = sHost;
            if (host != null) {
                host.backToEmojiPanel();
            }
        });
        // Square back button, h by h.
        final LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(h, h);
        strip.addView(x, cp);
        final TextView query = new TextView(context);
        query.setSingleLine(true);
        // Cut from the start, so the newest typed characters stay in view.
        query.setEllipsize(TextUtils.TruncateAt.START);
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        query.setGravity(Gravity.CENTER_VERTICAL);
        query.setHint(R.string.ours_emoji_search_hint);
        // The query takes 30% and the results 70% of the width left after the back button.
        final LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(0, h, 30.0f);
        strip.addView(query, qp);
        final HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout results = new LinearLayout(context);
        results.setOrientation(LinearLayout.HORIZONTAL);
        results.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(results, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, h));
        final LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, h, 70.0f);
        strip.addView(scroll, sp);
        slot.addView(strip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM));
        // keep the strip above the keyboard as its size changes
        keyboard.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        sStrip = strip;
        sQueryView = query;
        sResults = results;
        sScroll = scroll;
    }

    /**
     * Keeps the strip's bottom margin equal to the keyboard height.
     */
    private static void place() {
        final LinearLayout strip = sStrip;
        final View keyboard = sKeyboardView;
        if (strip == null || keyboard == null) {
            return;
        }
        final FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) strip.getLayoutParams();
        final int gap = keyboard.getHeight();
        // setLayoutParams asks for a new layout; setting it only when the margin differs keeps
        // place() from running on every pass.
        if (lp.bottomMargin != gap) {
            lp.bottomMargin = gap;
            strip.setLayoutParams(lp);
        }
    }

    /**
     * Opens the strip.
     * @param host the callbacks
     * @param textColor colour for the strip's text
     */
    public static void start(final Host host, final int textColor) {
        final LinearLayout strip = sStrip;
        if (strip == null || host == null) {
            return;
        }
        sHost = host;
        sActive = true;
        // Each start begins with an empty query.
        sQuery.setLength(0);
        sTextColor = textColor;
        // The panel's emoji are asked for only on the first start after panelChanged.
        if (sShown == null) {
            sShown = host.shownEmoji();
        }
        load(strip.getContext());
        final ColorStateList icons = ColorStateList.valueOf(textColor);
        ((TextView) strip.getChildAt(0)).setTextColor(icons);
        sQueryView.setTextColor(icons);
        // hint: the text colour at 60% alpha
        sQueryView.setHintTextColor(
                ColorStateList.valueOf(0x99000000 | (textColor & 0x00FFFFFF)));
        place();
        strip.setVisibility(View.VISIBLE);
        // Draws the strip over its siblings in the slot.
        strip.bringToFront();
        refresh();
    }

    /** The panel changed; its emoji are fetched again on the next start. */
    public static void panelChanged() {
        sShown = null;
    }

    /**
     * Hides the strip.
     */
    public static void stop() {
        sActive = false;
        sTyping = false;
        sQuery.setLength(0);
        sHost = null;
        final LinearLayout strip = sStrip;
        if (strip != null) {
            strip.setVisibility(View.GONE);
            sResults.removeAllViews();
            sQueryView.setText("");
        }
    }

    /**
     * Handles a key while the strip is open.
     * @param event the key event
     * @return true if the strip consumed the event; false if it is closed or
     *     closes and lets the event through
     */
    public static boolean onEvent(final Event event) {
        if (!sActive) {
            return false;
        }
        // Functional keys carry their code in mKeyCode, the rest in mCodePoint.
        final int c = event.isFunctionalKeyEvent() ? event.mKeyCode
                : event.mCodePoint;
        switch (c) {
            case -5: // delete
                if (sQuery.length() > 0) {
                    // Removes one whole code point, so an emoji's surrogate pair is never split:
                    // "a😀" (3 chars) becomes "a" (1 char).
                    sQuery.setLength(sQuery.offsetByCodePoints(
                            sQuery.length(), -1));
                }
                refresh();
                return true;
            case -6:
            case -7:
            case -10:
                // close and let the key through
                stop();
                return false;
            case -11:
                // swallowed while the strip is open
                return true;
            case -8:
            case -9:
            case 10:
                // back to the emoji panel
                final Host host = sHost;
                if (host != null) {
                    host.backToEmojiPanel();
                }
                return true;
            default:
                // Other negative codes and keys past the cap are dropped but still consumed, so
                // they never reach the editor.
                if (c > 0 && sQuery.length() + Character.charCount(c) <= 40) {
                    sQuery.appendCodePoint(c);
                    refresh();
                }
                return true;
        }
    }

    /**
     * Appends committed text, such as a pasted string, to the query.
     * @param text inserted
     * @return true if consumed while open
     */
    public static boolean onTextInput(final String text) {
        // While type() commits an emoji, its text comes back here; returning false lets it through
        // to the editor instead of into the query.
        if (!sActive || sTyping) {
            return false;
        }
        // A text that would push the query past 40 chars is dropped whole, yet still consumed;
        // null is consumed too.
        if (text != null && sQuery.length() + text.length()
                <= 40) {
            sQuery.append(text);
            refresh();
        }
        return true;
    }

    /**
     * Loads the search table for the current subtype language, falling back
     * to English; kept while the language stays the same.
     */
    private static void load(final Context context) {
        String lang = "en";
        try {
            final Locale ime = RichInputMethodManager.getInstance()
                    .getCurrentSubtypeLocale();
            if (ime != null && !ime.getLanguage().isEmpty()) {
                lang = ime.getLanguage();
            }
        } catch (RuntimeException ignored) {
            // no subtype: keep English
        }
        // The table is read only when the language differs from the last load.
        if (sFind != null && lang.equals(sFindLang)) {
            return;
        }
        // English reads the "emoji" table directly; other languages try their own "emoji_search"
        // table first.
        if (!"en".equals(lang)) {
            try (InputStream in = EmojiSuggest.open(context, LangPack.file(
                    "emoji_search", lang))) {
                sFind = new EmojiFind(in);
                sFindLang = lang;
                return;
            } catch (IOException ignored) {
                // no table for this language: fall back to English
            }
        }
        try (InputStream in = EmojiSuggest.open(context, LangPack.file(
                "emoji", TABLE_LANG))) {
            sFind = new EmojiFind(in);
        } catch (IOException e) {
            // no table: search by names only
            Log.w(TAG, "no emoji table: names only");
            try {
                sFind = new EmojiFind(null);
            } catch (IOException ignored) {
                // a table-less find reads nothing
            }
        }
        // The requested language is stored even after an English fallback, so a missing table is
        // not tried again until the language changes.
        sFindLang = lang;
    }

    /**
     * Rebuilds every chip from the current query; called on each query change and on start.
     */
    private static void refresh() {
        if (sStrip == null) {
            return;
        }
        // The query text is shown even when no search can run.
        sQueryView.setText(sQuery);
        sResults.removeAllViews();
        final EmojiFind find = sFind;
        final Map<String, String[]> shown = sShown;
        // Without a table or the panel's emoji the strip shows the query and no chips.
        if (find == null || shown == null) {
            return;
        }
        final List<String> hits = find.find(sQuery.toString(), shown, MAX_RESULTS);
        final Context context = sStrip.getContext();
        // Chips are as tall as the strip, h from attach, and at least as wide.
        final int cell = sStrip.getLayoutParams().height;
        for (final String emoji : hits) {
            final TextView chip = new TextView(context);
            chip.setText(emoji);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            chip.setTextColor(sTextColor);
            chip.setGravity(Gravity.CENTER);
            chip.setMinWidth(cell);
            chip.setOnClickListener(v -> type(emoji));
            sResults.addView(chip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, cell));
        }
        // Back to the first results after each rebuild.
        sScroll.scrollTo(0, 0);
    }

    private static void type(final String s) {
        final Host host = sHost;
        // Chips tapped after stop do nothing.
        if (!sActive || host == null) {
            return;
        }
        sTyping = true;
        // finally clears the flag even when typeEmoji throws, so later text is not passed over.
        try {
            host.typeEmoji(s);
        } finally {
            sTyping = false;
        }
    }
}
