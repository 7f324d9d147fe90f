package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.text.InputType;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.ours.TorroLia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): brings up the keyboard on an editor field and types the text of
 * -Dtext on its keys, word by word, printing what the editor holds and what the strip shows.
 * -Dswipe=true draws each word as one stroke instead of tapping its letters; -Dpng=file.png saves
 * a picture of the keyboard at the end. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final String text = System.getProperty("text", "helo world");
        final boolean swipe = Boolean.getBoolean("swipe");
        final String png = System.getProperty("png", "");
        // -Dcontacts="Name One,Name Two": the contacts stand-in holds them, and reading them is
        // allowed.
        final String contacts = System.getProperty("contacts", "");
        if (!contacts.isEmpty()) {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        final Typist typist = new Typist(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        for (final String name : contacts.isEmpty() ? new String[0] : contacts.split(",")) {
            final ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.DISPLAY_NAME, name.trim());
            typist.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
        }
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        System.out.println("LatinIME is up on an editor field: keyboard "
                + keyboard.mOccupiedWidth + "x" + keyboard.mOccupiedHeight + " px, "
                + keyboard.getSortedKeys().size() + " keys; "
                + (swipe ? "swiping" : "tapping") + " \"" + text + "\"");
        if (swipe) {
            // The first stroke needs the swipe lexicon, which loads in the background.
            for (int i = 0; i < 200 && TorroLia.oursLexiconStatus().contains("loading"); i++) {
                Thread.sleep(50);
            }
            System.out.println("swipe lexicon: " + TorroLia.oursLexiconStatus());
        }
        final Matcher m = Pattern.compile("([\\p{L}']*)([^\\p{L}']*)").matcher(text);
        while (m.find() && m.end() > m.start()) {
            final String word = m.group(1);
            if (!word.isEmpty()) {
                final String missing = swipe && word.length() > 1
                        ? (typist.swipe(word) ? "" : word) : typist.type(word);
                System.out.printf("%-12s strip: %s%n", word, typist.strip());
                if (!missing.isEmpty()) System.out.println("  (no key for \"" + missing + "\")");
            }
            if (!m.group(2).isEmpty()) {
                final String missing = typist.type(m.group(2));
                System.out.printf("%-12s editor: \"%s\"   strip: %s%n", "", typist.text(),
                        typist.strip());
                if (!missing.isEmpty()) System.out.println("  (no key for \"" + missing + "\")");
            }
        }
        System.out.println("editor: \"" + typist.text() + "\"");
        if (!png.isEmpty()) {
            typist.png(png);
            System.out.println("saved the keyboard as " + png);
        }
        typist.close();
    }
}
