/*
 * Maps a data kind and a language code to a bundled resource path. file passes the code through
 * data, which rewrites legacy tags via lang and then substitutes any variant registered with
 * setVariant, so every path for a language follows the same choice. Variants live in one shared
 * map that setVariant replaces whole under the class lock. Because the field is volatile, readers
 * can look up without locking and still see a complete unmodifiable map.
 */
package dravilio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Language code normalisation and explicit data-variant selection. */
public final class LangPack {
    private LangPack() {}

    /**
     * The language goes through data(), so variants and legacy tags apply. Example: ("lex", "iw")
     * gives "torrolia/lex-he.bin" when no variant is set. An unknown kind throws.
     */
    public static String file(String kind, String lang) {
        String data = data(lang);
        // A null kind throws NullPointerException from the switch, and any unlisted kind throws
        // IllegalArgumentException. ctx and ctx_unseen share a base name and differ only by
        // extension.
        switch (kind) {
            case "lex": return "torrolia/lex-" + data + ".bin";
            case "ctx": return "torrolia/ctx-" + data + ".bin";
            case "phrase": return "torrolia/phrase-" + data + ".bin";
            case "ctx_unseen": return "torrolia/ctx-" + data + ".unseen";
            case "sfx": return "torrolia/sfx-" + data + ".tsv";
            case "freq_open": return "torrolia/freq-" + data + "-open.tsv";
            case "end": return "torrolia/end-" + data + ".tsv";
            case "abbr": return "torrolia/abbr-" + data + ".tsv";
            case "caps2": return "torrolia/caps2-" + data + ".tsv";
            case "aosp_caps": return "torrolia/aosp-caps-" + data + ".tsv";
            case "full_caps": return "fullnames/caps-names-" + data + ".tsv";
            case "names_regions": return "localenames/names-regions-" + data + ".tsv.gz";
            case "chat": return "spelling/chat-" + data + ".tsv";
            case "chatkeep": return "spelling/chatkeep-" + data + ".tsv";
            case "uk_us": return "spelling/uk-us-" + data + ".tsv";
            case "typos": return "spelling/typos-" + data + ".tsv";
            case "sa": return "lang/sa-" + data + ".tsv";
            case "fada": return "lang/fada-" + data + ".tsv.gz";
            case "mut": return "lang/mut-" + data + ".tsv.gz";
            case "words": return "melvalia/words-" + data + ".tsv.gz";
            case "emoji": return "emoji/emoji-" + data + ".tsv";
            case "emoji_search": return "emoji/emoji-search-" + data + ".tsv";
            case "emoji_common": return "emoji/emoji-common-" + data + ".tsv";
            case "nwp": return "nextword/nwp-" + data + ".bin";
            case "nwp_tsv_gz": return "nextword/nwp-" + data + ".tsv.gz";
            case "nwp_tsv": return "nextword/nwp-" + data + ".tsv";
            case "gap": return "nextword/gap-" + data + ".bin";
            case "gap_tsv_gz": return "nextword/gap-" + data + ".tsv.gz";
            case "gap_tsv": return "nextword/gap-" + data + ".tsv";
            case "pat": return "nextword/pat-" + data + ".bin";
            case "pat_tsv": return "nextword/pat-" + data + ".tsv";
            case "groups_tsv": return "nextword/groups-" + data + ".tsv";
            case "pairlock": return "torrolia/pairlock-" + data + ".bin";
            default: throw new IllegalArgumentException("unknown data file kind " + kind);
        }
    }

    /**
     * Only these two tags are rewritten and every other code passes through unchanged. A null code
     * throws NullPointerException from the switch.
     */
    public static String lang(String code) {
        switch (code) {
            case "iw": return "he";     // Hebrew's historical tag
            case "fil": return "tl";    // Filipino data is stored under Tagalog
            default: return code;
        }
    }

    /**
     * The variant is looked up by the normalized code, so one stored under "he" applies to both
     * "he" and "iw", while one stored under "iw" is never found here.
     */
    public static String data(String lang) {
        String normalized = lang(lang);
        String variant = sVariant.get(normalized);
        return variant != null ? variant : normalized;
    }

    private static volatile Map<String, String> sVariant = Collections.emptyMap();

    /**
     * Unlike data, this looks up the code exactly as given, without lang normalization.
     */
    public static String variant(String lang) {
        return sVariant.get(lang);
    }

    /**
     * Copy-on-write: a null variant removes the override. The new map is published only once
     * complete, so a concurrent data call sees either the old map or the new one, never a partial
     * update.
     */
    public static synchronized void setVariant(String lang, String variant) {
        Map<String, String> next = new HashMap<String, String>(sVariant);
        if (variant == null) {
            next.remove(lang);
        } else {
            next.put(lang, variant);
        }
        sVariant = Collections.unmodifiableMap(next);
    }

}
