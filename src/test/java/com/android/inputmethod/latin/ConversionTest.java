package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chinese pinyin and Japanese kana conversion on the keyboard (subtypes of method.xml). */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    /** The keyboard on a text field, switched to the subtype of that locale. */
    private static Typist typist(final String locale) throws Exception {
        final Typist typist = new Typist(InputType.TYPE_CLASS_TEXT);
        assertTrue(typist.subtype(locale));
        return typist;
    }

    @Test
    public void pinyinIsComposedConvertedAndPickedInSimplifiedAndTraditional() throws Exception {
        final Typist typist = new Typist(InputType.TYPE_CLASS_TEXT);
        for (final String[] run : new String[][] {{"zh_CN", "中国", "时", "中国是，西安"},
                {"zh_TW", "中國", "時", "中國是，西安"}}) {
            assertTrue(typist.subtype(run[0]));
            final int start = typist.text().length();
            typist.type("zhongguo");
            assertEquals("zhong guo", typist.text().substring(start));
            assertTrue(typist.strip(), typist.strip().startsWith(run[1] + " | 中 | "));
            typist.type(" shi");
            // The second candidate picked; the apostrophe keeps xi and an apart.
            assertEquals(run[2] + " | 是 | 事", typist.strip());
            assertTrue(typist.pick("是"));
            typist.type(",xi'an ");
            assertEquals(run[3], typist.text().substring(start));
        }
        typist.close();
    }

    @Test
    public void kanaIsShownAsHiraganaAndConvertedToKanjiOrKatakana() throws Exception {
        final Typist typist = typist("ja_JP");
        typist.type("konnnichiha");
        assertEquals("こんにちは", typist.text());
        assertEquals("こんにちは | 今日は | 紺にちは", typist.strip());
        assertTrue(typist.pick("今日は"));
        // In a reading '-' is ー and '.' is 。; space takes the top candidate.
        typist.type(",ra-men. ");
        assertEquals("今日は、ラーメン。", typist.text());
        typist.close();
    }

    @Test
    public void deleteTakesAReadingLetterAndAReadingWithoutWordsIsCommittedAsTyped() throws Exception {
        final Typist typist = typist("zh_CN");
        typist.type("nihaox");
        typist.tap(Typist.keyFor(-5));
        assertEquals("ni hao", typist.text());
        assertEquals("你好 | 你 | 呢", typist.strip());
        typist.type(" qqq");
        // No word here reads q...: the reading stands as its own candidate and is committed so.
        assertEquals("你好qqq", typist.text());
        assertEquals("qqq", typist.strip());
        // Another key commits the top candidate first.
        typist.type(".");
        assertEquals("你好qqq。", typist.text());
        typist.close();
    }
}
