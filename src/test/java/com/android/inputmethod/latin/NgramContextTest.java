/*
 * Checks how NgramContext indexes previous words, using a Korean context turned into keys by
 * HangulDict: words count from 1 nearest first, a sentence-start slot holds no word, and an
 * all-empty context is invalid.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Locale;

import hangul.HangulDict;

public class NgramContextTest {

    @Test
    public void countsFromOneAndKeepsSentenceStarts() {
        // "<s> 닭 | ...": the nearest word is the 1st, the sentence start the 2nd.
        NgramContext ctx = HangulDict.keys(Locale.KOREAN, new NgramContext(
                new NgramContext.WordInfo("닭"), NgramContext.WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO));
        assertEquals(2, ctx.getPrevWordCount());
        assertEquals("ㄷㅏㄹㄱ", ctx.getNthPrevWord(1).toString());
        assertFalse(ctx.isNthPrevWordBeginningOfSentence(1));
        assertTrue(ctx.isNthPrevWordBeginningOfSentence(2));
        // The sentence-start slot and a slot beyond the count of 2 both give null rather than
        // throwing.
        assertNull(ctx.getNthPrevWord(2));
        assertNull(ctx.getNthPrevWord(3));
        assertTrue(ctx.isValid());
        assertFalse(ctx.isBeginningOfSentenceContext());

        NgramContext start = new NgramContext(NgramContext.WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO);
        assertTrue(start.isValid() && start.isBeginningOfSentenceContext());
        // Two empty slots still count as 2 but leave the context invalid.
        NgramContext empty = NgramContext.getEmptyPrevWordsContext(2);
        assertEquals(2, empty.getPrevWordCount());
        assertFalse(empty.isValid());
    }
}
