package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.ExpandableBinaryDictionary;

import history.BufferedRankStep;
import history.HistoryStore;
import history.LearnRanks;
import history.WordRows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

/**
 * The word history. One store per language, written to its own small file in the app's
 * private storage, mirrored into the language's live dictionary. See {@link HistoryStore},
 * used through {@link BufferedRankStep}.
 */
public final class History {

    private static final String TAG = "OursHistory";

    /** Marker in the store file names. */
    public static final String STORE = "brs";

    /** A changed store is written once every this many applied changes. */
    private static final int SAVE_EVERY = 20;

    /** In-memory stores, one per language. */
    private static final HashMap<String, HistoryStore> sStores = new HashMap<>();
    /** The currently live dictionaries per language, so changes can be pushed into them. */
    private static final HashMap<String, ExpandableBinaryDictionary> sDicts = new HashMap<>();

    /** Writing the store to storage happens off the main thread, one writer at a time. */
    private static final ExecutorService sIo = Executors.newSingleThreadExecutor();

    /** Dictionary version, read to notice there is new content to pick up. */
    private static final AtomicInteger sVersion = new AtomicInteger();

    private static volatile Context sApp;
    private static volatile File sDir;
    /** The main dictionary last wired in by {@link #oursMainReady}. */
    private static volatile Dictionary sOursCapMain;

    private static volatile boolean sOn = true; // learns & uses words (master switch)

    /** Debug switch: logs learning decisions under the RB_SV1 tag. */
    public static volatile boolean SV1D = false;

    private History() {}

    private static String key(Locale locale) {
        // A null locale maps to the empty key, so it has one store and one file of its own.
        // describe() lists it as "(none)".
        return locale == null ? "" : locale.toString();
    }

    private static File file(String key) {
        if (sDir == null) {
            return null;
        }
        // For example, key "en_US" gives "history-brs-en_US.txt". wipeMonthly, describe and
        // oursHeldKeys parse this name back.
        return new File(sDir, "history-" + STORE + "-" + key + ".txt");
    }

    private static HistoryStore newStore() {
        return new BufferedRankStep();
    }

    private static HistoryStore newStore(Locale locale) {
        return new BufferedRankStep(LearnRanks.savePlace(locale));
    }

    /** The store of a language. */
    private static synchronized HistoryStore store(Locale locale) {
        return storeKey(key(locale), locale);
    }

    /** The store for a specific word: the store of the language the word is written in. */
    private static HistoryStore storeFor(Locale locale, String word) {
        return store(wordLocale(locale, word));
    }

    /** The language a word is written in: its own locale if it has any score there, else the
     *  other saving address. */
    private static Locale wordLocale(Locale locale, String word) {
        // Looking up the score loads each candidate language's store if it is not loaded yet.
        return Languages.storeLocale(locale, word, l -> store(l).prob(word) >= 0);
    }

    /** Adds the words of the second language, so that a word written in either language
     *  can be offered for both. */
    private static TreeMap<String, Integer> oursBoth(Locale locale, TreeMap<String, Integer> map) {
        Locale other = Languages.second();
        // The second language is merged only while it is active and differs from the asked locale.
        // For example, "hotel" at 120 here and 150 there is offered at 150.
        if (Languages.active() && other != null && locale != null && !locale.equals(other)) {
            for (Map.Entry<String, Integer> e : store(other).offered().entrySet()) {
                // The larger of the two scores wins.
                map.merge(e.getKey(), e.getValue(), Math::max);
            }
        }
        return map;
    }

    /** The store for a language; loads the file on first need. */
    private static synchronized HistoryStore storeKey(String key, Locale locale) {
        // Before the store directory is ready, every call returns a fresh store that is not put in
        // sStores, so anything learned into it is never kept or saved.
        if (!OursCe.ready()) {
            return newStore();
        }
        HistoryStore store = sStores.get(key);
        if (store == null) {
            // Stores kept in sStores get their language's save place. Read-only copies use the
            // no-argument constructor.
            store = newStore(locale);
            File f = file(key);
            // A file whose deletion by clear() is still queued is not read.
            if (f != null && f.exists() && sOursClearsPending == 0) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                    store.read(r);
                } catch (IOException e) {
                    // Corrupted history: lose it rather than the whole keyboard.
                    Log.w(TAG, "cannot read word history");
                    store.clear();
                }
                // Plain mode keeps no ranked store: drop the loaded words and their file.
                if (BufferedRankStep.PLAIN && store instanceof BufferedRankStep) {
                    HistoryStore.Changes seed = new HistoryStore.Changes();
                    seed.removed.addAll(store.offered().keySet());
                    store.clear();
                    f.delete();
                    CaseForms.followStore(seed, History::oursHeldKeys);
                }
            }
            sStores.put(key, store);
        }
        return store;
    }

    /** The words on/off switch. */
    public static void setPersonalized(boolean on) {
        sOn = on;
        TouchOffsets.setEnabled(Personalisation.offsetsOn());
        // The user dictionaries are tidied only when switching on, and only when both main
        // dictionaries are ready.
        if (on && Languages.active() && Languages.bothMainsReady()) {
            UserDictWords.tidyPair(Languages.primaryLocale(), Languages.second());
        }
    }

    public static boolean personalized() {
        return sOn;
    }

    /** Tell the history about a dictionary: remember its instance (and the app context from
     *  the very first one). */
    public static synchronized void attach(ExpandableBinaryDictionary dict, Context app) {
        // Only the first non-null context binds the directory. CaseForms and MyWords are given it
        // on every call, even while it is null.
        if (app != null && sDir == null) {
            sApp = app.getApplicationContext();
            sDir = OursCe.filesDir(sApp);
        }
        CaseForms.setDir(sDir);
        MyWords.setDir(sDir);
        if (dict != null) {
            sDicts.put(key(dict.mLocale), dict);
        }
    }

    /** The learned words with their scores, for the suggestions; empty when personalisation
     *  of words is off. */
    public static TreeMap<String, Integer> offered(Locale locale) {
        if (!sOn || !Personalisation.wordsUsed()) {
            return new TreeMap<>();
        }
        // The order is: merge the second language, then add MyWords, then drop the forms CaseForms
        // will not offer.
        return oursOffered(MyWords.into(oursBoth(locale, store(locale).offered())));
    }

    /** Drops the words {@link CaseForms} does not allow to be offered. */
    private static TreeMap<String, Integer> oursOffered(TreeMap<String, Integer> map) {
        map.keySet().removeIf(w -> !CaseForms.offerable(w));
        return map;
    }

    /** How many times the history changed. */
    public static int version() {
        return sVersion.get();
    }

    /** The word's remembered score, the best of {@link MyWords} and the store, or -1 when
     *  nowhere. */
    public static int prob(Locale locale, String word) {
        if (word == null || !sOn || !Personalisation.wordsUsed()) {
            return -1; // off = the learned words do not exist for the bar
        }
        // A form CaseForms will not offer can still score through MyWords.
        return Math.max(MyWords.prob(word),
                CaseForms.offerable(word) ? storeFor(locale, word).prob(word) : -1);
    }

    /** The word has just been used: learn it. The held dictionary mirrors the store. */
    public static void learn(ExpandableBinaryDictionary dict, String word, int prob) {
        if (SV1D && !Privacy.blocked()) {
            Log.i("RB_SV1", "l " + (dict != null ? 1 : 0) + " " + (sOn ? 1 : 0) + " " + (Personalisation.wordsNow() ? 1 : 0) + " " + (Personalisation.wordsUsed() ? 1 : 0) + " " + (OursCe.ready() ? 1 : 0) + " " + (BufferedRankStep.PLAIN ? 1 : 0) + " " + prob + " " + (word == null ? -1 : word.length()));
        }
        if (dict == null || word == null || !sOn || !Personalisation.wordsNow()) {
            return;
        }
        sOursLastLocale = dict.mLocale;
        // A word in the other language is written to that language's store.
        Locale wordLoc = wordLocale(dict.mLocale, word);
        HistoryStore store = store(wordLoc);
        // A word stored under the other language is ranked against that language's main
        // dictionary, not against the prob passed in.
        int mainP = Objects.equals(wordLoc, dict.mLocale) ? prob
                : Languages.secondMainProb(word);
        // Plain mode: a word that is common enough in its main dictionary is not learned. It is
        // only offered to MyWords if it was corrected away.
        if (BufferedRankStep.PLAIN && mainP >= UserDictWords.rareBelow(wordLoc)) {
            if (MyWords.wasCorrectedAway(word)) {
                MyWords.offer(word, dict.mLocale, prob, null);
            }
            return;
        }
        boolean unknown = store.prob(word) < 0;
        if (BufferedRankStep.PLAIN) {
            // Plain mode learns no ranks: a word the store never knew goes to MyWords.
            if (unknown && !EmojiSuggest.isEmoji(word)) {
                MyWords.offer(word, dict.mLocale, prob, null);
            }
            return;
        }

        if (BufferedRankStep.PLAIN)
            UserDictWords.add(wordLoc, word, !unknown, mainP);
        if (BufferedRankStep.PLAIN && unknown)
            KeepTyped.picked(word, dict.mLocale);
        // A negative prob for a word that goes to the other language's store is replaced by that
        // language's score. The store identity check works because loaded stores are cached per
        // key.
        apply(dict, store.use(word,
                prob < 0 && store != store(dict.mLocale)
                        ? Languages.secondProb(word) : prob));
        CaseForms.notePending(word, store.prob(word) >= 0);
        // Other case forms that lost to this word are removed from the live dictionary.
        for (String stale : CaseForms.losers(word)) {
            dict.removeUnigramEntryDynamically(stale);
        }
        // An all-caps entry that may not be offered is dropped from the dictionary.
        String allCaps = word.toUpperCase(Locale.ROOT);
        if (!allCaps.equals(word) && !CaseForms.offerable(allCaps)) {
            dict.removeUnigramEntryDynamically(allCaps);
        }
    }

    /** Remember a kept correction. */
    public static void kept(String word, Locale locale, int prob) {
        kept(word, locale, prob, null);
    }

    /** Variant with a {@code hint} passed on to the saving-address lookup. */
    public static void kept(String word, Locale locale, int prob, String hint) {
        if (SV1D && !Privacy.blocked()) {
            Log.i("RB_SV1", "k " + (sDicts.get(key(locale)) != null ? 1 : 0) + " " + (sOn ? 1 : 0) + " " + (Personalisation.wordsUsed() ? 1 : 0) + " " + prob);
        }
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        // The dictionary is looked up under the class lock because sDicts is a plain HashMap.
        if (dict == null || word == null || word.isEmpty() || !sOn || !Personalisation.wordsUsed()) {
            return;
        }
        // With no score given, the main dictionary is asked for the word in either case.
        int mainProb = prob >= 0 ? prob : mainProbAnyCase(word, locale);
        Locale storeLocale = Languages.storeLocale(locale, word,
                l -> store(l).prob(word) >= 0, hint);
        // A word saved under the other language takes its main score from that language,
        // overriding any prob passed in.
        if (!Objects.equals(storeLocale, locale)) {
            mainProb = Languages.secondMainProb(word);
        }

        // While saveOffered replays a save, common words go to MyWords.saveCommon instead of being
        // offered again.
        if (BufferedRankStep.PLAIN && mainProb >= UserDictWords.rareBelow(storeLocale)) {
            if (sOursSaving) {
                MyWords.saveCommon(word);
            } else {
                MyWords.offer(word, locale, prob, hint);
            }
            return;
        }
        // Outside a replayed save, plain mode sends only words the store does not know to MyWords
        // and learns nothing.
        if (BufferedRankStep.PLAIN && !sOursSaving) {
            if (store(storeLocale).prob(word) < 0) {
                MyWords.offer(word, locale, prob, hint);
            }
            return;
        }
        if (BufferedRankStep.PLAIN)
            UserDictWords.add(storeLocale, word, store(storeLocale).prob(word) >= 0, mainProb);
        apply(dict, store(storeLocale).keep(word, mainProb));
    }

    /** True while {@link #saveOffered} replays a save through {@link #kept}. */
    private static boolean sOursSaving;

    /**
     * Runs kept with sOursSaving set, so the plain-mode branches in kept treat the call as a save.
     */
    static void saveOffered(String word, Locale locale, int prob, String rep) {
        // Reset in finally, so an exception inside kept cannot leave later calls treated as saves.
        sOursSaving = true;
        try {
            kept(word, locale, prob, rep);
        } finally {
            sOursSaving = false;
        }
    }

    /** Drop a learned word from its store and the user dictionaries. */
    static void forgetKept(String word, Locale locale) {
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        if (word == null || word.isEmpty()) {
            return;
        }
        Locale storeLocale = wordLocale(locale, word);
        HistoryStore store = store(storeLocale);
        if (store instanceof BufferedRankStep) {
            HistoryStore.Changes forgotten = ((BufferedRankStep) store).plainForget(word);
            if (dict != null) {
                apply(dict, forgotten);
            } else if (!forgotten.isEmpty()) {
                CaseForms.followStore(forgotten, History::oursHeldKeys);
                sVersion.incrementAndGet();
                save(storeLocale);
            }
        }
        UserDictWords.removeStrip(storeLocale, word);
        // When the word was stored under another language, it is removed from the user
        // dictionaries of both locales.
        if (!Objects.equals(storeLocale, locale)) {
            UserDictWords.removeStrip(locale, word);
        }
    }

    /** The main-dictionary scoring behind {@link #kept}. */
    static ToIntFunction<String> mainProbOf() {
        return BufferedRankStep.sMainProb;
    }

    /** The larger main score of {@code word} and its lower-case form, or -1 when none. */
    private static int mainProbAnyCase(String word, Locale locale) {
        ToIntFunction<String> f = BufferedRankStep.sMainProb;
        if (f == null) {
            return -1;
        }
        try {
            // The lower-case form uses the word's locale when there is one. For example, "Paris"
            // is scored as both "Paris" and "paris" and the larger score wins.
            String lc = word.toLowerCase(locale != null ? locale : Locale.ROOT);
            int a = f.applyAsInt(word);
            int b = lc.equals(word) ? -1 : f.applyAsInt(lc);
            return Math.max(a, b);
        } catch (RuntimeException unused) {
            return -1;
        }
    }

    public static int pendingUses(Locale locale, String word) {
        if (word == null || !sOn) {
            return 0;
        }
        return storeFor(locale, word).pendingUses(word);
    }

    /** The user corrected the word. The held dictionary mirrors the store. */
    public static void corrected(String word, Locale locale) {
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        if (dict == null || word == null || word.isEmpty() || !sOn
                || !Personalisation.wordsUsed()) {
            return;
        }
        apply(dict, storeFor(locale, word).corrected(word));
    }

    /** The user picked another word over {@code word}: demote it. */
    public static void pickedOver(String word, String left, Locale locale) {
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        if (dict == null || word == null || word.isEmpty() || left == null
                || word.equalsIgnoreCase(left) || !sOn) {
            return;
        }
        // Replacing a word with an emoji does not demote it.
        if (EmojiSuggest.isEmoji(left)) return;
        apply(dict, storeFor(locale, word).demote(word));
    }

    /** A word was deleted; {@code action} 1, 2 and 3 unlearn it from the store. */
    public static void unlearn(ExpandableBinaryDictionary dict, String word, int action) {
        if (dict == null || word == null) {
            return;
        }
        // KeepTyped hears about every deletion. Only actions 1, 2 and 3 outside plain mode also
        // unlearn from the store.
        KeepTyped.unlearned(dict.mLocale, word, action == 1);
        if ((action == 1 || action == 2 || action == 3)
                && !BufferedRankStep.PLAIN && Personalisation.wordsNow()) {
            // The store unlearns the form CaseForms chooses, which may differ in case from the
            // deleted word.
            String form = CaseForms.forgetForm(word);
            apply(dict, storeFor(dict.mLocale, form).unlearn(form));
        }
    }

    /** Whether the editor asks not to learn from its text. */
    public static boolean noLearning(EditorInfo editorInfo) {
        return Privacy.learningBlocked(editorInfo);
    }

    /** Write the store at the end of composing. */
    public static void close(ExpandableBinaryDictionary dict) {
        if (dict == null) {
            return;
        }
        HistoryStore store = store(dict.mLocale);
        // Pending changes are flushed before saving so that the written file includes them. The
        // version only moves when something actually changed.
        HistoryStore.Changes flushed = store.flush();
        CaseForms.followStore(flushed, History::oursHeldKeys);
        if (!flushed.isEmpty()) {
            sVersion.incrementAndGet();
        }
        save(dict.mLocale);
        // The second language's store may also have taken words during this session, so it is
        // flushed and saved too.
        Locale other = Languages.second();
        if (Languages.active() && other != null && !other.equals(dict.mLocale)) {
            HistoryStore otherStore = store(other);
            if (!otherStore.flush().isEmpty()) {
                sVersion.incrementAndGet();
            }
            save(other);
        }
    }

    /** Clears the monthly counters of the loaded stores and strips the monthly lines from
     *  the store files that are not loaded. */
    public static void wipeMonthly() {
        java.util.ArrayList<String> oursKeys = new java.util.ArrayList<>();
        synchronized (History.class) {
            for (java.util.Map.Entry<String, HistoryStore> e : sStores.entrySet()) {
                if (!(e.getValue() instanceof BufferedRankStep)) {
                    continue;
                }
                HistoryStore.Changes mChanges = ((BufferedRankStep) e.getValue()).clearMonthly();
                ExpandableBinaryDictionary dict = sDicts.get(e.getKey());
                if (dict != null && !mChanges.isEmpty()) {
                    for (String w : mChanges.removed) {
                        dict.removeUnigramEntryDynamically(w);
                    }
                    sVersion.incrementAndGet();
                }
                oursKeys.add(e.getKey());
            }
        }
        // The file work runs on the single I/O thread, so it is ordered with the other queued
        // writes.
        sIo.execute(new Runnable() {
            @Override
            public void run() {
                File d = dir();
                if (d == null) {
                    return;
                }
                File[] fs = d.listFiles();
                if (fs == null) {
                    return;
                }
                for (File f : fs) {
                    String n = f.getName();
                    if (!(n.startsWith("history-" + STORE + "-") && n.endsWith(".txt"))) {
                        continue;
                    }
                    // Turns the file name back into the store key by dropping the prefix and the 4
                    // characters of ".txt". For example, "history-brs-en_US.txt" gives "en_US".
                    String key = n.substring(("history-" + STORE + "-").length(), n.length() - 4);
                    HistoryStore live;
                    synchronized (History.class) {
                        live = sStores.get(key);
                    }
                    // Loaded stores had their monthly counters cleared under the lock above.
                    // Writing them whole keeps the file in line with memory instead of
                    // re-filtering stale file content.
                    if (live != null && oursKeys.contains(key)) {
                        // The loaded store was cleared above: write it as it is.
                        writeAtomically(f, live);
                        continue;
                    }
                    StringBuilder lines = new StringBuilder();
                    boolean hit = false;
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(
                            new FileInputStream(f), StandardCharsets.UTF_8))) {
                        String ln;
                        while ((ln = r.readLine()) != null) {
                            // A file that is not loaded only loses its monthly lines, which are
                            // the ones starting with "c", "p" or "#month" and a tab. A file with
                            // none of them is left untouched.
                            if (ln.startsWith("c\t") || ln.startsWith("p\t")
                                    || ln.startsWith("#month\t")) {
                                hit = true;
                            } else {
                                lines.append(ln).append('\n');
                            }
                        }
                    } catch (IOException e) {
                        continue;
                    }
                    if (!hit) {
                        continue;
                    }
                    File tmp = new File(f.getPath() + ".tmp");
                    try (java.io.Writer w = new java.io.OutputStreamWriter(
                            new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                        w.write(lines.toString());
                    } catch (IOException e) {
                        tmp.delete();
                        continue;
                    }
                    if (tmp.renameTo(f)) {
                        f.setLastModified(0);
                    }
                }
            }
        });
    }

    /** A word was added to ({@code mine}) or removed from {@link MyWords}: update every live
     *  dictionary. */
    static void oursMineChanged(String word, boolean mine) {
        List<ExpandableBinaryDictionary> dicts;
        synchronized (History.class) {
            // The dictionaries are copied under the lock, so the dictionary calls below run
            // without holding it.
            dicts = new ArrayList<>(sDicts.values());
        }
        for (ExpandableBinaryDictionary dict : dicts) {
            if (mine) {
                if (sOn && Personalisation.wordsUsed()) {
                    add(dict, word, MyWords.prob());
                }
                continue;
            }
            // A word leaving MyWords stays in a dictionary only when that language's store still
            // scores it, and then at the store's score.
            int prob = store(dict.mLocale).prob(word);
            if (prob < 0) {
                dict.removeUnigramEntryDynamically(word);
                continue;
            }
            add(dict, word, prob);
        }
        sVersion.incrementAndGet();
    }

    /** How many clear() file deletions are queued and not yet run. */
    private static int sOursClearsPending;

    /** Forget everything, in memory and on disk. */
    public static void clear() {
        synchronized (History.class) {
            sOursClearsPending++;
            for (HistoryStore store : sStores.values()) {
                store.clear();
            }
            sStores.clear();
            for (ExpandableBinaryDictionary dict : sDicts.values()) {
                dict.clear();
            }
            CaseForms.clear();
        }
        sVersion.incrementAndGet();
        // Learned next words are wiped along with the history.
        NextWord.clearLearned();
        sIo.execute(new Runnable() {
            @Override
            public void run() {
                File dir = dir();
                if (dir == null) {
                    return;
                }
                File[] files = dir.listFiles();
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    // This deletes every file starting with "history-", including leftover ".tmp"
                    // files, not just the store files.
                    if (f.getName().startsWith("history-")) {
                        f.delete();
                    }
                }
            }
        });
        sIo.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (History.class) {
                    sOursClearsPending--;
                }
            }
        });
    }

    private static File dir() {
        if (sDir != null) {
            return sDir;
        }
        // If attach has not bound the directory yet, it is bound here from OursCe. This lets the
        // I/O thread find the files.
        Context app = OursCe.app();
        if (app != null) {
            sApp = app.getApplicationContext() != null ? app.getApplicationContext() : app;
            sDir = OursCe.filesDir(sApp);
        }
        return sDir;
    }

    /** A text report of the stored words per language. Stores that are not loaded are read
     *  from their files without being cached. */
    public static String describe(Context con) {
        if (sDir == null && con != null) {
            sApp = con.getApplicationContext();
            sDir = OursCe.filesDir(sApp);
        }
        TreeSet<String> keys = new TreeSet<>();
        synchronized (History.class) {
            keys.addAll(sStores.keySet());
        }
        File dir = dir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith("history-" + STORE + "-") && n.endsWith(".txt")) {
                    keys.add(n.substring(("history-" + STORE + "-").length(), n.length() - 4));
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (keys.isEmpty()) {
            out.append("No words learned.\n");
        }
        for (String lang : keys) {
            HistoryStore store;
            synchronized (History.class) {
                store = sStores.get(lang);
            }
            // A store that is not loaded is read into a throwaway store, so describing never loads
            // or caches a language.
            if (store == null) {
                store = newStore();
                readInto(file(lang), store); // read-only, cached nowhere
            }
            out.append("Language ").append(lang.isEmpty() ? "(none)" : lang)
                    .append(": ").append(store.offered().size()).append(" words stored (")
                    .append(Personalisation.label(Personalisation.level())).append(")\n");
            if (store instanceof BufferedRankStep) {
                out.append(((BufferedRankStep) store).describeMonthly());
            }
        }
        return out.toString();
    }

    private static void readInto(File f, HistoryStore store) {
        if (f == null || !f.exists()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            store.read(r);
        } catch (IOException e) {
            // An unreadable file is reported as no words.
        }
    }

    /** Push the changes into the live dictionary and save when due. */
    private static void apply(ExpandableBinaryDictionary dict, HistoryStore.Changes changes) {
        // No changes means no version bump and no save.
        if (changes.isEmpty()) {
            return;
        }
        CaseForms.followStore(changes, History::oursHeldKeys);
        sVersion.incrementAndGet();
        // A wholesale change rebuilds the dictionary from the store plus MyWords. A partial change
        // only touches the removed and set words.
        if (changes.all) {
            dict.clear();
            for (Map.Entry<String, Integer> freq
                    : MyWords.into(store(dict.mLocale).offered()).entrySet()) {
                add(dict, freq.getKey(), freq.getValue());
            }
        } else {
            for (String word : changes.removed) {
                dict.removeUnigramEntryDynamically(word);
            }
            for (Map.Entry<String, Integer> freq : changes.set.entrySet()) {
                add(dict, freq.getKey(), freq.getValue());
            }
        }
        // A wholesale change is saved at once, anything else every SAVE_EVERY changes.
        boolean saveNow;
        synchronized (History.class) {
            // sChanges is shared by all languages, so the 20th, 40th, … incremental change saves
            // whichever language it hits. A wholesale change always saves.
            saveNow = changes.all || ++sChanges % SAVE_EVERY == 0;
        }
        if (saveNow) {
            save(dict.mLocale);
        }
    }

    private static int sChanges;

    private static void add(ExpandableBinaryDictionary dict, String word, int prob) {
        // The dictionary takes scores in 0..255. For example, -1 becomes 0 and 300 becomes 255.
        int score = Math.max(0, Math.min(255, prob));
        dict.addUnigramEntry(word, score, false, false, -1);
    }

    static synchronized Map<String, HistoryStore> oursStores() {
        return new TreeMap<>(sStores);
    }

    static void oursSaveAll() {
        List<String> keys;
        synchronized (History.class) {
            keys = new ArrayList<>(sStores.keySet());
        }
        for (String key : keys) {
            saveKey(key);
        }
    }

    /** A word was forgotten from the store of {@code key}: drop it from the live dictionary
     *  and write the store. */
    static void oursForgotten(String key, String word) {
        ExpandableBinaryDictionary dict;
        HistoryStore store;
        synchronized (History.class) {
            dict = sDicts.get(key);
            store = sStores.get(key);
        }
        if (dict != null) {
            dict.removeUnigramEntryDynamically(word);
        }
        HistoryStore.Changes c = new HistoryStore.Changes();
        c.removed.add(word);
        CaseForms.followStore(c, History::oursHeldKeys);
        sVersion.incrementAndGet();
        if (store != null) {
            sIo.execute(() -> writeAtomically(file(key), store));
        }
    }

    /** The keys held by all stores, loaded ones and those only on disk. */
    static Set<String> oursHeldKeys() {
        List<HistoryStore> stores;
        Set<String> keys;
        synchronized (History.class) {
            stores = new ArrayList<>(sStores.values());
            keys = new HashSet<>(sStores.keySet());
        }
        File dir = dir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String fn = f.getName();
                // Files whose key is already loaded are skipped, so for those languages the
                // in-memory store counts, not the file.
                if (fn.startsWith("history-" + STORE + "-") && fn.endsWith(".txt")
                        && !keys.contains(fn.substring(("history-" + STORE + "-").length(),
                        fn.length() - 4))) {
                    HistoryStore tmp = newStore();
                    readInto(f, tmp);
                    stores.add(tmp);
                }
            }
        }
        return CaseForms.heldKeys(stores);
    }

    /** The locales the relevel check already ran for. */
    private static final Set<String> sOursRelevelChecked =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Re-levels a language's store against its main dictionary, once per locale. */
    public static void oursRelevel(Locale locale, Dictionary main) {
        if (locale == null || main == null) {
            return;
        }
        java.util.Set<String> relevelChecked = sOursRelevelChecked;
        // The check runs at most once per locale. A locale is marked only once the check is
        // settled, so a null result is retried on the next call.
        if (relevelChecked.contains(key(locale))) {
            return;
        }
        HistoryStore raw = store(locale);
        if (!(raw instanceof BufferedRankStep)) {
            relevelChecked.add(key(locale));
            return;
        }
        BufferedRankStep rbs = (BufferedRankStep) raw;
        if (!rbs.oursRelevelPending()) {
            relevelChecked.add(key(locale));
            return;
        }
        HistoryStore.Changes changes = rbs.oursRelevel(w ->
                main.getFrequency(w));
        if (changes == null) {
            // Not possible yet: try again next time.
            return;
        }
        relevelChecked.add(key(locale));
        // changes.all means the stored words were re-levelled. Otherwise the store was only marked
        // as checked.
        Log.i(TAG, changes.all ? "relevel: " + changes.set.size()
                + " stored words re-levelled" : "relevel: store already at U = 0.02, marked");
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        if (changes.all && dict != null) {
            apply(dict, changes);
            return; // apply() bumps the version and saves
        }
        // Only the marker changed. The version moves and the store is saved without touching the
        // dictionary.
        sVersion.incrementAndGet();
        save(locale);
    }

    /** A main dictionary is ready: it becomes the main-score source, and the live
     *  dictionary of the language is refilled. */
    public static void oursMainReady(Locale locale, Dictionary main) {
        // Handing over the same main dictionary again does nothing.
        if (locale == null || main == null || main == sOursCapMain) {
            return;
        }
        sOursCapMain = main;
        // The scorer is replaced even before storage is bound, so main scores are available from
        // the start.
        BufferedRankStep.sMainProb = w -> main.getFrequency(w);
        if (sDir == null) {
            return;
        }
        ExpandableBinaryDictionary dict;
        synchronized (History.class) {
            dict = sDicts.get(key(locale));
        }
        if (dict != null) {
            sVersion.incrementAndGet();
            // The dictionary is refilled from offered(), which is empty when personalisation is
            // off. In that case the dictionary is left empty.
            dict.clear();
            for (Map.Entry<String, Integer> freq : offered(locale).entrySet()) {
                add(dict, freq.getKey(), freq.getValue());
            }
        }
    }

    /** Persist the language's store. */
    public static void save(Locale locale) {
        saveKey(key(locale));
    }

    /** Bind the store directory and drop the loaded stores so they are read again from it. */
    static void oursCeReady(File dir) {
        synchronized (History.class) {
            // Loaded stores are dropped so the next store() call reads them from the new
            // directory. The change counter restarts at 0. Live dictionaries stay attached.
            sStores.clear();
            sChanges = 0;
            sDir = dir;
            CaseForms.oursCeReset();
            CaseForms.setDir(dir);
        }
        sVersion.incrementAndGet();
    }

    private static void saveKey(final String key) {
        // CaseForms and EmojiDial are saved on the calling thread. Only the store is written on
        // the I/O thread.
        CaseForms.save();
        EmojiDial.save();
        sIo.execute(new Runnable() {
            @Override
            public void run() {
                HistoryStore store;
                synchronized (History.class) {
                    // The store is looked up when the write runs. If it is gone from sStores by
                    // then, nothing is written.
                    store = sStores.get(key);
                }
                if (store != null && store.isDirty()) {
                    // Plain mode writes no store files.
                    if (BufferedRankStep.PLAIN) return;
                    writeAtomically(file(key), store);
                }
            }
        });
    }

    /** Writes to a temporary file first, so a crash mid-write cannot leave a torn file. */
    private static void writeAtomically(File f, HistoryStore store) {
        if (f == null) return;
        // If the rename fails, the old file stays as it was.
        File tmp = new File(f.getPath() + ".tmp");
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            store.write(w);
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (tmp.renameTo(f)) {
            f.setLastModified(0);
        }
    }

    /** Plain mode: replaces the store of {@code key} with the given user-dictionary words. */
    static void oursUserDict(String key, List<String> words) {
        // Outside plain mode this call does nothing.
        if (!BufferedRankStep.PLAIN) {
            return;
        }
        HistoryStore store;
        synchronized (History.class) {
            // storeKey loads the store from its file on first use, before its content is replaced.
            store = storeKey(key, oursLocale(key));
        }
        if (!(store instanceof BufferedRankStep)) {
            return;
        }
        List<WordRows.Row> rows = new ArrayList<>(words.size());
        for (String w : words) {
            rows.add(new WordRows.Row(w, 249, key, null));
        }
        // clear() and setPlainRows() happen under the store's own lock, so no other holder of that
        // lock sees the store between the two.
        synchronized (store) {
            store.clear();
            ((BufferedRankStep) store).setPlainRows(rows);
        }
        sVersion.incrementAndGet();
    }

    /** Inverse of {@link #key}: a store key back to its locale. */
    private static Locale oursLocale(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // The split is capped at 3 parts, so a variant keeps its own underscores. For example,
        // "en_US" gives language "en" and country "US". An empty key gives null, mirroring
        // key(null).
        String[] p = key.split("_", 3);
        if (p.length == 1) return new Locale(p[0]);
        if (p.length == 2) return new Locale(p[0], p[1]);
        return new Locale(p[0], p[1], p[2]);
    }

    /** The locale of the most recent {@link #learn}; null when none ran yet. */
    private static volatile Locale sOursLastLocale;

    static Locale oursLastLocale() {
        return sOursLastLocale;
    }
}
