/*
 * Runs the keyboard through Typist on fresh fields to check what the user's own words do once
 * learning is on: picks saved on a second tap, blocked words, a saved file read back and a typed
 * word voted back over its correction. It also covers full-name capitals, contact names gated by
 * the contacts permission, punctuation after a pick, web-address fields and the learning notice.
 * The notice helper resets the learning preference and the declined flag so that the next field
 * shows the dialog, which later tests click through.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.TextView;

import com.android.inputmethod.latin.ours.ABTests;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.MyWords;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;
import com.android.inputmethod.latin.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * My words, kept words, full-name capitals, contact names, the space before a mark, the strip
 * in web-address fields, the address guard and the learning notice, as the keyboard runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalWordsTest {
    /**
     * Plain text class; the web-address tests OR in the URI variation.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /** A text field once learning is switched on, as the settings screen does. */
    private static Typist learning() throws Exception {
        // One Typist is made before turnOn and the returned one after it, so the returned field
        // opens with learning already on.
        new Typist(TEXT);
        assertTrue(Personalisation.turnOn());
        return new Typist(TEXT);
    }

    private static TextView slot(final Typist typist, final int i) {
        // Indexes the strip's slot list directly, so asking past its size throws instead of
        // returning null.
        return typist.stripSlots().get(i);
    }

    @Test
    public void aPickedWordIsSavedOnTheSecondTapAndThenOffered() throws Exception {
        final Typist typist = learning();
        typist.type("zwerg");
        // The first pick leaves "zwerg" in slot 0; the tap on that slot saves it and commits it
        // with a space.
        assertTrue(typist.strip(), typist.pick("zwerg"));
        assertEquals("zwerg", slot(typist, 0).getText().toString());
        slot(typist, 0).performClick();
        typist.idle(150);
        assertEquals("zwerg ", typist.text());
        // A probability of zero or more means History now knows the word, and "zwer" then offers
        // it.
        assertTrue(History.prob(Locale.US, "zwerg") >= 0);
        typist.type("zwer");
        assertTrue(typist.strip(), typist.strip().contains("zwerg"));
    }

    @Test
    public void savedWordsAreReadBackFromTheirFile() throws Exception {
        learning();
        final File dir = new File(OursCe.filesDir(RuntimeEnvironment.getApplication()), "restart");
        // mkdirs returns false if the directory already exists, so this assert also needs a fresh
        // "restart" directory.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, MyWords.FILE_MINE).toPath(), "zwerg\n".getBytes(UTF_8));
        MyWords.setDir(dir);
        // The file holds one word per line; pointing MyWords at the directory makes it read
        // "zwerg" back.
        assertTrue(MyWords.isMine("zwerg"));
    }

    @Test
    public void aSavedWordIsKeptAsTypedWithItsCapitals() throws Exception {
        final Typist typist = learning();
        typist.type("iPhone");
        assertTrue(typist.strip(), typist.pick("iPhone"));
        // Two picks save the word as typed; typing it again then keeps "iPhone" with its inner
        // capital instead of changing it.
        assertTrue(typist.strip(), typist.pick("iPhone"));
        typist.type("iPhone ");
        assertEquals("iPhone iPhone ", typist.text());
    }

    @Test
    public void dontSuggestOnTheStripPanelBlocksTheWord() throws Exception {
        final Typist typist = learning();
        typist.type("thin");
        assertTrue(typist.strip(), typist.strip().contains("think"));
        for (final TextView slot : typist.stripSlots()) {
            // The long click opens the word's panel, whose last slot is expected to be the Don't
            // suggest entry.
            if (slot.getText().toString().equals("think")) slot.performLongClick();
        }
        final TextView entry = typist.stripSlots().get(typist.stripSlots().size() - 1);
        assertEquals("Don't suggest", entry.getText().toString());
        entry.performClick();
        typist.idle(150);
        // After the block, "think" is gone from the current strip and from a new "thin" typed
        // later.
        assertFalse(typist.strip(), typist.strip().contains("think"));
        typist.type(" thin");
        assertFalse(typist.strip(), typist.strip().contains("think"));
    }

    @Test
    public void aFullNameGetsItsCapitalsAndDeletingTheLastWordUndoesThem() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("mark twain ");
        assertEquals("Mark Twain ", typist.text());
        // "Mark Twain " is 11 characters; 6 deletes leave 5, and the capital of Mark goes with the
        // surname, giving "mark ".
        for (int i = 0; i < 6; i++) typist.tap(Typist.keyFor(-5));
        assertEquals("mark ", typist.text());
        // After a given name as typed, the word that completes a full name comes first.
        typist.type("said John ");
        assertTrue(typist.strip(), typist.strip().startsWith("Smith"));
    }

    @Test
    public void contactNamesAreSuggestedAsSpelledOnlyWhenContactsMayBeRead() throws Exception {
        // The permission is granted only on the second pass and stays granted, so the same
        // inserted name must be offered only then.
        for (final boolean granted : new boolean[] {false, true}) {
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication())
                        .grantPermissions(Manifest.permission.READ_CONTACTS);
            }
            final Typist typist = new Typist(TEXT);
            final ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.DISPLAY_NAME, "Zoë Brontë");
            typist.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
            typist.type("Zoe");
            // The plain "Zoe" must bring up the spelling "Zoë" exactly when contacts may be read.
            assertEquals(typist.strip(), granted, typist.strip().contains("Zoë"));
            typist.close();
        }
    }

    @Test
    public void aMarkTakesThePlaceOfAPicksSpaceButNotOfATypedOne() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("hello");
        assertTrue(typist.pick("hello"));
        // After a pick the comma replaces the pick's space ("hello,"), while after a typed space
        // it is only appended ("hello ,").
        typist.type(",");
        assertEquals("hello,", typist.text());
        typist.type(" hello ,");
        assertEquals("hello, hello ,", typist.text());
    }

    @Test
    public void aWebAddressFieldShowsTheStripAndCorrectsOnlyASearch() throws Exception {
        final Typist typist = new Typist(TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        typist.type("helo");
        assertNotEquals("", typist.strip());
        typist.type(" ");
        // In a URI field the strip shows and "helo" followed by a space is corrected, but a dotted
        // address such as "example.helo." is left as typed.
        assertEquals("hello ", typist.text());
        final Typist address = new Typist(TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.type("example.helo.");
        assertEquals("example.helo.", address.text());
    }

    @Test
    public void aWordCorrectedInsideAnAddressIsPutBack() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("helo ");
        assertEquals("hello ", typist.text());
        typist.type("helo.com ");
        // "helo" joined to ".com" stays uncorrected, and "teh" before ".org/x" is put back even
        // though it went through two changes.
        assertEquals("hello helo.com ", typist.text());
        // The guard sees the word as the sentence-end recheck left it ("teh", "the", then "then").
        typist.type("see teh.org/x ");
        assertEquals("hello helo.com see teh.org/x ", typist.text());
    }

    /** Learning switched off and never declined, the notice offered at the next field. */
    private static AlertDialog notice(final Typist typist) throws Exception {
        // Learning is switched off and the declined flag removed; idle(100) lets the change apply
        // before the new Typist opens a field and the latest dialog is returned. The typist
        // argument is only idled.
        OursCe.personalPrefs().edit().putBoolean("pref_key_use_personalized_dicts", false)
                .remove(LatinIME.PREF_NOTICE_DECLINED).commit();
        typist.idle(100);
        new Typist(TEXT);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theNoticeOffersLearningOnceNoThanksIsKept() throws Exception {
        final AlertDialog notice = notice(new Typist(TEXT));
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(OursCe.personalPrefs().getBoolean("pref_key_use_personalized_dicts", false));
        new Typist(TEXT);
        // No new dialog appears on the next field, so the latest one is still the declined notice.
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void turnOnAsksForTheContactsThroughTheSettingsScreen() throws Exception {
        final Typist typist = new Typist(TEXT);
        notice(typist).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        typist.idle(100);
        final Activity screen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(typist.app).getNextStartedActivity()).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void theTypedWordPickedBackOverItsCorrectionVotesForAHigherBar() throws Exception {
        final Typist typist = learning();
        typist.type("so it and nicw ");
        typist.tap(Typist.keyFor(-5));
        // The delete resumes the corrected word, and picking the typed "nicw" back over its
        // correction is counted as one vote for the higher bar.
        assertTrue(typist.strip(), typist.pick("nicw"));
        typist.type("now ");
        assertTrue(ABTests.describe(), ABTests.describe().contains("vs 2.5: 1 for, 0 against"));
    }
}
