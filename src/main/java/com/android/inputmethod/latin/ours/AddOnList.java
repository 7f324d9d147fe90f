package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The list of language add-on packs: which packs exist, where they live,
 * which versions are too old and which are withdrawn. It is read from the
 * list file in the assets.
 *
 * Two kinds of lines are understood: the base line (where the packs live)
 * and the pack lines. Comments and blank lines are skipped; any other line
 * is logged and ignored.
 */
public final class AddOnList {

    /**
     * Tag shared with AddOns, so one log filter shows both.
     */
    private static final String TAG = "OursAddOns";

    /** The list file in the assets. */
    static final String LIST = "langdata/addons.txt";

    /**
     * OK also covers a pack the list does not know at all.
     */
    public enum Verdict { OK, TOO_OLD, WITHDRAWN }

    /** One downloadable language pack. */
    public static final class Pack {
        public final String pkg;
        public final String file;
        /**
         * Fourth field, parsed as an int; a non-number there drops the whole line.
         */
        public final int mb;
        /**
         * Lowest accepted version code; anything below it is TOO_OLD.
         */
        public final long min;
        /** Withdrawn versions: version to sha256 (empty = withdrawn whatever the hash). */
        public final Map<Long, String> withdrawn;
        /** Locale codes this pack serves: "cs", "pt_br", lower-case. */
        public final List<String> langs;

        Pack(String pkg, String file, int mb, long min,
             Map<Long, String> withdrawn, List<String> langs) {
            this.pkg = pkg;
            this.file = file;
            this.mb = mb;
            this.min = min;
            this.withdrawn = withdrawn;
            this.langs = langs;
        }
    }

    /** The whole list, indexed for the questions asked of it. */
    static final class Catalogue {
        String base = "";
        final Map<String, Pack> byPkg = new HashMap<>();
        final Map<String, Pack> byLang = new HashMap<>();
    }

    /**
     * Built once per process and never rebuilt. Two first calls at once may each parse, and the
     * last write wins.
     */
    private static volatile Catalogue cachedCatalogue;
    /**
     * Starts true, so the first takeChanged in a process reports a change.
     */
    private static volatile boolean sChanged = true;

    private AddOnList() {
    }

    static Catalogue catalogue(Context context) {
        Catalogue found = cachedCatalogue;
        if (found != null) return found;
        Catalogue built = new Catalogue();
        try (InputStream in = context.getApplicationContext().getAssets().open(LIST);
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     in, StandardCharsets.UTF_8))) {
            parse(reader, built);
        } catch (Exception e) {
            // No list inside the package means an empty catalogue. Never a crash.
            Log.w(TAG, "no add-on list");
        }
        cachedCatalogue = built;
        return built;
    }

    static void parse(BufferedReader reader, Catalogue out) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The line is non-empty after trim, so parts[0] always exists.
            String[] parts = line.split("\\s+");
            if (parts[0].equals("base")) {
                // A base line with no value clears it, and a later base line overrides an earlier
                // one.
                out.base = parts.length > 1 ? parts[1] : "";
                continue;
            }
            // Fields are pack, pkg, file, mb, min, withdrawn, langs; extra fields are ignored.
            if (!parts[0].equals("pack") || parts.length < 7) {
                Log.w(TAG, "bad add-on line");
                continue;
            }
            Map<Long, String> withdrawn = new HashMap<>();
            // "-" means nothing is withdrawn. Otherwise entries are comma-separated version or
            // version:sha, e.g. "12:abcd,15" withdraws 12 only for hash abcd and 15 whatever the
            // hash.
            if (!parts[5].equals("-")) {
                for (String w : parts[5].split(",")) {
                    int colon = w.indexOf(':');
                    try {
                        long version = Long.parseLong(
                                colon < 0 ? w : w.substring(0, colon));
                        // Lower-cased to match the lower-case hex from sha256.
                        String sha = colon < 0 ? "" : w.substring(colon + 1).toLowerCase(Locale.ROOT);
                        withdrawn.put(version, sha);
                    } catch (NumberFormatException ignored) {
                        Log.w(TAG, "bad withdrawn entry");
                    }
                }
            }
            List<String> langs = new ArrayList<>();
            for (String lang : parts[6].split(",")) {
                if (!lang.isEmpty()) langs.add(lang.toLowerCase(Locale.ROOT));
            }
            Pack pack;
            // A non-numeric mb or min drops the whole line, including its withdrawn entries.
            try {
                pack = new Pack(parts[1], parts[2], Integer.parseInt(parts[3]),
                        Long.parseLong(parts[4]),
                        Collections.unmodifiableMap(withdrawn),
                        Collections.unmodifiableList(langs));
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad add-on line");
                continue;
            }
            // A later line with the same pkg replaces the earlier one here, while byLang keeps the
            // first.
            out.byPkg.put(pack.pkg, pack);
            for (String lang : pack.langs) {
                // First listed wins on a duplicate, by file order.
                if (!out.byLang.containsKey(lang)) out.byLang.put(lang, pack);
            }
        }
    }

    /**
     * May this installed pack load at all? Decided by the list file alone:
     * a pack the list knows nothing about is loaded. The file is hashed only
     * when its version is withdrawn for a specific hash.
     */
    public static Verdict verdict(Context context, String pkg,
                                  long installedCode, String sourceDir) {
        Pack pack = catalogue(context).byPkg.get(pkg);
        if (pack == null) return Verdict.OK;
        // Checked before the withdrawn list, so a version below min is TOO_OLD even when it is
        // also withdrawn.
        if (installedCode < pack.min) return Verdict.TOO_OLD;
        String sha = pack.withdrawn.get(installedCode);
        if (sha == null) return Verdict.OK;
        if (sha.isEmpty()) return Verdict.WITHDRAWN;
        // An unreadable file hashes to "", which never equals a listed hash, so the verdict is OK.
        return sha.equals(sha256(sourceDir)) ? Verdict.WITHDRAWN : Verdict.OK;
    }

    /** SHA-256 of a file, hex, or "" when it cannot be read. */
    static String sha256(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Marks the installed packs as changed. */
    static void packsChanged() {
        sChanged = true;
    }

    /** True once per change. */
    static boolean takeChanged() {
        // The check and the reset are separate steps, not one atomic operation.
        if (!sChanged) return false;
        sChanged = false;
        return true;
    }
}
