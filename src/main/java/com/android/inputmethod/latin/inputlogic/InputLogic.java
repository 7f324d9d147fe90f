package com.android.inputmethod.latin.inputlogic;

import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.keyboard.Key;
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
import com.android.inputmethod.latin.gfeat.UrlEmailGuard;
import com.android.inputmethod.latin.ours.ABTests;
import com.android.inputmethod.latin.ours.Alternatives;
import com.android.inputmethod.latin.ours.CaseForms;
import com.android.inputmethod.latin.ours.Conversion;
import com.android.inputmethod.latin.ours.Diagnostics;
import com.android.inputmethod.latin.ours.EdgeSlip;
import com.android.inputmethod.latin.ours.EditUndo;
import com.android.inputmethod.latin.ours.GaDialect;
import com.android.inputmethod.latin.ours.EmojiDial;
import com.android.inputmethod.latin.ours.EmojiSlip;
import com.android.inputmethod.latin.ours.EmojiSuggest;
import com.android.inputmethod.latin.ours.FieldStrip;
import com.android.inputmethod.latin.ours.FullNameCaps;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.KeepTyped;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.LangTap;
import com.android.inputmethod.latin.ours.LateUndo;
import com.android.inputmethod.latin.ours.MyWords;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.PhraseSlot;
import com.android.inputmethod.latin.ours.PrevWordRecorrect;
import com.android.inputmethod.latin.ours.Privacy;
import com.android.inputmethod.latin.ours.PunctSpace;
import com.android.inputmethod.latin.ours.Recorrect;
import com.android.inputmethod.latin.ours.ReplacedWord;
import com.android.inputmethod.latin.ours.SentenceEnd;
import com.android.inputmethod.latin.ours.SlideEditing;
import com.android.inputmethod.latin.ours.SplitTyped;
import com.android.inputmethod.latin.ours.StripSingle;
import com.android.inputmethod.latin.ours.TapJoin;
import com.android.inputmethod.latin.ours.TorleMex;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.ours.TouchOffsets;
import com.android.inputmethod.latin.ours.TouchScore;
import com.android.inputmethod.latin.ours.Why;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.ArrayList;
import java.util.HashSet;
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
    /** Commit types (LateUndo's): typed as it is, picked on the strip, decided at a separator. */
    static final int COMMIT_TYPED = 0;
    static final int COMMIT_PICKED = 1;
    static final int COMMIT_DECIDED = 2;
    /** Characters read around the cursor for a word to resume, or for a deletion run. */
    private static final int AROUND = 48;
    /** Characters read before the cursor for the word-keeping and address checks. */
    private static final int OURS_BEFORE = 64;
    /** Characters read on each side of the cursor for the field's whole text. */
    private static final int OURS_FIELD = 1000;

    final LatinIME mLatinIME;
    final WordComposer mWordComposer = new WordComposer();
    final RichInputConnection mConnection;
    final DictionaryFacilitator mDictionaryFacilitator;
    final Suggest mSuggest;
    /** The list on the strip, for the word being composed. */
    SuggestedWords mSuggestedWords;
    int mSpaceState = SPACE_STATE_NONE;
    /** The word being composed was put back from the text (a resume), not typed. */
    private boolean mResumed;
    /** Where the cursor stood before the last plain deletion: a held delete removes from there. */
    private int mDeleteFrom;
    private final OursRecorrectGlue mOursGlue;
    /** Puts a word auto-corrected inside a web or e-mail address back as it was typed. */
    private final UrlEmailGuard mUrlEmailGuard = new UrlEmailGuard();
    /** The strip's "Tap again to save" entry: the word My words offers to save, or null. */
    private SuggestedWordInfo mSaveOffer;
    /** Gestures are decoded off the main thread, one at a time. */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    /** The space the last stroke put before its word, until the word comes or does not. */
    private boolean mSpaceBeforeStroke;
    /** Counts strokes and later input; a decoded stroke is used only while still the latest. */
    private int mStrokeSeq;
    /** The gesture word committed last, until a later delete or another word. */
    private String mLastGestureWord;
    /** Phonetic conversion (zh, ja) writes through the connection and shows on the strip. */
    private final Conversion.Io mConversionIo = new Conversion.Io() {
        @Override
        public void commit(final CharSequence text) {
            mConnection.commitText(text, 1);
        }

        @Override
        public void setComposing(final CharSequence text) {
            mConnection.setComposingText(text, 1);
        }

        @Override
        public void show(final List<String> candidates) {
            final ArrayList<SuggestedWordInfo> list = new ArrayList<>(candidates.size());
            for (int i = 0; i < candidates.size(); i++) {
                list.add(new SuggestedWordInfo(candidates.get(i), "", candidates.size() - i, 0,
                        null, SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE));
            }
            mLatinIME.setSuggestions(new SuggestedWords(list, false, false, false));
        }
    };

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
        mResumed = false;
        mUrlEmailGuard.reset();
        mSaveOffer = null;
        mStrokeSeq++;
    }

    /** The field is left: the word being composed stays as it is. */
    public void finishInput() {
        mStrokeSeq++;
        // So is a reading being converted.
        if (Conversion.composing()) mConnection.finishComposingText();
        if (mWordComposer.isComposingWord()) {
            mConnection.finishComposingText();
            dropComposing();
        }
    }

    /** The editor's selection moved; true when the user moved it, which ends the word. */
    public boolean onUpdateSelection(final int newSelStart, final int newSelEnd) {
        if (!mConnection.onUpdateSelection(newSelStart, newSelEnd)) return false;
        mStrokeSeq++;
        if (mWordComposer.isComposingWord()) {
            mConnection.finishComposingText();
            dropComposing();
        }
        mSpaceState = SPACE_STATE_NONE;
        resumeWordAtCursor();
        return true;
    }

    public int getCursorCapsMode(final int inputType) {
        return mConnection.getCursorCapsMode(inputType);
    }

    /**
     * A key press: a letter (already in the case the shift gave it), a separator, enter (10) or
     * delete (-5).
     */
    public InputTransaction onCodeInput(final SettingsValues settingsValues, Event event,
            final int shiftState, final LatinIME.UIHandler handler) {
        mStrokeSeq++;
        // A tap on the upper part of the period key may have been meant for the letter above it.
        final Key slip = edgeSlipLetter(settingsValues, event);
        if (slip != null) {
            final int letter = slip.getCode();
            event = Event.createSoftwareKeypressEvent(shiftState != KeyboardSwitcher.SHIFT_NONE
                    ? Character.toUpperCase(letter) : letter, 0, event.mX, event.mY, false);
        }
        final InputTransaction tx = new InputTransaction(settingsValues, event,
                SystemClock.uptimeMillis(), mSpaceState, shiftState);
        final int code = event.isFunctionalKeyEvent() ? event.mKeyCode : event.mCodePoint;
        // A reading being converted takes the key first; the strip is then the conversion's.
        if (Conversion.onCode(mLatinIME, code, code == -5, mConversionIo)) return tx;
        mConnection.beginBatchEdit();
        if (mResumed && !atComposingEnd()) {
            // Input inside a resumed word ends the resume: the word stays as it is.
            mConnection.finishComposingText();
            dropComposing();
        }
        if (code == -5) {
            handleBackspace(tx);
        } else if (code == '\n') {
            TapJoin.separator(code, event.mX, event.mY, KeyboardSwitcher.getInstance().getKeyboard());
            commitTyped(settingsValues, handler, "\n");
            oursUrlEvidence();
            handleEnter();
            tx.setDidAffectContents();
        } else if (code > 0 && !settingsValues.mSpacingAndPunctuations.isWordSeparator(code)) {
            if (mWordComposer.isBatchMode()) {
                TapJoin.separator(' ', -1, -1, KeyboardSwitcher.getInstance().getKeyboard());
                commitTyped(settingsValues, handler, " ");
                mConnection.commitText(" ", 1);
            }
            if (!mWordComposer.isComposingWord()) {
                // A space that took the previous word's last letter is mended first.
                mOursGlue.oursLowSepTail(settingsValues);
                mWordComposer.setCapitalizedModeAtStartComposingTime(shiftState);
            }
            mWordComposer.applyProcessedEvent(mWordComposer.processEvent(event));
            composingChanged();
            mConnection.setComposingText(mWordComposer.getTypedWord(), 1);
            tx.setDidAffectContents();
        } else if (code > 0) {
            final boolean composing = mWordComposer.isComposingWord();
            final String separator = new String(Character.toChars(code));
            TapJoin.separator(code, event.mX, event.mY, KeyboardSwitcher.getInstance().getKeyboard());
            if (!EmojiSuggest.keepSmiley(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0),
                    separator)) {
                commitTyped(settingsValues, handler, separator);
            } else if (mWordComposer.isComposingWord()) {
                // The key completes a smiley: the word in it stays as typed.
                commitChosenWord(settingsValues, mWordComposer.getTypedWord(), COMMIT_TYPED,
                        separator);
            }
            oursUrlEvidence();
            // A mark typed right after a pick's space takes the space's place, unless typed
            // before the strip caught up with the pick.
            final Locale locale = mDictionaryFacilitator.getLocale();
            if (PunctSpace.strip(locale != null && "en".equals(locale.getLanguage()),
                    handler.hasPendingUpdateSuggestions(), code,
                    mConnection.getTextBeforeCursor(2, 0),
                    tx.mSpaceState == SPACE_STATE_PICKED, composing)) {
                mConnection.deleteTextBeforeCursor(1);
            }
            mConnection.commitText(separator, 1);
            tx.setDidAffectContents();
        }
        mConnection.endBatchEdit();
        if (tx.didAffectContents()) {
            mSpaceState = SPACE_STATE_NONE;
            handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
        }
        return tx;
    }

    /**
     * The letter key meant by a tap on the upper part of the period key (after a word or at a
     * word's start), else null.
     */
    private Key edgeSlipLetter(final SettingsValues settingsValues, final Event event) {
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        final Locale locale = mDictionaryFacilitator.getLocale();
        final String head = mWordComposer.getTypedWord();
        if (event.mCodePoint == '.' && mWordComposer.isComposingWord()) {
            return EdgeSlip.period(event.mX, event.mY, head,
                    mConnection.getNgramContextFromNthPreviousWord(
                            settingsValues.mSpacingAndPunctuations, 2), locale, keyboard);
        }
        if (event.mCodePoint == '.') {
            return EdgeSlip.periodStart(event.mX, event.mY, locale, keyboard);
        }
        return null;
    }

    /** In a word, the letter key meant by a tap on the emoji key's upper part, else null. */
    public Key emojiSlip(final int x, final int y) {
        if (!mWordComposer.isComposingWord()) return null;
        return EmojiSlip.letter(x, y, mWordComposer.getTypedWord(),
                mDictionaryFacilitator.getLocale(), KeyboardSwitcher.getInstance().getKeyboard());
    }

    /** The shift key: while composing, it may have been meant for the letter beside or above it. */
    public void onShiftKey(final int x, final int y) {
        if (!mWordComposer.isComposingWord()) return;
        EdgeSlip.shift(x, y, mWordComposer.getTypedWord(), mWordComposer.getInputPointers(),
                KeyboardSwitcher.getInstance().getKeyboard());
    }

    /** The touch positions of the word follow the composing word. */
    private void composingChanged() {
        final String typed = mWordComposer.getTypedWord();
        TouchScore.setComposing(typed);
        LangTap.setComposing(typed);
    }

    /**
     * A slide on space: the cursor moves by that many characters (a negative count to the left),
     * as far as the text goes; the word being composed stays as it is.
     */
    public void onMoveCursorBySlide(final int steps) {
        mStrokeSeq++;
        final CharSequence before = mConnection.getTextBeforeCursor(
                SlideEditing.MAX_CHARS_AROUND_CURSOR, 0);
        final CharSequence after = mConnection.getTextAfterCursor(
                SlideEditing.MAX_CHARS_AROUND_CURSOR, 0);
        if (before == null || after == null) return;
        if (mWordComposer.isComposingWord()) {
            mConnection.finishComposingText();
            dropComposing();
        }
        final String text = before.toString() + after;
        final int moved = SlideEditing.moveByCharacters(text, before.length(), steps)
                - before.length();
        if (moved == 0) return;
        final int cursor = mConnection.getExpectedSelectionEnd() + moved;
        mConnection.setSelection(cursor, cursor);
        mSpaceState = SPACE_STATE_NONE;
    }

    /**
     * Delete: an armed re-correction's undo, else a letter of the word being composed, else the
     * selection, else a character; a word the deletion reaches the end of is resumed.
     */
    private void handleBackspace(final InputTransaction tx) {
        tx.setDidAffectContents();
        // A delete beside a letter key may have been meant for it; a held delete clears that.
        EdgeSlip.backspace(tx.mEvent.mX, tx.mEvent.mY,
                !mWordComposer.isComposingWord() || tx.mEvent.mIsKeyRepeat,
                mWordComposer.getTypedWord(), mWordComposer.getInputPointers(),
                KeyboardSwitcher.getInstance().getKeyboard());
        final Locale locale = mDictionaryFacilitator.getLocale();
        KeepTyped.beforeBackspace(mWordComposer.isComposingWord(), false,
                mConnection.getTextBeforeCursor(OURS_BEFORE, 0));
        if (!mWordComposer.isComposingWord()) {
            // A delete right after a commit takes it back: its casing is not learned.
            CaseForms.unpend();
            final Recorrect.Armed armed = Recorrect.armed();
            if (mOursGlue.oursRecorrectUndo(tx.mSettingsValues)) {
                oursUndone(armed, locale);
                return;
            }
            LateUndo.beforeDelete(mConnection.getTextBeforeCursor(AROUND, 0),
                    mConnection.getTextAfterCursor(AROUND, 0), locale, Privacy.blocked());
        }
        // Characters deleted, in a word or before the cursor, make the edit undo's deletion run.
        final boolean run = mWordComposer.isComposingWord() || !mConnection.hasSelection();
        final int cursor = mConnection.getExpectedSelectionStart();
        if (!tx.mEvent.mIsKeyRepeat) mDeleteFrom = cursor;
        if (run) {
            EditUndo.beforeDelete(!tx.mEvent.mIsKeyRepeat, tx.mEvent.mIsKeyRepeat, cursor,
                    mConnection.getTextBeforeCursor(EditUndo.RUN_TEXT, 0), Privacy.password());
        }
        if (mWordComposer.isComposingWord()) {
            if (mWordComposer.isBatchMode()) {
                logGesture(null, false, mConnection.getNgramContextFromNthPreviousWord(
                        tx.mSettingsValues.mSpacingAndPunctuations, 2));
            }
            mWordComposer.applyProcessedEvent(mWordComposer.processEvent(tx.mEvent));
            composingChanged();
            if (mWordComposer.isComposingWord()) {
                mConnection.setComposingText(mWordComposer.getTypedWord(), 1);
            } else {
                mConnection.commitText("", 1);
                dropComposing();
            }
        } else if (mConnection.hasSelection()) {
            final int start = Math.min(mConnection.getExpectedSelectionStart(),
                    mConnection.getExpectedSelectionEnd());
            EditUndo.armSelection(mConnection.getSelectedText(0), start,
                    Math.max(mConnection.getExpectedSelectionStart(),
                            mConnection.getExpectedSelectionEnd()),
                    Privacy.password(), System.currentTimeMillis());
            mConnection.commitText("", 1);
        } else {
            final CharSequence before = mConnection.getTextBeforeCursor(EditUndo.RUN_TEXT, 0);
            if (before == null || before.length() == 0) return;
            TorleMex.later(mLastGestureWord, 1);
            mLastGestureWord = null;
            final int count = Character.charCount(
                    Character.codePointBefore(before, before.length()));
            mConnection.deleteTextBeforeCursor(count);
            resumeWordAtCursor();
        }
        if (run) {
            EditUndo.afterDelete(mConnection.getExpectedSelectionStart(),
                    mDeleteFrom - mConnection.getExpectedSelectionStart(),
                    Privacy.password(), System.currentTimeMillis());
        }
        // The word after a capitalised name is gone: the name goes back to how it was typed.
        final CharSequence left = mConnection.getTextBeforeCursor(1, 0);
        if (!mWordComposer.isComposingWord() && left != null && left.length() == 1
                && left.charAt(0) == ' ') {
            FullNameCaps.undo(mConnection);
        }
    }

    /** A re-correction was undone: the learning that it taught is taken back. */
    private void oursUndone(final Recorrect.Armed armed, final Locale locale) {
        if (armed == null) return;
        final boolean single = armed.origPrev.isEmpty();
        final String restored = single ? armed.origNow : armed.origPrev;
        History.corrected(single ? armed.repNow : armed.repPrev, locale);
        ABTests.reverted(restored);
        TouchOffsets.reverted();
    }

    /** Whether the cursor is at the end of the word being composed. */
    private boolean atComposingEnd() {
        return mConnection.getExpectedComposingStart() + mWordComposer.getTypedWord().length()
                == mConnection.getExpectedSelectionStart();
    }

    /**
     * Puts the word the cursor ends, or stands inside, back into composing, as if its letters
     * were tapped at their keys' centres; the strip then shows its suggestions.
     */
    private void resumeWordAtCursor() {
        final SettingsValues settingsValues = Settings.getInstance().getCurrent();
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        if (settingsValues == null || keyboard == null || mWordComposer.isComposingWord()
                || mConnection.hasSelection() || settingsValues.mInputAttributes == null
                || !settingsValues.mInputAttributes.mShouldShowSuggestions) return;
        final CharSequence before = mConnection.getTextBeforeCursor(AROUND, 0);
        final CharSequence after = mConnection.getTextAfterCursor(AROUND, 0);
        if (before == null || after == null) return;
        int start = before.length();
        while (start > 0 && !settingsValues.mSpacingAndPunctuations.isWordSeparator(
                Character.codePointBefore(before, start))) {
            start -= Character.charCount(Character.codePointBefore(before, start));
        }
        int end = 0;
        while (end < after.length() && !settingsValues.mSpacingAndPunctuations.isWordSeparator(
                Character.codePointAt(after, end))) {
            end += Character.charCount(Character.codePointAt(after, end));
        }
        // A word cut by the read, or with no letter, is left alone.
        if (start == before.length() || start == 0 && before.length() == AROUND
                || end == after.length() && after.length() == AROUND) return;
        final String word = before.subSequence(start, before.length()).toString()
                + after.subSequence(0, end);
        if (!word.codePoints().anyMatch(Character::isLetter)) return;
        final int cursor = mConnection.getExpectedSelectionStart();
        final int wordStart = cursor - (before.length() - start);
        for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
            final int c = word.codePointAt(i);
            final com.android.inputmethod.keyboard.Key key =
                    keyboard.getKey(Character.toLowerCase(c));
            mWordComposer.applyProcessedEvent(Event.createSoftwareKeypressEvent(c, 0,
                    key == null ? -1 : key.getX() + key.getWidth() / 2,
                    key == null ? -1 : key.getY() + key.getHeight() / 2, false));
        }
        mConnection.setComposingRegion(wordStart, cursor + end);
        mResumed = true;
        composingChanged();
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

    /**
     * Commits the word being composed, as auto-corrected when the strip's list says so, before
     * the separator that ends it; at a sentence end its twin may stand in.
     */
    private void commitTyped(final SettingsValues settingsValues,
            final LatinIME.UIHandler handler, final String separator) {
        if (!mWordComposer.isComposingWord()) return;
        if (!mWordComposer.isBatchMode() && handler.hasPendingUpdateSuggestions()) {
            handler.cancelUpdateSuggestionStrip();
            performUpdateSuggestionStripSync(settingsValues, INPUT_STYLE_TYPING);
        }
        final SuggestedWords words = mSuggestedWords;
        final String typed = mWordComposer.getTypedWord();
        // Inside a web or e-mail address the word stays as typed; while a conversion runs, too.
        final boolean keep = UrlEmailGuard.keepAtCommit(textBefore(typed), typed);
        final String chosen = !keep && words != null && words.mWillAutoCorrect
                && words.size() > 1 && !Conversion.on() ? words.getWord(1) : typed;
        final String word = SentenceEnd.tap(separator, typed, chosen,
                mWordComposer.oursCapitalizedMode() != 0,
                mConnection.getNgramContextFromNthPreviousWord(
                        settingsValues.mSpacingAndPunctuations, 2),
                mDictionaryFacilitator.getLocale());
        commitChosenWord(settingsValues, word, words != null
                && settingsValues.mAutoCorrectionEnabledPerUserSettings ? COMMIT_DECIDED
                : COMMIT_TYPED, separator);
    }

    /**
     * Commits a word in place of the one being composed, or at the cursor, and learns it. While
     * the separator (or the pick's space) is still to come, the words before it are re-corrected.
     * @param commitType {@link #COMMIT_TYPED}, {@link #COMMIT_PICKED} or {@link #COMMIT_DECIDED}
     */
    private void commitChosenWord(final SettingsValues settingsValues, final String word,
            final int commitType, final String separator) {
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1);
        final String typedWord = mWordComposer.getTypedWord();
        final Locale locale = mDictionaryFacilitator.getLocale();
        mLastGestureWord = null;
        logGesture(word, commitType == COMMIT_PICKED, ngramContext);
        if (mWordComposer.isComposingWord() && !mWordComposer.isBatchMode()
                && mSuggestedWords == null) {
            // The glue reads the list shown for the word; a field without a strip had none.
            final ArrayList<SuggestedWordInfo> typed = new ArrayList<>();
            typed.add(new SuggestedWordInfo(typedWord, "", Integer.MAX_VALUE, 0, null,
                    SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE));
            mSuggestedWords = new SuggestedWords(typed,
                    mDictionaryFacilitator.isValidWord(typedWord), false, false);
        }
        mConnection.commitText(word, 1);
        Alternatives.committed(word, mConnection.getExpectedSelectionStart() - word.length(),
                typedWord, mSuggestedWords, false);
        ABTests.committed(word, mWordComposer.isComposingWord() ? typedWord : null, mResumed);
        final Recorrect.Armed armedBefore = Recorrect.armed();
        mOursGlue.oursRecorrectAfterCommit(settingsValues, word, commitType, ngramContext);
        mOursGlue.oursSentenceEnd(settingsValues, word, commitType, separator, ngramContext,
                mWordComposer.isBatchMode());
        final Recorrect.Armed armed = Recorrect.armed();
        if (armed != null && armed != armedBefore) {
            // A re-correction: the words it replaced were corrected.
            oursRecorrected(armed.origFirst, armed.repFirst, locale);
            oursRecorrected(armed.origPrev, armed.repPrev, locale);
            oursRecorrected(armed.origNow, armed.repNow, locale);
        }
        LateUndo.onCommit(commitType, typedWord, word, locale, Privacy.blocked());
        // The guard sees the word as it stands after a re-correction (a sentence-end fix among them).
        final String now = armed != null && armed != armedBefore ? armed.repNow : word;
        mUrlEmailGuard.onWordCommitted(textBefore(now), typedWord, now,
                separator.isEmpty() ? -1 : separator.codePointAt(0));
        MyWords.committed(typedWord, word, OursCe.ready());
        KeepTyped.onCommit(mWordComposer.isBatchMode(), typedWord, word, false, locale, false,
                mConnection.getTextBeforeCursor(OURS_BEFORE, 0));
        // A known full name ends the text now: its words get their capitals.
        final String learned = FullNameCaps.afterCommit(mConnection, locale, word, true);
        CaseForms.pend(learned, capsLocked(), commitType != COMMIT_PICKED);
        EmojiDial.onCommit(mLatinIME.getCurrentInputEditorInfo(), word);
        performAdditionToUserHistoryDictionary(settingsValues, learned, ngramContext);
        TouchOffsets.committed(word);
        mWordComposer.reset();
        composingChanged();
        mSuggestedWords = null;
        mResumed = false;
    }

    /** One word of a re-correction, when it changed. */
    private static void oursRecorrected(final String orig, final String rep, final Locale locale) {
        if (orig == null || rep == null || orig.isEmpty() || rep.isEmpty() || orig.equals(rep)) {
            return;
        }
        History.corrected(orig, locale);
        ABTests.committed(rep, orig, true);
    }

    /** The word being composed ends uncommitted: it stays in the text as it is. */
    private void dropComposing() {
        logGesture(mWordComposer.getTypedWord(), false, null);
        mWordComposer.reset();
        composingChanged();
        mSuggestedWords = null;
        mResumed = false;
        TouchOffsets.committed(null);
    }

    /**
     * A strip pick: the word is committed with a space after it. An emoji takes the place of the
     * word or the smiley it stands for, or follows the word as typed, and no space follows it.
     */
    public InputTransaction onPickSuggestionManually(final SettingsValues settingsValues,
            final SuggestedWordInfo info, final int shiftState, final LatinIME.UIHandler handler) {
        mStrokeSeq++;
        final int editUndo = EditUndo.tap(info);
        if (editUndo != EditUndo.NONE) {
            return mOursGlue.oursEditUndo(settingsValues, info, shiftState, handler, editUndo);
        }
        if (SplitTyped.isTap(info)) {
            return mOursGlue.oursSplitTyped(settingsValues, info, shiftState, handler);
        }
        if (PhraseSlot.isTap(info)) {
            return mOursGlue.oursPhrasePick(settingsValues, info, shiftState, handler);
        }
        if (ReplacedWord.isTap(info)) {
            return mOursGlue.oursUndoChip(settingsValues, info, shiftState, handler);
        }
        final InputTransaction tx = new InputTransaction(settingsValues,
                Event.createSuggestionPickedEvent(info), SystemClock.uptimeMillis(), mSpaceState,
                shiftState);
        if (Conversion.onPick(mLatinIME, info.mWord, mConversionIo)) return tx;
        handler.cancelUpdateSuggestionStrip();
        if (info == mSaveOffer) {
            // The second tap on a word My words offered: it is saved, and nothing is typed.
            mSaveOffer = null;
            MyWords.save(info.mWord);
            handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
            return tx;
        }
        final boolean listShown = mSuggestedWords != null;
        final Locale locale = mDictionaryFacilitator.getLocale();
        final String[] prevWords = Recorrect.prevWords(mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1));
        GaDialect.picked(mWordComposer.getTypedWord(), info.mWord, prevWords[1], prevWords[0]);
        final SuggestedWords shown = mSuggestedWords;
        if (shown != null && shown.mWillAutoCorrect && shown.size() > 1
                && !shown.getWord(1).equals(info.mWord)) {
            History.pickedOver(shown.getWord(1), info.mWord, locale);
        }
        final boolean composing = mWordComposer.isComposingWord();
        final boolean emoji = EmojiSuggest.isEmoji(info.mWord);
        EmojiSuggest.isRepeatPick(info, composing);
        mConnection.beginBatchEdit();
        if (EdgeSlip.isPeriodTap(info)) {
            // The word as typed, with its period: nothing to learn.
            mConnection.commitText(info.mWord, 1);
            dropComposing();
        } else {
            if (EmojiSuggest.pickNeedsWordFirst(info, composing)) {
                commitChosenWord(settingsValues, mWordComposer.getTypedWord(), COMMIT_TYPED, "");
            } else if (!composing) {
                // (While composing, the swap pickNeedsWordFirst notes must stay for afterPick.)
                final int delete = EmojiSuggest.smileyDeleteLength(info, mConnection, composing);
                if (delete > 0) mConnection.deleteTextBeforeCursor(delete);
            }
            commitChosenWord(settingsValues, info.mWord, COMMIT_PICKED, emoji ? "" : " ");
        }
        if (!emoji) mConnection.commitText(" ", 1);
        mConnection.endBatchEdit();
        MyWords.afterPick(listShown, true, info.mWord);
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
        mSpaceBeforeStroke = false;
        if (mWordComposer.isComposingWord()) {
            TapJoin.separator(' ', -1, -1, keyboard);
            commitTyped(settingsValues, handler, " ");
            mConnection.commitText(" ", 1);
            mSpaceBeforeStroke = true;
        } else {
            final CharSequence before = mConnection.getTextBeforeCursor(1, 0);
            if (before != null && before.length() > 0 && !settingsValues.mSpacingAndPunctuations
                    .isWordSeparator(Character.codePointBefore(before, before.length()))) {
                TapJoin.separator(' ', -1, -1, keyboard);
                mConnection.commitText(" ", 1);
                mSpaceBeforeStroke = true;
            }
        }
        mConnection.endBatchEdit();
        mSpaceState = SPACE_STATE_NONE;
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, 1);
        final int seq = ++mStrokeSeq;
        mDecoder.execute(() -> {
            final List<SwipeRules.Cand> cands = Languages.active()
                    ? decodeInPair(stroke, keyboard, locale, ngramContext)
                    : TorroLia.decodeSwipe(stroke, keyboard, locale, ngramContext);
            handler.post(() -> {
                if (seq == mStrokeSeq) onGestureDecoded(stroke, cands, shiftState, ngramContext);
            });
        });
    }

    /**
     * A stroke decoded in both languages of the pair, ranked by each word's total plus
     * {@link Languages#swipeCost} of its language (0 the primary, 1 the second); a word both
     * lexicons give keeps its better place. Null when neither lexicon decodes it.
     */
    private static List<SwipeRules.Cand> decodeInPair(final InputPointers stroke,
            final Keyboard keyboard, final Locale primary, final NgramContext ngramContext) {
        final List<SwipeRules.Cand> first = TorroLia.decodeSwipe(stroke, keyboard, primary,
                ngramContext);
        final List<SwipeRules.Cand> second = TorroLia.decodeSwipe(stroke, keyboard,
                Languages.second(), ngramContext);
        if (first == null || second == null) return first == null ? second : first;
        final ArrayList<SwipeRules.Cand> all = new ArrayList<>(first);
        all.addAll(second);
        final int firstCount = first.size();
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) order.add(i);
        order.sort((a, b) -> Double.compare(
                all.get(a).total + Languages.swipeCost(a < firstCount ? 0 : 1),
                all.get(b).total + Languages.swipeCost(b < firstCount ? 0 : 1)));
        final ArrayList<SwipeRules.Cand> ranked = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();
        for (final int i : order) {
            if (ranked.size() < TorroLia.TOP && seen.add(all.get(i).word)) ranked.add(all.get(i));
        }
        return ranked;
    }

    private void onGestureDecoded(final InputPointers stroke, final List<SwipeRules.Cand> cands,
            final int shiftState, final NgramContext ngramContext) {
        final boolean spaced = mSpaceBeforeStroke;
        mSpaceBeforeStroke = false;
        if (cands == null || cands.isEmpty()) {
            // The lexicon is still loading, or the language has none: the stroke types nothing,
            // and the space put before its word goes again.
            Diagnostics.sColdSwipeFallbacks.incrementAndGet();
            final CharSequence before = mConnection.getTextBeforeCursor(1, 0);
            if (spaced && before != null && " ".contentEquals(before)) {
                mConnection.deleteTextBeforeCursor(1);
            }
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
        composingChanged();
        StripSingle.place(list, list.get(0).mWord, true, false, mDictionaryFacilitator.getLocale());
        mConnection.setComposingText(list.get(0).mWord, 1);
        EmojiSuggest.noteBefore(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0));
        EmojiSuggest.place(list, ngramContext, list.get(0).mWord, mDictionaryFacilitator.getLocale(),
                INPUT_STYLE_BATCH);
        mSuggestedWords = new SuggestedWords(list, false, false, false, INPUT_STYLE_BATCH);
        mLatinIME.setSuggestions(mSuggestedWords);
        TorleMex.shown(mSuggestedWords);
    }

    /** The swipe log's record of the gesture word that ends now (null: deleted). */
    private void logGesture(final String word, final boolean picked,
            final NgramContext ngramContext) {
        if (!mWordComposer.isBatchMode()) return;
        TorleMex.commit(mLatinIME.getCurrentInputEditorInfo(), true,
                mWordComposer.getInputPointers(), word, picked, ngramContext,
                KeyboardSwitcher.getInstance().getKeyboard(), mDictionaryFacilitator.getLocale());
        mLastGestureWord = word;
    }

    /**
     * "Wrong" on the Why panel of a strip word: the miss, with what is being typed, the two
     * words before and the strip, goes to the misses log. False when it was not kept.
     */
    public boolean oursWhyWrong(final SettingsValues settingsValues, final String word) {
        final NgramContext ngram = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1);
        final ArrayList<String> strip = new ArrayList<>();
        for (int i = 0; mSuggestedWords != null && i < mSuggestedWords.size(); i++) {
            strip.add(mSuggestedWords.getWord(i));
        }
        return Why.wrong(mLatinIME, word, mWordComposer.getTypedWord(), prevWord(ngram, 2),
                prevWord(ngram, 1), strip);
    }

    /** The n-th word back, "<s>" at a sentence start, null when unknown. */
    private static String prevWord(final NgramContext ngram, final int n) {
        if (ngram.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        final CharSequence w = ngram.getNthPrevWord(n);
        return w == null ? null : w.toString();
    }

    /**
     * Puts the list for the word being composed, or the next words after the cursor, on the
     * strip. A gesture's list stays as it was decoded.
     */
    public void performUpdateSuggestionStripSync(final SettingsValues settingsValues,
            final int inputStyle) {
        final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
        // The conversion's candidates or predictions stay on the strip.
        if (Conversion.on()) return;
        if (mWordComposer.isBatchMode() || keyboard == null) {
            mLatinIME.setSuggestions(mSuggestedWords);
            return;
        }
        // A web-address field that holds a search (a space, or no dot or slash) is text.
        final boolean search = FieldStrip.spaceInAddress(mLatinIME.getCurrentInputEditorInfo(),
                oursFullText());
        if (settingsValues.mInputAttributes == null
                || !settingsValues.mInputAttributes.mShouldShowSuggestions && !search) {
            mSuggestedWords = null;
            mLatinIME.setSuggestions(null);
            return;
        }
        final NgramContext ngramContext = mConnection.getNgramContextFromNthPreviousWord(
                settingsValues.mSpacingAndPunctuations, mWordComposer.isComposingWord() ? 2 : 1);
        EmojiSuggest.noteBefore(mConnection.getTextBeforeCursor(Smileys.LOOKBACK, 0));
        mSuggest.getSuggestedWords(mWordComposer, ngramContext, keyboard,
                new SettingsValuesForSuggestion(settingsValues.mBlockPotentiallyOffensive),
                settingsValues.mAutoCorrectionEnabledPerUserSettings
                        && (!Privacy.fixBlocked() || search),
                inputStyle, -1, words -> {
                    mSuggestedWords = withSaveOffer(withChips(words, inputStyle));
                    mLatinIME.setSuggestions(mSuggestedWords);
                });
    }

    /**
     * The list with the re-correction chips placed: the edit Undo/Redo, the split-typed word, the
     * phrase and, for a resumed word, what was written there before. A resumed word is not
     * auto-corrected again.
     */
    private SuggestedWords withChips(final SuggestedWords words, final int inputStyle) {
        final ArrayList<SuggestedWordInfo> list = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) list.add(words.getInfo(i));
        final int cursor = mConnection.getExpectedSelectionStart();
        if (mWordComposer.isComposingWord()) {
            final int start = mConnection.getExpectedComposingStart();
            final String typed = mWordComposer.getTypedWord();
            SplitTyped.place(list, cursor - start, cursor,
                    mConnection.getTextBeforeCursor(AROUND, 0));
            if (mResumed) {
                Alternatives.addTo(list, typed, start, 0);
                Alternatives.wasToLeft(list, typed, start);
                ReplacedWord.placeResumed(list, cursor);
            } else {
                ReplacedWord.place(list, 0);
            }
        } else {
            ReplacedWord.place(list, 0);
        }
        PhraseSlot.place(list, inputStyle);
        EditUndo.place(list, mWordComposer.isComposingWord() ? 2 : 0);
        final boolean autoCorrect = words.mWillAutoCorrect && !mResumed && list.size() > 1
                && list.get(1) == words.getInfo(1);
        return new SuggestedWords(list, words.mTypedWordValid, autoCorrect, words.isPrediction());
    }

    /**
     * After a pick, the word My words offers to save comes first on the strip ("Tap again to
     * save"); a tap on it saves it. An offer after a typed commit is let go.
     */
    private SuggestedWords withSaveOffer(final SuggestedWords words) {
        mSaveOffer = null;
        final String pending = mWordComposer.isComposingWord() ? null : MyWords.takePending();
        if (pending == null || mSpaceState != SPACE_STATE_PICKED) return words;
        final ArrayList<SuggestedWordInfo> list = new ArrayList<>();
        mSaveOffer = new SuggestedWordInfo(pending, "", Integer.MAX_VALUE,
                SuggestedWordInfo.KIND_HARDCODED, null, SuggestedWordInfo.NOT_AN_INDEX,
                SuggestedWordInfo.NOT_A_CONFIDENCE);
        list.add(mSaveOffer);
        for (int i = 0; i < words.size(); i++) {
            if (!pending.equals(words.getWord(i))) list.add(words.getInfo(i));
        }
        return new SuggestedWords(list, words.mTypedWordValid, false, words.isPrediction());
    }

    /** The strip entry's long-press panel: "Don't suggest" blocks the word; true when blocked. */
    public boolean oursDontSuggest(final SuggestedWordInfo info,
            final LatinIME.UIHandler handler) {
        if (!MyWords.block(info.mWord)) return false;
        handler.postUpdateSuggestionStrip(INPUT_STYLE_TYPING);
        return true;
    }

    /** The text before the word that ends the text before the cursor. */
    private CharSequence textBefore(final String word) {
        final CharSequence before = mConnection.getTextBeforeCursor(
                OURS_BEFORE + word.length(), 0);
        return before == null || before.length() < word.length() ? before
                : before.subSequence(0, before.length() - word.length());
    }

    /**
     * Once the text after a word auto-corrected inside an address shows it is a web or e-mail
     * address, the word is put back as typed (before the separator that ends the address).
     */
    private void oursUrlEvidence() {
        final UrlEmailGuard.Rewrite rewrite = mUrlEmailGuard.checkEvidence(
                mConnection.getTextBeforeCursor(OURS_BEFORE, 0));
        if (rewrite == null) return;
        mConnection.deleteTextBeforeCursor(rewrite.deleteLength);
        mConnection.commitText(rewrite.text, 1);
    }

    /** The field's whole text, as far as the editor gives it. */
    private CharSequence oursFullText() {
        if (!mConnection.isConnected()) return null;
        final CharSequence before = mConnection.getTextBeforeCursor(OURS_FIELD, 0);
        final CharSequence selected = mConnection.getSelectedText(0);
        final CharSequence after = mConnection.getTextAfterCursor(OURS_FIELD, 0);
        return (before == null ? "" : before.toString()) + (selected == null ? "" : selected)
                + (after == null ? "" : after);
    }

    /** Whether caps lock was on when the word being composed started. */
    private boolean capsLocked() {
        return mWordComposer.oursCapitalizedMode() == KeyboardSwitcher.SHIFT_LOCKED;
    }

    /**
     * Text from the emoji panel: the word being composed is committed as typed, then the text.
     */
    public void onTextInput(final SettingsValues settingsValues, final String text,
            final LatinIME.UIHandler handler) {
        final EditorInfo editorInfo = mLatinIME.getCurrentInputEditorInfo();
        mStrokeSeq++;
        handler.cancelUpdateSuggestionStrip();
        mConnection.beginBatchEdit();
        if (mWordComposer.isComposingWord()) {
            commitChosenWord(settingsValues, mWordComposer.getTypedWord(), COMMIT_TYPED, text);
        }
        mConnection.commitText(text, 1);
        mConnection.endBatchEdit();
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
