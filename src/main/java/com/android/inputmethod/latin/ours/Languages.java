package com.android.inputmethod.latin.ours;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import torrolia.DualLang;

import dravilio.LangRows;

/**
 * Bilingual language state in one place: the active primary/secondary pair,
 * their frequency lookups, the language queue and the word-context model.
 *
 * The mutable active language pair is static state, reset whenever the
 * pair changes. {@link #active()} is false until a secondary language is configured.
 */
public final class Languages {
    private Languages() {
    }

    public static final int ABSENT_SCORE = 100;
    /**
     * This is read only when the queue is built.
     */
    public static int CAP = 3;
    public static final String EXTRA_KEY = "OursSecondLanguage";
    public static int OTHER_MARGIN = 30;
    /** Swipe cost of a language that is not the most probable one. */
    public static double SWIPE_SWITCH_COST = 4.0;
    /** Typing weight of the non-probable language. */
    public static float TYPING_WEIGHT_OTHER = 0.6f;
    public static int UNKNOWN_COST = 3;

    /** The current primary and secondary languages plus the secondary frequency map.
     *  The getters read these volatiles directly, so they need no lock. */
    private static volatile Locale sPrimary;
    private static volatile Locale sSecond;
    private static volatile ToIntFunction<String> sSecondFreq;

    // Optional frequency lookups for the PRIMARY language and for the SECOND
    // language's MAIN dictionary. sSecondMainFreq is cleared whenever the pair changes.
    private static volatile ToIntFunction<String> sPrimaryFreq;
    private static volatile ToIntFunction<String> sSecondMainFreq;
    // Secondary surface forms for a folded spelling; null until the lookup is installed.
    private static volatile Function<String, List<String>> sSecondForms;
    // The language queue; rebuilt by set().
    private static DualLang sState = new DualLang(2, CAP, UNKNOWN_COST);

    /** A language index parked by the strip. When non-negative the label keeps this
     *  index; when -1 the label follows the queue's most probable language. */
    private static volatile int sStrip = -1;

    public static double EN2_MIX = 0.25;

    // Keep the most probable language for a fix when the token is not a word
    // of that language.
    public static boolean KEEP_MOST_FOR_FIX = true;

    // WORD-LEVEL LANGUAGE ASSIGNMENT. A switch to the other language must clear
    // WORD_SWITCH (ratio) over the current language's score.
    public static double WORD_SWITCH = 1.3;
    /** Ratio growth per unit of queue confidence gap: effective switch threshold =
     *  WORD_SWITCH * WORD_LEAD^gap. */
    public static double WORD_LEAD = 1.5;
    public static int WORD_MIN_LEN = 2;

    /**
     * The word-level language: 0 for primary and 1 for secondary.
     */
    private static volatile int sWord = 0;

    // THE OTHER-LANGUAGE STEP: a word currently read in the other language
    // names that language.
    public static boolean OTHER_WORD_ON = true;
    /** When true, only the word-level reading triggers the other-language step, not the
     *  other-language-only dictionary test. */
    public static boolean OTHER_WORD_ONLY = true;

    // NON-WORD TYPING. While a word valid in NEITHER dictionary is being typed,
    // the non-probable language is weighted at NONWORD_WEIGHT.
    public static boolean NONWORD_ON = true;
    public static float NONWORD_WEIGHT = 0.8f;

    /**
     * This is true while the word being typed is in neither dictionary; typedWord() sets it.
     */
    private static volatile boolean sNonword = false;
    // Evidence bar: minimum frequency for a dictionary to vouch for a committed word.
    public static int EVIDENCE_MIN = 150;
    // "Only one dictionary knows it" is weaker — keep it lower.
    public static int ONLY_MIN = 100;
    // Shared-word gate: a word BOTH dictionaries know with comparable weight counts for both.
    // 0 disables (no shared gate, only-in-one still applies).
    public static int SHARED_MIN = 100;
    public static int SHARED_GAP = 45;

    // The word-context model over both word LMs (see lm).
    public static boolean LM_ON = true;
    /** Let the model's read drive the bar label. */
    public static boolean LM_LABEL = true;
    /**
     * These tune the context trend in lmCommitted: decay per word, the thresholds to leave and
     * return, the step clamp, the divisor of the frequency difference and the decay at a sentence
     * end.
     */
    public static double LM_DECAY = 0.7;
    public static double LM_T_LEAVE = 2.0;
    public static double LM_T_BACK = 2.0;
    public static double LM_CAP = 12;
    public static double LM_K = 10;
    public static double LM_SENT = 0.1;
    /** Calibration floor for the context term: both scores are clamped to at least
     *  -LM_CTX_FLOOR before differencing. 0 disables calibration. */
    public static double LM_CTX_FLOOR = 4;
    public static boolean APOSTROPHE_VOTE = true;

    public interface Lm {
        double lp(String earlierWord, String lastWord, String word);

        double lp1(String word);
    }
    private static volatile Lm lmPrimary, lmSecond;
    private static volatile String lmEarlierWord, lmLastWord;
    private static volatile double lmScore;

    /** Installs the language pair; a null secondary frequency map deactivates the pair. */
    static synchronized void set(Locale primary, Locale second, ToIntFunction<String> secondFreq) {
        sPrimary = primary;
        // The secondary locale is kept only together with its frequency map, so active() and
        // sSecond agree.
        sSecond = secondFreq == null ? null : second;
        sSecondFreq = secondFreq;
        // CAP and UNKNOWN_COST are read only here, so changes to them take effect at the next
        // set().
        sState = new DualLang(2, CAP, UNKNOWN_COST);
        sStrip = -1;
        sSecondMainFreq = null;
        sSecondForms = null;
    }

    static void primaryFreq(ToIntFunction<String> freq) {
        // A null map is ignored, so this never clears an installed primary map, and set() leaves
        // it in place.
        if (freq != null) {
            sPrimaryFreq = freq;
        }
    }

    static void secondMainFreq(ToIntFunction<String> freq) {
        sSecondMainFreq = freq;
    }

    /** The other language of the pair for a spell-check locale, or null. */
    public static Locale spellOther(Locale locale) {
        Locale primary = sPrimary;
        Locale second = sSecond;
        if (locale != null && primary != null && second != null && sSecondFreq != null) {
            String language = locale.getLanguage();
            if (language.equals(primary.getLanguage())) {
                // A pair of two locales with the same language has no other language to offer.
                if (second.getLanguage().equals(language)) {
                    return null;
                }
                return second;
            }
            if (language.equals(second.getLanguage())) {
                return primary;
            }
        }
        return null;
    }

    public static Locale primaryLocale() {
        return sPrimary;
    }

    public static boolean bothMainsReady() {
        return sSecondFreq != null && sPrimaryFreq != null && sSecondMainFreq != null;
    }

    public static boolean primaryMainHas(String word) {
        return primaryHas(word);
    }

    public static int secondMainProb(String word) {
        ToIntFunction<String> secondMain = sSecondMainFreq;
        // This stays -1 until the pair is active and the secondary main map is installed.
        if (secondMain != null && sSecondFreq != null && word != null && !word.isEmpty()) {
            return freqAny(secondMain, word);
        }
        return -1;
    }

    static Locale primary() {
        return sPrimary;
    }

    public static boolean active() {
        return sSecondFreq != null;
    }

    public static Locale second() {
        return sSecond;
    }

    public static int mostProbable() {
        return sState.mostProbable();
    }

    /** True when no pair is active or the most probable language is English. */
    public static boolean englishNow() {
        if (sSecondFreq == null) {
            return true;
        }
        Locale current;
        if (sState.mostProbable() == 0) {
            current = sPrimary;
        } else {
            current = sSecond;
        }
        return current == null || "en".equals(current.getLanguage());
    }

    public static Locale typingLocale(Locale fallback) {
        if (sSecondFreq != null && fallback != null) {
            Locale current;
            if (sState.mostProbable() == 0) {
                current = sPrimary;
            } else {
                current = sSecond;
            }
            if (current != null) {
                return current;
            }
        }
        return fallback;
    }

    /** The label's language: the strip's parked index if set, else the most probable one. */
    public static Locale labelLocale(Locale fallback) {
        if (sSecondFreq != null && fallback != null) {
            Locale label;
            if ((sStrip >= 0 ? sStrip : sState.mostProbable()) == 0) {
                label = sPrimary;
            } else {
                label = sSecond;
            }
            if (label != null) {
                return label;
            }
        }
        return fallback;
    }

    public static Locale labelOther(Locale fallback) {
        if (sSecondFreq != null && fallback != null) {
            Locale label = labelLocale(fallback);
            Locale primary = sPrimary;
            Locale second = sSecond;
            if (label != null && primary != null && second != null) {
                // Any label whose language is not the primary's yields the primary.
                if (label.getLanguage().equals(primary.getLanguage())) {
                    return second;
                }
                return primary;
            }
        }
        return null;
    }

    public static String code(Locale locale) {
        if (locale != null && !locale.getLanguage().isEmpty()) {
            // Locale.ROOT keeps the code independent of the device locale's case rules.
            return locale.getLanguage().toUpperCase(Locale.ROOT);
        }
        return "";
    }

    /** Parks the strip on the locale's language; returns whether the label changed. */
    public static boolean stripLanguage(Locale locale) {
        Locale primary = sPrimary;
        Locale second = sSecond;
        if (sSecondFreq != null && locale != null) {
            int index;
            if (primary != null && primary.getLanguage().equals(locale.getLanguage())) {
                index = 0;
            } else if (second != null && second.getLanguage().equals(locale.getLanguage())) {
                index = 1;
            } else {
                index = -1;
            }
            if (index < 0) {
                return false;
            }
            // Both labels use the primary as fallback. If the earlier label was null, the call
            // reports a change.
            Locale before = labelLocale(primary);
            sStrip = index;
            return before == null || !before.equals(labelLocale(primary));
        }
        return false;
    }

    public static boolean englishSecondNow() {
        Locale primary = sPrimary;
        Locale second = sSecond;
        return sSecondFreq != null && second != null && primary != null && "en".equals(second.getLanguage())
                && sState.mostProbable() == 1 && LangRows.englishSecond(primary.getLanguage());
    }

    public static boolean touchVerdictSkips(String word) {
        Locale second = sSecond;
        if (sSecondFreq != null && second != null && "en".equals(second.getLanguage()) && sPrimary != null
                && LangRows.englishSecond(sPrimary.getLanguage())) {
            // With English as the secondary of such a primary, any word the secondary lacks skips
            // the verdict.
            return !secondHas(word);
        }
        return onlySecondHas(word);
    }

    /** Installs the primary and secondary word language models and clears the context. */
    public static void lm(
            Lm primary, Lm second) {
        lmPrimary = primary;
        lmSecond = second;
        // New models start from an empty context and a zero trend.
        lmEarlierWord = lmLastWord = null;
        lmScore = 0;
    }

    /** The next word opens a fresh context: the trend decays by LM_SENT. */
    public static void sentenceEnd() {
        if (lmEarlierWord != null || lmLastWord != null) {
            lmEarlierWord = null;
            lmLastWord = null;
            // This runs only when some context exists, so repeated sentence ends shrink the trend
            // once. For example, a trend of 5 becomes 0.5.
            lmScore *= LM_SENT;
        }
    }

    /** Records a committed word as a vote in the language queue, by the context
     *  model when it can score the word, else by the dictionaries. */
    public static void committedWord(String word) {
        // This is recorded before any early return, so it tracks every commit, including words
        // that cast no vote.
        sLastTypedIn = mostProbable();
        if (sSecondFreq == null || word == null || word.isEmpty() || word.indexOf(' ') >= 0
                || lmCommitted(word)) {
            return;
        }
        boolean primaryVote = evidence(sPrimaryFreq, word) || only(sPrimaryFreq, sSecondFreq, word);
        boolean secondVote = evidence(sSecondFreq, word) || only(sSecondFreq, sPrimaryFreq, word)
                || foldedSecond(word);
        // A shared word also counts for the primary language, so a secondary-only vote never
        // arises from a word both dictionaries know about equally.
        if (secondVote && !primaryVote && shared(word)) {
            primaryVote = true;
        }
        if (APOSTROPHE_VOTE && word.indexOf('\'') < 0) {
            // A word that is known only with an apostrophe inserted votes for that dictionary.
            boolean primaryApostrophe = apostropheForm(sPrimaryFreq, word) && freqAny(sPrimaryFreq, word) < 0;
            boolean secondApostrophe = apostropheForm(sSecondFreq, word) && freqAny(sSecondFreq, word) < 0;
            if (primaryApostrophe != secondApostrophe) {
                // When only one dictionary knows an apostrophe form, that language must already be
                // the most probable one. Otherwise the word records no vote at all.
                if ((primaryApostrophe ? 0 : 1) != sState.mostProbable()) {
                    return;
                }
                primaryVote = primaryApostrophe;
                secondVote = secondApostrophe;
            }
        }
        sState.committed(new boolean[] {primaryVote, secondVote});
    }

    /** The dictionary knows the word in some case form with at least EVIDENCE_MIN. */
    private static boolean evidence(ToIntFunction<String> freq, String word) {
        if (freq == null) {
            return false;
        }
        String lo = word.toLowerCase(Locale.ROOT);
        // "Cap" is the lowercase form with its first letter uppercased; for example, "HELLO" gives
        // "Hello".
        String cap = lo.isEmpty() ? lo : lo.substring(0, 1).toUpperCase(Locale.ROOT) + lo.substring(1);
        return Math.max(freq.applyAsInt(word), Math.max(freq.applyAsInt(lo), freq.applyAsInt(cap)))
                >= EVIDENCE_MIN;
    }

    /** Scores the committed word by context in both language models and updates the
     *  trend. Returns whether the model voted this word; false when the model is off,
     *  not installed or has no score. */
    private static boolean lmCommitted(String word) {
        final Lm pr = lmPrimary, se = lmSecond;
        final ToIntFunction<String> pf = sPrimaryFreq, sf = sSecondFreq;
        if (!LM_ON || pr == null || se == null || pf == null || sf == null) return false;
        final String e = lmEarlierWord;
        // "<s>" stands in for the previous word at the start of a context. After the first word it
        // also becomes the earlier word.
        final String l = lmLastWord != null ? lmLastWord : "<s>";
        double pc = pr.lp(e, l, word) - pr.lp1(word);
        double sc = se.lp(e, l, word) - se.lp1(word);
        // NaN from either model means no score, and the dictionaries decide the vote instead.
        if (Double.isNaN(pc) || Double.isNaN(sc)) return false; // an unscored word is no vote
        // Calibration: clamp both context terms to at least -LM_CTX_FLOOR.
        if (LM_CTX_FLOOR > 0) {
            pc = Math.max(pc, -LM_CTX_FLOOR);
            sc = Math.max(sc, -LM_CTX_FLOOR);
        }
        // Dictionary frequency difference (unknown counts as 0), scaled by LM_K.
        final int votes = Math.max(0, freqAny(pf, word)) - Math.max(0, freqAny(sf, word));
        // The trend decays by LM_DECAY, and each word's step is clamped to ±LM_CAP. Positive
        // favours the primary language. For example, a trend of 3 with pc-sc of 0.5, a primary
        // frequency of 180 and an unknown secondary gives 3*0.7 + min(12, 0.5+18) = 14.1.
        lmScore = lmScore * LM_DECAY + Math.max(-LM_CAP, Math.min(LM_CAP, pc - sc + votes / LM_K));
        lmEarlierWord = l;
        lmLastWord = word;
        // Hysteresis: vote for a language only past its threshold.
        final int cur = sState.mostProbable();
        // Hysteresis: the trend must pass +LM_T_BACK to vote primary or fall below -LM_T_LEAVE to
        // vote secondary. In between, the vote repeats the current most probable language, so one
        // ambiguous word never flips the queue.
        sState.committed(lmScore > LM_T_BACK ? new boolean[] {true, false}
                : lmScore < -LM_T_LEAVE ? new boolean[] {false, true}
                // No clear reading: the current language holds.
                : new boolean[] {cur == 0, cur == 1});
        if (LM_LABEL) {
            // After a model vote, a parked strip index is dropped.
            sStrip = -1; // the label follows the queue again
        }
        return true;
    }

    /** True when inserting an apostrophe somewhere inside the word gives a word this
     *  dictionary knows with at least ONLY_MIN. */
    private static boolean apostropheForm(ToIntFunction<String> f, String w) {
        if (f == null || w.length() < 2) return false;
        // i runs from 1 to length-1, so the apostrophe is never first or last. For "dont" this
        // tries "d'ont", "do'nt" and "don't".
        for (int i = 1; i < w.length(); i++) {
            if (freqAny(f, w.substring(0, i) + '\'' + w.substring(i)) >= ONLY_MIN) return true;
        }
        return false;
    }

    /** Both dictionaries know the word with at least SHARED_MIN and their weights
     *  differ by less than SHARED_GAP. */
    private static boolean shared(String w) {
        final ToIntFunction<String> pf = sPrimaryFreq, sf = sSecondFreq;
        if (SHARED_MIN > 0 && pf != null && sf != null) {
            final int p = freqAny(pf, w), s = freqAny(sf, w);
            // The gap test is strict. For example, weights 150 and 190 differ by 40, which is
            // below 45, so the word counts as shared; 150 and 195 do not.
            if (p >= SHARED_MIN && s >= SHARED_MIN && Math.abs(p - s) < SHARED_GAP) return true;
        }
        return false;
    }

    /** This dictionary knows the word with at least ONLY_MIN while the other does not
     *  know it at all. Checks the raw, lowercase and capitalized forms. */
    private static boolean only(ToIntFunction<String> mine, ToIntFunction<String> other, String w) {
        // The other dictionary must know no case form of the word at all, not merely a low one.
        if (mine == null || other == null || freqAny(other, w) >= 0) return false;
        return freqAny(mine, w) >= ONLY_MIN;
    }

    /** Neither dictionary knows the word, but a secondary form of its folded spelling
     *  is a secondary word the primary does not know. */
    private static boolean foldedSecond(String w) {
        final Function<String, List<String>> sf = sSecondForms;
        final ToIntFunction<String> sec = sSecondFreq, pri = sPrimaryFreq;
        if (sf == null || sec == null || pri == null) return false;
        // This applies only when neither dictionary knows the word in any case form.
        if (freqAny(pri, w) >= 0 || freqAny(sec, w) >= 0) return false;
        final List<String> forms = sf.apply(fold(w));
        if (forms == null) return false;
        for (String f : forms) if (freqAny(sec, f) >= ONLY_MIN && freqAny(pri, f) < 0) return true;
        return false;
    }

    /** Lowercases and strips combining marks. */
    public static String fold(String s) {
        // Lowercase first, then NFD splits accented letters into base plus combining marks, which
        // the regex removes; for example, "Café" becomes "cafe".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }

    /** Installs the secondary forms lookup; set() clears it. */
    static void secondForms(Function<String, List<String>> forms) { sSecondForms = forms; }

    /** The most probable language when the last word was committed. */
    private static volatile int sLastTypedIn = 0;

    public static int lastTypedIn() { return sLastTypedIn; }

    /** The highest frequency among the word as typed, lowercased and capitalised;
     *  negative when none is in the dictionary. */
    private static int freqAny(ToIntFunction<String> f, String w) {
        // The map must not be null, and callers check it. A negative result means absent in every
        // case form; for example, "hello" also tries "Hello".
        String lo = w.toLowerCase(Locale.ROOT);
        String cap = lo.isEmpty() ? lo : lo.substring(0, 1).toUpperCase(Locale.ROOT) + lo.substring(1);
        return Math.max(f.applyAsInt(w), Math.max(f.applyAsInt(lo), f.applyAsInt(cap)));
    }

    /** Secondary minus primary frequency, an unknown word counting as -100; 0 when
     *  neither dictionary knows the word or no pair is active. */
    public static int langDiff(String w) {
        final ToIntFunction<String> sec = sSecondFreq;
        final ToIntFunction<String> pri = sPrimaryFreq;
        if (sec == null || pri == null || w == null || w.isEmpty()) return 0;
        final int p = freqAny(pri, w);
        final int s = freqAny(sec, w);
        if (p < 0 && s < 0) return 0;
        // An unknown side counts as -100. For example, secondary 200 with the primary unknown
        // gives 200-(-100) = 300, and primary 150 with secondary 120 gives -30.
        return (s < 0 ? -100 : s) - (p < 0 ? -100 : p);
    }

    static void wordIs(int language) {
        sWord = language;
    }

    /** Other-language trigger: the word currently reads in the other language. */
    static boolean otherWordNow(String cap) {
        // The word-level reading counts only while WORD_SWITCH is positive. sWord is 1 when the
        // secondary language has been assigned.
        return OTHER_WORD_ON && sSecondFreq != null && (
            (WORD_SWITCH > 0 && sWord == 1)
            || (!OTHER_WORD_ONLY && cap != null && onlySecondHas(cap)));
    }

    /** Non-word bar passthrough: while a word valid in neither language is typed, the bar
     *  shows the typing locale's language of the pair. */
    public static Locale barLocale(Locale suggestConfident, boolean matched,
            Locale typingLocale) {
        // While any of these holds, the confident suggestion locale passes through unchanged.
        if (!NONWORD_ON || sSecondFreq == null || matched || !sNonword || typingLocale == null)
            return suggestConfident;
        final Locale prim = sPrimary, sec = sSecond;
        if (prim != null && prim.getLanguage().equals(typingLocale.getLanguage())) return prim;
        if (sec != null && sec.getLanguage().equals(typingLocale.getLanguage())) return sec;
        return suggestConfident;
    }

    /** The weight of the non-probable language. */
    static float otherWeight() { return sNonword ? NONWORD_WEIGHT : TYPING_WEIGHT_OTHER; }

    /** Per-key weight: the probable language weighs 1.0, the other its baseline weight. */
    public static float typingWeight(int idx) {
        // The most probable language always weighs 1.0, and the other takes the non-word weight
        // while sNonword holds.
        if (sState.mostProbable() == idx) return 1.0f;
        return sNonword ? NONWORD_WEIGHT : TYPING_WEIGHT_OTHER;
    }

    /** Non-word update: does the word currently being typed sit in NEITHER dictionary? */
    static void typedWord(String w) {
        // This is false when no pair is active, so the non-word weighting applies only to an active
        // pair.
        sNonword = sSecondFreq != null && w != null && !w.isEmpty()
            && !primaryHas(w) && !secondHas(w);
    }

    public static boolean onlySecondHas(String word) {
        return sSecondFreq != null && !primaryHas(word) && secondHas(word);
    }

    public static double swipeCost(int idx) {
        if (sState.mostProbable() == idx) {
            return 0.0;
        }
        return SWIPE_SWITCH_COST;
    }

    /** Clears the per-word state and ends the sentence context. */
    public static void forgetWord() {
        sWord = 0;
        sStrip = -1;
        // Forgetting a word also ends the sentence context, which decays the trend.
        sentenceEnd();
    }

    /** Whether the secondary language's frequency map holds {@code word} as typed or
     *  lowercased. False when no secondary language is active. */
    public static boolean secondHas(String word) {
        return has(sSecondFreq, word, sSecond);
    }

    /** Whether the primary language holds the word. */
    static boolean primaryHas(String word) {
        return has(sPrimaryFreq, word, Locale.ROOT);
    }

    /** Containment as typed or lowercased in the given locale. */
    private static boolean has(ToIntFunction<String> freq, String word, Locale caseLocale) {
        if (freq == null || word == null || word.isEmpty()) return false;
        return freq.applyAsInt(word) >= 0
            || freq.applyAsInt(word.toLowerCase(
                    caseLocale != null ? caseLocale : Locale.ROOT)) >= 0;
    }

    public static int secondProb(String word) {
        ToIntFunction<String> freq = sSecondFreq;
        if (freq != null && word != null) {
            // The raw lookup applies to the word as typed only, with no case variants.
            return freq.applyAsInt(word);
        }
        return -1;
    }

    /** Word-level language call: switch away from the most probable language only when
     *  the other's score exceeds the current one's by a ratio that grows with the
     *  queue's confidence gap. */
    static int wordLanguage(int startIdx, int endIdx, String word) {
        // When both scores are at most 0, or the word has fewer than WORD_MIN_LEN code points, the
        // call keeps the most probable language. A surrogate pair counts as one code point.
        if (Math.max(startIdx, endIdx) <= 0
                || word == null || word.codePointCount(0, word.length()) < WORD_MIN_LEN)
            return sState.mostProbable();
        final int cur = sState.mostProbable();
        // The gap is clamped at 0, so a queue leaning the other way never lowers the threshold
        // below WORD_SWITCH.
        final int gap = Math.max(0, sState.confidence(cur) - sState.confidence(1 - cur));
        // With WORD_SWITCH 1.3, WORD_LEAD 1.5 and a confidence gap of 2, the threshold is 1.3*2.25
        // = 2.925. When the primary is current, the secondary then needs endIdx above 2.925 times
        // startIdx.
        final double threshold = WORD_SWITCH * Math.pow(WORD_LEAD, gap);
        if (cur == 0) {
            return endIdx > startIdx * threshold ? 1 : 0;
        }
        return startIdx > endIdx * threshold ? 0 : 1;
    }

    /** Most-probable guard: true when the fix targets a language other than the most probable one
     *  and the token is fixable but unknown in the most probable language. */
    static boolean keepsMostForFix(int chosen, boolean primFixable, boolean secFixable,
            String token) {
        final int most = sState.mostProbable();
        // This returns false when the fix already targets the most probable language.
        if (!KEEP_MOST_FOR_FIX || sSecondFreq == null || sPrimaryFreq == null
                || chosen == most || token == null) return false;
        return most == 0
                ? (primFixable && freqAny(sPrimaryFreq, token) < 0)
                : (secFixable && freqAny(sSecondFreq, token) < 0);
    }

    public static Locale storeLocale(Locale locale, String word, Predicate<Locale> predicate) {
        return storeLocale(locale, word, predicate, null);
    }

    /** The locale to store a word under: the secondary one unless the word is a primary
     *  word, or neither dictionary knows it and the predicate, the context word or the
     *  queue point to the given locale. */
    public static Locale storeLocale(Locale locale, String word, Predicate<Locale> predicate,
            String contextWord) {
        Locale second = sSecond;
        // A primary word, or a locale equal to the secondary, keeps the given locale.
        if (sSecondFreq != null && second != null && locale != null && !locale.equals(second) && word != null
                && !primaryHas(word)) {
            // A known secondary word goes to the secondary locale.
            if (!secondHas(word)) {
                // The predicate on the given locale wins over the context word and the queue.
                if (predicate.test(locale)) {
                    return locale;
                }
                if (!predicate.test(second)) {
                    if (contextWord != null && !contextWord.isEmpty()) {
                        boolean contextPrimary = primaryHas(contextWord);
                        // The context word decides only when exactly one dictionary knows it.
                        if (contextPrimary != secondHas(contextWord)) {
                            if (contextPrimary) {
                                return locale;
                            }
                            return second;
                        }
                    }
                    if (sState.mostProbable() == 0) {
                        return locale;
                    }
                }
            }
            return second;
        }
        return locale;
    }

    public static synchronized void resetState() {
        lmEarlierWord = null;
        lmLastWord = null;
        lmScore = 0.0;
        // The languages, dictionaries and models stay installed, and only the context, queue and
        // strip are cleared.
        sState.reset();
        sLastTypedIn = 0;
        sStrip = -1;
    }

}
