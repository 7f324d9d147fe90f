/*
 * Rescores keyboard suggestions with word-pair context gains and next-word rules, then layers
 * touch-model corrections, missing-space splits, word joins, missed-letter guesses and reranking
 * on top. suggestions() is the entry point: it runs one dictionary through oursOneLanguage, or two
 * dictionaries through oursTwoLanguages, and the ready English path ends in rescore. rescore
 * adjusts single-word and split scores and stores the splits that context clearly favours in
 * sCtxSplits, which SplitGuard reads through the hook registered at class load. Static state is
 * shared between calls: sRawTop is written by oursOneLanguage and read just after by
 * oursTwoLanguages, sJoinMain is set by addSpaceSlip and read by the join, casing and
 * low-separator helpers, and sHeld is set by addSpaceSlip and read through oursHeld inside
 * addTouchScore.
 */
package com.android.inputmethod.latin.ours;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.gfeat.SplitGuard;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import nextword.NextWordRules;

import torrolia.ContactLinks;
import torrolia.ContextGain;
import torrolia.PairTable;

import dravilio.ChatWords;
import dravilio.JoinRules;
import dravilio.LangRules;
import dravilio.LowSepRules;
import dravilio.MissedExtraRules;
import dravilio.SpaceSlipRules;
import dravilio.SpellingFold;
import dravilio.TapContextRules;
import dravilio.TouchRerankRules;
import dravilio.TouchScoreRules;
import dravilio.UkSpelling;

/**
 * Every member is static. The static block runs when the class is first used, so SplitGuard gets
 * the context hook before any rescore result exists.
 */
public final class TapContext {
    static {
        // Lets SplitGuard accept splits that the context rescoring found clearly better.
        SplitGuard.setContextEvidence(TapContext::contextAllows);
    }

    /**
     * No instances are ever made; every entry point is static.
     */
    private TapContext() {}

    /**
     * Gate used by nearly every entry point: the per-language "tap.context" flag must be on,
     * English must be active now, and both the pair table and the open word set must be loaded for
     * the locale. A null locale is rejected before anything is looked up.
     */
    public static boolean ready(Locale locale) {
        return locale != null && LangRules.on("tap.context", locale.getLanguage())
                && Languages.englishNow()
                && TorroLia.pairTable(locale) != null
                && TorroLia.openWords(locale) != null;
    }

    /**
     * When two languages are active and this is the main dictionary, it is registered as the
     * primary main dictionary before branching. Batch (gesture) input, any non-main dictionary
     * type, or a single active language all take the one-language path.
     */
    public static ArrayList<SuggestedWords.SuggestedWordInfo> suggestions(Dictionary dictionary, String dictTypeForLogging, ComposedData composedData, NgramContext ngramContext, Locale locale, long proximityInfoHandle, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float inputStyle, float[] languageModelParams) {
        if (Languages.active() && "main".equals(dictTypeForLogging)) {
            LanguagesDicts.primaryMain(dictionary);
        }
        if (!Languages.active() || composedData.mIsBatchMode || !"main".equals(dictTypeForLogging)) {
            return oursOneLanguage(dictionary, dictTypeForLogging, composedData, ngramContext, locale, proximityInfoHandle, settingsValuesForSuggestion, sessionId, inputStyle, languageModelParams);
        }
        return oursTwoLanguages(dictionary, dictTypeForLogging, composedData, ngramContext, locale, proximityInfoHandle, settingsValuesForSuggestion, sessionId, inputStyle, languageModelParams);
    }

    /**
     * The primary list comes from oursOneLanguage and the second from LanguagesDicts. One language
     * is then chosen for the word, and the other list is either scaled down or cut to the typed
     * word by oursOther before the two lists are joined. When telling is false, each list's input
     * style is weighted by typingWeight for its language index (0 or 1) instead.
     */
    private static ArrayList<SuggestedWords.SuggestedWordInfo> oursTwoLanguages(Dictionary dictionary, String dictTypeForLogging, ComposedData composedData, NgramContext ngramContext, Locale locale, long proximityInfoHandle, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float inputStyle, float[] languageModelParams) {
        Languages.typedWord(composedData.mTypedWord);
        boolean telling = Languages.WORD_SWITCH > 0.0;
        ArrayList<SuggestedWords.SuggestedWordInfo> primary = oursOneLanguage(dictionary, dictTypeForLogging, composedData, ngramContext, locale, proximityInfoHandle, settingsValuesForSuggestion, sessionId, inputStyle * (telling ? 1.0f : Languages.typingWeight(0)), languageModelParams);
        // sRawTop must be read straight after oursOneLanguage, because that call writes it and a
        // later call would overwrite it.
        int primaryTop = sRawTop;
        ArrayList<SuggestedWords.SuggestedWordInfo> second = LanguagesDicts.secondSuggestions(composedData, ngramContext, proximityInfoHandle, settingsValuesForSuggestion, sessionId, languageModelParams, telling ? 1.0f : Languages.typingWeight(1));
        // secondTop is taken before any rescoring, so both tops compared by wordLanguage are raw
        // dictionary scores.
        int secondTop = oursTop(second);
        // When English is the second language, the rescored list is mapped back onto the second
        // list's own score distribution. This lets English context rescoring reorder words without
        // shifting the list's overall scale against the primary list.
        if (Languages.englishSecondNow()) {
            second = oursSameScale(second, rescore(second, composedData.mTypedWord, ngramContext, LanguagesDicts.secondMain(), Languages.second()));
        }
        int chosen;
        if (telling) {
            chosen = Languages.wordLanguage(primaryTop, secondTop, composedData.mTypedWord);
        } else {
            chosen = Languages.mostProbable();
        }
        // keepsMostForFix may override the per-word choice with the most probable language, based
        // on whether either list holds a kind-3 entry that differs from the typed word.
        if (Languages.keepsMostForFix(chosen, oursFixes(primary, composedData.mTypedWord), oursFixes(second, composedData.mTypedWord), composedData.mTypedWord)) {
            chosen = Languages.mostProbable();
        }
        Languages.wordIs(chosen);
        // The list of the language not chosen is scaled by otherWeight, so it ranks below the
        // chosen list when the two are merged.
        if (telling) {
            float rival = Languages.otherWeight();
            if (chosen == 0) {
                second = oursScaled(second, rival);
            } else {
                primary = oursScaled(primary, rival);
            }
        }
        // oursOther works on the list of the language not chosen: it gets that language's
        // frequency lookup as myProb and the chosen language's lookup as theirProb. Example:
        // chosen 1 makes primary the trimmed list, checked with dictionary::getFrequency against
        // Languages::secondProb.
        oursOther(chosen == 1 ? primary : second, chosen == 1 ? second : primary, composedData.mTypedWord, chosen == 1 ? dictionary::getFrequency : Languages::secondProb, chosen == 1 ? Languages::secondProb : dictionary::getFrequency);
        // The merged result is the primary list with the second appended. A null primary is
        // replaced by an empty list so the second list is not lost.
        if (second != null && !second.isEmpty()) {
            if (primary == null) {
                primary = new ArrayList<>();
            }
            primary.addAll(second);
        }
        return primary;
    }

    /**
     * True when any kind-3 suggestion differs from the typed word, ignoring case. Returns false
     * for a null list or a null typed word.
     */
    private static boolean oursFixes(ArrayList<SuggestedWords.SuggestedWordInfo> suggestions, String mine) {
        if (suggestions != null && mine != null) {
            for (SuggestedWords.SuggestedWordInfo info : suggestions) {
                if (info.isKindOf(3) && !info.mWord.equalsIgnoreCase(mine)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Highest score among single-word suggestions that are below 1073741823. Entries at that cap
     * or above and multi-word entries are ignored. Example: 500, "a b" at 1200, and 800 gives 800.
     * An empty or null list gives 0.
     */
    private static int oursTop(ArrayList<SuggestedWords.SuggestedWordInfo> suggestions) {
        int top = 0;
        if (suggestions != null) {
            for (SuggestedWords.SuggestedWordInfo info : suggestions) {
                if (info.mWord.indexOf(32) < 0 && info.mScore < 1073741823) {
                    top = Math.max(top, info.mScore);
                }
            }
        }
        return top;
    }

    /**
     * Returns a new list in which every score below 1073741823 is multiplied by weight and
     * truncated to int (800 at 0.5 gives 400). Capped entries pass through unchanged. A weight of
     * exactly 1 returns the input list itself.
     */
    private static ArrayList<SuggestedWords.SuggestedWordInfo> oursScaled(ArrayList<SuggestedWords.SuggestedWordInfo> suggestions, float weight) {
        if (suggestions != null && weight != 1.0f) {
            ArrayList<SuggestedWords.SuggestedWordInfo> scaled = new ArrayList<>(suggestions.size());
            for (SuggestedWords.SuggestedWordInfo x : suggestions) {
                if (x.mScore < 1073741823) {
                    x = new SuggestedWords.SuggestedWordInfo(x.mWord, x.mPrevWordsContext, (int) (x.mScore * weight), x.mKindAndFlags, x.mSourceDict, x.mIndexOfTouchPointOfSecondWord, x.mAutoCommitFirstWordConfidence);
                }
                scaled.add(x);
            }
            return scaled;
        }
        return suggestions;
    }

    // Maps the follower's ranked scores onto the basis's score distribution, mixed by EN2_MIX.
    private static ArrayList<SuggestedWords.SuggestedWordInfo> oursSameScale(ArrayList<SuggestedWords.SuggestedWordInfo> basis, ArrayList<SuggestedWords.SuggestedWordInfo> follower) {
        // Only applies when both lists have the same size and are different objects; otherwise the
        // follower is returned as is.
        if (basis != null && follower != null && basis.size() == follower.size() && follower != basis) {
            int n = basis.size();
            int[] anchors = new int[n];
            for (int i = 0; i < n; i++) {
                anchors[i] = basis.get(i).mScore;
            }
            java.util.Arrays.sort(anchors);
            ArrayList<SuggestedWords.SuggestedWordInfo> ranked = new ArrayList<>(follower);
            // The output follows the follower's score rank, not its original order.
            ranked.sort((p, q) -> Integer.compare(q.mScore, p.mScore));
            ArrayList<SuggestedWords.SuggestedWordInfo> out = new ArrayList<>(ranked.size());
            for (int i = 0; i < ranked.size(); i++) {
                SuggestedWords.SuggestedWordInfo x = ranked.get(i);
                // The i-th highest follower entry is paired with the i-th highest basis score.
                // Example: anchors [100, 300, 500] with follower scores 900, 200 and 50, at
                // EN2_MIX 0.25, give 500 + 0.25 * 400 = 600 for the first entry.
                int target = anchors[n - 1 - i];
                int mixed = (int) Math.round(target + Languages.EN2_MIX * ((double) x.mScore - target));
                // Entries whose mixed score is unchanged keep their original object.
                if (mixed != x.mScore) {
                    x = new SuggestedWords.SuggestedWordInfo(x.mWord, x.mPrevWordsContext, mixed, x.mKindAndFlags, x.mSourceDict, x.mIndexOfTouchPointOfSecondWord, x.mAutoCommitFirstWordConfidence);
                }
                out.add(x);
            }
            return out;
        }
        return follower;
    }

    /**
     * Mutates mine in place, either to nothing or to just the typed word's entries. Both the
     * caller's primary and second variables point at the list they passed, so the change shows up
     * in the merge that follows.
     */
    private static void oursOther(ArrayList<SuggestedWords.SuggestedWordInfo> mine, ArrayList<SuggestedWords.SuggestedWordInfo> theirs, String typed, java.util.function.ToIntFunction<String> myProb, java.util.function.ToIntFunction<String> theirProb) {
        if (mine == null || typed == null || typed.isEmpty()) {
            return;
        }
        // Kind-3 entries are always dropped from the list of the language not chosen, even when
        // the method returns early below.
        mine.removeIf(x -> x.isKindOf(3));
        // Best probability of the typed word in this language, over the typed form, its lowercase
        // form and any case variant present in the list.
        int best = Math.max(myProb.applyAsInt(typed), myProb.applyAsInt(typed.toLowerCase(Locale.ROOT)));
        for (SuggestedWords.SuggestedWordInfo x2 : mine) {
            if (x2.mWord.equalsIgnoreCase(typed)) {
                best = Math.max(best, myProb.applyAsInt(x2.mWord));
            }
        }
        // If this language does not know the typed word at all, nothing more is removed.
        if (best < 0) {
            return;
        }
        SuggestedWords.SuggestedWordInfo top = null;
        if (theirs != null) {
            // The rival is the highest-scoring single word in the chosen list that is not the
            // typed word.
            for (SuggestedWords.SuggestedWordInfo x3 : theirs) {
                if (!x3.mWord.equalsIgnoreCase(typed) && x3.mWord.indexOf(32) < 0) {
                    if (top == null || x3.mScore > top.mScore) {
                        top = x3;
                    }
                }
            }
        }
        int rivalProb = top == null ? -1 : theirProb.applyAsInt(top.mWord);
        // The typed word is served in this language when the rival is unknown, or when it beats
        // the rival by OTHER_MARGIN. Example: best 150, rival 120 and margin 20 give 150 >= 140,
        // so it is served.
        boolean serve = rivalProb < 0 || best >= rivalProb + Languages.OTHER_MARGIN;
        // This keeps only entries equal to the typed word, ignoring case, and only when serve
        // holds; otherwise the list ends up empty.
        mine.removeIf(x -> {
            return !(x.mWord.equalsIgnoreCase(typed) && serve);
        });
    }

    /**
     * sRawTop is always set from the dictionary's raw output, before any rescoring.
     */
    private static ArrayList<SuggestedWords.SuggestedWordInfo> oursOneLanguage(Dictionary dictionary, String dictTypeForLogging, ComposedData composedData, NgramContext ngramContext, Locale primaryLocale, long proximityInfoHandle, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float inputStyle, float[] languageModelParams) {
        if (!composedData.mIsBatchMode && "main".equals(dictTypeForLogging) && ready(primaryLocale)) {
            // On the ready path, the dictionary is queried with an empty previous-words context of
            // at least one slot. The dictionary then scores without previous words, and rescore
            // adds context from the real ngramContext afterwards.
            ArrayList<SuggestedWords.SuggestedWordInfo> raw = dictionary.getSuggestions(composedData, NgramContext.getEmptyPrevWordsContext(Math.max(1, ngramContext.getPrevWordCount())), proximityInfoHandle, settingsValuesForSuggestion, sessionId, inputStyle, languageModelParams);
            sRawTop = oursTop(raw);
            return rescore(raw, composedData.mTypedWord, ngramContext, dictionary, primaryLocale);
        }
        // Any other path queries with the full context and returns the dictionary's list, slated
        // only in the case below.
        ArrayList<SuggestedWords.SuggestedWordInfo> suggestions = dictionary.getSuggestions(composedData, ngramContext, proximityInfoHandle, settingsValuesForSuggestion, sessionId, inputStyle, languageModelParams);
        sRawTop = oursTop(suggestions);
        // When ready, rescore does the slating, so each path slates at most
        // once.
        if (!composedData.mIsBatchMode && "main".equals(dictTypeForLogging) && primaryLocale != null && !ready(primaryLocale)) {
            TapRecorrect.slate(composedData.mTypedWord, suggestions);
        }
        return suggestions;
    }

    /**
     * Returns the word `ago` positions back, "<s>" for a sentence start, or null when the context
     * is missing, too short, or holds an empty word.
     */
    private static String prev(NgramContext c, int ago) {
        if (c == null || c.getPrevWordCount() < ago) {
            return null;
        }
        if (c.isNthPrevWordBeginningOfSentence(ago)) {
            return "<s>";
        }
        CharSequence w = c.getNthPrevWord(ago);
        return w == null || w.length() == 0 ? null : w.toString();
    }

    /**
     * Builds a gain function over the pair table and the next-word rules loaded for the locale.
     * The rules are fetched once per call and captured by the lambda.
     */
    private static TapContextRules.Gains gains(PairTable pt, java.util.Set<String> words, Locale locale) {
        NextWordRules rules = NextWord.loadedRules(locale);
        return (p2, p1, w) -> ContextGain.gain(pt, rules, p2, p1, w);
    }

    public static ArrayList<SuggestedWords.SuggestedWordInfo> rescore(ArrayList<SuggestedWords.SuggestedWordInfo> in, String typedWord, NgramContext ngramContext, Dictionary dictionary, Locale primaryLocale) {
        // Returns the input list unchanged on a null or empty typed word, a null list, or when the
        // locale is not ready.
        if (in == null || typedWord == null || typedWord.isEmpty() || !ready(primaryLocale)) {
            return in;
        }
        PairTable pt = TorroLia.pairTable(primaryLocale);
        java.util.Set<String> words = TorroLia.openWords(primaryLocale);
        TapContextRules.Gains g = gains(pt, words, primaryLocale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        // The second word back is dropped when the first is missing or is a sentence start, so no
        // trigram gain reaches across a sentence boundary.
        if (r1 == null) {
            r2 = null;
        }
        if ("<s>".equals(r1)) {
            r2 = null;
        }
        // The length is counted in code points, so a surrogate pair counts as one letter.
        int typedLen = typedWord.codePointCount(0, typedWord.length());
        // SpellingFold sees a word as open when it is in the open word set, and as in the
        // dictionary when any of its three casings has a frequency.
        SpellingFold.Lexicon lex = new SpellingFold.Lexicon() {
            @Override
            public boolean open(String w) {
                return words.contains(w);
            }

            @Override
            public boolean inDictionary(String w) {
                int[] buf = new int[1];
                return bestCasing(dictionary, w, buf) != null;
            }
        };
        java.util.ArrayList<SuggestedWords.SuggestedWordInfo> out = new java.util.ArrayList<>(in.size());
        for (SuggestedWords.SuggestedWordInfo x : in) {
            int k = x.getKind();
            // Only kinds 0, 1 and 2 that hold no space are rescored as single words. Splits and
            // other kinds take the else branch below.
            if ((k == 1 || k == 0 || k == 2) && x.mWord.indexOf(32) < 0) {
                String key = x.mWord.toLowerCase(Locale.ENGLISH);
                boolean native_ = words.contains(key);
                // Words in the open set keep their own spelling as twin. Others look for a US
                // twin, and null means the word gets no rescoring unless a rule below sets it.
                String twin = !native_ ? SpellingFold.usTwin(key, lex) : x.mWord;
                // Words with a UK-to-US mapping, and chat words, are also rescored under their own
                // spelling.
                if (twin == null && UkSpelling.usTwin(primaryLocale, x.mWord) != null) {
                    twin = x.mWord;
                }
                boolean chat = ChatWords.chatByte(x.mWord) >= 0;
                if (chat && twin == null) {
                    twin = x.mWord;
                }
                // own stays -1 when no twin was found. The dictionary frequency is otherwise
                // checked, and a negative value also leaves the entry untouched.
                int own = twin == null ? -1 : dictionary.getFrequency(x.mWord);
                if (twin != null && own >= 0) {
                    String cousin = UkSpelling.usTwin(primaryLocale, x.mWord);
                    int cousinWeight = cousin == null ? -1 : dictionary.getFrequency(cousin);
                    // Frequencies are clamped to one byte; 300 becomes 255.
                    int own8 = Math.min(own, 255);
                    // With a known US cousin, the frequency byte blends the word's own byte and
                    // the cousin's through ukByte; otherwise the own byte is used.
                    int cfb = cousinWeight >= 0 ? UkSpelling.ukByte(own8, Math.min(cousinWeight, 255)) : own8;
                    // The context gain is then looked up under the US cousin spelling, so a UK
                    // spelling gets the same context as its US form.
                    if (cousin != null && cousinWeight >= 0) {
                        twin = cousin;
                    }
                    int bonus = TapContextRules.gain(g, r2, r1, twin);
                    if (chat) {
                        cfb = ChatWords.byteFor(x.mWord, cfb);
                    }
                    // Chat words get their own context gain only when there is a previous word.
                    if (chat && r1 != null) {
                        bonus = ChatWords.gainFor(x.mWord, bonus);
                    }
                    int keyBonus = TapContextRules.rescore(x.mScore, typedLen, own8, cfb, bonus);
                    // Trace only: w is the score with no context bonus, and wb is the score with
                    // the bonus but the own byte in place of the blended byte.
                    if (Why.available()) {
                        int w = TapContextRules.rescore(x.mScore, typedLen, own8, cfb, 0);
                        int wb = TapContextRules.rescore(x.mScore, typedLen, own8, own8, bonus);
                        Why.tapScored(typedWord, x.mWord, w, wb);
                    }
                    out.add(new SuggestedWords.SuggestedWordInfo(x.mWord, x.mPrevWordsContext, keyBonus, x.mKindAndFlags, x.mSourceDict, x.mIndexOfTouchPointOfSecondWord, x.mAutoCommitFirstWordConfidence));
                } else {
                    out.add(x);
                }
            } else {
                // Only kind-1 entries with a space after the first character are rescored as
                // splits; everything else is copied as is.
                if (k == 1 && x.mWord.indexOf(32) > 0) {
                    int keyBonus2 = rescoreSplit(x, typedLen, dictionary, words, g, r2, r1);
                    if (keyBonus2 != x.mScore) {
                        x = new SuggestedWords.SuggestedWordInfo(x.mWord, x.mPrevWordsContext, keyBonus2, x.mKindAndFlags, x.mSourceDict, x.mIndexOfTouchPointOfSecondWord, x.mAutoCommitFirstWordConfidence);
                    }
                }
                out.add(x);
            }
        }
        // Best single-word score after rescoring, skipping the exact typed word.
        int bestSingleScore = Integer.MIN_VALUE;
        SuggestedWords.SuggestedWordInfo best = null;
        for (SuggestedWords.SuggestedWordInfo x2 : out) {
            if (x2.mWord.indexOf(32) < 0 && !x2.mWord.equals(typedWord) && x2.mScore > bestSingleScore) {
                bestSingleScore = x2.mScore;
                best = x2;
            }
        }
        // The context-favoured splits are recorded before the cap loop, so that
        // SplitGuard.allowAutoCorrect can see them through contextAllows.
        markContextSplits(out, typedWord, best, dictionary, words, g, r2, r1);
        if (bestSingleScore != Integer.MIN_VALUE) {
            // Splits SplitGuard does not allow may not climb above the best single word.
            for (int i = 0; i < out.size(); i++) {
                SuggestedWords.SuggestedWordInfo x3 = out.get(i);
                // out and in line up by index, because the loop above adds exactly one entry per
                // input entry.
                SuggestedWords.SuggestedWordInfo was = in.get(i);
                if (x3.mWord.indexOf(32) >= 0 && x3.mScore > was.mScore && !SplitGuard.allowAutoCorrect(typedWord, x3.mWord)) {
                    // A split that rose but is not allowed is held to one below the best single
                    // word, but never below its original score. Example: original 500, now 900,
                    // best single 700 gives 699; with an original of 800 it stays 800.
                    int keyBonus3 = Math.min(x3.mScore, Math.max(was.mScore, bestSingleScore - 1));
                    if (keyBonus3 != x3.mScore) {
                        out.set(i, new SuggestedWords.SuggestedWordInfo(x3.mWord, x3.mPrevWordsContext, keyBonus3, x3.mKindAndFlags, x3.mSourceDict, x3.mIndexOfTouchPointOfSecondWord, x3.mAutoCommitFirstWordConfidence));
                    }
                }
            }
        }
        // Slating runs once, on the final scores.
        TapRecorrect.slate(typedWord, out);
        Why.tapRescored(typedWord, out);
        return out;
    }

    /**
     * Replaced as one object, so a reader always sees a typed word together with the split set
     * that belongs to it.
     */
    private static volatile CtxSplits sCtxSplits;

    private static final class CtxSplits {
        final String typed;
        final java.util.HashSet<String> ok;

        CtxSplits(String typed, java.util.HashSet<String> ok) {
            this.typed = typed;
            this.ok = ok;
        }
    }

    /**
     * True only when typed equals the last word that went through rescore exactly, and the
     * lowercased split is in that word's approved set.
     */
    static boolean contextAllows(CharSequence typed, CharSequence parts) {
        CtxSplits cs = sCtxSplits;
        return cs != null
                && typed != null
                && parts != null
                && cs.typed.equals(typed.toString())
                && cs.ok.contains(parts.toString().toLowerCase(Locale.ENGLISH));
    }

    // Records the splits whose context score beats the best single word by a clear margin.
    private static void markContextSplits(java.util.ArrayList<SuggestedWords.SuggestedWordInfo> out, String typedWord, SuggestedWords.SuggestedWordInfo best, Dictionary dictionary, java.util.Set<String> words, TapContextRules.Gains g, String r2, String r1) {
        // The empty set is recorded even on early return, so splits approved for an earlier word
        // never carry over.
        java.util.HashSet<String> ok = new java.util.HashSet<>();
        for (SuggestedWords.SuggestedWordInfo x : out) {
            // If any other single word lies within one edit of the typed word, no split is
            // approved for this word.
            if (x.mWord.indexOf(32) < 0 && !x.mWord.equals(typedWord) && TapContextRules.withinOneEdit(typedWord, x.mWord)) {
                sCtxSplits = new CtxSplits(typedWord, ok);
                return;
            }
        }
        int[] buf = new int[1];
        double contextScoreOfWord;
        // The best word counts only if it is in the open set and has a dictionary casing;
        // otherwise its score is negative infinity, and any clean split with a finite score
        // passes.
        if (best != null) {
            String key = best.mWord.toLowerCase(Locale.ENGLISH);
            if (words.contains(key) && bestCasing(dictionary, key, buf) != null) {
                int[] hist = new int[]{buf[0]};
                int[] boost = new int[]{TapContextRules.gain(g, r2, r1, best.mWord)};
                contextScoreOfWord = TapContextRules.ctxScore(hist, boost);
            } else {
                contextScoreOfWord = Double.NEGATIVE_INFINITY;
            }
        } else {
            contextScoreOfWord = Double.NEGATIVE_INFINITY;
        }
        for (SuggestedWords.SuggestedWordInfo x2 : out) {
            // Skips single words and entries whose first space is at index 0.
            if (x2.mWord.indexOf(32) <= 0) {
                continue;
            }
            String[] split = x2.mWord.split(" ");
            int[] hist = new int[split.length];
            int[] boost = new int[split.length];
            String cr1 = r1;
            String cr2 = r2;
            boolean clean = true;
            // Every part must be an open word with a dictionary casing. The context moves forward
            // so each part is scored after the one before it.
            for (int i = 0; i < split.length; i++) {
                String w = split[i].toLowerCase(Locale.ENGLISH);
                if (w.isEmpty() || !words.contains(w) || bestCasing(dictionary, w, buf) == null) {
                    clean = false;
                    break;
                }
                hist[i] = buf[0];
                boost[i] = TapContextRules.gain(g, cr2, cr1, split[i]);
                cr2 = cr1;
                cr1 = split[i];
            }
            // A split is approved when its context score beats the word's by more than 2.0.
            // Example: 5.5 against 3.0 gives 2.5, so it is approved.
            if (clean && TapContextRules.ctxScore(hist, boost) - contextScoreOfWord > 2.0) {
                ok.add(x2.mWord.toLowerCase(Locale.ENGLISH));
            }
        }
        sCtxSplits = new CtxSplits(typedWord, ok);
    }

    // Last stage addTouchScore reached before it gave up.
    public static volatile int sLastBail = 0;
    /**
     * Session id passed to the dictionary in lowSepDecode.
     */
    private static final int LOW_SEP_SESSION = 7;

    /**
     * Returns the original score unchanged if any part is empty, not an open word, or has no
     * dictionary casing. r1 and r2 are rolled locally, so the caller's values are unaffected.
     */
    private static int rescoreSplit(SuggestedWords.SuggestedWordInfo x, int typedLen, Dictionary dictionary, java.util.Set<String> words, TapContextRules.Gains g, String r2, String r1) {
        String[] split = x.mWord.split(" ");
        int[] hist = new int[split.length];
        int[] boost = new int[split.length];
        int[] buf = new int[1];
        for (int i = 0; i < split.length; i++) {
            String w = split[i].toLowerCase(Locale.ENGLISH);
            if (w.isEmpty() || !words.contains(w) || bestCasing(dictionary, w, buf) == null) {
                return x.mScore;
            }
            hist[i] = buf[0];
            boost[i] = TapContextRules.gain(g, r2, r1, split[i]);
            r2 = r1;
            r1 = split[i];
        }
        return TapContextRules.rescoreSplit(x.mScore, typedLen, hist, boost);
    }

    /**
     * First entry in set order that differs from the typed word only in case and has a learned
     * History probability; null when there is none.
     */
    private static String ownForm(java.util.TreeSet<SuggestedWords.SuggestedWordInfo> out, String typedWord, Locale locale) {
        for (SuggestedWords.SuggestedWordInfo x : out) {
            if (!x.mWord.equals(typedWord) && x.mWord.equalsIgnoreCase(typedWord) && History.prob(locale, x.mWord) >= 0) {
                return x.mWord;
            }
        }
        return null;
    }

    // Returns the most frequent of the word's lower, capitalised and upper forms; its byte goes to freqOut[0].
    private static String bestCasing(Dictionary dictionary, String word, int[] freqOut) {
        // The three forms are: as given, first character upper-cased, and all upper-cased. For an
        // empty word all three are empty.
        String[] forms = {word, word.isEmpty() ? word : word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1), word.toUpperCase(Locale.ENGLISH)};
        int bestFreq = -1;
        String best = null;
        for (String f : forms) {
            int v = dictionary.getFrequency(f);
            // The strict comparison makes a tie keep the earlier form, so the form as given wins
            // over capitals. Example: "paris" -1, "Paris" 180, "PARIS" -1 gives "Paris" with byte
            // 180.
            if (v > bestFreq) {
                bestFreq = v;
                best = f;
            }
        }
        // freqOut[0] is -1 when no form is known, matching the null return.
        freqOut[0] = bestFreq >= 0 ? Math.min(bestFreq, 255) : -1;
        return bestFreq < 0 ? null : best;
    }

    private static TouchScoreRules.Table sTouchTable;
    private static boolean sTouchTried;

    /**
     * Loads the table on first call only. sTouchTried is set before loading, so a missing resource
     * or a read error is never retried and later calls get null.
     */
    private static synchronized TouchScoreRules.Table touchTable() {
        if (!sTouchTried) {
            sTouchTried = true;
            try (InputStream is = TapContext.class.getResourceAsStream("/touch_en.tsv")) {
                if (is != null) {
                    sTouchTable = TouchScoreRules.Table.read(new InputStreamReader(is, "UTF-8"));
                }
            } catch (Exception e) {
                sTouchTable = null;
            }
        }
        return sTouchTable;
    }

    /**
     * Decides whether the touch model replaces the typed word, and adds the winner to out at
     * Integer.MAX_VALUE with the same flag value used by every other added entry. sLastBail
     * records how far the method got before it returned.
     */
    public static void addTouchScore(java.util.TreeSet<SuggestedWords.SuggestedWordInfo> out, ComposedData composedData, NgramContext ngramContext, Dictionary dictionary, Locale primaryLocale) {
        // The verdict is cleared first, so an early return leaves no verdict from an earlier word.
        TouchScore.noVerdict();
        sLastBail = 1;
        boolean englishSecond = Languages.englishSecondNow();
        // When English is the second language, the second main dictionary and its locale are used
        // throughout.
        Dictionary main = englishSecond ? LanguagesDicts.secondMain() : dictionary;
        Locale locale = englishSecond ? Languages.second() : primaryLocale;
        if (composedData.mIsBatchMode || main == null || !ready(locale) || touchTable() == null) {
            return;
        }
        sLastBail = 2;
        if (englishSecond && Languages.primaryHas(composedData.mTypedWord)) {
            return;
        }
        sLastBail = 3;
        if (!englishSecond && Languages.otherWordNow(composedData.mTypedWord)) {
            return;
        }
        sLastBail = 4;
        String typed = composedData.mTypedWord;
        if (typed == null || typed.isEmpty()) {
            return;
        }
        String T = typed.toLowerCase(Locale.ENGLISH);
        // Only words made of a to z are judged; any other character ends the method.
        for (int c = 0; c < T.length(); c++) {
            if (T.charAt(c) < 'a' || T.charAt(c) > 'z') {
                return;
            }
        }
        double[][] taps = TouchScore.taps(T);
        if (taps == null) {
            return;
        }
        sLastBail = 5;
        int top = 0;
        SuggestedWords.SuggestedWordInfo exact = null;
        // At most one kind-3 entry is tolerated: an apostrophe form whose letters equal the typed
        // word (typed "dont" with "don't"). Any other kind-3 entry, or a second one, ends the
        // method. top is the highest score among the remaining entries.
        for (SuggestedWords.SuggestedWordInfo x : out) {
            if (x.isKindOf(3)) {
                String key = x.mWord.toLowerCase(Locale.ENGLISH);
                if (exact == null && key.indexOf(39) >= 0 && key.replace("'", "").equals(T)) {
                    exact = x;
                } else {
                    return;
                }
            } else {
                top = Math.max(top, x.mScore);
            }
        }
        sLastBail = 6;
        // A typed word learned in History under any of its three casings is kept, with no
        // replacement.
        if (History.prob(locale, typed) >= 0 || History.prob(locale, T) >= 0 || History.prob(locale, T.substring(0, 1).toUpperCase(Locale.ENGLISH) + T.substring(1)) >= 0) {
            TouchScore.verdict(typed, null);
            return;
        }
        sLastBail = 7;
        // A learned case variant already in out wins outright.
        String own = ownForm(out, typed, locale);
        if (own != null) {
            TouchScore.verdict(typed, own);
            out.add(new SuggestedWords.SuggestedWordInfo(own, "", Integer.MAX_VALUE, 268435459, main, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX, SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
            return;
        }
        // The accent form is tried only when the lowercase typed word is unknown to the
        // dictionary.
        if (main.getFrequency(T) < 0) {
            String accent = ContactLinks.accentForm(T);
            if (accent != null) {
                TouchScore.verdict(typed, accent);
                out.add(new SuggestedWords.SuggestedWordInfo(accent, "", Integer.MAX_VALUE, 268435459, main, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX, SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
                return;
            }
        }
        sLastBail = 8;
        PairTable pt = TorroLia.pairTable(locale);
        java.util.Set<String> words = TorroLia.openWords(locale);
        TapContextRules.Gains g = gains(pt, words, locale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        if (r1 == null) {
            r2 = null;
        }
        if ("<s>".equals(r1)) {
            r2 = null;
        }
        int[] base = new int[1];
        // bb starts as the context gain of the typed word and is passed to choose together with
        // pickScore.
        int bb = TapContextRules.gain(g, r2, r1, T);
        double typedScore = Double.NaN;
        // typedScore stays NaN when the typed word has no dictionary casing; later steps read NaN
        // as "typed word unknown".
        if (bestCasing(main, T, base) != null) {
            typedScore = TouchScoreRules.lm(base[0], bb);
        }
        // The typed word's score, or that of the apostrophe form when the typed word itself is unknown.
        double pickScore = typedScore;
        boolean nearIsTypo = false;
        // With the typed word unknown and a known apostrophe form, that form's score and gain
        // stand in for the typed word.
        if (APOSTROPHE_PICK && exact != null && Double.isNaN(typedScore)) {
            String n = exact.mWord.toLowerCase(Locale.ENGLISH);
            int[] nf = new int[1];
            if (bestCasing(main, n, nf) != null) {
                nearIsTypo = true;
                bb = TapContextRules.gain(g, r2, r1, n);
                pickScore = TouchScoreRules.lm(nf[0], bb);
            }
        }
        ArrayList<String> words0 = new ArrayList<>();
        ArrayList<SuggestedWords.SuggestedWordInfo> refs0 = new ArrayList<>();
        ArrayList<Double> lms0 = new ArrayList<>();
        ArrayList<Integer> bs0 = new ArrayList<>();
        for (SuggestedWords.SuggestedWordInfo x2 : out) {
            String cand = x2.mWord.toLowerCase(Locale.ENGLISH);
            String letters = cand.replace("'", "");
            // Skips empty entries, the typed word itself, duplicates, and entries with leading,
            // trailing or doubled spaces.
            if (letters.isEmpty() || cand.equals(T) || words0.contains(cand) || cand.startsWith(" ") || cand.endsWith(" ") || cand.contains("  ")) {
                continue;
            }
            boolean az = true;
            for (int c = 0; c < letters.length(); c++) {
                // After apostrophes are removed, only letters a to z and spaces may remain.
                if ((letters.charAt(c) < 'a' || letters.charAt(c) > 'z') && letters.charAt(c) != ' ') {
                    az = false;
                }
            }
            if (!az) {
                continue;
            }
            String[] split = cand.split(" ");
            String[] spacedKeys = x2.mWord.split(" ");
            // Splits are only considered when the typed word is unknown, SplitGuard allows the
            // split, and the typed word is not held back by addSpaceSlip.
            if (split.length > 1
                    && (!Double.isNaN(typedScore)
                            || !SplitGuard.allowAutoCorrect(typed, x2.mWord)
                            || oursHeld(typed))) {
                continue;
            }
            int[] h = new int[split.length];
            int[] b = new int[split.length];
            String cr1 = r1;
            String cr2 = r2;
            boolean clean = true;
            for (int ri = 0; ri < split.length; ri++) {
                // A part with no dictionary casing falls back to its History probability, clamped
                // to 255. The part's original casing is used when the split counts match. A part
                // known nowhere drops the candidate.
                if (bestCasing(main, split[ri], base) == null) {
                    int p = Math.max(History.prob(locale, split.length == spacedKeys.length ? spacedKeys[ri] : split[ri]), History.prob(locale, split[ri]));
                    if (p < 0) {
                        clean = false;
                        break;
                    }
                    base[0] = Math.min(p, 255);
                }
                h[ri] = base[0];
                b[ri] = TapContextRules.gain(g, cr2, cr1, split[ri]);
                cr2 = cr1;
                cr1 = split[ri];
            }
            if (!clean) {
                continue;
            }
            // gsum is the total context gain across the parts; nameOrSplit compares it with
            // NAME_SPLIT_GAIN.
            int gsum = 0;
            for (int gb : b) {
                gsum += gb;
            }
            words0.add(cand);
            refs0.add(x2);
            lms0.add(TouchScoreRules.splitLm(h, b));
            bs0.add(gsum);
        }
        double[] lms = new double[lms0.size()];
        for (int i = 0; i < lms.length; i++) {
            lms[i] = lms0.get(i);
        }
        int[] bs = new int[bs0.size()];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = bs0.get(i);
        }
        double[] pick = new double[2];
        // choose returns an index into words0 or a negative value, and fills pick with a trace
        // index and a trace score.
        int best = TouchScoreRules.choose(touchTable(), taps[0], taps[1], T, pickScore, bb, words0.toArray(new String[0]), lms, bs, ABTests.t2Bar(), pick, TouchScore.centred(T));
        // The A/B verdict is reported only when there is no apostrophe form and the trace names a
        // candidate.
        if (exact == null && pick[0] >= 0) {
            ABTests.t2Verdict(typed, refs0.get((int) pick[0]).mWord, pick[1]);
        } else {
            ABTests.t2Verdict(null, null, Double.NaN);
        }
        // A pick known only in capitalised form may be swapped for a split here.
        best = nameOrSplit(best, words0, lms, bs, pick, taps, main, ABTests.t2Bar());
        String replacement = best < 0 ? null : refs0.get(best).mWord;
        if (nearIsTypo && best < 0) {
            replacement = exact.mWord;
        }
        // A typed word known to the dictionary only in another casing is replaced by its best
        // casing.
        if (replacement == null && !Double.isNaN(typedScore) && main.getFrequency(typed) < 0) {
            replacement = bestCasing(main, T, base);
        }
        // If the apostrophe form is not the replacement, it is re-added at the top ordinary score
        // with kind 1, and with no other replacement the typed word itself is kept.
        if (exact != null && !exact.mWord.equals(replacement)) {
            out.remove(exact);
            out.add(new SuggestedWords.SuggestedWordInfo(exact.mWord, "", top, 1, main, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX, SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
            if (replacement == null) {
                replacement = typed;
            }
        }
        // A replacement equal to the typed word ends in a null verdict below.
        if (replacement != null && !replacement.equals(typed)) {
            TouchScore.verdict(typed, replacement);
            if (best >= 0) {
                Why.ruleAdded(typed, "touch score", replacement);
            }
            out.add(new SuggestedWords.SuggestedWordInfo(replacement, "", Integer.MAX_VALUE, 268435459, main, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX, SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
            return;
        }
        TouchScore.verdict(typed, null);
    }

    /**
     * Tuning values read by nameOrSplit. A NaN margin turns the step off.
     */
    public static volatile double NAME_SPLIT_MARGIN = 3.0;
    public static volatile int NAME_SPLIT_GAIN = 20;

    // When the pick is only known capitalised (likely a name), prefers a close split with a strong context gain.
    private static int nameOrSplit(int choice, ArrayList<String> words, double[] lms, int[] bs, double[] trace, double[][] taps, Dictionary main, double margin) {
        // A NaN NAME_SPLIT_MARGIN, or a NaN trace, turns this step off.
        if (choice < 0 || Double.isNaN(NAME_SPLIT_MARGIN) || Double.isNaN(trace[1])) {
            return choice;
        }
        // The swap only applies to a single word with no apostrophe that is unknown in lowercase
        // but known capitalised.
        String picked = words.get(choice);
        if (picked.indexOf(32) >= 0 || picked.indexOf(39) >= 0 || main.getFrequency(picked) >= 0) {
            return choice;
        }
        String capitalised = picked.substring(0, 1).toUpperCase(Locale.ENGLISH) + picked.substring(1);
        if (main.getFrequency(capitalised) < 0) {
            return choice;
        }
        TouchScoreRules.Table table = touchTable();
        // Both the pick and the splits are scored as negated touch cost plus half the
        // language-model score.
        double pickScore = -TouchScoreRules.touch(table, taps[0], taps[1], picked) + lms[choice] * 0.5;
        double vice = pickScore - trace[1];
        int best = -1;
        double bestSplitScore = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < words.size(); k++) {
            // Only splits whose summed context gain reaches NAME_SPLIT_GAIN compete.
            if (words.get(k).indexOf(32) >= 0 && bs[k] >= NAME_SPLIT_GAIN) {
                double splitScore = -TouchScoreRules.touch(table, taps[0], taps[1], words.get(k)) + lms[k] * 0.5;
                if (splitScore > bestSplitScore) {
                    best = k;
                    bestSplitScore = splitScore;
                }
            }
        }
        // The split must come within NAME_SPLIT_MARGIN of the pick's touch-plus-half-LM score and
        // clear the margin over vice. Example: pickScore -10, trace[1] 4 gives vice -14; a split at
        // -12 is 2 below the pick and 2 above vice.
        if (best >= 0 && pickScore - bestSplitScore < NAME_SPLIT_MARGIN && bestSplitScore - vice > margin) {
            return best;
        }
        return choice;
    }

    public static volatile boolean SPACE_SLIP_ENABLED = true;

    // Typed word held back from splitting because it is pending to be learned.
    private static volatile String sHeld;

    /**
     * Adds at most one split of an unknown typed word at Integer.MAX_VALUE, and also refreshes
     * sJoinMain and sHeld for later callers.
     */
    public static void addSpaceSlip(java.util.TreeSet<SuggestedWords.SuggestedWordInfo> out, ComposedData composedData, NgramContext ngramContext, Dictionary dictionary, Locale primaryLocale, boolean tvSeeTouched) {
        SuggestedWords.SuggestedWordInfo exact = null;
        // sHeld is cleared on every call, so a held word never outlives the word it belongs to.
        sHeld = null;
        // sJoinMain keeps the primary dictionary of the last non-batch call, even when this call
        // returns early.
        if (dictionary != null && !composedData.mIsBatchMode) {
            sJoinMain = dictionary;
        }
        boolean englishSecond = Languages.englishSecondNow();
        Dictionary main = englishSecond ? LanguagesDicts.secondMain() : dictionary;
        Locale locale = englishSecond ? Languages.second() : primaryLocale;
        if (!englishSecond && Languages.otherWordNow(composedData.mTypedWord)) {
            return;
        }
        if (!SPACE_SLIP_ENABLED || composedData.mIsBatchMode || tvSeeTouched || main == null || !ready(locale)) {
            return;
        }
        String typed = composedData.mTypedWord;
        // Words shorter than three characters are never split.
        if (typed == null || typed.length() < 3) {
            return;
        }
        String T = typed.toLowerCase(Locale.ENGLISH);
        PairTable pt = TorroLia.pairTable(locale);
        java.util.Set<String> words = TorroLia.openWords(locale);
        // A typed word known in any form is never split.
        if (bestCasing(main, T, new int[1]) != null
                || words.contains(T)
                || History.prob(locale, typed) >= 0
                || History.prob(locale, T) >= 0) {
            return;
        }
        if (ownForm(out, typed, locale) != null) {
            return;
        }
        // The typed word is held when History has pending uses for it. Holding does not stop the
        // split here, but it blocks touch-score splits through oursHeld.
        sHeld = History.pendingUses(locale, typed) >= 1 || History.pendingUses(locale, T) >= 1
                ? typed
                : null;
        java.util.HashMap<String, String> casing = new java.util.HashMap<>();
        // byteOf also records the casing it found, so the output can use it.
        SpaceSlipRules.Words lex = new SpaceSlipRules.Words() {
            @Override
            public int byteOf(String w) {
                int[] b = new int[1];
                String cased = bestCasing(main, w, b);
                if (cased != null) {
                    casing.put(w, cased);
                }
                return b[0];
            }

            @Override
            public boolean open(String w) {
                return words.contains(w);
            }

            @Override
            public boolean pairOk(String a, String b) {
                return SplitGuard.knowsPair(a, b);
            }
        };
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        // held is the word two back, kept only when the previous word is a real word rather than a
        // sentence start.
        String held = r1 != null && !"<s>".equals(r1) ? r2 : null;
        // exact is the first single-word entry in set order; without one, the typed word is used
        // as the near word.
        for (SuggestedWords.SuggestedWordInfo x : out) {
            if (x.mWord.indexOf(32) < 0) {
                exact = x;
                break;
            }
        }
        String nearLower = exact == null ? T : exact.mWord.toLowerCase(Locale.ENGLISH);
        TapContextRules.Gains g = gains(pt, words, locale);
        java.util.ArrayList<java.util.List<String>> suggested = new java.util.ArrayList<>();
        // Existing split suggestions that are the typed word with spaces put in are handed to the
        // rule as hints.
        for (SuggestedWords.SuggestedWordInfo x : out) {
            if (x.mWord.indexOf(32) < 0) {
                continue;
            }
            java.util.List<String> parts = java.util.Arrays.asList(x.mWord.toLowerCase(Locale.ENGLISH).split(" "));
            if (SpaceSlipRules.missingSpaceOf(parts, T)) {
                suggested.add(parts);
            }
        }
        java.util.List<String> won = SpaceSlipRules.split(lex, g, T, nearLower, held, r1, suggested);
        if (won == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String w2 : won) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Each part gets the dictionary casing recorded by byteOf, or stays lowercase when
            // none was recorded.
            sb.append(casing.containsKey(w2) ? casing.get(w2) : w2);
        }
        Why.ruleAdded(typed, "space slip", sb.toString());
        out.add(new SuggestedWords.SuggestedWordInfo(sb.toString(), "", Integer.MAX_VALUE, 268435459, main, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX, SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
    }

    /**
     * Compares case-insensitively with the word held by the last addSpaceSlip call.
     */
    public static boolean oursHeld(CharSequence word) {
        String h = sHeld;
        return h != null && word != null && h.equalsIgnoreCase(word.toString());
    }

    static volatile Dictionary sJoinMain;

    /**
     * Adapts the dictionary, History and pair data to JoinRules. Each caller checks ready() before
     * building it, so the pair table is loaded at that point.
     */
    private static JoinRules.Words joinWords(Dictionary dictionary, Locale locale) {
        java.util.Set<String> words = TorroLia.openWords(locale);
        return new JoinRules.Words() {
            @Override
            public int byteOf(String w) {
                int[] b = new int[1];
                bestCasing(dictionary, w, b);
                return b[0];
            }

            @Override
            public boolean open(String w) {
                return words.contains(w);
            }

            @Override
            public boolean learned(String w) {
                return History.prob(locale, w) >= 0;
            }

            // capOnly holds when the most frequent casing is not the word as given.
            @Override
            public boolean capOnly(String w) {
                String c = bestCasing(dictionary, w, new int[1]);
                return c != null && !c.equals(w);
            }

            @Override
            public boolean pairKnown(String a, String b) {
                PairTable pt = TorroLia.pairTable(locale);
                return pt.pairOrNull(a, b) != null || SplitGuard.knowsPair(a, b);
            }
        };
    }

    /**
     * Uses the dictionary recorded by addSpaceSlip; null before the first such call or for an
     * unknown word.
     */
    public static String oursCasing(String word) {
        Dictionary d = sJoinMain;
        return d == null || word == null ? null : bestCasing(d, word, new int[1]);
    }

    /**
     * Overload that uses the dictionary recorded by addSpaceSlip.
     */
    public static String join(Locale locale, String typedA, String typedB, String shownA, String shownB, String lost, NgramContext ngramContext) {
        return join(sJoinMain, locale, typedA, typedB, shownA, shownB, lost, ngramContext);
    }

    /**
     * Returns null when the rule is off, the locale is not ready, or JoinRules finds no join.
     * Otherwise the joined word gets its dictionary casing.
     */
    public static String join(Dictionary dictionary, Locale locale, String typedA, String typedB, String shownA, String shownB, String lost, NgramContext ngramContext) {
        if (dictionary == null || !ready(locale) || !JoinRules.ENABLED) {
            return null;
        }
        PairTable pt = TorroLia.pairTable(locale);
        java.util.Set<String> words = TorroLia.openWords(locale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        TapContextRules.Gains g = gains(pt, words, locale);
        String glued = JoinRules.join(joinWords(dictionary, locale), g, typedA, typedB, shownA, shownB, lost, r2, r1);
        if (glued == null) {
            return null;
        }
        String cased = bestCasing(dictionary, glued, new int[1]);
        if (cased != null) {
            glued = cased;
        }
        // A capitalised shownA capitalises a lower-case result, for example "Some" with "thing"
        // gives "Something".
        if (Character.isUpperCase(shownA.charAt(0)) && Character.isLowerCase(glued.charAt(0))) {
            glued = Character.toUpperCase(glued.charAt(0)) + glued.substring(1);
        }
        return glued;
    }

    /**
     * Same as join but passes the word being typed; casing is applied through joinCase.
     */
    public static String joinNext(Dictionary dictionary, Locale locale, String typedA, String typedB, String shownA, String shownB, String lost, NgramContext ngramContext, String typed) {
        if (dictionary == null || !ready(locale) || !JoinRules.ENABLED) {
            return null;
        }
        PairTable pt = TorroLia.pairTable(locale);
        java.util.Set<String> words = TorroLia.openWords(locale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        TapContextRules.Gains g = gains(pt, words, locale);
        String glued = JoinRules.joinNext(joinWords(dictionary, locale), g, typedA, typedB, shownA, shownB, lost, r2, r1, typed);
        if (glued == null) {
            return null;
        }
        return joinCase(dictionary, glued, shownA);
    }

    /**
     * Overload that uses the dictionary recorded by addSpaceSlip.
     */
    public static String joinNext(Locale locale, String typedA, String typedB, String shownA, String shownB, String lost, NgramContext ngramContext, String typed) {
        return joinNext(sJoinMain, locale, typedA, typedB, shownA, shownB, lost, ngramContext, typed);
    }

    /**
     * Applies the best dictionary casing, then capitalises a lowercase result when shownA starts
     * upper-case.
     */
    private static String joinCase(Dictionary dictionary, String glued, String shownA) {
        String c = bestCasing(dictionary, glued, new int[1]);
        if (c != null) {
            glued = c;
        }
        if (Character.isUpperCase(shownA.charAt(0)) && Character.isLowerCase(glued.charAt(0))) {
            glued = Character.toUpperCase(glued.charAt(0)) + glued.substring(1);
        }
        return glued;
    }

    /**
     * Returns every JoinRules reading as one space-separated string, or an empty string when not
     * ready.
     */
    public static String joinReadings(Dictionary dictionary, Locale locale, String o1, String o2, String w2, String e1, String e2, NgramContext ngramContext) {
        if (dictionary == null || !ready(locale)) {
            return "";
        }
        PairTable pt = TorroLia.pairTable(locale);
        java.util.Set<String> words = TorroLia.openWords(locale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        TapContextRules.Gains g = gains(pt, words, locale);
        StringBuilder sb = new StringBuilder();
        for (JoinRules.Reading rd : JoinRules.readings(joinWords(dictionary, locale), g, o1, o2, w2, e1, e2, r2, r1)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(rd);
        }
        return sb.toString();
    }

    /**
     * Lets addTouchScore score an unknown typed word by its apostrophe form.
     */
    public static volatile boolean APOSTROPHE_PICK = true;

    /**
     * Decodes the taps against the symbol keyboard, then returns up to limit single-word
     * candidates in falling score order with normalised scores. The lowercased word is appended at
     * score 1.0 when known, which can take the list one past limit.
     */
    public static java.util.List<LowSepRules.Cand> lowSepDecode(Locale locale, int[] xs, int[] ys, String word, char by, NgramContext ngramContext, Keyboard symbolKeyboard, int limit) {
        ArrayList<LowSepRules.Cand> out = new ArrayList<>();
        Dictionary dictionary = sJoinMain;
        // Runs only when the recorded dictionary's locale equals the one asked for. xs drives the
        // loop, so ys must be at least as long.
        if (dictionary != null && locale != null && locale.equals(dictionary.mLocale) && symbolKeyboard != null && word != null) {
            com.android.inputmethod.latin.common.InputPointers pointers = new com.android.inputmethod.latin.common.InputPointers(xs.length);
            for (int i = 0; i < xs.length; i++) {
                pointers.addPointer(xs[i], ys[i], 0, 0);
            }
            ArrayList<SuggestedWords.SuggestedWordInfo> openWords = dictionary.getSuggestions(new ComposedData(pointers, false, word), ngramContext, symbolKeyboard.getProximityInfo().getNativeProximityInfo(), new SettingsValuesForSuggestion(true), LOW_SEP_SESSION, 1.0f, new float[]{-1.0f});
            if (openWords != null) {
                openWords.sort((p, q) -> Integer.compare(q.mScore, p.mScore));
                for (SuggestedWords.SuggestedWordInfo w : openWords) {
                    if (out.size() >= limit) {
                        break;
                    }
                    if (w.mWord.indexOf(32) >= 0) {
                        continue;
                    }
                    out.add(new LowSepRules.Cand(w.mWord, by, com.android.inputmethod.latin.utils.BinaryDictionaryUtils.calcNormalizedScore(word, w.mWord, w.mScore)));
                }
            }
            String lower = word.toLowerCase(locale);
            if (lowSepByte(dictionary, lower, locale) >= 0) {
                out.add(new LowSepRules.Cand(lower, by, 1.0));
            }
        }
        return out;
    }

    /**
     * Like bestCasing but returns only the byte, upper-cases with the given locale, and treats a
     * leading surrogate pair as one character.
     */
    private static int lowSepByte(Dictionary dictionary, String w, Locale locale) {
        if (dictionary == null || w == null || w.isEmpty()) {
            return -1;
        }
        int head = Character.charCount(w.codePointAt(0));
        String[] forms = {w, w.substring(0, head).toUpperCase(locale) + w.substring(head), w.toUpperCase(locale)};
        int bestFreq = -1;
        for (String f : forms) {
            bestFreq = Math.max(bestFreq, dictionary.getFrequency(f));
        }
        return bestFreq < 0 ? -1 : Math.min(bestFreq, 255);
    }

    public static LowSepRules.Words lowSepWords(Locale locale) {
        Dictionary dictionary = sJoinMain;
        return new LowSepRules.Words() {
            @Override
            public int byteOf(String w) {
                return lowSepByte(dictionary, w, locale);
            }

            @Override
            public boolean learned(String w) {
                return History.prob(locale, w) >= 0;
            }

            @Override
            public boolean pairKnown(String a, String b) {
                PairTable pt = TorroLia.pairTable(locale);
                return pt != null && pt.pairOrNull(a, b) != null;
            }

            // capOnly holds when the word as given is unknown but another casing is known.
            @Override
            public boolean capOnly(String w) {
                return dictionary != null && dictionary.getFrequency(w) < 0
                        && lowSepByte(dictionary, w, locale) >= 0;
            }
        };
    }

    public static TapContextRules.Gains lowSepGains(Locale locale) {
        PairTable pt = TorroLia.pairTable(locale);
        NextWordRules rules = NextWord.loadedRules(locale);
        // A missing pair table gives a gain of 0 for every word.
        return (p2, p1, w) -> pt == null ? 0 : ContextGain.gain(pt, rules, p2, p1, w);
    }

    /**
     * Raw top score of the last oursOneLanguage call; oursTwoLanguages reads it immediately after.
     */
    private static volatile int sRawTop = 0;

    public static String missedExtra(String typed, NgramContext ngramContext, Locale primaryLocale, boolean continues) {
        // Needs at least four letters, the "tap.missed_extra" flag, and a ready locale.
        if (typed == null || typed.length() < 4 || primaryLocale == null || !LangRules.on("tap.missed_extra", primaryLocale.getLanguage()) || !ready(primaryLocale)) {
            return null;
        }
        for (int c = 0; c < typed.length(); c++) {
            if (typed.charAt(c) < 'a' || typed.charAt(c) > 'z') {
                return null;
            }
        }
        // A word that continues is never replaced here.
        if (continues) {
            return null;
        }
        double[][] taps = TouchScore.taps(typed);
        if (taps == null) {
            return null;
        }
        // A learned typed word is kept.
        if (History.prob(primaryLocale, typed) >= 0) {
            return null;
        }
        PairTable pt = TorroLia.pairTable(primaryLocale);
        java.util.Set<String> words = TorroLia.openWords(primaryLocale);
        TapContextRules.Gains g = gains(pt, words, primaryLocale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        // Unlike rescore, a missing previous word is treated as a sentence start.
        if (r1 == null) {
            r1 = "<s>";
        }
        if ("<s>".equals(r1)) {
            r2 = null;
        }
        // Neighbour candidates are always tried; a key search is added only when the word has odd
        // letters.
        java.util.List<String> cand = MissedExtraRules.neighbours(typed);
        boolean odd = MissedExtraRules.oddLetters(typed, TorroLia.openKeys(primaryLocale));
        if (odd) {
            cand.addAll(MissedExtraRules.search(TorroLia.openKeys(primaryLocale), typed, taps[0], taps[1]));
        }
        java.util.List<String> words0 = new ArrayList<>();
        java.util.List<Integer> freqs0 = new ArrayList<>();
        // Only candidates with an open-word byte are kept, with that byte as their frequency.
        for (String w : cand) {
            int f = TorroLia.openByte(primaryLocale, w);
            if (f >= 0) {
                words0.add(w);
                freqs0.add(f);
            }
        }
        if (words0.isEmpty()) {
            return null;
        }
        String[] kept = words0.toArray(new String[0]);
        int[] freqs = new int[kept.length];
        int[] bonus = new int[kept.length];
        for (int i = 0; i < kept.length; i++) {
            freqs[i] = freqs0.get(i);
            bonus[i] = TapContextRules.gain(g, r2, r1, kept[i]);
        }
        // choose returns the index of the kept candidate to use, or a negative value to keep the
        // typed word.
        int yours = MissedExtraRules.choose(typed, TorroLia.openByte(primaryLocale, typed), TapContextRules.gain(g, r2, r1, typed), continues, kept, freqs, bonus, taps[0], taps[1], odd);
        if (yours < 0) {
            return null;
        }
        Why.ruleAdded(typed, "touch score", kept[yours]);
        return kept[yours];
    }

    // Returns the index of the suggestion to put first, -1 for the typed word, or -2 when not applicable.
    public static int touchRerank(String typed, java.util.List<SuggestedWords.SuggestedWordInfo> suggestions, boolean continues, NgramContext ngramContext, Locale primaryLocale, boolean fromDictionary) {
        if (typed == null || typed.isEmpty() || primaryLocale == null || !LangRules.on("tap.touch_rerank", primaryLocale.getLanguage()) || !ready(primaryLocale)) {
            return -2;
        }
        String T = typed.toLowerCase(Locale.ENGLISH);
        for (int c = 0; c < T.length(); c++) {
            if (T.charAt(c) < 'a' || T.charAt(c) > 'z') {
                return -2;
            }
        }
        double[][] taps = TouchScore.taps(T);
        if (taps == null) {
            return -2;
        }
        if (History.prob(primaryLocale, typed) >= 0 || History.prob(primaryLocale, T) >= 0) {
            return -2;
        }
        PairTable pt = TorroLia.pairTable(primaryLocale);
        java.util.Set<String> words = TorroLia.openWords(primaryLocale);
        TapContextRules.Gains g = gains(pt, words, primaryLocale);
        String r1 = prev(ngramContext, 1);
        String r2 = prev(ngramContext, 2);
        if (r1 == null) {
            r1 = "<s>";
        }
        if ("<s>".equals(r1)) {
            r2 = null;
        }
        // With continues set, the list must not be empty. A split or a capitalised first
        // suggestion for a lowercase typed word is left alone.
        if (continues && suggestions.get(0).mWord.indexOf(32) >= 0) {
            return -2;
        }
        if (continues && Character.isUpperCase(suggestions.get(0).mWord.charAt(0)) && !Character.isUpperCase(typed.charAt(0))) {
            return -2;
        }
        // Slot 0 holds the typed word and suggestion i sits at i + 1, so subtracting one maps the
        // choice back, with -1 meaning the typed word.
        String[] words2 = new String[suggestions.size() + 1];
        int[] freqs = new int[words2.length];
        int[] bonus = new int[words2.length];
        words2[0] = typed;
        for (int i = 0; i < suggestions.size(); i++) {
            words2[i + 1] = suggestions.get(i).mWord;
        }
        for (int i = 0; i < words2.length; i++) {
            freqs[i] = TorroLia.openByte(primaryLocale, words2[i]);
            bonus[i] = TapContextRules.gain(g, r2, r1, words2[i]);
        }
        // For a word that is neither continuing nor from the dictionary, a chat slip target wins
        // at once.
        if (!continues && !fromDictionary) {
            int rival = ChatWords.slipTarget(T, words2);
            if (rival > 0) {
                Why.ruleAdded(typed, "touch score", words2[rival]);
                return rival - 1;
            }
        }
        // Splits are nulled out so choose cannot pick them.
        for (int i = 1; i < words2.length; i++) {
            if (words2[i].indexOf(32) >= 0) {
                words2[i] = null;
            }
        }
        // When continuing with a word not from the dictionary, the typed word itself is not a
        // choice.
        if (continues && !fromDictionary) {
            words2[0] = null;
        }
        // The default choice is the first suggestion when continuing, and the typed word
        // otherwise. Only a different choice is logged.
        int chose = TouchRerankRules.choose(words2, taps[0], taps[1], freqs, bonus, continues ? 1 : 0, !continues && !fromDictionary);
        if (chose != (continues ? 1 : 0)) {
            Why.ruleAdded(typed, "touch score", words2[chose]);
        }
        return chose - 1;
    }
}
