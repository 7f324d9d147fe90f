package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardView;
import com.android.inputmethod.latin.ours.OursCe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        mUserDictionary = Robolectric.setupContentProvider(UserDictionaryProvider.class,
                UserDictionary.AUTHORITY);
        mContacts = Robolectric.setupContentProvider(ContactsProvider.class,
                ContactsContract.AUTHORITY);
        // The user is unlocked: the first unlock, which OursApp started, is handled by now.
        OursCe.ensure(app);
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

    /** Touches the key's centre: down, then up a moment later. */
    void tap(final Key key) {
        final float x = key.getX() + key.getWidth() / 2f;
        final float y = key.getY() + key.getHeight() / 2f;
        final long down = mClock;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 60, MotionEvent.ACTION_UP, x, y);
        idle(150);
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
            final Key key = keyFor(c);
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
        final ArrayList<float[]> points = new ArrayList<>();
        for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
            final Key key = keyFor(word.codePointAt(i));
            if (key == null || !Character.isLetter(key.getCode())) return false;
            final float x = key.getX() + key.getWidth() / 2f;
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
        final String before = text();
        final long down = mClock;
        for (int i = 0; i < points.size(); i++) {
            touch(down, down + 10L * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    points.get(i)[0], points.get(i)[1]);
        }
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

    void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        mClock = SystemClock.uptimeMillis();
    }

    String text() {
        return field.getText().toString();
    }

    /** The strip's slots, left to right, as shown. */
    List<TextView> stripSlots() {
        final ViewGroup strip = (ViewGroup) ((ViewGroup) inputView).getChildAt(0);
        final ArrayList<TextView> slots = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) slots.add((TextView) strip.getChildAt(i));
        return slots;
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

    /** Closes the stand-in providers. */
    void close() {
        mUserDictionary.shutdown();
        mContacts.shutdown();
    }

    /** Saves the input view as a PNG (real pixels under @GraphicsMode(NATIVE)). */
    void png(final String path) throws IOException {
        layout();
        final Bitmap bitmap = Bitmap.createBitmap(inputView.getWidth(), inputView.getHeight(),
                Bitmap.Config.ARGB_8888);
        inputView.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
