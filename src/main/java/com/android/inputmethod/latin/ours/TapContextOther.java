package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;

import java.util.List;
import java.util.Locale;

import nextword.NextWordRules;

import torrolia.ContextGain;
import torrolia.PairTable;

import dravilio.LangRules;
import dravilio.TapRecorrectRules;

/**
 * Tap: picks a main-dictionary suggestion over the typed word when its
 * frequency plus the gain from the words before beats the typed word's
 * score by at least MIN_NATS.
 */
public final class TapContextOther {
    private TapContextOther() {}

    // On per language, and only where a pair table is loaded.
    public static boolean on(Locale loc) {
        // All three must hold: a locale, the "tap.context_other" rule for its language, and a
        // loaded pair table.
        return loc != null
                && LangRules.on("tap.context_other", loc.getLanguage())
                && TorroLia.pairTable(loc) != null;
    }

    // The n-th word before, "<s>" at a sentence start, or null when there
    // is none.
    private static String prev(NgramContext ctx, int n) {
        if (ctx == null || ctx.getPrevWordCount() < n) return null;
        // The boundary is checked before the word, so a sentence start gives "<s>" even if a word
        // is stored.
        if (ctx.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        CharSequence w = ctx.getNthPrevWord(n);
        return (w == null || w.length() == 0) ? null : w.toString();
    }

    // Frequency capped at 255, trying lower case too; -1 when the
    // dictionary lacks the word.
    private static int byteOf(Dictionary dict, String word, Locale loc) {
        int f = dict.getFrequency(word);
        if (f < 0) f = dict.getFrequency(word.toLowerCase(loc));
        if (f < 0) return -1;
        // Capped so the value stays on the byte scale; for example, 300 becomes 255.
        return Math.min(f, 255);
    }

    public static SuggestedWordInfo pick(String typed, Dictionary mainDict,
            int capitalizeType, List<SuggestedWordInfo> sugs,
            NgramContext ctx, Locale loc) {
        if (typed == null || typed.isEmpty() || mainDict == null
                || !"main".equals(mainDict.mDictType) || sugs == null
                || sugs.isEmpty()) return null;
        if (!on(loc)) return null;
        // Words of three or more letters that the chat table knows are left alone.
        if (typed.codePointCount(0, typed.length()) >= 3
                && LangTap.chatByte(loc, typed) >= 0) return null;
        String w1 = prev(ctx, 1);
        String w2 = prev(ctx, 2);
        if (w1 == null) return null;
        // At a sentence start only the boundary counts as context.
        boolean atSentenceStart = "<s>".equals(w1);
        // Clearing w2 means gain sees only "<s>", never a word from the sentence before.
        if (atSentenceStart) { w2 = null; }
        PairTable tab = TorroLia.pairTable(loc);
        NextWordRules nw = NextWord.loadedRules(loc);
        int tb = byteOf(mainDict, typed, loc);
        if (tb < 0) return null;
        // A frequency byte of 100 scores 8.69 nats, and gain is divided by 12. With equal gains, a
        // suggestion needs about 70 more byte steps to lead by MIN_NATS: 170 against 100 gives
        // 6.08.
        double typedSc = tb * NATS_PER_BYTE
                + ContextGain.gain(tab, nw, w2, w1, typed) / TapRecorrectRules.GAIN_PER_EFOLD;
        double best = 0.0;
        // capitalizeType 0, 1 or 2 looks at only the top two suggestions; negative values or 3 and
        // above look at three.
        int topN = (capitalizeType >= 0 && capitalizeType < TOP_N) ? 2 : TOP_N;
        int limit = Math.min(sugs.size(), topN);
        SuggestedWordInfo choice = null;
        for (int i = 0; i < limit; ++i) {
            SuggestedWordInfo si = sugs.get(i);
            if (si.mSourceDict == null || !"main".equals(si.mSourceDict.mDictType)) continue;
            // Skip phrases and the typed word itself.
            if (si.mWord.indexOf(' ') >= 0) continue;
            if (si.mWord.equalsIgnoreCase(typed)) continue;
            int cb = byteOf(si.mSourceDict, si.mWord, loc);
            if (cb < 0) continue;
            double sc = cb * NATS_PER_BYTE
                    + ContextGain.gain(tab, nw, w2, w1, si.mWord) / TapRecorrectRules.GAIN_PER_EFOLD;
            if (sc - typedSc < MIN_NATS) continue;
            // A strict > keeps the earlier, higher-ranked suggestion on a tie. The null check lets
            // the first passing candidate win even when its score is not above 0.
            if (choice == null || sc > best) { best = sc; choice = si; }
        }
        return choice;
    }

    // Least score lead over the typed word, in nats.
    static final double MIN_NATS = 6.0;

    // Nats per step of the frequency byte.
    static final double NATS_PER_BYTE = 0.0869;

    // Suggestions looked at; two when capitalizeType is below this.
    static final int TOP_N = 3;
}
