package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.textservice.SuggestionsInfo;
import android.widget.TextView;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.settings.SettingsActivity;
import com.android.inputmethod.latin.spellcheck.SpellAsk;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): brings up the keyboard on an editor field and types the text of
 * -Dtext on its keys, word by word, printing what the editor holds and what the strip shows.
 * Actions in braces inside the text are done as a user would ({del 5}, {pick 2}, ...).
 * -Dswipe=true draws each word as one stroke instead of tapping its letters; -Dprefs writes
 * settings before the start; -Dfield sets the field's input type; -Dsubtype switches to a subtype
 * of method.xml ("en_US:OursSecondLanguage=de" with an extra value); -Dpack installs language
 * packs, then the keyboard starts on the next field; -Dbroadcast sends a dictionary-pack action
 * to this app; -Dspell asks the spell checker about words after the text; -Dscreen starts an
 * activity after the text; -Dpng=file.png saves a picture of the keyboard (or of the screen) at
 * the end; -Dnotice answers the learning notice (then the field starts again); -Dcontacts fills
 * the contacts stand-in; -Duserdict adds rows with shortcuts to the user dictionary's. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PickerShadow.class)
public class Start {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test
    public void start() throws Exception {
        final String text = System.getProperty("text", "helo world");
        final boolean swipe = Boolean.getBoolean("swipe");
        final String png = System.getProperty("png", "");
        // -Dcontacts="Name One,Name Two": the contacts stand-in holds them, and reading them is
        // allowed (with -Dnotice="Turn on", once the keyboard asks).
        final String contacts = System.getProperty("contacts", "");
        if (!contacts.isEmpty() && !System.getProperty("notice", "").equals("Turn on")) {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        final String field = System.getProperty("field", "text");
        final String subtype = System.getProperty("subtype", "");
        final String screen = System.getProperty("screen", "");
        final Typist typist = new Typist(inputType(field), System.getProperty("prefs", ""));
        for (final String name : contacts.isEmpty() ? new String[0] : contacts.split(",")) {
            final ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.DISPLAY_NAME, name.trim());
            typist.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
        }
        if (!subtype.isEmpty()) {
            System.out.println(typist.subtype(subtype) ? "the system switched to " + subtype
                    + " (space bar: " + spaceBar() + ")" : "method.xml has no subtype " + subtype);
        }
        // -Duserdict="on my way=omw,...": rows of the personal dictionary in the keyboard's
        // locale, as its screen adds them.
        for (final String row : System.getProperty("userdict", "").split(",")) {
            final String[] kv = row.split("=", 2);
            if (kv.length < 2) continue;
            UserDictionary.Words.addWord(typist.app, kv[0].trim(), 250, kv[1].trim(),
                    RichInputMethodManager.getInstance().getCurrentSubtypeLocale());
        }
        // -Dbroadcast=UPDATE_NOW: a pack's data changes in place (no package broadcast), then
        // another program sends the dictionary-pack action to this app.
        final String broadcast = System.getProperty("broadcast", "");
        for (final String pack : System.getProperty("pack", "").split(",")) {
            if (pack.isEmpty()) continue;
            typist.installPack(pack, broadcast.isEmpty());
            typist.nextField();
            System.out.println("installed the language pack " + pack + "; at the next field "
                    + said());
        }
        if (!broadcast.isEmpty()) {
            typist.app.sendBroadcast(new Intent(typist.app.getPackageName() + ".dictionarypack."
                    + broadcast).setPackage(typist.app.getPackageName()));
            typist.idle(100);
            typist.nextField();
            System.out.println("sent " + broadcast + "; at the next field " + said());
        }
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        System.out.println("LatinIME is up on an editor field (" + field + "): keyboard "
                + keyboard.mOccupiedWidth + "x" + keyboard.mOccupiedHeight + " px, "
                + keyboard.getSortedKeys().size() + " keys; "
                + (swipe ? "swiping" : "tapping") + " \"" + text + "\"");
        notice(typist, System.getProperty("notice", ""));
        if (swipe || text.contains("{swipe ")) {
            // The first stroke needs the swipe lexicon, which loads in the background.
            Typist.awaitLexicon();
            System.out.println("swipe lexicon: " + TorroLia.oursLexiconStatus());
        }
        final Matcher actions = Pattern.compile("\\{([^}]*)\\}").matcher(text);
        int at = 0;
        while (actions.find()) {
            type(typist, text.substring(at, actions.start()), swipe);
            final String done = act(typist, actions.group(1).trim());
            System.out.printf("%-12s editor: \"%s\"   strip: %s%n", "{" + actions.group(1) + "}",
                    shown(typist), typist.strip());
            if (!done.isEmpty()) System.out.println("  (" + done + ")");
            at = actions.end();
        }
        type(typist, text.substring(at), swipe);
        System.out.println("editor: \"" + shown(typist) + "\"");
        final String spell = System.getProperty("spell", "");
        if (!spell.isEmpty()) spell(spell.split(","));
        if (!screen.isEmpty()) {
            final Activity activity = typist.screen(screenClass(screen));
            final ArrayList<TextView> texts = new ArrayList<>();
            Typist.texts(activity.getWindow().getDecorView(), texts);
            System.out.println(screen + " shows:");
            for (final TextView view : texts) {
                if (view.getText().length() > 0) System.out.println("  " + view.getText());
            }
            if (!png.isEmpty()) {
                Typist.png(activity.getWindow().getDecorView(), png);
                System.out.println("saved the screen as " + png);
            }
        } else if (!png.isEmpty()) {
            typist.png(png);
            System.out.println("saved the keyboard as " + png);
        }
        typist.close();
    }

    /** Types text word by word (tapped, or a stroke a word with -Dswipe), printing as it goes. */
    private static void type(final Typist typist, final String text, final boolean swipe)
            throws InterruptedException {
        final Matcher m = Pattern.compile("([\\p{L}']*)([^\\p{L}']*)").matcher(text);
        while (m.find() && m.end() > m.start()) {
            final String word = m.group(1);
            if (!word.isEmpty()) {
                final String missing = swipe && word.length() > 1
                        ? (typist.swipe(word) ? "" : word) : typist.type(word);
                System.out.printf("%-12s strip: %s%s%n", word, typist.strip(), pairLabel());
                if (!missing.isEmpty()) System.out.println("  (no key for \"" + missing + "\")");
            }
            if (!m.group(2).isEmpty()) {
                final String missing = typist.type(m.group(2));
                System.out.printf("%-12s editor: \"%s\"   strip: %s%s%n", "", shown(typist),
                        typist.strip(), pairLabel());
                if (!missing.isEmpty()) System.out.println("  (no key for \"" + missing + "\")");
            }
        }
    }

    /** Does one action as a user would; returns a note on what happened, or "". */
    private static String act(final Typist typist, final String action)
            throws InterruptedException {
        final String[] a = action.split(" ");
        final String arg = action.contains(" ") ? action.substring(action.indexOf(' ') + 1) : "";
        switch (a[0]) {
        case "del":
            if (a.length > 1) {
                typist.holdDelete(Integer.parseInt(a[1]));
            } else {
                typist.tap(typist.find("del"));
            }
            return "";
        case "shift":
        case "emoji":
        case "symbols":
            typist.tap(typist.find(a[0]));
            return "";
        case "pick":
        case "hold":
            if (arg.equals("space")) {
                final int before = PickerShadow.sShown;
                typist.hold(typist.find("space"), 1000);
                return PickerShadow.sShown > before ? "the system's input-method picker opened"
                        : "no picker opened";
            }
            return typist.slot(Integer.parseInt(arg), a[0].equals("hold")) ? ""
                    : "strip entry " + arg + " is empty";
        case "panel":
            // The strip's panel, else the emoji panel.
            final ArrayList<TextView> shown = new ArrayList<>();
            Typist.texts(typist.inputView, shown);
            for (final TextView view : shown) {
                if (view.getText().toString().equals(arg) && view.performClick()) {
                    typist.idle(150);
                    return "";
                }
            }
            return "no panel entry \"" + arg + "\"";
        case "cursor":
            typist.select(Integer.parseInt(arg), Integer.parseInt(arg));
            return "";
        case "select":
            typist.select(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            return "";
        case "slide":
            if (!a[1].equals("space")) {
                typist.press(Typist.keyNamed(a[1]), Typist.keyNamed(a[2]));
                return "";
            }
            typist.slideSpace(Integer.parseInt(a[2]));
            return "";
        case "tap":
            final Key key = typist.find(a[1]);
            if (key == null) return "no key " + a[1];
            typist.tap(key, Float.parseFloat(a[2]), Float.parseFloat(a[3]));
            return "";
        case "stroke":
            typist.stroke(Typist.keyNamed(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
            return "";
        case "swipe":
            if (a.length == 3) {
                return typist.swipe(a[1], Float.parseFloat(a[2])) ? "" : "no keys for \"" + a[1] + "\"";
            }
            return typist.swipe(arg) ? "" : "no keys for \"" + arg + "\"";
        default:
            return "unknown action";
        }
    }

    /** What the keyboard said last (its latest toast). */
    private static String said() {
        return ShadowToast.getTextOfLatestToast() == null ? "nothing was said"
                : "the keyboard said \"" + ShadowToast.getTextOfLatestToast() + "\"";
    }

    private static String spaceBar() {
        return KeyboardSwitcher.getInstance().getKeyboardView().spaceLabel();
    }

    /** The space bar's language while two languages share the keyboard, else nothing. */
    private static String pairLabel() {
        return Languages.active() ? "   space bar: " + spaceBar() : "";
    }

    /** Asks the spell checker, in the keyboard's language, as another app's text field would. */
    private static void spell(final String[] words) throws Exception {
        final String locale = RichInputMethodManager.getInstance().getCurrentSubtype()
                .getRawSubtype().getLocale();
        final SuggestionsInfo[] answers = SpellAsk.ask(locale, words);
        System.out.println("spell checker, a session for " + locale + ":");
        for (int i = 0; i < words.length; i++) {
            final int attrs = answers[i].getSuggestionsAttributes();
            final StringBuilder said = new StringBuilder();
            for (int k = 0; k < answers[i].getSuggestionsCount(); k++) {
                said.append(k == 0 ? ", suggests " : ", ").append(answers[i].getSuggestionAt(k));
            }
            System.out.println("  " + words[i] + ": "
                    + ((attrs & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) != 0
                            ? "in the dictionary" : "looks like a typo")
                    + ((attrs & SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS) != 0
                            ? " (a recommended fix)" : "") + said);
        }
    }

    /** The editor's text, with | at the cursor before the end, or [ ] around a selection. */
    private static String shown(final Typist typist) {
        final String text = typist.text();
        final int start = typist.field.getSelectionStart();
        final int end = typist.field.getSelectionEnd();
        if (start == end) return start >= text.length() ? text : text.substring(0, start) + "|"
                + text.substring(start);
        return text.substring(0, start) + "[" + text.substring(start, end) + "]"
                + text.substring(end);
    }

    private static int inputType(final String field) {
        switch (field) {
        case "email": return TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        case "uri": return TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        case "password": return TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        case "name": return TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        case "nosuggest": return TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        case "number": return InputType.TYPE_CLASS_NUMBER;
        default: return TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    @SuppressWarnings("unchecked")
    /**
     * The notice offering learning, when it stands over the keyboard: its title and buttons;
     * -Dnotice="No thanks" or "Turn on" answers it, and a second field shows whether it comes back.
     */
    private static void notice(final Typist typist, final String answer) {
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!(dialog instanceof android.app.AlertDialog) || !dialog.isShowing()) return;
        final android.app.AlertDialog notice = (android.app.AlertDialog) dialog;
        System.out.println("notice over the keyboard: \"" + shadowOf(notice).getTitle()
                + "\" [Turn on] [No thanks]");
        if (answer.isEmpty()) return;
        notice.getButton(answer.equals("Turn on") ? android.app.AlertDialog.BUTTON_POSITIVE
                : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        typist.idle(150);
        final android.content.Intent started = shadowOf(typist.app).getNextStartedActivity();
        if (started != null) {
            final Activity screen = org.robolectric.Robolectric.buildActivity(
                    SettingsActivity.class, started).setup().get();
            final String[] asked = shadowOf(screen).getLastRequestedPermission() == null
                    ? new String[0] : shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            System.out.println("the keyboard started " + screen.getClass().getSimpleName()
                    + ", which asked for " + String.join(", ", asked) + "; the user allows it");
            shadowOf(typist.app).grantPermissions(asked);
        }
        typist.ime.onStartInputView(typist.ime.getCurrentInputEditorInfo(), true);
        typist.idle(150);
        System.out.println("answered \"" + answer + "\"; at the next field the notice "
                + (org.robolectric.shadows.ShadowDialog.getLatestDialog() == notice
                        ? "is not offered again" : "is offered again"));
    }

    private static Class<? extends Activity> screenClass(final String name) throws Exception {
        try {
            return (Class<? extends Activity>) Class.forName(
                    "com.android.inputmethod.latin.ours." + name);
        } catch (ClassNotFoundException e) {
            return (Class<? extends Activity>) Class.forName(
                    "com.android.inputmethod.latin.settings." + name);
        }
    }
}
