package com.android.inputmethod.latin;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.android.inputmethod.latin.ours.ThaiInput;
import com.android.inputmethod.latin.settings.SpacingAndPunctuations;

import java.util.ArrayList;

/**
 * The editor's input connection, with the selection and composing region the keyboard expects
 * after its own edits. Every edit goes through here, so the expected positions stay in step
 * without asking the editor; a cursor move by the user arrives through
 * {@link #onUpdateSelection}.
 */
public final class RichInputConnection {
    /** Characters read back to find the words before the cursor. */
    private static final int LOOKBACK = 120;
    /** Previous words an n-gram context holds. */
    private static final int MAX_PREV_WORDS = 3;

    private final InputMethodService mParent;
    private InputConnection mIC;
    private int mSelStart = -1;
    private int mSelEnd = -1;
    /** Where the composing text starts, -1 while nothing is composing. */
    private int mComposingStart = -1;

    public RichInputConnection(final InputMethodService parent) {
        mParent = parent;
    }

    /** A new field: takes its connection and its initial selection. */
    public void onStartInput(final EditorInfo editorInfo) {
        mIC = mParent.getCurrentInputConnection();
        mSelStart = editorInfo == null ? -1 : editorInfo.initialSelStart;
        mSelEnd = editorInfo == null ? -1 : editorInfo.initialSelEnd;
        mComposingStart = -1;
    }

    public boolean isConnected() {
        return mIC != null;
    }

    /** The editor reports a selection; it differs from the expected one after a move by the user. */
    public boolean onUpdateSelection(final int newSelStart, final int newSelEnd) {
        final boolean moved = newSelStart != mSelStart || newSelEnd != mSelEnd;
        mSelStart = newSelStart;
        mSelEnd = newSelEnd;
        return moved;
    }

    public int getExpectedSelectionStart() {
        return mSelStart;
    }

    public int getExpectedSelectionEnd() {
        return mSelEnd;
    }

    /** The start of the composing text; the cursor while nothing is composing. */
    public int getExpectedComposingStart() {
        return mComposingStart >= 0 ? mComposingStart : mSelStart;
    }

    public boolean hasSelection() {
        return mSelEnd != mSelStart;
    }

    public void beginBatchEdit() {
        if (mIC != null) mIC.beginBatchEdit();
    }

    public void endBatchEdit() {
        if (mIC != null) mIC.endBatchEdit();
    }

    /** The text before the cursor, composing text included; null without a field. */
    public CharSequence getTextBeforeCursor(final int n, final int flags) {
        return mIC == null ? null : mIC.getTextBeforeCursor(n, flags);
    }

    /** The text after the cursor; null without a field. */
    public CharSequence getTextAfterCursor(final int n, final int flags) {
        return mIC == null ? null : mIC.getTextAfterCursor(n, flags);
    }

    /** The selected text; null without a field or a selection. */
    public CharSequence getSelectedText(final int flags) {
        return mIC == null || !hasSelection() ? null : mIC.getSelectedText(flags);
    }

    /** Commits text in place of the composing text, or else of the selection. */
    public void commitText(final CharSequence text, final int newCursorPosition) {
        if (mIC == null) return;
        mIC.commitText(text, newCursorPosition);
        final int start = mComposingStart >= 0 ? mComposingStart : Math.min(mSelStart, mSelEnd);
        mSelStart = mSelEnd = start + text.length();
        mComposingStart = -1;
    }

    /** Sets the composing text in place of the old composing text, or else of the selection. */
    public void setComposingText(final CharSequence text, final int newCursorPosition) {
        if (mIC == null) return;
        mIC.setComposingText(text, newCursorPosition);
        final int start = mComposingStart >= 0 ? mComposingStart : Math.min(mSelStart, mSelEnd);
        mComposingStart = start;
        mSelStart = mSelEnd = start + text.length();
    }

    public void setComposingRegion(final int start, final int end) {
        if (mIC == null) return;
        mIC.setComposingRegion(start, end);
        mComposingStart = start;
    }

    /** Keeps the text; only the composing mark goes. */
    public void finishComposingText() {
        if (mIC == null) return;
        mIC.finishComposingText();
        mComposingStart = -1;
    }

    public void deleteTextBeforeCursor(final int n) {
        if (mIC == null) return;
        mIC.deleteSurroundingText(n, 0);
        mSelStart = Math.max(0, mSelStart - n);
        mSelEnd = Math.max(0, mSelEnd - n);
    }

    public void setSelection(final int start, final int end) {
        if (mIC == null) return;
        mIC.setSelection(start, end);
        mSelStart = start;
        mSelEnd = end;
    }

    public void commitCorrection(final CorrectionInfo correctionInfo) {
        if (mIC != null) mIC.commitCorrection(correctionInfo);
    }

    /** The editor's caps mode at the cursor for the requested modes, 0 without a field. */
    public int getCursorCapsMode(final int reqModes) {
        return mIC == null ? 0 : mIC.getCursorCapsMode(reqModes);
    }

    public void performEditorAction(final int actionId) {
        if (mIC != null) mIC.performEditorAction(actionId);
    }

    /**
     * The context of the n-th word back from the cursor, where the word ending right at the cursor
     * (or, after separators, the last word before it) is the 1st. So with the cursor after
     * "I am|", n = 2 gives the context of "am" (previous words "I", then a sentence start), and
     * n = 1 that of a word typed next. A sentence end (. ! ?) or the start of the text ends the
     * context with a sentence start.
     */
    public NgramContext getNgramContextFromNthPreviousWord(final SpacingAndPunctuations sp,
            final int n) {
        final CharSequence text = getTextBeforeCursor(LOOKBACK, 0);
        if (text == null) return NgramContext.getEmptyPrevWordsContext(MAX_PREV_WORDS);
        final ArrayList<NgramContext.WordInfo> prev = new ArrayList<>();
        int end = text.length();
        for (int back = 1; prev.size() < MAX_PREV_WORDS; back++) {
            boolean sentenceEnd = false;
            while (end > 0 && !isWordChar(sp, text, end)) {
                sentenceEnd |= sp.isSentenceTerminator(text.charAt(end - 1));
                end--;
            }
            // The words back to a sentence end, or to the start of a text read whole, are context.
            if (back >= n && (sentenceEnd || end == 0 && text.length() < LOOKBACK)) {
                prev.add(NgramContext.WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO);
                break;
            }
            int start = end;
            while (start > 0 && isWordChar(sp, text, start)) {
                start -= Character.charCount(Character.codePointBefore(text, start));
            }
            if (start == end) break;
            // Thai runs words together: the word is the run's last one, once the word list knows
            // where it starts (0 until then, which keeps the whole run).
            if (Character.UnicodeScript.of(Character.codePointBefore(text, end))
                    == Character.UnicodeScript.THAI) {
                start += ThaiInput.startOfLastWord(RichInputMethodManager.getInstance()
                        .getCurrentSubtypeLocale(), text.subSequence(start, end));
            }
            if (back >= n) prev.add(new NgramContext.WordInfo(text.subSequence(start, end).toString()));
            end = start;
        }
        return new NgramContext(prev.toArray(new NgramContext.WordInfo[0]));
    }

    /** Whether the code point before {@code i} belongs to a word. */
    private static boolean isWordChar(final SpacingAndPunctuations sp, final CharSequence text,
            final int i) {
        return !sp.isWordSeparator(Character.codePointBefore(text, i));
    }
}
