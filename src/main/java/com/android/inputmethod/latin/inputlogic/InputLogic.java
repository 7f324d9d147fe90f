package com.android.inputmethod.latin.inputlogic;

import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.DictionaryFacilitator;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.RichInputConnection;
import com.android.inputmethod.latin.Suggest;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.WordComposer;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.ours.Diagnostics;
import com.android.inputmethod.latin.ours.EditUndo;
import com.android.inputmethod.latin.ours.EmojiDial;
import com.android.inputmethod.latin.ours.EmojiSuggest;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.PrevWordRecorrect;
import com.android.inputmethod.latin.ours.Recorrect;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.ours.TouchOffsets;
import com.android.inputmethod.latin.settings.SettingsValues;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import emoji.Smileys;
import torrolia.SwipeRules;

/**
 * What each input does to the editor's text: letters compose a word, a separator commits it
 * (taking the auto-correction), a strip pick commits the picked word, a gesture composes the
 * word its stroke decodes to. Every commit is learned into the user history.
 */
public final class InputLogic {
    /** {@link #mSpaceState}: nothing special before the cursor. */
    static final int SPACE_STATE_NONE = 0;
    /** {@link #mSpaceState}: the keyboard put the space before the cursor after a picked word. */
    static final int SPACE_STATE_PICKED = 1;

    /** Input styles of a strip update. */
    private static final int INPUT_STYLE_TYPING = 1;
    private static final int INPUT_STYLE_BATCH = 3;
    /** The kind of a gesture candidate on the strip. */
    private static final int KIND_GESTURE = 0;

    final LatinIME mLatinIME;
    final WordComposer mWordComposer = new WordComposer();
    final RichInputConnection mConnection;
    final DictionaryFacilitator mDictionaryFacilitator;
    final Suggest mSuggest;
    /** The list on the strip, for the word being composed. */
    SuggestedWords mSuggestedWords;
    int mSpaceState = SPACE_STATE_NONE;
    private final OursRecorrectGlue mOursGlue;
    /** Gestures are decoded off the main thread, one at a time. */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();

    public InputLogic(final LatinIME latinIME, final DictionaryFacilitator dictionaryFacilitator) {
        mLatinIME = latinIME;
        mConnection = new RichInputConnection(latinIME);
        mDictionaryFacilitator = dictionaryFacilitator;
        mSuggest = new Suggest(dictionaryFacilitator);
        mOursGlue = new OursRecorrectGlue(this);
    }

    /** A new field. */
    public void startInput(final EditorInfo editorInfo) {
        mConnection.onStartInput(editorInfo);
        mWordComposer.reset();
        mSuggestedWords = null;
        mSpaceState = SPACE_STATE_NONE;
    }

    /** The field is left: the word being composed stays as it is. */
    public void finishInput() {
        if (mWordComposer.isComposingWord()) {
            mConnection.finishComposingText();
            dropComposing();
        }
    }

    /** The editor's selection moved; true when the user moved it, which ends the word. */
    public boolean onUpdateSelection(final int newSelStart, final int newSelEnd) {
        if (!mConnection.onUpdateSelection(newSelStart, newSelEnd)) return false;
        if (mWordComposer.isComposingWord()) {
            mConnection.finishComposingText();
            dropComposing();
        }
        mSpaceState = SPACE_STATE_NONE;
        return true;
    }

    public int getCursorCapsMode(final int inputType) {
        return mConnection.getCursorCapsMode(inputType);
    }

    /**
     * A key press: a letter (already in the case the shift gave it), a separator, enter (10) or
     * delete (-5).
     */
    public InputTransaction onCodeInput(final SettingsValues settingsValues, final Event event,
            final int shiftState, final LatinIME.UIHandler handler) {
        final InputTransaction tx = new InputTransaction(settingsValues, event,
                SystemClock.uptimeMillis(), mSpaceState, shiftState);
        final int code = event.isFunctionalKeyEvent() ? event.mKeyCode : event.mCodePoint;
        mConnection.beginBatchEdit();
        if (code == -5) {
            handleBackspace(tx);
        } else if (code == '\n') {
            commitTyped(settingsValues, handler);
            handleEnter();
            tx.setDidAffectContents();
        } else if (code > 0 && !settingsValues.mSpacingAndPunctuations.isWordSeparator(code)) {
            if (mWordComposer.isBatchMode()) {
                commitTyped(settingsValues, handler);
                mConnection.commitText(" ", 1);
            }
            if (!mWordComposer.isComposingWord()) {
                mWordComposer.setCapitalizedModeAtStartComposingTime(shiftState);
            }
            mWordComposer.applyProcessedEvent(mWordComposer.processEvent(event));
            mConnection.setComposingText(mWordComposer.getTypedWord(), 1);
            tx.setDidAffectContents();
        } else if (code > 0) {
            final String pressed = new String(Character.toChars(code));
            if (!EmojiSuggest.keepSmiley(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0),
                    pressed)) {
                commitTyped(settingsValues, handler);
            } else if (mWordComposer.isComposingWord()) {
                // The key completes a smiley: the word in it stays as typed.
                commitChosenWord(settingsValues, mWordComposer.getTypedWord());
            }
            mConnection.commitText(pressed, 1);
            tx.setDidAffectContents();
        }
        mConnection.endBatchEdit();
        if (tx.didAffectContents()) {
            mSpaceState = SPACE_STATE_NONE;
            handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
        }
        return tx;
    }

    /** Delete: a letter of the word being composed, else the selection, else a character. */
    private void handleBackspace(final InputTransaction tx) {
        tx.setDidAffectContents();
        if (mWordComposer.isComposingWord()) {
            mWordComposer.applyProcessedEvent(mWordComposer.processEvent(tx.mEvent));
            if (mWordComposer.isComposingWord()) {
                mConnection.setComposingText(mWordComposer.getTypedWord(), 1);
            } else {
                mConnection.commitText("", 1);
                dropComposing();
            }
        } else if (mConnection.hasSelection()) {
            mConnection.commitText("", 1);
        } else {
            final CharSequence before = mConnection.getTextBeforeCursor(2, 0);
            if (before == null || before.length() == 0) return;
            mConnection.deleteTextBeforeCursor(Character.charCount(
                    Character.codePointBefore(before, before.length())));
        }
    }

    /** The field's action when it has one, else a new line. */
    private void handleEnter() {
        final EditorInfo editorInfo = mLatinIME.getCurrentInputEditorInfo();
        final int action = editorInfo == null ? EditorInfo.IME_ACTION_NONE
                : editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED
                && (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            mConnection.performEditorAction(action);
        } else {
            mConnection.commitText("\n", 1);
        }
    }

    /** Commits the word being composed, as auto-corrected when the strip's list says so. */
    private void commitTyped(final SettingsValues settingsValues,
            final LatinIME.UIHandler handler) {
        if (!mWordComposer.isComposingWord()) return;
        if (!mWordComposer.isBatchMode() && handler.hasPendingUpdateSuggestions()) {
            handler.cancelUpdateSuggestionStrip();
            performUpdateSuggestionStripSync(settingsValues, INPUT_STYLE_TYPING);
        }
        final SuggestedWords words = mSuggestedWords;
        commitChosenWord(settingsValues, words != null && words.mWillAutoCorrect
                && words.size() > 1 ? words.getWord(1) : mWordComposer.getTypedWord());
    }

    /** Commits a word in place of the one being composed, or at the cursor, and learns it. */
    private void commitChosenWord(final SettingsValues settingsValues, final String word) {
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1);
        mConnection.commitText(word, 1);
        EmojiDial.onCommit(mLatinIME.getCurrentInputEditorInfo(), word);
        performAdditionToUserHistoryDictionary(settingsValues, word, ngramContext);
        TouchOffsets.committed(word);
        mWordComposer.reset();
        mSuggestedWords = null;
    }

    /** The word being composed ends uncommitted: it stays in the text as it is. */
    private void dropComposing() {
        mWordComposer.reset();
        mSuggestedWords = null;
        TouchOffsets.committed(null);
    }

    /**
     * A strip pick: the word is committed with a space after it. An emoji takes the place of the
     * word or the smiley it stands for, or follows the word as typed, and no space follows it.
     */
    public InputTransaction onPickSuggestionManually(final SettingsValues settingsValues,
            final SuggestedWordInfo info, final int shiftState, final LatinIME.UIHandler handler) {
        final InputTransaction tx = new InputTransaction(settingsValues,
                Event.createSuggestionPickedEvent(info), SystemClock.uptimeMillis(), mSpaceState,
                shiftState);
        handler.cancelUpdateSuggestionStrip();
        final boolean composing = mWordComposer.isComposingWord();
        final boolean emoji = EmojiSuggest.isEmoji(info.mWord);
        EmojiSuggest.isRepeatPick(info, composing);
        mConnection.beginBatchEdit();
        if (EmojiSuggest.pickNeedsWordFirst(info, composing)) {
            commitChosenWord(settingsValues, mWordComposer.getTypedWord());
        } else if (!composing) {
            // (While composing, the swap pickNeedsWordFirst notes must stay for afterPick.)
            final int delete = EmojiSuggest.smileyDeleteLength(info, mConnection, composing);
            if (delete > 0) mConnection.deleteTextBeforeCursor(delete);
        }
        commitChosenWord(settingsValues, info.mWord);
        if (!emoji) mConnection.commitText(" ", 1);
        mConnection.endBatchEdit();
        EmojiSuggest.afterPick(mConnection, info.mWord, mLatinIME.getCurrentInputEditorInfo());
        tx.setDidAffectContents();
        mSpaceState = emoji ? SPACE_STATE_NONE : SPACE_STATE_PICKED;
        handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
        return tx;
    }

    /**
     * A gesture stroke: the word before it is committed, a space put after it, and the stroke
     * decoded off the main thread; the best word is then composed, the others go on the strip.
     */
    public void onEndBatchInput(final SettingsValues settingsValues, final InputPointers stroke,
            final int shiftState, final LatinIME.UIHandler handler) {
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        final Locale locale = mDictionaryFacilitator.getLocale();
        if (keyboard == null) return;
        mConnection.beginBatchEdit();
        if (mWordComposer.isComposingWord()) {
            commitTyped(settingsValues, handler);
            mConnection.commitText(" ", 1);
        } else {
            final CharSequence before = mConnection.getTextBeforeCursor(1, 0);
            if (before != null && before.length() > 0 && !settingsValues.mSpacingAndPunctuations
                    .isWordSeparator(Character.codePointBefore(before, before.length()))) {
                mConnection.commitText(" ", 1);
            }
        }
        mConnection.endBatchEdit();
        mSpaceState = SPACE_STATE_NONE;
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, 1);
        mDecoder.execute(() -> {
            final List<SwipeRules.Cand> cands = TorroLia.decodeSwipe(stroke, keyboard, locale,
                    ngramContext);
            handler.post(() -> onGestureDecoded(stroke, cands, shiftState, ngramContext));
        });
    }

    private void onGestureDecoded(final InputPointers stroke, final List<SwipeRules.Cand> cands,
            final int shiftState, final NgramContext ngramContext) {
        if (cands == null || cands.isEmpty()) {
            // The lexicon is still loading, or the language has none: the stroke types nothing.
            Diagnostics.sColdSwipeFallbacks.incrementAndGet();
            return;
        }
        final ArrayList<PrevWordRecorrect.Cand> slate = new ArrayList<>(cands.size());
        final ArrayList<SuggestedWordInfo> list = new ArrayList<>(cands.size());
        for (int i = 0; i < cands.size(); i++) {
            final SwipeRules.Cand c = cands.get(i);
            slate.add(new PrevWordRecorrect.Cand(c.word, c.freq, c.geo));
            final String word = shiftState != KeyboardSwitcher.SHIFT_NONE
                    ? c.word.substring(0, 1).toUpperCase(Locale.ROOT) + c.word.substring(1) : c.word;
            list.add(new SuggestedWordInfo(word, "", cands.size() - i, KIND_GESTURE, null,
                    SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE));
        }
        Recorrect.slate(stroke.getTimes()[stroke.getPointerSize() - 1], slate);
        mWordComposer.setCapitalizedModeAtStartComposingTime(shiftState);
        mWordComposer.setBatchInputPointers(stroke);
        mWordComposer.setBatchInputWord(list.get(0).mWord);
        mConnection.setComposingText(list.get(0).mWord, 1);
        EmojiSuggest.noteBefore(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0));
        EmojiSuggest.place(list, ngramContext, list.get(0).mWord, mDictionaryFacilitator.getLocale(),
                INPUT_STYLE_BATCH);
        mSuggestedWords = new SuggestedWords(list, false, false, false, INPUT_STYLE_BATCH);
        mLatinIME.setSuggestions(mSuggestedWords);
    }

    /**
     * Puts the list for the word being composed, or the next words after the cursor, on the
     * strip. A gesture's list stays as it was decoded.
     */
    public void performUpdateSuggestionStripSync(final SettingsValues settingsValues,
            final int inputStyle) {
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        if (mWordComposer.isBatchMode() || keyboard == null) {
            mLatinIME.setSuggestions(mSuggestedWords);
            return;
        }
        if (settingsValues.mInputAttributes == null
                || !settingsValues.mInputAttributes.mShouldShowSuggestions) {
            mSuggestedWords = null;
            mLatinIME.setSuggestions(null);
            return;
        }
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1);
        EmojiSuggest.noteBefore(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0));
        mSuggest.getSuggestedWords(mWordComposer, ngramContext, keyboard,
                new SettingsValuesForSuggestion(settingsValues.mBlockPotentiallyOffensive),
                settingsValues.mAutoCorrectionEnabledPerUserSettings, inputStyle, -1, words -> {
                    mSuggestedWords = words;
                    mLatinIME.setSuggestions(words);
                });
    }

    /**
     * Text from the emoji panel: the word being composed is committed as typed, then the text.
     */
    public void onTextInput(final SettingsValues settingsValues, final String text,
            final LatinIME.UIHandler handler) {
        final EditorInfo editorInfo = mLatinIME.getCurrentInputEditorInfo();
        handler.cancelUpdateSuggestionStrip();
        mConnection.beginBatchEdit();
        if (mWordComposer.isComposingWord()) {
            commitChosenWord(settingsValues, mWordComposer.getTypedWord());
        }
        mConnection.commitText(text, 1);
        mConnection.endBatchEdit();
        EmojiDial.onCommit(editorInfo, text);
        EmojiSuggest.afterTextInput(mConnection, text, editorInfo);
        mSpaceState = SPACE_STATE_NONE;
        handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
    }

    /** Learns a committed word into the user history, unless the field forbids learning. */
    void performAdditionToUserHistoryDictionary(final SettingsValues settingsValues,
            final String word, final NgramContext ngramContext) {
        if (History.noLearning(mLatinIME.getCurrentInputEditorInfo())) return;
        mDictionaryFacilitator.addToUserHistory(word);
    }

    /** After an edit undo: the strip is refreshed when its Redo chip expires. */
    void oursEuExpiry(final LatinIME.UIHandler handler) {
        handler.postDelayed(() -> handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING),
                EditUndo.LIFE_MS);
    }
}
