/*
 * Checks that the package manager finds exactly one spell checker service, with the bind
 * permission and its settings XML as metadata. It also checks that English and German sessions
 * classify words by language: known words, typos with recommended suggestions, and numbers.
 * SpellAsk sends the words in one request and returns one result per word, in order.
 */
package com.android.inputmethod.latin.spellcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.textservice.SpellCheckerService;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import com.android.inputmethod.latin.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spell checker as the system finds it and another app's text field asks it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSpellCheckerServiceTest {
    static final int KNOWN = SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY;
    static final int TYPO = SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO;

    static List<String> suggestions(final SuggestionsInfo info) {
        // The count is clamped at zero, so a negative count gives an empty list rather than a
        // failed array allocation.
        final String[] words = new String[Math.max(0, info.getSuggestionsCount())];
        for (int i = 0; i < words.length; i++) words[i] = info.getSuggestionAt(i);
        return Arrays.asList(words);
    }

    @Test
    public void theSystemFindsItAndASessionChecksWordsOfItsLanguage() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(SpellCheckerService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(AndroidSpellCheckerService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_TEXT_SERVICE", found.get(0).serviceInfo.permission);
        assertEquals(R.xml.spellchecker,
                found.get(0).serviceInfo.metaData.getInt(SpellCheckerSession.SERVICE_META_DATA));

        // Four words go to an English session, and each result lines up with the word at the same
        // position.
        final SuggestionsInfo[] en = SpellAsk.ask("en_US", "hello", "helo", "42", "hund");
        assertEquals(KNOWN, en[0].getSuggestionsAttributes());
        assertEquals(TYPO | SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS,
                en[1].getSuggestionsAttributes());
        assertEquals("hello", suggestions(en[1]).get(0));
        // A number such as "42" counts as known.
        assertEquals(KNOWN, en[2].getSuggestionsAttributes());
        // No pair is active: a German word is no English word.
        assertTrue(suggestions(en[3]).toString(), (en[3].getSuggestionsAttributes() & TYPO) != 0);
        final SuggestionsInfo[] de = SpellAsk.ask("de_DE", "hund", "hnud");
        assertEquals(KNOWN, de[0].getSuggestionsAttributes());
        assertEquals("hund", suggestions(de[1]).get(0));
        // Each result carries the index of its word in the request as its sequence number.
        assertArrayEquals(new int[] {0, 1}, new int[] {de[0].getSequence(), de[1].getSequence()});
    }
}
