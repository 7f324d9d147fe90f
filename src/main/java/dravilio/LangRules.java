/*
 * Holds a fixed table of named boolean switches keyed by language, filled once in the static
 * initializer and read through on. Each rule stores one default and a set of languages for which
 * that default is inverted. A system property can also force a value for a single rule and
 * language pair. Lookups check the forced values first and then the table, and class
 * initialization ensures the static block has run before any call.
 */
package dravilio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-language rule switches. Each rule has one default; the languages
 * listed with it get the opposite value.
 */
public final class LangRules {

    /**
     * Rule name to its default value; on reports any rule missing here as off.
     */
    private static final Map<String, Boolean> DEF = new HashMap<String, Boolean>();

    /**
     * Rule name to the languages whose value is the inverse of the default. Every key in DEF gets
     * an entry here, possibly empty. Matching is exact and case-sensitive set membership, so "EN"
     * does not match "en".
     */
    private static final Map<String, Set<String>> EXC = new HashMap<String, Set<String>>();

    /** "rule:lang" -> forced value, read from the ours.rules property. */
    private static final Map<String, Boolean> TRY =
            new HashMap<String, Boolean>();

    /** Registers a rule's default and the languages that flip it. */
    private static void rule(String name, boolean def, String... off) {
        // Registering the same name twice replaces both the default and the language set.
        DEF.put(name, Boolean.valueOf(def));
        Set<String> s = new HashSet<String>();
        for (String l : off) {
            s.add(l);
        }
        EXC.put(name, s);
    }

    static {
        rule("emoji.search", false, "en");
        rule("grammar.article", false, "en");
        rule("lang.elision", false, "ga");
        rule("lang.fada_rules", false, "ga", "it", "pt");
        rule("lang.fold_keep_enye", false, "es");
        rule("lang.form_next", false, "ca", "cs", "es", "fr", "ga", "it",
                "pl", "pt", "sk", "sl");
        rule("lang.mutation_rules", false, "ga");
        // No languages are listed, so this rule is off for every language unless forced.
        rule("lang.mutations", false);
        rule("names.full_caps", false, "en");
        rule("names.region", false, "en");
        rule("nextword.first_names", false, "en");
        rule("pair.english_second", false, "ga");
        rule("spelling.ch_ss", false, "de");
        rule("spelling.uk_us", false, "en");
        rule("spelling.yo_plain", false, "ru");
        rule("swipe.caps_context", false, "en");
        rule("swipe.caps_twin", false, "en");
        rule("swipe.careful_ending", false, "en");
        rule("swipe.double_wiggle", false, "en");
        rule("swipe.doubles", false, "nl");
        rule("swipe.fitted", false, new String[] {
                "ar", "da", "de", "en", "es", "fr", "ga", "he", "hu", "it",
                "iw", "nb", "nl", "no", "pt", "sv", "tr", "uk"
        });
        // The language set is empty, so this rule is on for every language.
        rule("swipe.hyphen_words", true);
        rule("swipe.no_name_after", true, "de");
        rule("swipe.open_freq", false, "en");
        rule("swipe.pair_lock", false, "en");
        rule("swipe.phrase_bonus", false, "en");
        rule("swipe.phrase_slot", false);
        rule("swipe.phrases", false, "en");
        rule("swipe.reversal", false, "en");
        rule("swipe.skip_turn", false, "de", "en", "fr", "it", "pt");
        rule("swipe.typo_shapes", false, "en");
        rule("tap.context", false, "en");
        rule("tap.context_other", false, "ga");
        rule("tap.touch_rerank", false, "en");
        rule("tap.chat_word", false, "cs", "de", "fr", "ga", "hr", "it",
                "pl");
        rule("tap.sound_alike", false, "fr");
        rule("tap.sentence_end", false, "en");
        rule("tap.missed_extra", false, "en");
        rule("tap.len_bar", false, "it", "ru");
        rule("tap.prev_twin", false, "en");
        rule("tap.prev_word_recorrect", false, new String[] {
                "cs", "de", "en", "es", "ga", "it", "nb", "nl", "no", "pl",
                "pt", "ru"
        });
        rule("tap.row", false, new String[] {
                "ar", "bn", "ca", "cs", "da", "de", "el", "es", "fa", "fi",
                "fil", "fr", "ga", "he", "hi", "hr", "hu", "id", "in", "it",
                "iw", "mr", "ms", "nb", "nl", "no", "pa", "pl", "pt", "ro",
                "ru", "sk", "sl", "sv", "sw", "ta", "te", "th", "tl", "tr",
                "uk", "ur", "vi"
        });
        rule("tap.accent_reading", true);
        // The default is on, so en is the one language where it is off: on("tap.caps_guard", "en")
        // returns false.
        rule("tap.caps_guard", true, "en");
        rule("tap.chat_keep", false, "en", "pt", "ru");
        rule("tap.edge_above", true);
        rule("tap.edge_slip", true);
        rule("tap.low_sep", true);
        rule("tap.low_sep_tail", true);
        rule("tap.period_start", true);
        rule("tap.swap_gap", true);

        // Experiment overlay: -Dours.rules=rule:lang=on,rule:lang=off,...
        // forces a rule for one language.
        for (String kv : System.getProperty("ours.rules", "").split(",")) {
            // An entry is used only when a nonempty rule name comes before the colon and an '='
            // comes after it. The empty default property splits to a single empty string and is
            // skipped. The key is everything before '=', trimmed, so " tap.row:de=on" stores
            // "tap.row:de" -> true. Any value other than "on" stores false, and a later entry for
            // the same key replaces an earlier one.
            int c = kv.indexOf(':'), eq = kv.indexOf('=');
            if (c > 0 && eq > c) {
                TRY.put(kv.substring(0, eq).trim(),
                        Boolean.valueOf("on".equals(kv.substring(eq + 1).trim())));
            }
        }
    }

    /**
     * Returns whether rule <code>rule</code> is active for
     * <code>lang</code>: a forced value wins, otherwise the default,
     * flipped for the rule's listed languages.
     */
    public static boolean on(String rule, String lang) {
        if (rule == null || lang == null) {
            return false;
        }
        // The isEmpty check skips building the lookup key when no overlay was given. A forced
        // value applies even to a rule name that is not registered in DEF.
        Boolean tried = TRY.isEmpty() ? null : TRY.get(rule + ":" + lang);
        if (tried != null) {
            return tried.booleanValue();
        }

        Boolean def = DEF.get(rule);
        if (def == null) {
            return false; // unknown rules are off
        }
        // Example: tap.row defaults to false and lists de, so on("tap.row", "de") is true and
        // on("tap.row", "en") is false.
        return EXC.get(rule).contains(lang) ? !def.booleanValue()
                : def.booleanValue();
    }

    /**
     * Static-only holder that cannot be instantiated.
     */
    private LangRules() {
    }
}
