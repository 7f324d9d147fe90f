package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.TextView;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardView;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.SlideKeys;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.suggestions.SuggestionStripView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ContactsProvider;
import stubs.UserDictionaryProvider;

/**
 * Runs the keyboard as the system would under Robolectric: LatinIME started on an editor field,
 * its input view laid out, and its keys touched with MotionEvents where a finger would touch them.
 * Shared by the tests and the start driver.
 */
final class Typist {
    final Application app = RuntimeEnvironment.getApplication();
    final LatinIME ime;
    final EditText field;
    final View inputView;
    private final UserDictionaryProvider mUserDictionary;
    private final ContactsProvider mContacts;
    private long mClock = SystemClock.uptimeMillis();

    /** @param inputType the field's input type */
    Typist(final int inputType) throws Exception {
        this(inputType, "");
    }

    /**
     * @param prefs settings written before the start, "key=value,...": true and false as
     *     switches, other values as text; the personal ones go where the settings screen puts them
     */
    Typist(final int inputType, final String prefs) throws Exception {
        mUserDictionary = Robolectric.setupContentProvider(UserDictionaryProvider.class,
                UserDictionary.AUTHORITY);
        mContacts = Robolectric.setupContentProvider(ContactsProvider.class,
                ContactsContract.AUTHORITY);
        // The user is unlocked: the first unlock, which OursApp started, is handled by now.
        OursCe.ensure(app);
        final SharedPreferences.Editor editor =
                OursCe.personal(PreferenceManager.getDefaultSharedPreferences(app)).edit();
        for (final String pref : prefs.split(",")) {
            final String[] kv = pref.split("=", 2);
            if (kv.length < 2) continue;
            // "file/key": a key of that prefs file (e.g. a screen's own state).
            final int slash = kv[0].indexOf('/');
            final SharedPreferences.Editor to = slash < 0 ? editor : app.getSharedPreferences(
                    kv[0].substring(0, slash), Context.MODE_PRIVATE).edit();
            final String key = kv[0].substring(slash + 1);
            if (kv[1].equals("true") || kv[1].equals("false")) {
                to.putBoolean(key, Boolean.parseBoolean(kv[1]));
            } else {
                to.putString(key, kv[1]);
            }
            if (to != editor) to.commit();
        }
        editor.commit();
        RichInputMethodManagerTest.register(app);
        ime = Robolectric.setupService(LatinIME.class);
        field = new EditText(app);
        field.setInputType(inputType);
        final EditorInfo editorInfo = new EditorInfo();
        final InputConnection ic = field.onCreateInputConnection(editorInfo);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, editorInfo),
                ClassParameter.from(boolean.class, false));
        inputView = ime.onCreateInputView();
        ime.setInputView(inputView);
        ime.onStartInputView(editorInfo, false);
        // The system shows the keyboard's window after the view has started.
        final android.view.Window window = ime.getWindow().getWindow();
        window.getAttributes().token = new android.os.Binder();
        app.getSystemService(android.view.WindowManager.class).addView(window.getDecorView(),
                window.getAttributes());
        layout();
        idle(200);
    }

    /** Lays the input view out across the screen, as the window would. */
    private void layout() {
        final int width = app.getResources().getDisplayMetrics().widthPixels;
        inputView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inputView.layout(0, 0, inputView.getMeasuredWidth(), inputView.getMeasuredHeight());
    }

    private static Keyboard keyboard() {
        return KeyboardSwitcher.getInstance().getKeyboard();
    }

    private static KeyboardView keyboardView() {
        return KeyboardSwitcher.getInstance().getKeyboardView();
    }

    /** The key that types c (its lower case), or null. */
    static Key keyFor(final int c) {
        return keyboard().getKey(c == '\n' ? 10 : Character.toLowerCase(c));
    }

    /** The key with this label or name (del, shift, space, emoji, enter, symbols), or null. */
    static Key keyNamed(final String name) {
        final int code;
        switch (name) {
        case "del": code = -5; break;
        case "shift": code = -1; break;
        case "space": code = 32; break;
        case "emoji": code = -11; break;
        case "enter": code = 10; break;
        case "symbols": code = Keyboard.CODE_SYMBOLS; break;
        default: code = Character.toLowerCase(name.codePointAt(0));
        }
        return keyboard().getKey(code);
    }

    /** The named key, going to the other page for it when this one has none. */
    Key find(final String name) {
        final Key key = keyNamed(name);
        if (key != null || keyboard().getKey(Keyboard.CODE_SYMBOLS) == null) return key;
        tap(keyboard().getKey(Keyboard.CODE_SYMBOLS));
        return keyNamed(name);
    }

    /** Touches the key's centre: down, then up a moment later. */
    void tap(final Key key) {
        tap(key, 0, 0);
    }

    /** Touches the key at an offset from its centre, in key widths and heights. */
    void tap(final Key key, final float dx, final float dy) {
        final float x = key.getX() + key.getWidth() * (0.5f + dx);
        final float y = key.getY() + key.getHeight() * (0.5f + dy);
        final long down = mClock;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 60, MotionEvent.ACTION_UP, x, y);
        idle(150);
    }

    /** Holds the key's centre down for ms, then lifts. */
    void hold(final Key key, final long ms) {
        final float x = key.getX() + key.getWidth() / 2f;
        final float y = key.getY() + key.getHeight() / 2f;
        final long down = mClock;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        idle(ms);
        touch(down, mClock, MotionEvent.ACTION_UP, x, y);
        idle(150);
    }

    /** Presses one key's centre, slides to another's and lifts there. */
    void press(final Key from, final Key to) {
        final float x = from.getX() + from.getWidth() / 2f;
        final float y = from.getY() + from.getHeight() / 2f;
        final float dx = to.getX() + to.getWidth() / 2f - x;
        final float dy = to.getY() + to.getHeight() / 2f - y;
        final long down = mClock;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int s = 1; s <= 5; s++) {
            touch(down, down + 20L * s, MotionEvent.ACTION_MOVE, x + dx * s / 5, y + dy * s / 5);
        }
        touch(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(150);
    }

    /** Holds delete down until it has repeated n times. */
    void holdDelete(final int n) {
        hold(keyboard().getKey(-5), 400 + 50L * (n - 1) + 10);
    }

    /**
     * Presses space and slides the finger sideways, as far as a cursor move of n characters takes
     * (SlideKeys' start and step), left for a negative n. The finger starts at the far end of the
     * bar, so that it is still on space when the slide starts.
     */
    void slideSpace(final int n) {
        final Key space = keyboard().getKey(32);
        final int w = space.getWidth();
        final int sign = n < 0 ? -1 : 1;
        final int x = space.getX() + (n < 0 ? w - 2 : 1);
        final int y = space.getY() + space.getHeight() / 2;
        // The slide starts (one character) at the start distance; each step after is one more,
        // counted from there, so the finger stops a pixel to the right of the last step's mark.
        final int start = x + sign * (int) Math.ceil(w * SlideKeys.CURSOR_SLIDE_START_RATIO_TO_KEY_WIDTH);
        final int end = start + sign * Math.round(w * SlideKeys.CURSOR_STEP_RATIO_TO_KEY_WIDTH
                * (Math.abs(n) - 1)) + 1;
        final long down = mClock;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int s = 1; s <= 5; s++) {
            touch(down, down + 20L * s, MotionEvent.ACTION_MOVE, x + (start - x) * s / 5f, y);
        }
        for (int s = 1; s <= 5; s++) {
            touch(down, down + 100 + 20L * s, MotionEvent.ACTION_MOVE, start + (end - start) * s / 5f, y);
        }
        touch(down, down + 220, MotionEvent.ACTION_UP, end, y);
        idle(150);
    }

    /** A stroke from the key's centre to an offset from it in its widths and heights (it may
     *  leave the keys), then a moment for what it does. */
    void stroke(final Key from, final float dx, final float dy) throws InterruptedException {
        final float x = from.getX() + from.getWidth() / 2f;
        final float y = from.getY() + from.getHeight() / 2f;
        final long down = mClock;
        for (int s = 0; s <= 9; s++) {
            final int at = Math.min(s, 8);
            touch(down, down + 10L * s, s == 0 ? MotionEvent.ACTION_DOWN
                    : s == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x + dx * from.getWidth() * at / 8, y + dy * from.getHeight() * at / 8);
        }
        for (int waited = 0; waited < 500; waited += 50) {
            Thread.sleep(50);
            idle(0);
        }
        idle(150);
    }

    /** The user puts the selection in the field; the editor tells the keyboard. */
    void select(final int start, final int end) {
        final int oldStart = field.getSelectionStart();
        final int oldEnd = field.getSelectionEnd();
        field.setSelection(Math.min(start, text().length()), Math.min(end, text().length()));
        ime.onUpdateSelection(oldStart, oldEnd, field.getSelectionStart(), field.getSelectionEnd(),
                BaseInputConnection.getComposingSpanStart(field.getText()),
                BaseInputConnection.getComposingSpanEnd(field.getText()));
        idle(150);
    }

    /** The system switches to the subtype of method.xml with this locale (as its picker does). */
    boolean subtype(final String locale) {
        final InputMethodManager imm =
                (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        final InputMethodInfo info = imm.getInputMethodList().get(0);
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            final InputMethodSubtype subtype = info.getSubtypeAt(i);
            // "en_US:OursSecondLanguage=de" names a subtype by its locale and an extra value.
            final String[] named = locale.split(":", 2);
            if (!subtype.getLocale().equals(named[0]) || named.length > 1
                    && !subtype.getExtraValue().contains(named[1])) continue;
            shadowOf(imm).setCurrentInputMethodSubtype(subtype);
            ime.onCurrentInputMethodSubtypeChanged(subtype);
            layout();
            idle(200);
            return true;
        }
        return false;
    }

    /**
     * Types text key by key, as a user would: a capital takes a shift first unless the keyboard
     * is shifted already (at a sentence start). A character without a key is left out; the
     * return value lists those.
     */
    String type(final String text) {
        final StringBuilder missing = new StringBuilder();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            final int c = text.codePointAt(i);
            Key key = keyFor(c);
            if (key == null && keyboard().getKey(Keyboard.CODE_SYMBOLS) != null) {
                // The other page may have it.
                tap(keyboard().getKey(Keyboard.CODE_SYMBOLS));
                key = keyFor(c);
                if (key == null) tap(keyboard().getKey(Keyboard.CODE_SYMBOLS));
            }
            if (key == null) {
                missing.appendCodePoint(c);
                continue;
            }
            if (Character.isUpperCase(c) && !KeyboardSwitcher.getInstance().isShifted()) {
                tap(keyboard().getKey(-1));
            }
            tap(key);
        }
        return missing.toString();
    }

    /**
     * Draws a word as one stroke through its letters' key centres, then waits for its decoding.
     * False when a letter has no key.
     */
    boolean swipe(final String word) throws InterruptedException {
        return swipe(word, 0);
    }

    /** The same, the stroke starting startDx key widths beside the first letter's centre. */
    boolean swipe(final String word, final float startDx) throws InterruptedException {
        if (!keyboard().mId.isAlphabetKeyboard()) tap(keyboard().getKey(Keyboard.CODE_SYMBOLS));
        final ArrayList<float[]> points = new ArrayList<>();
        for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
            final Key key = keyFor(word.codePointAt(i));
            if (key == null || !Character.isLetter(key.getCode())) return false;
            final float x = key.getX() + key.getWidth() * (points.isEmpty() ? 0.5f + startDx : 0.5f);
            final float y = key.getY() + key.getHeight() / 2f;
            if (!points.isEmpty()) {
                final float[] from = points.get(points.size() - 1);
                for (int s = 1; s < 8; s++) {
                    points.add(new float[] {from[0] + (x - from[0]) * s / 8,
                            from[1] + (y - from[1]) * s / 8});
                }
            }
            points.add(new float[] {x, y});
        }
        final long down = mClock;
        for (int i = 0; i < points.size(); i++) {
            touch(down, down + 10L * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    points.get(i)[0], points.get(i)[1]);
        }
        // The word before is committed as the stroke ends; the stroke's own word comes later.
        final String before = text();
        // The stroke is decoded off the main thread; its word then comes through the looper.
        for (int waited = 0; waited < 5000 && text().equals(before); waited += 50) {
            Thread.sleep(50);
            idle(0);
        }
        idle(150);
        return true;
    }

    private void touch(final long down, final long at, final int action, final float x,
            final float y) {
        final MotionEvent me = MotionEvent.obtain(down, at, action, x, y, 0);
        keyboardView().dispatchTouchEvent(me);
        me.recycle();
    }

    /** Waits (up to ten seconds) while the swipe lexicon loads in the background. */
    static void awaitLexicon() throws InterruptedException {
        for (int i = 0; i < 200 && TorroLia.oursLexiconStatus().contains("loading"); i++) {
            Thread.sleep(50);
        }
    }

    void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        mClock = SystemClock.uptimeMillis();
    }

    String text() {
        return field.getText().toString();
    }

    /** The strip's slots, left to right, as shown (a word's panel, when one shows). */
    List<TextView> stripSlots() {
        View strip = inputView;
        while (!(strip instanceof SuggestionStripView)) strip = ((ViewGroup) strip).getChildAt(0);
        final ArrayList<TextView> slots = new ArrayList<>();
        texts(strip, slots);
        return slots;
    }

    /** The visible texts below the view, in order. */
    static void texts(final View view, final List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The strip's words, as shown: the ones in bold marked with asterisks. */
    String strip() {
        final StringBuilder sb = new StringBuilder();
        for (final TextView slot : stripSlots()) {
            if (slot.getText().length() == 0) continue;
            final boolean bold = slot.getTypeface() != null && slot.getTypeface().isBold();
            sb.append(sb.length() == 0 ? "" : " | ").append(bold ? "*" : "")
                    .append(slot.getText()).append(bold ? "*" : "");
        }
        return sb.toString();
    }

    /** Taps the strip's slot showing the word; false when none shows it. */
    boolean pick(final String word) {
        for (final TextView slot : stripSlots()) {
            if (slot.getText().toString().equals(word)) {
                slot.performClick();
                idle(150);
                return true;
            }
        }
        return false;
    }

    /** Taps (or holds, for a long press) the strip's n-th slot, from 1; false when it is empty. */
    boolean slot(final int n, final boolean hold) {
        final List<TextView> slots = stripSlots();
        if (n < 1 || n > slots.size() || slots.get(n - 1).getText().length() == 0) return false;
        if (hold) slots.get(n - 1).performLongClick(); else slots.get(n - 1).performClick();
        idle(150);
        return true;
    }

    /** Starts the activity, lays it out on the screen and idles; its texts then show. */
    Activity screen(final Class<? extends Activity> activity) {
        final Activity a = Robolectric.buildActivity(activity).setup().get();
        final View decor = a.getWindow().getDecorView();
        final int width = app.getResources().getDisplayMetrics().widthPixels;
        final int height = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        idle(200);
        return a;
    }

    /**
     * Installs a language pack as a store would: a package signed like the keyboard, then (when
     * announced) the system's package-added broadcast.
     */
    void installPack(final String pkg, final boolean announced) throws IOException {
        final PackageInfo own = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        if (own.signatures == null) own.signatures = new Signature[] {new Signature("01")};
        final File apk = File.createTempFile("pack", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/langdata/pack.txt"));
        }
        final PackageInfo pack = new PackageInfo();
        pack.packageName = pkg;
        pack.versionCode = Integer.MAX_VALUE;
        pack.signatures = own.signatures;
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pkg;
        pack.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pack);
        if (announced) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.fromParts("package", pkg, null)));
        }
        idle(100);
    }

    /** The user goes to another field: the keyboard starts on it. */
    void nextField() {
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.inputType = field.getInputType();
        ime.onFinishInput();
        ime.onStartInputView(editorInfo, false);
        idle(200);
    }

    /** Closes the stand-in providers. */
    void close() {
        mUserDictionary.shutdown();
        mContacts.shutdown();
    }

    /** Saves the input view as a PNG (real pixels under @GraphicsMode(NATIVE)). */
    void png(final String path) throws IOException {
        layout();
        png(inputView, path);
    }

    /** Saves the view as a PNG. */
    static void png(final View view, final String path) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
