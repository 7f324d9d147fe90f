package com.android.inputmethod.latin.ours;

import java.util.Locale;

import torrolia.PairTable;

import dravilio.ElisionRules;
import dravilio.FadaRules;
import dravilio.FormNextRules;
import dravilio.LangPack;
import dravilio.LangRules;
import dravilio.MutationRules;
import dravilio.SoundAlikeRules;

/**
 * Ours. The next-form predictor, asset-backed.
 *
 * <p>The choice itself lives in {@link FormNextRules}. This class feeds it: it builds,
 * for the language in hand, the map from a word's folded key to the forms that share it,
 * and from a collapsed form to the doubles that share that, both drawn from the open word
 * list of {@link LangTap}; and it loads the pack's sound-alike, mutation and fada tables.
 */
public final class LangFormNext {

    /** The open word list, split into the forms that share each folded key — built once,
     *  kept until the language is forgotten. */
    private static final java.util.Map<String, java.util.Map<String, java.util.List<String>>>
            INDEX = new java.util.concurrent.ConcurrentHashMap<>();
    /** The same, keyed by the collapsed form. */
    private static final java.util.Map<String, java.util.Map<String, java.util.List<String>>>
            DOUBLES = new java.util.concurrent.ConcurrentHashMap<>();
    /** The language's sound-alike table, or the mark that it has none. */
    private static final java.util.Map<String, Object> SA = new java.util.concurrent.ConcurrentHashMap<>();
    /** The language's mutation rules, or the mark that it has none. */
    private static final java.util.Map<String, Object> MUT = new java.util.concurrent.ConcurrentHashMap<>();
    /** The language's fada table, or the mark meaning none. */
    private static final java.util.Map<String, Object> FADA = new java.util.concurrent.ConcurrentHashMap<>();

    /** Drops every cached table of the language. */
    static void oursForgetLang(String lang) {
        // After these removals the next call for the language rebuilds both word maps from the
        // open word list and reads the three pack tables again.
        INDEX.remove(lang);
        DOUBLES.remove(lang);
        SA.remove(lang);
        MUT.remove(lang);
        FADA.remove(lang);
    }

    private LangFormNext() {}

    /** lang → folded key → the forms. Only keys shared by two forms or more are kept. */
    private static java.util.Map<String, java.util.List<String>> index(String lang, Locale loc) {
        // A cached map is reused for every later word in the language, until oursForgetLang drops
        // it.
        java.util.Map<String, java.util.List<String>> ready = INDEX.get(lang);
        if (ready != null) return ready;

        String[] words = LangTap.openWords(loc);
        java.util.Map<String, java.util.List<String>> sharers = new java.util.HashMap<>();
        for (String w : words) {
            // Words the rules reject never join a group, so they can never be offered as a form.
            if (FormNextRules.usable(lang, w))
                sharers.computeIfAbsent(FormNextRules.key(lang, w), x -> new java.util.ArrayList<>(2)).add(w);
        }
        // A key held by one form alone offers no choice, so only keys with two forms or more are
        // kept. The lists are unmodifiable because the cached map is handed to every caller.
        java.util.Map<String, java.util.List<String>> idx = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, java.util.List<String>> e : sharers.entrySet())
            if (e.getValue().size() >= 2)
                idx.put(e.getKey(), java.util.Collections.unmodifiableList(e.getValue()));
        // An empty word list is not cached, so a later call tries again. This call still gets the
        // empty map.
        if (words.length > 0) INDEX.put(lang, idx);
        return idx;
    }

    /** lang → collapsed form → the doubles that make it, from the same open word list. */
    private static java.util.Map<String, java.util.List<String>> doubles(String lang, Locale loc) {
        java.util.Map<String, java.util.List<String>> ready = DOUBLES.get(lang);
        if (ready != null) return ready;

        String[] words = LangTap.openWords(loc);
        java.util.Map<String, java.util.List<String>> sharers = new java.util.HashMap<>();
        // Unlike index, no usable filter runs here: every word of the list joins its collapsed
        // group.
        for (String w : words)
            sharers.computeIfAbsent(FormNextRules.collapse(w), x -> new java.util.ArrayList<>(2)).add(w);
        java.util.Map<String, java.util.List<String>> d = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, java.util.List<String>> e : sharers.entrySet())
            if (e.getValue().size() >= 2)
                d.put(e.getKey(), java.util.Collections.unmodifiableList(e.getValue()));
        if (words.length > 0) DOUBLES.put(lang, d);
        return d;
    }

    /**
     * A swiped word, turned into the double its neighbours favour. Only for a language
     * whose rules ask for it, and only when {@code afterCursor} is just after the word,
     * its space and the next word; anywhere else the word has been edited. Null when
     * nothing applies.
     */
    static String decideSwipe(Recorrect.Word w, String shape, int afterCursor) {
        if (w == null || !w.auto || w.text == null || shape == null || w.locale == null) return null;
        String lang = w.locale.getLanguage();
        if (!FormNextRules.swipeDoubles(lang)) return null;
        // The cursor must sit exactly after the word, one space and the next word. A word ending
        // at 10 followed by "the" needs afterCursor 14.
        if (afterCursor != w.cursor + 1 + shape.length()) return null;
        // The user's own words are never replaced.
        if (MyWords.isMine(w.text)) return null;

        PairTable pt = TorroLia.pairTable(w.locale);
        if (pt == null) return null;
        // Null here means fewer than two list words collapse to this word's form, so there is
        // nothing to choose from.
        java.util.List<String> doubles = doubles(lang, w.locale).get(FormNextRules.collapse(w.text));
        if (doubles == null) return null;

        String[] prev = Recorrect.prevWords(w.ctx);
        // "<s>" marks a sentence start. A start in prev[0] also drops prev[1], so no context
        // reaches across it.
        String prevPrev = "<s>".equals(prev[0]) ? null : prev[0];
        String prevPrevPrev = (prevPrev == null || "<s>".equals(prev[1])) ? null : prev[1];
        return FormNextRules.chooseSwipe(lang, w.text, prevPrevPrev, prevPrev, shape, doubles,
                facts(w.locale, lang, pt));
    }

    /** What this language knows of a word and its neighbours: the open word list's byte for
     *  a word, and the pair table's gain for a triple or pair, else the unseen value. */
    private static FormNextRules.Facts facts(final Locale loc, final String lang, final PairTable pt) {
        // Read once per Facts, then shared by every gain lookup made through it.
        final int unseen = LangTap.unseenValue(lang);
        return new FormNextRules.Facts() {
            @Override
            public int openByte(String pair) { return LangTap.openByte(loc, pair); }
            @Override
            public int gain(String ppp, String pp, String p) {
                // With no word before, gain is 0 and neither table is asked.
                if (pp == null) return 0;
                // A triple is looked up only when a third word exists. Failing that, the pair is
                // used, and failing both, the unseen value.
                Integer t = ppp == null ? null : pt.tripleOrNull(ppp, pp, p);
                if (t != null) return t;
                Integer b = pt.pairOrNull(pp, p);
                return b != null ? b : unseen;
            }
        };
    }

    /** The form the next word asks for, else a sound-alike; null when neither applies. */
    static String decide(TapRecorrect.Word w, String shape, int afterCursor) {
        String decided = decideForms(w, shape, afterCursor);
        // A form chosen by the rules always wins over a sound-alike.
        return decided != null ? decided : soundAlike(w, shape, afterCursor);
    }

    /** The elided form the next word asks for, when the language elides; null otherwise. */
    public static String elision(TapRecorrect.Word w, String shape, int afterCursor) {
        if (w == null || !w.auto || w.text == null || w.typed == null || shape == null || w.locale == null) return null;
        Locale loc = Languages.typingLocale(w.locale);
        // Elision runs only for a language whose rules switch it on.
        if (!LangRules.on("lang.elision", loc.getLanguage())) return null;
        if (afterCursor != w.cursor + 1 + shape.length()) return null;
        if (MyWords.isMine(w.text)) return null;
        return ElisionRules.elide(w.text, shape,
                cand -> LangTap.openByte(loc, cand) >= 0);
    }

    private static String decideForms(TapRecorrect.Word w, String shape, int afterCursor) {
        if (w == null || !w.auto || w.text == null || shape == null || w.locale == null) return null;
        Locale loc = Languages.typingLocale(w.locale);
        String lang = loc.getLanguage();
        if (!FormNextRules.on(lang)) return null;
        if (afterCursor != w.cursor + 1 + shape.length()) return null;
        if (MyWords.isMine(w.text)) return null;
        /* Mutation rules first, then the fada table; a hit from either wins. */
        MutationRules mut = mutationRules(lang);
        // Both tables need the letters as typed, so a word without them skips to the pair table.
        if (mut != null && w.typed != null) {
            String[] prev = Recorrect.prevWords(w.ctx);
            // Here prev[1] and prev[0] go in as they are, "<s>" included, unlike the fada step
            // below.
            String mutated = mut.choose(w.text, w.typed, prev[1], prev[0],
                    cand -> LangTap.openByte(loc, cand) >= 0, GaDialect.ulster());
            if (mutated != null) return mutated;
        }
        FadaRules fada = fada(lang);
        if (fada != null && w.typed != null) {
            String[] prev = Recorrect.prevWords(w.ctx);
            String p = "<s>".equals(prev[0]) ? null : prev[0];
            String pp = (p == null || "<s>".equals(prev[1])) ? null : prev[1];
            // Once the fada table knows the word, its answer is returned even when null, and the
            // pair table is never asked.
            if (fada.knows(w.text)) return fada.choose(w.text, w.typed, pp, p, shape,
                    cand -> LangTap.openByte(loc, cand) >= 0);
        }
        PairTable pt = TorroLia.pairTable(loc);
        if (pt == null) return null;

        java.util.List<String> dual = index(lang, loc).get(FormNextRules.key(lang, w.text));
        if (dual == null) return null;

        String[] prev = Recorrect.prevWords(w.ctx);
        String prevPrev = "<s>".equals(prev[0]) ? null : prev[0];
        String prevPrevPrev = (prevPrev == null || "<s>".equals(prev[1])) ? null : prev[1];
        return FormNextRules.choose(lang, w.text, w.typed, prevPrevPrev, prevPrev, shape, dual,
                facts(loc, lang, pt));
    }

    /** The form for a word that ends the input, with the cursor right after it: the
     *  mutation rules' answer, else the fada table's with a sentence end following. */
    static String decideEnd(TapRecorrect.Word w, int afterCursor) {
        if (w == null || !w.auto || w.text == null || w.typed == null || w.locale == null) return null;
        // Here nothing may follow the word: the cursor must be at its very end.
        if (afterCursor != w.cursor) return null;
        Locale loc = Languages.typingLocale(w.locale);
        String lang = loc.getLanguage();
        if (!FormNextRules.on(lang)) return null;
        if (MyWords.isMine(w.text)) return null;

        String[] prev = Recorrect.prevWords(w.ctx);
        MutationRules mut = mutationRules(lang);
        if (mut != null) {
            String mutated = mut.choose(w.text, w.typed, prev[1], prev[0],
                    cand -> LangTap.openByte(loc, cand) >= 0, GaDialect.ulster());
            if (mutated != null) return mutated;
        }

        FadaRules fada = fada(lang);
        if (fada != null && fada.knows(w.text)) {
            String p = "<s>".equals(prev[0]) ? null : prev[0];
            String pp = (p == null || "<s>".equals(prev[1])) ? null : prev[1];
            // "<s>" stands in the next word's place to mean that a sentence end follows.
            return fada.choose(w.text, w.typed, pp, p, "<s>",
                    cand -> LangTap.openByte(loc, cand) >= 0);
        }
        return null;
    }

    /** A shipped pack table by name: the asset, or the same name without ".gz". Gzip is
     *  detected by its magic bytes, not by the name. */
    private static java.io.InputStream oursPackTable(String name) {
        java.io.InputStream in = LangTap.oursAsset(name);
        // "x.gz" falls back to "x". The format is still judged from the bytes below.
        if (in == null && name.endsWith(".gz"))
            in = LangTap.oursAsset(name.substring(0, name.length() - 3));
        if (in == null)
            return null;
        try {
            java.io.BufferedInputStream buffered = new java.io.BufferedInputStream(in);
            // The mark lets reset return to the first byte, so a plain table is read from its
            // start. A stream shorter than two bytes reads -1 and is taken as plain.
            buffered.mark(2);
            int a = buffered.read();
            int b = buffered.read();
            buffered.reset();
            return (a == 0x1f && b == 0x8b) ? new java.util.zip.GZIPInputStream(buffered) : buffered;
        } catch (java.io.IOException e) {
            // The buffer wraps in, so closing in releases the asset.
            try { in.close(); } catch (java.io.IOException ignored) {}
            return null;
        }
    }

    /** A sound-alike from the language's table for a word left as typed, chosen on its
     *  neighbours and given the word's case. Null when nothing applies. */
    static String soundAlike(TapRecorrect.Word w, String shape, int afterCursor) {
        if (w == null || !w.auto || w.text == null || w.typed == null || shape == null || w.locale == null) return null;
        Locale loc = Languages.typingLocale(w.locale);
        SoundAlikeRules sa = soundAlikeRules(loc.getLanguage());
        if (sa == null) return null;
        if (afterCursor != w.cursor + 1 + shape.length()) return null;
        /* Only a word whose letters were left as typed. */
        if (!w.text.equalsIgnoreCase(w.typed)) return null;
        if (MyWords.isMine(w.text)) return null;
        String[] prev = Recorrect.prevWords(w.ctx);
        /* A capitalised word inside a sentence, not all in capitals, may be a name:
         * leave it alone. */
        String low = SoundAlikeRules.low(w.text);
        // For example, "Bean" mid-sentence is skipped, while "BEAN", "bean" and "Bean" at a
        // sentence start go on.
        if (!low.equals(w.text) && !"<s>".equals(prev[0])
                && !w.text.toUpperCase(java.util.Locale.ROOT).equals(w.text)
                && Character.isUpperCase(w.text.charAt(0))) return null;

        PairTable pt = TorroLia.pairTable(loc);
        if (pt == null) return null;
        String chosen = sa.choose(low, prev[1] == null ? null : SoundAlikeRules.low(prev[1]),
                SoundAlikeRules.low(prev[0]), SoundAlikeRules.low(shape), new SoundAlikeRules.Table() {
                    @Override public Integer triple(String ppp, String pp, String p) {
                        return pt.tripleOrNull(ppp, pp, p);
                    }
                    @Override public Integer pair(String pp, String p) {
                        return pt.pairOrNull(pp, p);
                    }
                });
        if (chosen == null) return null;
        // The chosen word takes the typed word's case.
        return Recorrect.caseLike(chosen, w.text);
    }

    /** The pack's sound-alike rules, read once and cached; an empty or unreadable table
     *  is remembered as none until the language is forgotten. */
    private static SoundAlikeRules soundAlikeRules(String lang) {
        // The rule switch is checked before the cache, so turning it off hides even a loaded
        // table.
        if (lang == null || !LangRules.on("tap.sound_alike", lang)) return null;
        Object cached = SA.get(lang);
        // Boolean.FALSE marks a language with no table, since a ConcurrentHashMap cannot hold
        // null.
        if (cached != null) return cached instanceof SoundAlikeRules ? (SoundAlikeRules) cached : null;
        java.io.InputStream in = oursPackTable(LangPack.file("sa", lang));
        // A missing asset is not cached, so it is looked for again on every call.
        if (in == null) return null;
        SoundAlikeRules loaded = null;
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
            loaded = SoundAlikeRules.read(r);
        } catch (Exception e) {
            android.util.Log.w("OursSoundAlike", "no sound-alike table for " + lang);
        }
        // An empty table is cached as none, like an unreadable one.
        SA.put(lang, loaded != null && loaded.size() > 0 ? loaded : Boolean.FALSE);
        return loaded != null && loaded.size() > 0 ? loaded : null;
    }

    /** The pack's mutation rules, read once and cached; an empty or unreadable table
     *  is remembered as none until the language is forgotten. */
    private static MutationRules mutationRules(String lang) {
        if (lang == null || !LangRules.on("lang.mutation_rules", lang)) return null;
        Object cached = MUT.get(lang);
        // Same scheme as soundAlikeRules: Boolean.FALSE means no table, and a missing asset is not
        // cached.
        if (cached != null) return cached instanceof MutationRules ? (MutationRules) cached : null;
        java.io.InputStream in = oursPackTable(LangPack.file("mut", lang));
        if (in == null) return null;
        MutationRules loaded = null;
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
            loaded = MutationRules.read(r);
        } catch (Exception e) {
            android.util.Log.w("OursMutationRules", "no mutation table for " + lang);
        }
        MUT.put(lang, loaded != null && loaded.size() > 0 ? loaded : Boolean.FALSE);
        return loaded != null && loaded.size() > 0 ? loaded : null;
    }

    /** The pack's fada table, read once and cached; an empty or unreadable table is
     *  remembered as none until the language is forgotten. */
    private static FadaRules fada(String lang) {
        if (lang == null || !LangRules.on("lang.fada_rules", lang)) return null;
        Object cached = FADA.get(lang);
        // Same scheme as soundAlikeRules: Boolean.FALSE means no table, and a missing asset is not
        // cached.
        if (cached != null) return cached instanceof FadaRules ? (FadaRules) cached : null;
        java.io.InputStream in = oursPackTable(LangPack.file("fada", lang));
        if (in == null) return null;
        FadaRules loaded = null;
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
            loaded = FadaRules.read(r);
        } catch (Exception e) {
            android.util.Log.w("OursFadaRules", "no fada table for " + lang);
        }
        FADA.put(lang, loaded != null && loaded.size() > 0 ? loaded : Boolean.FALSE);
        return loaded != null && loaded.size() > 0 ? loaded : null;
    }

}
