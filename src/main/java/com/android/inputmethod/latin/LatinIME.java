package com.android.inputmethod.latin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.keyboard.EmojiPanel;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardView;
import com.android.inputmethod.keyboard.PointerTracker;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.inputlogic.InputLogic;
import com.android.inputmethod.latin.ours.AddOns;
import com.android.inputmethod.latin.ours.Alternatives;
import com.android.inputmethod.latin.ours.Conversion;
import com.android.inputmethod.latin.ours.EmojiSearch;
import com.android.inputmethod.latin.ours.EmojiSuggest;
import com.android.inputmethod.latin.ours.FullNameCaps;
import com.android.inputmethod.latin.ours.LangData;
import com.android.inputmethod.latin.ours.LangTap;
import com.android.inputmethod.latin.ours.MyWords;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.LanguagesDicts;
import com.android.inputmethod.latin.ours.NextWord;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.OursNotice;
import com.android.inputmethod.latin.ours.Personalisation;
import com.android.inputmethod.latin.ours.Privacy;
import com.android.inputmethod.latin.ours.TorleMex;
import com.android.inputmethod.latin.ours.StripDelay;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.ours.Why;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsActivity;
import com.android.inputmethod.latin.settings.SettingsValues;
import com.android.inputmethod.latin.suggestions.SuggestionStripView;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import dravilio.ChatWords;
import dravilio.UkSpelling;

/**
 * The input method service: shows the suggestion strip over the keyboard view, and hands key
 * presses, gesture strokes and strip picks to {@link InputLogic}.
 */
public class LatinIME extends InputMethodService
        implements PointerTracker.Listener, SuggestionStripView.Listener, EmojiPanel.Listener {
    /** Personal pref: the user said "No thanks" to the notice that offers learning. */
    static final String PREF_NOTICE_DECLINED = "pref_ours_notice_declined";

    private final Settings mSettings = Settings.getInstance();
    private final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();
    private final DictionaryFacilitator mDictionaryFacilitator = new DictionaryFacilitator();
    final UIHandler mHandler = new UIHandler(this);
    private InputLogic mInputLogic;
    private SuggestionStripView mStrip;
    private View mInputView;
    /** The notice offering learning, while it shows. */
    AlertDialog mNotice;
    private EmojiPanel mEmojiPanel;

    /** Runs the strip updates on the main thread, a little after the input that asked for them. */
    public static class UIHandler extends Handler {
        private static final int MSG_UPDATE_SUGGESTION_STRIP = 0;
        private static final int DELAY_UPDATE_SUGGESTION_STRIP_MS = 100;
        /** The delay once recent strip updates have been fast ({@link StripDelay}). */
        private static final int FAST_DELAY_UPDATE_SUGGESTION_STRIP_MS = 30;

        private final LatinIME mLatinIME;

        UIHandler(final LatinIME latinIME) {
            super(Looper.getMainLooper());
            mLatinIME = latinIME;
        }

        /** @param inputStyle 1 typing, 3 a gesture */
        public void postUpdateSuggestionStrip(final int inputStyle) {
            removeMessages(MSG_UPDATE_SUGGESTION_STRIP);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_SUGGESTION_STRIP, inputStyle, 0),
                    StripDelay.delay(DELAY_UPDATE_SUGGESTION_STRIP_MS));
        }

        public boolean hasPendingUpdateSuggestions() {
            return hasMessages(MSG_UPDATE_SUGGESTION_STRIP);
        }

        public void cancelUpdateSuggestionStrip() {
            removeMessages(MSG_UPDATE_SUGGESTION_STRIP);
        }

        @Override
        public void handleMessage(final Message msg) {
            final SettingsValues settingsValues = mLatinIME.mSettings.getCurrent();
            if (msg.what == MSG_UPDATE_SUGGESTION_STRIP && settingsValues != null) {
                final long start = SystemClock.uptimeMillis();
                mLatinIME.mInputLogic.performUpdateSuggestionStripSync(settingsValues, msg.arg1);
                StripDelay.took(SystemClock.uptimeMillis() - start);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.startLearning(this);
        RichInputMethodManager.init(this);
        LangTap.init(this);
        TorleMex.init(this);
        NextWord.init(this);
        EmojiSuggest.init(this);
        LangData.packLanguages(this);
        FullNameCaps.init(this);
        StripDelay.FAST_DELAY = UIHandler.FAST_DELAY_UPDATE_SUGGESTION_STRIP_MS;
        try (InputStream in = LangData.open(this, "spelling/chat-en.tsv")) {
            ChatWords.load(in);
        } catch (Exception e) {
            // No English chat words: their lanes stay empty.
        }
        try (InputStream in = LangData.open(this, "spelling/uk-us-en.tsv")) {
            UkSpelling.load(in);
        } catch (Exception e) {
            // No UK spellings: UK-first locales keep the words as they are.
        }
        mInputLogic = new InputLogic(this, mDictionaryFacilitator);
        Alternatives.watchScreen(this);
    }

    @Override
    public void onDestroy() {
        mDictionaryFacilitator.closeDictionaries();
        super.onDestroy();
    }

    /** The strip over the keys or the emoji panel; the emoji search's strip can cover the strip. */
    @Override
    public View onCreateInputView() {
        final LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        mStrip = new SuggestionStripView(this, this);
        final KeyboardView keyboardView = new KeyboardView(this, this);
        mKeyboardSwitcher.setKeyboardView(keyboardView);
        view.addView(mStrip);
        view.addView(keyboardView);
        mEmojiPanel = new EmojiPanel(this, this);
        mEmojiPanel.setVisibility(View.GONE);
        view.addView(mEmojiPanel);
        final FrameLayout frame = new FrameLayout(this);
        frame.addView(view);
        EmojiSearch.attach(frame, mStrip, keyboardView);
        mInputView = frame;
        return frame;
    }

    @Override
    public void onStartInput(final EditorInfo editorInfo, final boolean restarting) {
        // Every per-field flag is settled here, before anything reads it.
        Privacy.onStartInput(editorInfo);
        super.onStartInput(editorInfo, restarting);
        mInputLogic.startInput(editorInfo);
    }

    @Override
    public void onStartInputView(final EditorInfo editorInfo, final boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        mSettings.loadSettings(this, new InputAttributes(editorInfo));
        final SettingsValues settingsValues = mSettings.getCurrent();
        loadKeyboardAndDictionaries(settingsValues);
        PointerTracker.setGestureOff(!settingsValues.mGestureInputEnabled ? "setting"
                : settingsValues.mInputAttributes.mIsPasswordField ? "password field" : null);
        AddOns.onKeyboardShown(this);
        // It waits for the first unlock, so it is tried again at each field.
        TorleMex.init(this);
        updateShiftState();
        mHandler.postUpdateSuggestionStrip(1);
        offerLearning();
    }

    /**
     * At a field where learning could be on, the notice offers it once, over the keyboard; a
     * "No thanks" is kept so that it is not offered again.
     */
    private void offerLearning() {
        final SharedPreferences personal = OursCe.personalPrefs();
        if (!Personalisation.offerOn() || personal == null || mInputView == null
                || personal.getBoolean(PREF_NOTICE_DECLINED, false)
                || mNotice != null && mNotice.isShowing()) {
            return;
        }
        if (mInputView.getWindowToken() == null) {
            mInputView.post(this::offerLearning);
            return;
        }
        final boolean contacts = checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED;
        // "Turn on" asks for the contacts through the settings screen: a keyboard has no activity.
        mNotice = OursNotice.dialog(this, contacts, !contacts ? null
                : () -> startActivity(new Intent(this, SettingsActivity.class)
                        .putExtra(SettingsActivity.ASK_CONTACTS, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)),
                () -> personal.edit().putBoolean(PREF_NOTICE_DECLINED, true).apply());
        // An input method has no activity: the dialog is attached to the keyboard's window.
        final Window window = mNotice.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = mInputView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mNotice.show();
    }

    /** The current subtype's keyboard and dictionaries. */
    private void loadKeyboardAndDictionaries(final SettingsValues settingsValues) {
        Locale locale = RichInputMethodManager.getInstance().getCurrentSubtypeLocale();
        if (locale == null) locale = Locale.US;
        showEmojiPanel(false);
        // Before the keyboard is built: the subtype's conversion decides its keys.
        final RichInputMethodSubtype subtype =
                RichInputMethodManager.getInstance().getCurrentSubtype();
        Conversion.onStart(this, subtype == null ? null : subtype.getRawSubtype(),
                getCurrentInputEditorInfo());
        if (getCurrentInputConnection() != null) {
            Conversion.seed(getCurrentInputConnection().getTextBeforeCursor(8, 0));
        }
        // The strip is the conversion's from here: nothing of the last language stays on it.
        if (Conversion.on()) setSuggestions(null);
        mKeyboardSwitcher.loadKeyboard(this, settingsValues);
        mDictionaryFacilitator.resetDictionaries(this, locale);
        if (settingsValues.mGestureInputEnabled) TorroLia.prepareLexicon(locale);
    }

    /** The system switched the subtype (the user chose another language). */
    @Override
    public void onCurrentInputMethodSubtypeChanged(final InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
        RichInputMethodManager.getInstance().refreshSubtypeCaches();
        final SettingsValues settingsValues = mSettings.getCurrent();
        if (settingsValues == null) return;
        mInputLogic.finishInput();
        loadKeyboardAndDictionaries(settingsValues);
        updateShiftState();
        mHandler.postUpdateSuggestionStrip(1);
    }

    @Override
    public void onFinishInput() {
        EmojiSearch.stop();
        mInputLogic.finishInput();
        Conversion.clear();
        mDictionaryFacilitator.flushUserHistory();
        super.onFinishInput();
    }

    @Override
    public void onUpdateSelection(final int oldSelStart, final int oldSelEnd,
            final int newSelStart, final int newSelEnd, final int candidatesStart,
            final int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);
        if (mInputLogic.onUpdateSelection(newSelStart, newSelEnd)) {
            mHandler.postUpdateSuggestionStrip(1);
            updateShiftState();
        }
    }

    /**
     * A key of the keyboard view: shift and the symbols page's key are the keyboard's, the rest
     * goes to the input logic.
     */
    @Override
    public void onCodeInput(final int code, final int x, final int y) {
        onCodeInput(code, x, y, false);
    }

    @Override
    public void onRepeatKey(final int code, final int x, final int y) {
        onCodeInput(code, x, y, true);
    }

    private void onCodeInput(final int code, final int x, final int y, final boolean repeat) {
        final SettingsValues settingsValues = mSettings.getCurrent();
        if (settingsValues == null) return;
        final int shiftState = mKeyboardSwitcher.getShiftState();
        final Event event = code < 0
                ? Event.createSoftwareKeypressEvent(Event.NOT_A_CODE_POINT, code, x, y, repeat)
                : Event.createSoftwareKeypressEvent(shiftState != KeyboardSwitcher.SHIFT_NONE
                        ? Character.toUpperCase(code) : code, 0, x, y, repeat);
        // While the emoji search is open, the keys type its query.
        if (EmojiSearch.onEvent(event)) return;
        if (code == -1) {
            // Shift beside a letter of the word may have been meant for that letter.
            mInputLogic.onShiftKey(x, y);
            mKeyboardSwitcher.onShiftKey(SystemClock.uptimeMillis());
            return;
        }
        if (code == Keyboard.CODE_SYMBOLS) {
            mKeyboardSwitcher.onSymbolsKey();
            return;
        }
        if (code == -11) {
            // In a word, the emoji key's upper part may have been meant for the letter above it.
            final Key letter = mInputLogic.emojiSlip(x, y);
            if (letter != null) {
                onCodeInput(letter.getCode(), x, y, repeat);
                return;
            }
            showEmojiPanel(true);
            return;
        }
        mInputLogic.onCodeInput(settingsValues, event, shiftState, mHandler);
        if (Character.isLetter(code)) mKeyboardSwitcher.onLetter();
        updateShiftState();
    }

    @Override
    public void onGestureInput(final InputPointers stroke) {
        final SettingsValues settingsValues = mSettings.getCurrent();
        if (settingsValues == null) return;
        mInputLogic.onEndBatchInput(settingsValues, stroke, mKeyboardSwitcher.getShiftState(),
                mHandler);
        mKeyboardSwitcher.onLetter();
    }

    @Override
    public void pickSuggestionManually(final SuggestedWordInfo info) {
        final SettingsValues settingsValues = mSettings.getCurrent();
        if (settingsValues == null) return;
        mInputLogic.onPickSuggestionManually(settingsValues, info,
                mKeyboardSwitcher.getShiftState(), mHandler);
        updateShiftState();
    }

    /** A slide on space moves the cursor by that many characters. */
    @Override
    public void onMoveCursorBySlide(final int steps) {
        mInputLogic.onMoveCursorBySlide(steps);
        updateShiftState();
    }

    @Override
    public void onEndCursorSlide() {
        mHandler.postUpdateSuggestionStrip(1);
    }

    /** Text from the emoji panel or its search; while the search is open, its query. */
    @Override
    public void onTextInput(final String text) {
        if (EmojiSearch.onTextInput(text)) return;
        final SettingsValues settingsValues = mSettings.getCurrent();
        if (settingsValues == null) return;
        mInputLogic.onTextInput(settingsValues, text, mHandler);
        updateShiftState();
    }

    /** The emoji panel in place of the keys, or the keys again; the emoji search closes. */
    @Override
    public void showEmojiPanel(final boolean show) {
        EmojiSearch.stop();
        final KeyboardView keys = mKeyboardSwitcher.getKeyboardView();
        if (mEmojiPanel == null || keys == null) return;
        if (show && mKeyboardSwitcher.getKeyboard() != null) {
            mEmojiPanel.getLayoutParams().height = mKeyboardSwitcher.getKeyboard().mOccupiedHeight;
            mEmojiPanel.open();
        }
        mEmojiPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        keys.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /** Space held: the system's input-method picker, where the user switches the language. */
    @Override
    public void onLongPressSpace() {
        RichInputMethodManager.getInstance().getInputMethodManager().showInputMethodPicker();
    }

    /** A strip word held: its panel over the strip, with what can be done to the word. */
    @Override
    public void onLongPressSuggestion(final SuggestedWordInfo info) {
        final LinkedHashMap<String, Runnable> entries = new LinkedHashMap<>();
        if (Why.available()) {
            // What ranked the word (its why-tags), and "Wrong", which keeps the miss.
            entries.put(Why.text(info.mWord), null);
            entries.put(getString(R.string.ours_why_wrong), () -> {
                final SettingsValues settingsValues = mSettings.getCurrent();
                if (settingsValues != null) mInputLogic.oursWhyWrong(settingsValues, info.mWord);
            });
        }
        addStripPanelEntries(info, entries);
        if (mStrip != null) mStrip.showPanel(info.mWord, entries);
    }

    /**
     * The entries My words gives a strip entry's long-press panel, label to action: "Don't
     * suggest" while words can be blocked.
     */
    private void addStripPanelEntries(final SuggestedWordInfo info,
            final Map<String, Runnable> entries) {
        if (MyWords.allowed() && info != null && info.mWord != null && !info.mWord.isEmpty()) {
            entries.put(getString(R.string.ours_dont_suggest),
                    () -> mInputLogic.oursDontSuggest(info, mHandler));
        }
    }

    /** Puts the list on the strip. */
    public void setSuggestions(final SuggestedWords words) {
        if (mStrip != null) mStrip.setSuggestions(words);
        final KeyboardView view = mKeyboardSwitcher.getKeyboardView();
        final boolean labelChanged = LanguagesDicts.stripShown(words);
        if (view != null) view.setBarLocale(barLocale(words), labelChanged);
    }

    /** The language the bar shows for the word being typed (its list), null when none is. */
    private static Locale barLocale(final SuggestedWords words) {
        if (words == null || words.isEmpty() || words.isPrediction()) return null;
        final SuggestedWordInfo auto = words.mWillAutoCorrect && words.size() > 1
                ? words.getInfo(1) : null;
        return Languages.barLocale(auto == null || auto.mSourceDict == null ? null
                : auto.mSourceDict.mLocale, words.mTypedWordValid, Languages.typingLocale(
                RichInputMethodManager.getInstance().getCurrentSubtypeLocale()));
    }

    /** Shifts at a sentence start, where the editor asks for capitals and the user wants them. */
    private void updateShiftState() {
        final SettingsValues settingsValues = mSettings.getCurrent();
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        mKeyboardSwitcher.setAutoShift(settingsValues != null && settingsValues.mAutoCap
                && editorInfo != null && mInputLogic.getCursorCapsMode(editorInfo.inputType) != 0);
    }
}
