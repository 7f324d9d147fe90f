/*
 * Rewrites words already committed to the editor when later input points to a better reading, and
 * reverts those rewrites on request. The usual path reads the text before the cursor, requires the
 * old words to sit exactly there, deletes them, commits the replacement, and in most cases reports
 * the change through a CorrectionInfo. It then unlearns the old words from user history, learns
 * the new ones, and arms a Recorrect.Armed record holding the originals and the resulting cursor.
 * oursRecorrectUndo and the undo chip consume that record, so an undo only works while the cursor
 * is still at or one character past that position. The choice of which rewrite to try comes from
 * static helpers whose shared state lives in Recorrect, TapRecorrect and related classes. Only the
 * mOursChip flag is kept in this object.
 */
package com.android.inputmethod.latin.inputlogic;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.inputmethod.CorrectionInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.WordComposer;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.common.StringUtils;
import com.android.inputmethod.latin.ours.Alternatives;
import com.android.inputmethod.latin.ours.EditUndo;
import com.android.inputmethod.latin.ours.GaDialect;
import com.android.inputmethod.latin.ours.LangFormNext;
import com.android.inputmethod.latin.ours.LangRecheck;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.LowSep;
import com.android.inputmethod.latin.ours.MyWords;
import com.android.inputmethod.latin.ours.PrevWordRecorrect;
import com.android.inputmethod.latin.ours.Privacy;
import com.android.inputmethod.latin.ours.Recorrect;
import com.android.inputmethod.latin.ours.SplitTyped;
import com.android.inputmethod.latin.ours.TapJoin;
import com.android.inputmethod.latin.ours.TapRecorrect;
import com.android.inputmethod.latin.ours.TorleMex;
import com.android.inputmethod.latin.settings.SettingsValues;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dravilio.MutationRules;

import touches.TailDiff;

/**
 * Fork-only re-correction steps called from {@link InputLogic}. Holds a back-reference to it for the
 * connection, composer and dictionaries; the re-correction state itself lives in {@code ours/*}.
 */
final class OursRecorrectGlue {
    // characters read back before the cursor when looking for a three-word fix
    private static final int OURS_TRIPLE_CHARS = 160;

    /**
     * Back-reference read on every call for the connection, composer, suggestion engine,
     * dictionaries and space state, so each method sees InputLogic's current values rather than
     * copies.
     */
    private final InputLogic inputLogic;

    // set while the undo chip runs oursRecorrectUndo, so a composing word does not block the revert
    private boolean mOursChip;

    /**
     * Keeps only the reference. No state is read here, so construction order relative to
     * InputLogic's own fields does not matter.
     */
    OursRecorrectGlue(final InputLogic inputLogic) {
        this.inputLogic = inputLogic;
    }

    // -------- re-correction after a commit --------

    /** Called after a word was committed: settles a pending final, then re-corrects the previous word(s)
     * on screen when the typed or gestured input suggests it. */
    void oursRecorrectAfterCommit(final SettingsValues settingsValues, final String text,
                                  final int commitType, final NgramContext ngramContext) {
        // While Recorrect reports held, this commit does nothing but disarm: no late, typed or
        // gesture re-correction is attempted.
        if (Recorrect.held()) {
            Recorrect.disarm();
            return;
        }
        // The result of takeFinal is computed with whether this commit was a picked suggestion. It
        // gates the late path just below and later selects FINAL_MARGIN_X instead of 1 for the
        // gesture recheck, and decideFinal instead of the joint/triple search.
        final boolean ap = Recorrect.takeFinal(commitType == InputLogic.COMMIT_PICKED);
        if (ap && !Privacy.fixBlocked() && Recorrect.enabled(inputLogic.mLatinIME)) {
            // Disarming first means any undo armed for an earlier correction is lost once a late
            // rewrite takes over; the late methods arm a new one only if they rewrite.
            Recorrect.disarm();
            // a late re-correction of the previous word takes this commit over
            if (oursRecorrectLate(settingsValues, text) || oursTapRecorrectLate(settingsValues, text)) return;
        }
        // Runs on every path that reaches here, so a correction armed before this commit can no
        // longer be undone unless a step below re-arms it.
        Recorrect.disarm();
        // Typed (non-batch) commits take this branch and always return from it, so the gesture
        // code below only sees batch-mode commits or the blocked/disabled cases.
        if (!Privacy.fixBlocked() && !inputLogic.mWordComposer.isBatchMode()
                && Recorrect.enabled(inputLogic.mLatinIME)) {
            // typed (non-gesture) commit
            final Recorrect.Recheck pr;
            // An empty commit has no word to compare against, so no previous-word recheck is made.
            if (TextUtils.isEmpty(text)) {
                pr = null;
            } else {
                pr = Recorrect.decideFinal(text, inputLogic.mConnection.getExpectedSelectionStart());
            }
            // The last recorded word is read before forget() clears it. It is handed to
            // keepAcrossTap only when no recheck was decided and text is non-empty; otherwise null
            // is passed.
            final Recorrect.Word held = Recorrect.last();
            Recorrect.forget();
            Recorrect.keepAcrossTap(pr == null && !TextUtils.isEmpty(text) ? held : null, text,
                    inputLogic.mConnection.getExpectedSelectionStart(), inputLogic.mDictionaryFacilitator.getLocale());
            // The previous-word replacement runs before the tap re-correction and language
            // recheck. Those two then see the screen as already rewritten, and their exact-text
            // checks fail if the rewrite changed the words they expect.
            if (pr != null) oursRecorrectFinal(settingsValues, pr.prev, text, pr.k);
            oursTapRecorrect(settingsValues, text, commitType, ngramContext);
            oursLangRecheck(settingsValues, text);
            return;
        }
        // Gesture commit with text: a tap-recorded previous word is rechecked with the wider
        // FINAL_MARGIN_X when the takeFinal result was true, else with 1.
        if (inputLogic.mWordComposer.isBatchMode() && !TextUtils.isEmpty(text)
                && !Privacy.fixBlocked() && Recorrect.enabled(inputLogic.mLatinIME)) {
            final TapRecorrect.Recheck cr = TapRecorrect.decide(text,
                    inputLogic.mConnection.getExpectedSelectionStart(),
                    ap ? PrevWordRecorrect.FINAL_MARGIN_X : 1d);
            // The tap record is cleared whether or not a replacement was found, so it is consulted
            // at most once per gesture commit.
            TapRecorrect.forget();
            if (cr != null) oursRecorrectFinal(settingsValues, cr.prev.text(), cr.prev.ctx(), text, cr.k);
        } else {
            TapRecorrect.forget();
        }
        // Repeats the enabling conditions so that blocked, disabled and typed commits leave no
        // stale gesture record behind.
        if (Privacy.fixBlocked() || !inputLogic.mWordComposer.isBatchMode()
                || !Recorrect.enabled(inputLogic.mLatinIME)) { Recorrect.forget(); return; }
        final InputPointers glide = inputLogic.mWordComposer.getInputPointers();
        final int pn = glide.getPointerSize();
        // A gesture needs at least two pointers to have a start and end time. With fewer pointers,
        // or an empty commit, the record is cleared and nothing is re-ranked.
        if (pn < 2 || TextUtils.isEmpty(text)) { Recorrect.forget(); return; }  // no real gesture to re-rank
        final int[] ts = glide.getTimes();
        final int selPost = inputLogic.mConnection.getExpectedSelectionStart();
        // Records the committed gesture word with its first and last pointer times (ts[0] and
        // ts[pn - 1]), the cursor after the commit and the locale. The flag is true unless the
        // word was a picked suggestion.
        final Recorrect.Word last = Recorrect.record(text, commitType != InputLogic.COMMIT_PICKED, ts[0], ts[pn - 1], ngramContext, selPost, inputLogic.mDictionaryFacilitator.getLocale());
        // On this path only the previous-word final decision is tried; the pair, triple and phrase
        // searches below are skipped.
        if (ap) {
            oursRecorrectFinal(settingsValues, last, text, Recorrect.decideFinal(last, text, selPost, true));
            return;
        }
        // decideJoint may return a two-word replacement for the previous and current words. The
        // triple search receives it plus up to OURS_TRIPLE_CHARS characters of screen text.
        final String[] joint = Recorrect.decideJoint(last, text, selPost);
        final Recorrect.Triple tri = Recorrect.decideTriple(text, selPost, joint,
                inputLogic.mConnection.getTextBeforeCursor(OURS_TRIPLE_CHARS, 0));
        // triple preferred over the plain pair; all three words blocklist-checked
        if (tri != null && !MyWords.blockedAny(tri.first, tri.mid) && !MyWords.blockedAny(tri.now, null)) {
            // A triple that passes the blocklist wins, and the pair is not tried even when the
            // triple's screen check inside oursTriple fails.
            oursTriple(settingsValues, tri);
            return;
        }
        // A pair that is found but blocked, or not exactly on screen, leaves the text untouched.
        // decidePhrase runs only when no pair was found at all.
        if (joint != null && !MyWords.blockedAny(joint[0], joint[1])) {
            // Example: last word "teh" and commit "cat" give "teh cat" (7 characters). Exactly
            // those 7 characters must end at the cursor, so a separator already typed after "cat"
            // prevents the rewrite.
            final String revW = last.text() + " " + text;
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
            if (tap != null && revW.equals(tap.toString())) {   // the pair must be exactly on screen
                inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                inputLogic.mConnection.commitText(joint[0] + " " + joint[1], 1);
                oursTouchesFlash(revW, joint[0] + " " + joint[1]);
                // User-history calls take the time in whole seconds, derived from the wall clock.
                final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // Only the words that actually changed are unlearned and relearned; an unchanged
                // word keeps its history entry.
                if (!joint[0].equals(last.text())) {
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(last.text(), last.ctx(), nowS, 3);
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, joint[0], last.ctx());
                }
                if (!joint[1].equals(text)) {
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(text, ngramContext, nowS, 3);
                    // This context is read after the rewrite, so it already includes the corrected
                    // first word rather than the original.
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, joint[1],
                            inputLogic.mConnection.getNgramContextFromNthPreviousWord(
                                    settingsValues.mSpacingAndPunctuations, 2));
                }
                // re-arm as a pair so the undo reverts it
                Recorrect.arm(new Recorrect.Armed(last.text(), text, joint[0], joint[1], last.ctx(),
                    inputLogic.mConnection.getExpectedSelectionStart()));
                // Runs after arming so Recorrect can note the pair that was fixed; the return
                // keeps the phrase search from running on already rewritten text.
                Recorrect.fixed(last, joint[0], joint[1]);
                return;
            }
        } else if (joint == null) {
            // Called only when decideJoint returned null; any result is not used here.
            Recorrect.decidePhrase(last, text, selPost);
        }
    }

    /** Replaces the three original words on screen with the triple's corrected ones and arms the undo. */
    private void oursTriple(final SettingsValues settingsValues, final Recorrect.Triple t) {
        final String revW = t.origFirst + " " + t.origMid + " " + t.origNow;
        final String revSent = t.first + " " + t.mid + " " + t.now;
        final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
        if (tap == null || !revW.equals(tap.toString())) return;
        inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
        inputLogic.mConnection.commitText(revSent, 1);
        oursTouchesFlash(revW, revSent);
        // unlearn each replaced word in-context; learn each corrected word back in-context
        oursRelearn(settingsValues, t.origFirst, t.first, t.origMid, t.mid, t.origNow, t.now, t.ctxFirst, 0);
        // The triple's Armed record keeps the first word's own context and a context read from the
        // third previous word after the rewrite. oursRecorrectUndo detects it by a non-null
        // origFirst.
        final Recorrect.Armed tri = new Recorrect.Armed(t.origFirst, t.first, t.ctxFirst,
                t.origMid, t.origNow, t.mid, t.now,
                inputLogic.mConnection.getNgramContextFromNthPreviousWord(settingsValues.mSpacingAndPunctuations, 3),
                inputLogic.mConnection.getExpectedSelectionStart());
        Recorrect.arm(tri);
    }

    /** For each of the three words that changed, unlearns the old one and learns the new one in its
     * context: the first word uses {@code ctx0}, the others are read from the connection, shifted by
     * {@code key} characters of trailing space. Shared by install and undo. */
    private void oursRelearn(final SettingsValues settingsValues, final String aOrig, final String aCorr, final String bOrig, final String bCorr,
            final String cOrig, final String cCorr, final NgramContext ctx0, final int key) {
        // Word i's context for i > 0 comes from getNgramContextFromNthPreviousWord(4 - i - key).
        // With key 0 the middle word uses n = 3 and the last n = 2. With key 1, which undo passes
        // when one trailer character follows, they become 2 and 1.
        final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        final String[] orig = {aOrig, bOrig, cOrig};
        final String[] corr = {aCorr, bCorr, cCorr};
        for (int i = 0; i < 3; i++) {
            // Words equal in both arrays are skipped, so a triple where only one word changed
            // touches only that word's history.
            if (orig[i].equals(corr[i])) continue;   // unchanged -> nothing to relearn
            final NgramContext wordCtx = i == 0 ? ctx0
                    : inputLogic.mConnection.getNgramContextFromNthPreviousWord(settingsValues.mSpacingAndPunctuations, 4 - i - key);
            inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(orig[i], wordCtx, nowS, 3);
            inputLogic.performAdditionToUserHistoryDictionary(settingsValues, corr[i], wordCtx);
        }
    }

    // -------- tap re-correction --------

    private void oursTapRecorrect(final SettingsValues settingsValues, final String text, final int commitType,
            final NgramContext ngramContext) {
        // Re-correction here needs a non-empty commit and a word still held by the composer.
        // Otherwise the tap record is cleared at the end of the method.
        if (!TextUtils.isEmpty(text) && inputLogic.mWordComposer.isComposingWord()) {
            final int cursorPos = inputLogic.mConnection.getExpectedSelectionStart();
            final String typedWord = inputLogic.mWordComposer.getTypedWord();
            final boolean typedWordValid = inputLogic.mSuggestedWords.mTypedWordValid;
            // Records the committed text together with the raw typed word, whether the typed word
            // was valid, and whether this commit was COMMIT_DECIDED.
            final TapRecorrect.Word word = TapRecorrect.record(text, typedWord, typedWordValid, commitType == InputLogic.COMMIT_DECIDED,
                    ngramContext, cursorPos, inputLogic.mDictionaryFacilitator.getLocale());
            // The separator fix is tried first. Whatever it returns, LowSep.noteWord is then given
            // the typed word and its pointers.
            final boolean lowSep = oursLowSep(settingsValues, word, text, cursorPos, ngramContext);
            LowSep.noteWord(inputLogic.mWordComposer.getTypedWord(), inputLogic.mWordComposer.getInputPointers());
            // Order matters: the separator fix, then the pending-join fix, then the elision fix
            // are tried, and each later one runs only if the earlier ones did not rewrite. Each of
            // them forgets the tap record when it does rewrite.
            if (!lowSep && !oursTapJoinNext(settingsValues, word, text, cursorPos, ngramContext)
                    && !oursElision(settingsValues, word, text, cursorPos, ngramContext)) {
                // The margin is FINAL_MARGIN_X when the last gesture commit was treated as final,
                // otherwise 1.
                final String replacement = TapRecorrect.decide(word, text, cursorPos,
                        Recorrect.wasFinal() ? PrevWordRecorrect.FINAL_MARGIN_X : 1d);
                // With no usable replacement, joining the two words is tried instead and the
                // method ends.
                if (replacement == null || MyWords.blockedAny(replacement, null)) {
                    oursTapJoin(settingsValues, word, text, cursorPos, ngramContext);
                    return;
                }
                final String revW = word.text() + " " + text;
                final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
                // The previous word followed by a space and the commit must end exactly at the
                // cursor; otherwise nothing changes and nothing is armed.
                if (tap != null && revW.equals(tap.toString())) {
                    inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                    inputLogic.mConnection.commitText(replacement + " " + text, 1);
                    oursTouchesFlash(revW, replacement + " " + text);
                    final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // Only the previous word's history changes here; the committed word stays as
                    // it was learned.
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(word.text(), word.ctx(), nowS, 3);
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, replacement, word.ctx());
                    // The committed word appears as both original and replacement, so undo puts
                    // back only the previous word.
                    Recorrect.arm(new Recorrect.Armed(word.text(), text, replacement, text, word.ctx(),
                            inputLogic.mConnection.getExpectedSelectionStart()));
                    TapRecorrect.fixed(word, replacement);
                }
            }
            return;
        }
        TapRecorrect.forget();
    }

    /** Merges the previous word and this one into a single elided form. */
    private boolean oursElision(final SettingsValues settingsValues, final TapRecorrect.Word word, final String text,
            final int cursorPos, final NgramContext ngramContext) {
        // Skipped after a final gesture commit, and when there is no recorded previous word.
        if (word != null && !Recorrect.wasFinal()) {
            final String joined = LangFormNext.elision(word, text, cursorPos);
            if (joined != null && !MyWords.blockedAny(joined, null)) {
                final String revW = word.text() + " " + text;
                final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
                if (tap != null && revW.equals(tap.toString())) {
                    inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                    // The single elided form replaces both words and the space between them, so no
                    // separate current word remains on screen.
                    inputLogic.mConnection.commitText(joined, 1);
                    // The start offset is the cursor after the commit minus the joined length.
                    // Example: cursor 25 and a 6-character form give start 19.
                    Alternatives.committed(joined, inputLogic.mConnection.getExpectedSelectionStart() - joined.length(),
                            revW, null, false);
                    // An empty repNow makes undo treat the shown text as repPrev alone and restore
                    // "previous current".
                    Recorrect.arm(new Recorrect.Armed(word.text(), text, joined, "", word.ctx(),
                            inputLogic.mConnection.getExpectedSelectionStart()));
                    TapRecorrect.forget();
                    return true;
                }
            }
        }
        // False lets oursTapRecorrect go on to its next candidate.
        return false;
    }

    /** Joins the previous word and this one when they were meant as one word. */
    private void oursTapJoin(final SettingsValues settingsValues, final TapRecorrect.Word word, final String text,
            final int cursorPos, final NgramContext ngramContext) {
        // Same gates as the elision fix; TapJoin decides from the previous word, the raw typed
        // word and the commit.
        if (word != null && !Recorrect.wasFinal()) {
            final String joined = TapJoin.decide(word, inputLogic.mWordComposer.getTypedWord(), text, cursorPos);
            if (joined != null && !MyWords.blockedAny(joined, null)) {
                final String revW = word.text() + " " + text;
                final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
                if (tap != null && revW.equals(tap.toString())) {
                    inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                    inputLogic.mConnection.commitText(joined, 1);
                    final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // Both halves are unlearned in their own contexts, and the joined word is
                    // learned in the first word's context.
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(word.text(), word.ctx(), nowS, 3);
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(text, ngramContext, nowS, 3);
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, joined, word.ctx());
                    Recorrect.arm(new Recorrect.Armed(word.text(), text, joined, "", word.ctx(),
                            inputLogic.mConnection.getExpectedSelectionStart()));
                    TapRecorrect.forget();
                }
            }
        }
    }

    /** Moves a word separator that was typed in the wrong place between the previous word and this one. */
    private boolean oursLowSep(final SettingsValues settingsValues, final TapRecorrect.Word word, final String text,
            final int cursorPos, final NgramContext ngramContext) {
        // Runs only with a recorded previous word, a non-empty commit, and no final gesture
        // commit.
        if (word != null && !TextUtils.isEmpty(text) && !Recorrect.wasFinal()) {
            // Reads the two words plus two more characters. Example: "ab" and "cd" give 2 + 2 + 2
            // = 6 characters.
            final CharSequence before = inputLogic.mConnection.getTextBeforeCursor(word.text().length() + 2
                    + text.length(), 0);
            final LowSep.Fix fix = LowSep.decide(word, inputLogic.mWordComposer.getTypedWord(), text, cursorPos,
                    inputLogic.mWordComposer.getInputPointers(), before, ngramContext,
                    inputLogic.mDictionaryFacilitator.getLocale(), KeyboardSwitcher.getInstance().getKeyboard());
            // No fix returns false so the caller tries the join and elision fixes.
            if (fix == null) {
                return false;
            }
            // The fix carries its own old and new tails; the old tail must end exactly at the
            // cursor before it is replaced.
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(fix.oldTail.length(), 0);
            if (tap != null && fix.oldTail.equals(tap.toString())) {
                inputLogic.mConnection.deleteTextBeforeCursor(fix.oldTail.length());
                inputLogic.mConnection.commitText(fix.newTail, 1);
                final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // The previous word is unlearned only if its replacement differs, while the
                // committed word is always unlearned.
                if (!fix.repA.equals(fix.origA)) {
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(fix.origA, word.ctx(), nowS, 3);
                }
                inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(text, ngramContext, nowS, 3);
                // Just one word is learned: the new second word when the fix has one, otherwise
                // the rebuilt first word.
                if (fix.repB.isEmpty()) {
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, fix.repA, word.ctx());
                } else {
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, fix.repB, ngramContext);
                }
                final Recorrect.Armed armed = new Recorrect.Armed(fix.origA, fix.origB, fix.repA, fix.repB,
                        word.ctx(), inputLogic.mConnection.getExpectedSelectionStart());
                // The separators are stored so undo can rebuild "origA + origSep + origB" and
                // match "repA + repSep + repB" on screen.
                armed.oursOrigSep = fix.origSep;
                armed.oursRepSep = fix.repSep;
                Recorrect.arm(armed);
                TapRecorrect.forget();
                return true;
            }
        }
        return false;
    }

    /** Applies the separator fix to the last tapped word when no word is being composed. */
    boolean oursLowSepTail(final SettingsValues settingsValues) {
        // Entry for when no word is composing; it works on the last tap-recorded word and its
        // trailing two characters.
        if (!Privacy.fixBlocked() && !inputLogic.mWordComposer.isComposingWord()) {
            final TapRecorrect.Word word = TapRecorrect.last();
            if (word != null && !Recorrect.wasFinal()) {
                final LowSep.Fix fix = LowSep.tail(word, inputLogic.mConnection.getExpectedSelectionStart(),
                        inputLogic.mConnection.getTextBeforeCursor(word.text().length() + 2, 0),
                        inputLogic.mDictionaryFacilitator.getLocale(), KeyboardSwitcher.getInstance().getKeyboard());
                if (fix == null) {
                    return false;
                }
                final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(fix.oldTail.length(), 0);
                if (tap != null && fix.oldTail.equals(tap.toString())) {
                    // When the tails are equal nothing is rewritten or learned, yet the tap record
                    // is still cleared and true is returned.
                    if (!fix.oldTail.equals(fix.newTail)) {
                        inputLogic.mConnection.deleteTextBeforeCursor(fix.oldTail.length());
                        inputLogic.mConnection.commitText(fix.newTail, 1);
                        final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(fix.origA, word.ctx(), nowS, 3);
                        inputLogic.performAdditionToUserHistoryDictionary(settingsValues, fix.repA, word.ctx());
                    }
                    TapRecorrect.forget();
                    // No Armed record is created on this path, so this fix cannot be reverted
                    // through oursRecorrectUndo.
                    return true;
                }
            }
        }
        return false;
    }

    /** Joins a pending word pair once the following word has been typed. */
    private boolean oursTapJoinNext(final SettingsValues settingsValues, final TapRecorrect.Word word,
            final String text, final int cursorPos, final NgramContext ngramContext) {
        // takePending runs before the wasFinal check, so a pending pair is taken even when it is
        // then not used.
        final TapJoin.Pending pending = TapJoin.takePending(word, text, cursorPos);
        if (pending != null && !Recorrect.wasFinal()) {
            final String joined = TapJoin.decideNext(pending, text);
            if (joined != null && !MyWords.blockedAny(joined, null)) {
                // The screen must show "a shownB text". For instance, if decideNext returns
                // "someone" for "some one" followed by "came", then "some one came" becomes
                // "someone came".
                final String pair = pending.a.text() + " " + pending.shownB;
                final String revW = pair + " " + text;
                final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
                if (tap != null && revW.equals(tap.toString())) {
                    inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                    inputLogic.mConnection.commitText(joined + " " + text, 1);
                    final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // All three old words are unlearned; then the joined word is learned in the
                    // first word's context, and the commit is learned in its new context, which is
                    // read after the rewrite.
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(pending.a.text(), pending.a.ctx(), nowS,
                            3);
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(pending.shownB, word.ctx(), nowS, 3);
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(text, ngramContext, nowS, 3);
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, joined, pending.a.ctx());
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, text,
                            inputLogic.mConnection.getNgramContextFromNthPreviousWord(
                                    settingsValues.mSpacingAndPunctuations, 2));
                    // The original pair, space included, is stored as origPrev. Undo therefore
                    // restores it but does not re-add it to history, because it contains a space.
                    Recorrect.arm(new Recorrect.Armed(pair, text, joined, text, pending.a.ctx(),
                            inputLogic.mConnection.getExpectedSelectionStart()));
                    TapRecorrect.forget();
                    return true;
                }
            }
        }
        return false;
    }

    /** At a sentence-ending separator, re-corrects the word just before it. */
    void oursSentenceEnd(final SettingsValues settingsValues, final String text, final int commitType,
            final String separator, final NgramContext ngramContext, final boolean wasGesture) {
        // Only a one-character separator that is '.', '!' or '?' counts; Languages.sentenceEnd is
        // told each time, even if no re-correction follows.
        if (!TextUtils.isEmpty(text) && separator != null && separator.length() == 1
                && ".!?".indexOf(separator.charAt(0)) >= 0) {
            Languages.sentenceEnd();
            // Picked suggestions, blocked fixing, disabled re-correction, or an undo still armed
            // all skip the rewrite.
            if (commitType != InputLogic.COMMIT_PICKED && !Privacy.fixBlocked() && Recorrect.enabled(inputLogic.mLatinIME)
                    && Recorrect.armed() == null) {
                final int cursorPos = inputLogic.mConnection.getExpectedSelectionStart();
                final String k;
                // Gesture words are rechecked through Recorrect and typed words through
                // TapRecorrect; both take only the cursor.
                if (wasGesture) {
                    final Recorrect.Recheck recheck = Recorrect.decideFinal(cursorPos);
                    k = recheck != null ? recheck.k : null;
                } else {
                    final TapRecorrect.Recheck recheck = TapRecorrect.decide(cursorPos);
                    k = recheck != null ? recheck.k : null;
                }
                if (k != null && !k.equals(text) && !MyWords.blockedAny(k, null)) {
                    // The word alone must end at the cursor, so the rewrite happens before the
                    // separator is on screen.
                    final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(text.length(), 0);
                    if (tap != null && text.equals(tap.toString())) {
                        inputLogic.mConnection.deleteTextBeforeCursor(text.length());
                        inputLogic.mConnection.commitText(k, 1);
                        oursTouchesFlash(text, k);
                        final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(text, ngramContext, nowS, 3);
                        inputLogic.performAdditionToUserHistoryDictionary(settingsValues, k, ngramContext);
                        // An empty origPrev marks this record as a single word. Undo then accepts
                        // a trailing '.', '!' or '?' as the one extra character.
                        Recorrect.arm(new Recorrect.Armed("", text, "", k, ngramContext,
                                inputLogic.mConnection.getExpectedSelectionStart()));
                    }
                }
            }
        }
    }

    // -------- prev-word re-correction --------

    private void oursRecorrectFinal(final SettingsValues settingsValues, final Recorrect.Word prev, final String text,
            final String k) {
        // A null previous word means nothing was recorded, and then no rewrite is attempted.
        if (prev != null) {
            oursRecorrectFinal(settingsValues, prev.text(), prev.ctx(), text, k);
        }
    }

    /** Replaces the previous word {@code prev} with {@code k} when "prev text" is exactly on screen. */
    private void oursRecorrectFinal(final SettingsValues settingsValues, final String prev, final NgramContext ctx,
            final String text, final String k) {
        // Example: prev "form", text "the", k "from". "form the" must end at the cursor and
        // becomes "from the"; a null or blocked k leaves the screen as is.
        if (k != null && prev != null && !MyWords.blockedAny(k, null)) {
            final String revW = prev + " " + text;
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
            if (tap != null && revW.equals(tap.toString())) {
                inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                inputLogic.mConnection.commitText(k + " " + text, 1);
                oursTouchesFlash(revW, k + " " + text);
                final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(prev, ctx, nowS, 3);
                inputLogic.performAdditionToUserHistoryDictionary(settingsValues, k, ctx);
                // The commit is stored as its own replacement, so undo changes only the previous
                // word back.
                Recorrect.arm(new Recorrect.Armed(prev, text, k, text, ctx,
                        inputLogic.mConnection.getExpectedSelectionStart()));
            }
        }
    }

    /**
     * Returns true whenever Recorrect has a late decision, even if the screen no longer matches.
     * The caller then treats this commit as handled and skips its normal re-correction.
     */
    private boolean oursRecorrectLate(final SettingsValues settingsValues, final String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final Recorrect.Late late = Recorrect.late(text, inputLogic.mConnection.getExpectedSelectionStart());
        if (late == null) {
            return false;
        }
        final boolean reverted;
        // Revert first puts the originally recorded previous word back, so the recheck below
        // compares against what was typed.
        if (late.revert) {
            // put the originally typed previous word back first
            final String revW = late.screenPrev + " " + text;
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
            if (tap == null || !revW.equals(tap.toString())) {
                Recorrect.forget();
                return true;
            }
            inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
            inputLogic.mConnection.commitText(late.prev.text() + " " + text, 1);
            oursTouchesFlash(revW, late.prev.text() + " " + text);
            final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(late.screenPrev, late.prev.ctx(), nowS, 3);
            inputLogic.performAdditionToUserHistoryDictionary(settingsValues, late.prev.text(), late.prev.ctx());
            reverted = true;
        } else {
            reverted = false;
        }
        // Without a revert, a previous word that differs on screen from the record is left alone
        // (k null). After a revert, or when the two agree, decideFinal is asked with false as its
        // last argument.
        final String k = !reverted && !late.screenPrev.equals(late.prev.text()) ? null
                : Recorrect.decideFinal(late.prev, text, inputLogic.mConnection.getExpectedSelectionStart(), false);
        oursRecorrectFinal(settingsValues, late.prev, text, k);
        // Reports the cursor after any rewrite and whether a revert happened.
        Recorrect.lateDone(text, inputLogic.mConnection.getExpectedSelectionStart(), reverted);
        TapRecorrect.forget();
        return true;
    }

    private boolean oursTapRecorrectLate(final SettingsValues settingsValues, final String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final TapRecorrect.Late late = TapRecorrect.late(text, inputLogic.mConnection.getExpectedSelectionStart());
        if (late == null) {
            return false;
        }
        // Any gesture record is cleared before the tap late path, so the two cannot both act on
        // this commit.
        Recorrect.forget();
        final String k;
        if (late.revert) {
            // put the originally typed previous word back first
            final String revW = late.screenPrev + " " + text;
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
            if (tap == null || !revW.equals(tap.toString())) {
                TapRecorrect.forget();
                return true;
            }
            inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
            inputLogic.mConnection.commitText(late.prev.text() + " " + text, 1);
            oursTouchesFlash(revW, late.prev.text() + " " + text);
            final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(late.screenPrev, late.prev.ctx(), nowS, 3);
            inputLogic.performAdditionToUserHistoryDictionary(settingsValues, late.prev.text(), late.prev.ctx());
            // After the revert, the recorded word is on screen, so oursRecorrectFinal's exact
            // check can match "prev text".
            k = TapRecorrect.decide(late.prev, text, inputLogic.mConnection.getExpectedSelectionStart(),
                    PrevWordRecorrect.FINAL_MARGIN_X);
        } else if (!late.screenPrev.equals(late.prev.text())) {
            k = null;
        } else {
            k = TapRecorrect.decide(late.prev, text, inputLogic.mConnection.getExpectedSelectionStart(),
                    PrevWordRecorrect.FINAL_MARGIN_X);
        }
        oursRecorrectFinal(settingsValues, late.prev.text(), late.prev.ctx(), text, k);
        // Unlike the gesture late path, the tap record is finished through lateDone rather than
        // forget.
        TapRecorrect.lateDone(text, inputLogic.mConnection.getExpectedSelectionStart());
        return true;
    }

    /** Re-runs the suggestion engine over the recorded taps of earlier words and rewrites them when the
     * result differs from what was committed. */
    private void oursLangRecheck(final SettingsValues settingsValues, final String text) {
        // A recheck needs a non-empty commit of a typed, not gestured, word still held by the
        // composer.
        final boolean canRecheck = !TextUtils.isEmpty(text) && inputLogic.mWordComposer.isComposingWord()
                && !inputLogic.mWordComposer.isBatchMode();
        final int[] codes = canRecheck ? StringUtils.toCodePointArray(inputLogic.mWordComposer.getTypedWord()) : new int[0];
        final InputPointers pointers = inputLogic.mWordComposer.getInputPointers();
        // Taps line up only when the pointer count equals the typed word's code point count.
        // Example: "cat" needs exactly 3 pointers.
        final boolean pointersMatch = canRecheck && pointers.getPointerSize() == codes.length;
        // LangRecheck.typed is called on every path; when taps do not line up it gets null text,
        // coordinates and context.
        LangRecheck.typed(pointersMatch ? text : null, codes,
                pointersMatch ? Arrays.copyOf(pointers.getXCoordinates(), codes.length) : null,
                pointersMatch ? Arrays.copyOf(pointers.getYCoordinates(), codes.length) : null,
                pointersMatch ? inputLogic.mConnection.getNgramContextFromNthPreviousWord(
                        settingsValues.mSpacingAndPunctuations, 2) : null,
                inputLogic.mConnection.getExpectedSelectionStart(), inputLogic.mWordComposer.oursCapitalizedMode());
        // Nothing is rechecked while another correction is armed, so an undo target is never
        // overwritten here.
        if (pointersMatch && Recorrect.armed() == null) {
            final List<LangRecheck.Typed> list = LangRecheck.toRecheck();
            final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
            if (!list.isEmpty() && keyboard != null) {
                final StringBuilder typedLine = new StringBuilder();
                final StringBuilder fixedLine = new StringBuilder();
                for (final LangRecheck.Typed typed : list) {
                    // replay the recorded taps into a fresh composer
                    final WordComposer composer = new WordComposer();
                    composer.setCapitalizedModeAtStartComposingTime(typed.capsMode);
                    for (int i = 0; i < typed.codes.length; i++) {
                        composer.applyProcessedEvent(composer.processEvent(Event.createSoftwareKeypressEvent(
                                typed.codes[i], 0, typed.xs[i], typed.ys[i], false)));
                    }
                    // The one-element array captures the callback's value. If the callback has not
                    // run when getSuggestedWords returns, words is null and the replayed typed
                    // word is kept.
                    final SuggestedWords[] result = new SuggestedWords[1];
                    inputLogic.mSuggest.getSuggestedWords(composer, typed.ctx, keyboard,
                            new SettingsValuesForSuggestion(settingsValues.mBlockPotentiallyOffensive),
                            settingsValues.mAutoCorrectionEnabledPerUserSettings, 1, -1,
                            suggestedWords -> result[0] = suggestedWords);
                    String word = composer.getTypedWord();
                    final SuggestedWords words = result[0];
                    // The suggestion at index 1 replaces the typed word only when the result would
                    // auto-correct and holds more than one entry.
                    if (words != null && words.mWillAutoCorrect && result[0].size() > 1) {
                        word = result[0].getWord(1);
                    }
                    // Empty, multi-word or blocklisted results fall back to the recorded text, so
                    // each slot stays one word.
                    if (TextUtils.isEmpty(word) || word.indexOf(' ') >= 0 || MyWords.blockedAny(word, null)) {
                        word = typed.text;
                    }
                    // Both lines are built in step, so position i in either line belongs to list
                    // entry i.
                    if (typedLine.length() > 0) {
                        typedLine.append(' ');
                        fixedLine.append(' ');
                    }
                    typedLine.append(typed.text);
                    fixedLine.append(word);
                }
                // Example: recorded "teh" and "cat" with commit "sat". If the fixed line is "the
                // cat", the screen must end with "teh cat sat", which becomes "the cat sat".
                if (!typedLine.toString().equals(fixedLine.toString())) {
                    final String revW = typedLine + " " + text;
                    final String revSent = fixedLine + " " + text;
                    final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
                    if (tap != null && revW.equals(tap.toString())) {
                        inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
                        inputLogic.mConnection.commitText(revSent, 1);
                        oursTouchesFlash(revW, revSent);
                        final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        final String[] orig = typedLine.toString().split(" ");
                        final String[] corr = fixedLine.toString().split(" ");
                        for (int i = 0; i < orig.length; i++) {
                            if (!orig[i].equals(corr[i])) {
                                // Each changed word is relearned in the context recorded with its
                                // own taps, not one read from the screen.
                                inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(orig[i], list.get(i).ctx, nowS, 3);
                                inputLogic.performAdditionToUserHistoryDictionary(settingsValues, corr[i], list.get(i).ctx);
                            }
                        }
                        // The whole typed and fixed lines are stored as the previous word, with
                        // the first word's context, so undo restores them in one step.
                        Recorrect.arm(new Recorrect.Armed(typedLine.toString(), text, fixedLine.toString(), text,
                                list.get(0).ctx, inputLogic.mConnection.getExpectedSelectionStart()));
                        TapRecorrect.forget();
                    }
                }
            }
        }
    }

    /** Reports the changed part of a rewrite to the editor as a correction. */
    private void oursTouchesFlash(final String wasText, final String nowText) {
        // Called after the new text is committed, so the cursor passed in is the end of the
        // rewritten text; a null change reports nothing.
        final TailDiff.Change c = Alternatives.recorrected(wasText, nowText,
                inputLogic.mConnection.getExpectedSelectionStart());
        if (c != null) inputLogic.mConnection.commitCorrection(new CorrectionInfo(c.offset, c.was, c.now));
    }

    // -------- in-app suggestion picks (undo chip / split typed / edit undo / phrase) --------

    /** Undo chip: revert the armed correction when the cursor is still right after it. */
    InputTransaction oursUndoChip(final SettingsValues settingsValues,
            final SuggestedWords.SuggestedWordInfo info, final int shiftState, final LatinIME.UIHandler handler) {
        // The transaction is marked as affecting contents on every path, even when nothing is
        // undone.
        final InputTransaction tx = new InputTransaction(
            settingsValues, Event.createSuggestionPickedEvent(info),
            SystemClock.uptimeMillis(), inputLogic.mSpaceState, shiftState);
        tx.setDidAffectContents();
        final Recorrect.Armed armed = Recorrect.armed();
        final boolean composingWord = inputLogic.mWordComposer.isComposingWord();
        // Fast path: a word is composing, the cursor is exactly at the armed position, and nothing
        // is selected. The composition is finished as plain text, the composer is reset, and the
        // undo runs with mOursChip set so the composing check does not refuse it.
        if (composingWord && armed != null && inputLogic.mConnection.getExpectedSelectionStart() == armed.cursor
                && !inputLogic.mConnection.hasSelection()) {
            inputLogic.mConnection.beginBatchEdit();
            inputLogic.mConnection.finishComposingText();
            inputLogic.mWordComposer.reset();
            mOursChip = true;
            try {
                oursRecorrectUndo(settingsValues);
            } finally {
                mOursChip = false;
            }
            inputLogic.mConnection.endBatchEdit();
            handler.postUpdateSuggestionStrip(1);
            return tx;
        }
        // Length of the composing word, measured from the composing start to the cursor.
        final int composingLength = composingWord
                ? inputLogic.mConnection.getExpectedSelectionStart() - inputLogic.mConnection.getExpectedComposingStart()
                : 0;
        // Distance from the armed position to where the typing after it begins; -1 when nothing is
        // armed.
        final int gap = armed == null ? -1
                : inputLogic.mConnection.getExpectedSelectionStart() - composingLength - armed.cursor;
        final CharSequence tail;
        // Reads as (gap 0 with nothing composing) or gap 1. Example: armed at 20, a space then
        // "ca" composing, cursor 23 give composingLength 2, gap 1 and a 3-character tail " ca".
        if (gap == 0 && !composingWord || gap == 1) {
            tail = inputLogic.mConnection.getTextBeforeCursor(gap + composingLength, 0);
        } else {
            tail = null;
        }
        // The tail must be fully read, begin with a space when gap is 1, and no selection may
        // exist.
        if (tail != null && tail.length() == gap + composingLength
                && (gap == 0 || tail.charAt(0) == ' ') && !inputLogic.mConnection.hasSelection()) {
            // lift off what was typed after the correction, undo it, then put the typing back
            inputLogic.mConnection.beginBatchEdit();
            if (composingWord) {
                inputLogic.mConnection.finishComposingText();
            }
            if (tail.length() > 0) {
                // Removing the tail puts the cursor back at the armed position, so the undo sees
                // gap 0.
                inputLogic.mConnection.deleteTextBeforeCursor(tail.length());
            }
            mOursChip = true;
            try {
                oursRecorrectUndo(settingsValues);
            } finally {
                mOursChip = false;
            }
            if (tail.length() > 0) {
                inputLogic.mConnection.commitText(tail, 1);
            }
            if (composingWord) {
                // The composing region is set back over the last composingLength characters of the
                // re-committed tail, so the word being typed keeps composing.
                inputLogic.mConnection.setComposingRegion(
                        inputLogic.mConnection.getExpectedSelectionStart() - composingLength,
                        inputLogic.mConnection.getExpectedSelectionStart());
            }
            inputLogic.mConnection.endBatchEdit();
        }
        // A strip update is posted on every path, whether or not anything was undone.
        handler.postUpdateSuggestionStrip(inputLogic.mWordComposer.isBatchMode() ? 3 : 1);
        return tx;
    }

    InputTransaction oursSplitTyped(final SettingsValues settingsValues,
            final SuggestedWords.SuggestedWordInfo info, final int x, final LatinIME.UIHandler handler) {
        final InputTransaction tx = new InputTransaction(
            settingsValues, Event.createSuggestionPickedEvent(info),
            SystemClock.uptimeMillis(), inputLogic.mSpaceState, x);
        tx.setDidAffectContents();
        // SplitTyped.take returns the original word, its replacement, and the start offset (as an
        // Integer), or null.
        final Object[] fix = SplitTyped.take();
        inputLogic.mConnection.beginBatchEdit();
        // The composition is finished and the composer reset even when there is no fix.
        inputLogic.mConnection.finishComposingText();
        inputLogic.mWordComposer.reset();
        if (fix != null) {
            final String word = (String) fix[0];
            final String join = (String) fix[1];
            final int start = (Integer) fix[2];
            // guard: the word ends right at the cursor and the caret has not moved
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(word.length() + 1, 0);
            // Example: word "abc" starting at 10 requires the cursor at 13, no selection, and
            // "abc" at the end of the four characters before it.
            if (tap != null && tap.toString().endsWith(word)
                    && inputLogic.mConnection.getExpectedSelectionStart() == start + word.length()
                    && !inputLogic.mConnection.hasSelection()) {
                inputLogic.mConnection.deleteTextBeforeCursor(word.length());
                inputLogic.mConnection.commitText(join, 1);
                Alternatives.committed(join, start, word, null, false);
            }
        }
        inputLogic.mConnection.endBatchEdit();
        // Space state is cleared after a split pick whether or not text changed.
        inputLogic.mSpaceState = 0;
        handler.postUpdateSuggestionStrip(1);
        return tx;
    }

    /** Edit undo: mode 1 puts the removed text back, mode 3 only drops it, any other mode removes it again. */
    InputTransaction oursEditUndo(final SettingsValues settingsValues,
            final SuggestedWords.SuggestedWordInfo info, final int x, final LatinIME.UIHandler handler,
            final int mode) {
        final InputTransaction tx = new InputTransaction(
            settingsValues, Event.createSuggestionPickedEvent(info),
            SystemClock.uptimeMillis(), inputLogic.mSpaceState, x);
        // EditUndo supplies the removed text, its start offset and whether it had been selected.
        final String text = EditUndo.text();
        final int pos = EditUndo.pos();
        final int selStart = inputLogic.mConnection.getExpectedSelectionStart();
        final int selEnd = inputLogic.mConnection.getExpectedSelectionEnd();
        final boolean selection = EditUndo.selection();
        // Example: text "hello" at pos 4. Mode 1 needs a collapsed cursor at 4. Other modes need a
        // selection end of 9 and a selection start of 4 if the text was selected, or 9 if not.
        final boolean matches = text != null && pos >= 0 && (mode == 1 ? selStart == pos && selEnd == pos
                : selStart == (selection ? pos : text.length() + pos)
                && selEnd == text.length() + pos);
        if (mode != 3 && matches) {
            // Contents count as changed only when the stored edit matches the current selection
            // and the mode is not 3.
            tx.setDidAffectContents();
            inputLogic.mConnection.beginBatchEdit();
            if (inputLogic.mWordComposer.isComposingWord()) {
                inputLogic.mConnection.finishComposingText();
            }
            inputLogic.mWordComposer.reset();
            if (mode == 1) {
                // The text is inserted at the cursor, which matches pos; when it had been
                // selected, the same span is selected again.
                inputLogic.mConnection.commitText(text, 1);
                if (selection) {
                    inputLogic.mConnection.setSelection(pos, text.length() + pos);
                }
                EditUndo.undone(System.currentTimeMillis());
                inputLogic.oursEuExpiry(handler);
            } else {
                // The cursor is collapsed at the end of the text, and its length is deleted
                // backwards, removing exactly pos to pos + length.
                inputLogic.mConnection.setSelection(text.length() + pos, pos + text.length());
                inputLogic.mConnection.deleteTextBeforeCursor(text.length());
                EditUndo.forget();
            }
            inputLogic.mConnection.endBatchEdit();
        } else {
            // A mismatch or mode 3 drops the stored edit without touching the text.
            EditUndo.forget();
        }
        inputLogic.mSpaceState = 0;
        handler.postUpdateSuggestionStrip(1);
        return tx;
    }

    /** Phrase pick: rewrites the two words of the offered phrase when they are still right before the cursor. */
    InputTransaction oursPhrasePick(final SettingsValues settingsValues,
            final SuggestedWords.SuggestedWordInfo info, final int x, final LatinIME.UIHandler handler) {
        final InputTransaction tx = new InputTransaction(
            settingsValues, Event.createSuggestionPickedEvent(info),
            SystemClock.uptimeMillis(), inputLogic.mSpaceState, x);
        // The offered phrase is consumed here whether or not it can still be applied.
        final Recorrect.Phrase phrase = Recorrect.phrase();
        Recorrect.dropPhrase();
        final boolean composingWord = inputLogic.mWordComposer.isComposingWord();
        final int composingLength = composingWord
                ? inputLogic.mConnection.getExpectedSelectionStart() - inputLogic.mConnection.getExpectedComposingStart()
                : 0;
        // Same gap rule as the undo chip, measured from the cursor stored with the phrase.
        final int gap = phrase == null ? -1
                : inputLogic.mConnection.getExpectedSelectionStart() - composingLength - phrase.cursor;
        final CharSequence tail;
        if (gap == 0 && !composingWord || gap == 1) {
            tail = inputLogic.mConnection.getTextBeforeCursor(gap + composingLength, 0);
        } else {
            tail = null;
        }
        if (phrase != null && tail != null && tail.length() == gap + composingLength
                && (gap == 0 || tail.charAt(0) == ' ') && !inputLogic.mConnection.hasSelection()) {
            final String revW = phrase.wasPrev + " " + phrase.wasNow;
            final String revSent = phrase.prev + " " + phrase.now;
            // The old two words followed by the tail must end exactly at the cursor; then both are
            // deleted and re-committed in order.
            final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length() + tail.length(), 0);
            if (tap != null && tap.toString().equals(revW + tail)) {
                tx.setDidAffectContents();
                inputLogic.mConnection.beginBatchEdit();
                if (composingWord) {
                    inputLogic.mConnection.finishComposingText();
                }
                inputLogic.mConnection.deleteTextBeforeCursor(revW.length() + tail.length());
                // The tail is committed again after the phrase, and the composing region is
                // restored over it. Unlike the other rewrites, history is not updated and nothing
                // is armed.
                inputLogic.mConnection.commitText(revSent, 1);
                oursTouchesFlash(revW, revSent);
                if (tail.length() > 0) {
                    inputLogic.mConnection.commitText(tail, 1);
                }
                if (composingWord) {
                    inputLogic.mConnection.setComposingRegion(
                            inputLogic.mConnection.getExpectedSelectionStart() - composingLength,
                            inputLogic.mConnection.getExpectedSelectionStart());
                }
                inputLogic.mConnection.endBatchEdit();
            }
        }
        handler.postUpdateSuggestionStrip(inputLogic.mWordComposer.isBatchMode() ? 3 : 1);
        return tx;
    }

    // -------- undo --------

    /** Reverts the armed correction when it is still right before the cursor (optionally followed by one
     * space or sentence-end mark) and relearns the original words. */
    boolean oursRecorrectUndo(final SettingsValues settingsValues) {
        // With nothing armed, the undo declines and the caller gets false.
        final Recorrect.Armed armed = Recorrect.armed();
        if (armed == null) {
            return false;
        }
        // Disarming comes before any check, so a failed attempt still discards the record; each
        // correction gets one undo attempt.
        Recorrect.disarm();
        // Reads as (composing without the chip flag) or a selection; either refuses the undo.
        if (inputLogic.mWordComposer.isComposingWord() && !mOursChip || inputLogic.mConnection.hasSelection()) {
            return false;
        }
        // The cursor must be at the armed position or one character past it.
        final int gap = inputLogic.mConnection.getExpectedSelectionStart() - armed.cursor;
        if (gap != 0 && gap != 1) {
            return false;
        }
        if (armed.origFirst != null) {
            return oursTripleUndo(settingsValues, armed, gap);
        }
        // An empty origPrev marks a single-word record, as armed at a sentence end.
        final boolean single = armed.origPrev.isEmpty();
        final CharSequence lastChar;
        // Only a single word with one extra character needs that character read, since it may be
        // '.', '!' or '?' instead of a space.
        if (gap == 1 && single) {
            lastChar = inputLogic.mConnection.getTextBeforeCursor(1, 0);
        } else {
            lastChar = null;
        }
        final String trailer;
        if (gap == 1) {
            if (lastChar != null && lastChar.length() == 1 && ".!?".indexOf(lastChar.charAt(0)) >= 0) {
                trailer = lastChar.toString();
            } else {
                trailer = " ";
            }
        } else {
            trailer = "";
        }
        // What should be on screen: a single word is repNow. A pair with an empty repNow (a join
        // or elision) is repPrev alone. Otherwise it is repPrev, the replacement separator and
        // repNow.
        String shown = armed.repNow;
        if (!single) {
            if (shown.isEmpty()) {
                shown = armed.repPrev;
            } else {
                shown = armed.repPrev + armed.oursRepSep + armed.repNow;
            }
        }
        // Example: repPrev "from", separator " ", repNow "the" and gap 1 give "from the " (9
        // characters) to match before the cursor.
        final String revW = shown + trailer;
        final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
        if (tap != null && revW.equals(tap.toString())) {
            inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
            inputLogic.mConnection.commitText(
                    (single ? armed.origNow : armed.origPrev + armed.oursOrigSep + armed.origNow) + trailer, 1);
            final long nowS = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            if (!armed.repPrev.equals(armed.origPrev)) {
                inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(armed.repPrev, armed.ctx, nowS, 3);
                // A multi-word original, such as a joined pair or a rechecked line, is restored on
                // screen but not added back to history.
                if (armed.origPrev.indexOf(' ') < 0) {
                    inputLogic.performAdditionToUserHistoryDictionary(settingsValues, armed.origPrev, armed.ctx);
                }
            }
            if (!armed.repNow.equals(armed.origNow)) {
                // For a pair, the current word's context is read from the screen after the
                // restore: the first previous word with gap 1, the second with gap 0.
                final NgramContext ctx = single ? armed.ctx
                        : inputLogic.mConnection.getNgramContextFromNthPreviousWord(
                                settingsValues.mSpacingAndPunctuations, gap == 1 ? 1 : 2);
                // Join and elision records have an empty repNow, which is never unlearned, but the
                // original current word is still learned again.
                if (!armed.repNow.isEmpty()) {
                    inputLogic.mDictionaryFacilitator.unlearnFromUserHistory(armed.repNow, ctx, nowS, 3);
                }
                inputLogic.performAdditionToUserHistoryDictionary(settingsValues, armed.origNow, ctx);
            }
            // These notifications run only after a successful revert; a screen mismatch returns
            // false without them.
            oursUlsterUndo(armed, single);
            TorleMex.later(single ? armed.origNow : armed.origPrev, 3);
            Recorrect.undone();
            Recorrect.kept();
            TapRecorrect.kept();
            return true;
        }
        return false;
    }

    /** An undone mutation change in the matching slot tells the dialect learner which form the user wants. */
    private static void oursUlsterUndo(final Recorrect.Armed armed, final boolean single) {
        // The single word, or the previous word of a pair, is the slot compared for a mutation
        // change.
        final String orig = single ? armed.origNow : armed.origPrev;
        final String rep = single ? armed.repNow : armed.repPrev;
        // Eclipsis is tested first, so a change counts as lenition only when it is not eclipsis.
        final boolean eclipsis = MutationRules.isEclipsisOf(rep, orig);
        final boolean lenition = !eclipsis && MutationRules.isLenitionOf(rep, orig);
        if (eclipsis || lenition) {
            final String[] prevWords = Recorrect.prevWords(armed.ctx);
            // Only when the preceding two words from the stored context form an Ulster slot does
            // the undo teach the dialect learner.
            if (prevWords != null && MutationRules.ulsterSlot(prevWords[1], prevWords[0])) {
                // An undone eclipsis always records true. An undone lenition records false only
                // while GaDialect.ulster() is already true.
                if (eclipsis) {
                    GaDialect.learn(true);
                    return;
                }
                if (GaDialect.ulster()) {
                    GaDialect.learn(false);
                }
            }
        }
    }

    private boolean oursTripleUndo(final SettingsValues settingsValues, final Recorrect.Armed armed, final int gap) {
        // A triple accepts only a space as the extra character, never a sentence-end mark.
        final String trailer = gap == 1 ? " " : "";
        final String revW = armed.repFirst + " " + armed.repPrev + " " + armed.repNow + trailer;
        final CharSequence tap = inputLogic.mConnection.getTextBeforeCursor(revW.length(), 0);
        if (tap != null && revW.equals(tap.toString())) {
            inputLogic.mConnection.deleteTextBeforeCursor(revW.length());
            inputLogic.mConnection.commitText(armed.origFirst + " " + armed.origPrev + " " + armed.origNow + trailer, 1);
            // Replacements are passed as the originals and vice versa, so the shared relearn step
            // unlearns the corrected words. The gap is passed as the key, shifting the screen
            // contexts by the trailer.
            oursRelearn(settingsValues, armed.repFirst, armed.origFirst, armed.repPrev, armed.origPrev, armed.repNow,
                    armed.origNow, armed.ctxFirst, gap);
            Recorrect.undone();
            Recorrect.kept();
            TapRecorrect.kept();
            return true;
        }
        // A mismatch leaves the screen unchanged, but the record was already disarmed by the
        // caller.
        return false;
    }
}
