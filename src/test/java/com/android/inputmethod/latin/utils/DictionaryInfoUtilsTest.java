/*
 * Checks, with the app's real resources under Robolectric, that the main-dictionary lookup for a
 * locale with a region finds its language's resource, and that a locale with no dictionary gives
 * 0.
 */
package com.android.inputmethod.latin.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DictionaryInfoUtilsTest {
    @Test
    public void aRegionFallsBackToItsLanguagesDictionary() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Locale.UK is en_GB, yet the test expects the entry named main_en.
        assertEquals("main_en", res.getResourceEntryName(
                DictionaryInfoUtils.getMainDictionaryResourceIdIfAvailableForLocale(res, Locale.UK)));
        assertEquals(0, DictionaryInfoUtils.getMainDictionaryResourceIdIfAvailableForLocale(res, new Locale("sv")));
    }
}
