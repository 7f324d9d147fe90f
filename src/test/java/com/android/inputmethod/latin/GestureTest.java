/*
 * Drives the keyboard through Typist on a plain text field under Robolectric to check several
 * things: gesture typing against the English word tables, the swipe log kept by TorleMex and
 * shared from LearnedActivity, the miss record of the Why panel, learned finger positions and the
 * last error on the Diagnostics screen. The helpers learning and withLog switch learning and the
 * log on before the Typist is made. The helpers swipe and find poll the editor and search view
 * trees, and read loads a flushed log file. TorleMex and Why keep state across tests, so logsOff
 * resets them after each one.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.inputmethod.latin.ours.Diagnostics;
import com.android.inputmethod.latin.ours.LearnedActivity;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;
import com.android.inputmethod.latin.ours.TorleMex;
import com.android.inputmethod.latin.ours.TouchOffsets;
import com.android.inputmethod.latin.ours.Why;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gesture typing with its English tables, the swipe log, the Why panel and finger positions. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * Plain text class with no variation, passed to each Typist made in this class.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /** The logs are the process's: emptied for the next test. */
    @After
    public void logsOff() {
        // Both resets use the application context that the tests log through; the exact counts
        // asserted later (4 swipes, 1 miss) only hold if each test starts with empty logs.
        TorleMex.setOn(RuntimeEnvironment.getApplication(), false);
        Why.clear(RuntimeEnvironment.getApplication());
    }

    /** Learning on, then the keyboard on a text field. */
    private static Typist learning() throws Exception {
        // OursCe.ensure runs before turnOn, and the assertTrue stops the test at once if learning
        // cannot be switched on; the Typist is made last so its field opens with learning already
        // on.
        OursCe.ensure(RuntimeEnvironment.getApplication());
        assertTrue(Personalisation.turnOn());
        return new Typist(TEXT);
    }

    /** Learning and the swipe log on, then the keyboard on a text field. */
    private static Typist withLog() throws Exception {
        final Typist typist = learning();
        // The log is switched on for the Typist's app before awaitLexicon and before any swipe the
        // caller makes, so every later stroke is logged.
        TorleMex.setOn(typist.app, true);
        Typist.awaitLexicon();
        return typist;
    }

    /** Swipes the word and waits until the editor's text ends as expected. */
    private static void swipe(final Typist typist, final String word, final String ends)
            throws Exception {
        // The stroke must be accepted; the editor is then polled up to 100 times, 20 ms apart with
        // idle(0) between, about 2 s in all, so the word may appear after the stroke returns. The
        // final assert carries the text as its failure message.
        assertTrue(typist.swipe(word));
        for (int i = 0; i < 100 && !typist.text().endsWith(ends); i++) {
            Thread.sleep(20);
            typist.idle(0);
        }
        assertTrue(typist.text(), typist.text().endsWith(ends));
    }

    /** The first text view under v whose text holds the words. */
    private static TextView find(final View v, final String words) {
        // Depth-first with parents before children: a matching TextView is returned before its
        // children are searched, and a Button, being a TextView, can match too, which the Share
        // lookup relies on.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) {
            return (TextView) v;
        }
        // A view that is neither a match nor a group ends this branch; a null result overall means
        // no view under v holds the words.
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            final TextView t = find(((ViewGroup) v).getChildAt(i), words);
            if (t != null) return t;
        }
        return null;
    }

    private static String read(final java.io.File f) throws Exception {
        // Reads the whole file and decodes it as UTF-8, so the logged entries can be searched as
        // one string.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theEnglishTablesGiveSuffixFormsCapsTwinsAndNamesAfterTheirContext()
            throws Exception {
        final Typist typist = new Typist(TEXT);
        swipe(typist, "with", "with");
        // Each swipe checks the tail of the text, so it also covers the word before: "with Emma"
        // shows the name capitalised after "with", "the US" the capitalised twin after "the", and
        // "US games" that the twin stayed once the next word came.
        swipe(typist, "emma", "with Emma");
        swipe(typist, "in", "in");
        swipe(typist, "the", "the");
        swipe(typist, "us", "the US");
        swipe(typist, "games", "US games");
        // A given name wins over a more frequent word beside it on the keys.
        swipe(typist, "saw", "games saw");
        swipe(typist, "kate", "saw Kate");
        // No name straight after a subject pronoun: the name is offered, not typed.
        swipe(typist, "she", "she");
        assertTrue(typist.swipe("emma"));
        // The strip is polled up to 50 times, 20 ms apart, about 1 s; the name must show there
        // while the text must not end with it.
        for (int i = 0; i < 50 && !typist.strip().contains("Emma"); i++) {
            Thread.sleep(20);
            typist.idle(0);
        }
        assertTrue(typist.strip(), typist.strip().contains("Emma"));
        assertFalse(typist.text(), typist.text().endsWith("Emma"));
    }

    @Test
    public void strokesAreLoggedWithWhatBecameOfThemAndSharedFromTheLogPage() throws Exception {
        final Typist typist = withLog();
        swipe(typist, "people", "people");
        swipe(typist, "think", "people think");
        // The tap takes the whole swiped "think", leaving "people ", and that stroke is logged as
        // deleted.
        typist.tap(Typist.keyFor(-5));
        assertEquals("people ", typist.text());
        swipe(typist, "world", "people world");
        typist.type(" ");
        // The space then the tap make the entry for "world" record a later backspace while "world"
        // itself stays kept.
        typist.tap(Typist.keyFor(-5));
        // A stroke from the full stop that went as far as a swipe: kept as a missed stroke.
        typist.stroke(Typist.keyFor('.'), -2, 0);
        // Four entries: "people" kept, "think" deleted, "world" kept then backspaced, and the
        // missed stroke from the full stop.
        assertEquals(4, TorleMex.count());
        final String log = read(TorleMex.flush());
        assertTrue(log, log.contains("\"word\":\"people\",\"how\":\"kept\"}"));
        assertTrue(log, log.contains("\"cands\":[[\"think\","));
        assertTrue(log, log.contains("\"word\":null,\"how\":\"deleted\"}"));
        assertTrue(log, log.contains("\"word\":\"world\",\"how\":\"kept\","
                + "\"later\":{\"word\":null,\"how\":\"backspace\"}}"));
        assertTrue(log, log.contains("\"word\":null,\"how\":\"missed "));
        // '.' is code point 46, so the missed entry names the full-stop key the stroke began on.
        assertTrue(log, log.contains(" down_key=46 "));

        // The log page reads the same process-wide log, so its label shows the same 4 swipes;
        // Share must start a chooser rather than a target app directly.
        final Activity page = Robolectric.buildActivity(LearnedActivity.class).setup().get();
        final View content = page.findViewById(android.R.id.content);
        assertNotNull(find(content, "Saved swipes (4)"));
        ((Button) find(content, "Share")).performClick();
        final Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
    }

    @Test
    public void theWhyPanelOfAStripWordShowsItsTagsAndWrongKeepsTheMiss() throws Exception {
        final Typist typist = withLog();
        typist.type("the helo");
        TextView hello = null;
        // The last slot reading exactly "hello" is kept; if none matches, the next assert fails
        // with the strip as its message.
        for (final TextView slot : typist.stripSlots()) {
            if (slot.getText().toString().equals("hello")) hello = slot;
        }
        assertNotNull(typist.strip(), hello);
        assertTrue(hello.performLongClick());
        // The panel is searched for in the first child of the input view, where the long-clicked
        // strip is shown.
        final View strip = ((ViewGroup) typist.inputView).getChildAt(0);
        assertNotNull(find(strip, Why.text("hello")));
        find(strip, typist.app.getString(R.string.ours_why_wrong)).performClick();
        // One miss is recorded, holding the typed "helo", the offered "hello" marked wrong and the
        // two prior words, the sentence start then "the".
        assertEquals(1, Why.count(typist.app));
        final String misses = read(Why.flush(typist.app));
        assertTrue(misses, misses.contains("\"word\":\"helo\",\"wrong\":\"hello\""));
        assertTrue(misses, misses.contains("\"prev\":[\"<s>\",\"the\"]"));
    }

    @Test
    public void aStrokeOverNoKeysTypesNothingAndLeavesNoSpace() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("hello");
        // The stroke begins on q with the arguments 0 and 20 and must type nothing; no space is
        // added after "hello" either.
        typist.stroke(Typist.keyFor('q'), 0, 20);
        assertEquals("hello", typist.text());
    }

    @Test
    public void fingerPositionsAreLearnedForTheirOwnWordAndNotFromACorrection() throws Exception {
        final Typist typist = learning();
        // The z touched on its side toward x: "text" is taken for it.
        typist.type("te");
        // The tap hits z at 0.4f across, yet the word becomes "text", so the letter stands as x
        // only through the correction.
        typist.tap(Typist.keyFor('z'), 0.4f, 0);
        typist.type("t ");
        assertEquals("text ", typist.text());
        swipe(typist, "good", "good");
        typist.type("for ");
        // Positions are learned for t, for f from the typed "for" and for g from the swiped
        // "good", but none for x, which came only from the correction.
        final String learned = TouchOffsets.describe();
        assertTrue(learned, learned.contains("t taps:"));
        assertFalse(learned, learned.contains("x taps:"));
        assertTrue(learned, learned.contains("f taps:"));
        assertTrue(learned, learned.contains("g swipes:"));

        final Activity page = Robolectric.buildActivity(LearnedActivity.class).setup().get();
        final TextView positions = find(page.findViewById(android.R.id.content),
                "Finger positions");
        assertNotNull(positions);
        // The Finger positions line must not report 0 bytes, so the learned positions were stored
        // where the page reads them.
        assertFalse(positions.getText().toString(), positions.getText().toString()
                .contains(" 0 bytes"));
    }

    /** The user dictionary as a system that refuses it to the keyboard. */
    public static final class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query fails with SecurityException, so any read of the user dictionary through
            // this provider fails; the other methods do nothing.
            throw new SecurityException("not allowed");
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theDiagnosticsScreenShowsASwallowedFailureAndTheCredits() throws Exception {
        final Typist typist = new Typist(TEXT);
        // The provider is registered under the user dictionary's authority, so resetDictionaries
        // meets that exception; idle(200) lets queued work run before the screen is built.
        Robolectric.setupContentProvider(RefusingProvider.class, UserDictionary.AUTHORITY);
        new DictionaryFacilitator().resetDictionaries(typist.app, Locale.US);
        typist.idle(200);
        final Activity screen = Robolectric.buildActivity(Diagnostics.class).setup().get();
        final View content = screen.findViewById(android.R.id.content);
        // sLastError is the failure message, so a mismatch shows what was recorded instead.
        assertNotNull(Diagnostics.sLastError,
                find(content, "last error seen: user dictionary: SecurityException not allowed"));
        assertNotNull(find(content, "hand-made"));
    }
}
