package com.android.inputmethod.latin.ours;

import history.HistoryStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Learns which casings of a word the user actually writes -- "iPhone", "NASA", "mRNA" -- keyed by
 * the word's lowercase form. Each form carries a decaying use-score, so a casing that stopped being
 * written fades out instead of winning for good. An all-caps form is only kept once it has been
 * typed with caps lock {@link #CAPS_LOCK_USES} times; until then it is learned as lowercase.
 *
 * <p>The table is kept in memory, loaded once from {@code casing.txt} and written back by
 * {@link #save()}.
 */
public final class CaseForms {

  /** Most keys kept; past it the table is trimmed by total score. */
  public static final int CAP = 3000;
  /** Factor every score of a key is multiplied by each time that key is learned again. */
  public static final double FADE = 0.7;
  /** How many caps-lock uses an all-caps form needs before it is kept as written. */
  public static final int CAPS_LOCK_USES = 2;

  /** One key's record: the score of each form it was written in, the last two forms written, and
   *  how often it was typed all-caps with caps lock. */
  private static final class Stat { final Map<String, Double> score = new HashMap<>();
      /**
       * last1 is the newest form written and last2 the one before it; both are null until learned,
       * and capsLock only ever counts up.
       */
      int capsLock; String last1, last2; }

  /** The in-memory table, populated from disk on first use. */
  private static final Map<String, Stat> sStats = new HashMap<>();
  /**
   * Set before the file is read, so a load that fails is not tried again.
   */
  private static boolean sLoaded;
  /**
   * Set by every change and cleared only after a successful rename in save().
   */
  private static boolean sDirty;
  /** Where the table is stored; with none set it stays memory-only. */
  private static volatile File sFile;

  /**
   * What a finished word commits: lowercase when {@code questionBeside} is set and
   * {@code keepTyped} is not, the word unchanged otherwise.
   */
  public static String commitForm(
      final String storedWord, final boolean questionBeside, final boolean keepTyped) {
    // Null and empty words come back unchanged.
    if (storedWord == null || storedWord.isEmpty() || !questionBeside || keepTyped) {
      return storedWord;
    }
    return storedWord.toLowerCase(Locale.ROOT);
  }

  /** An all-caps word mapped to its key unless its all-caps form has enough caps-lock uses. */
  public static synchronized String mapForm(final String word, final boolean apply) {
    // With apply unset, or for a word that is not all-caps, the word is returned as given.
    if (word != null && isAllCaps(word) && apply) {
      load();
      final Stat stat = sStats.get(key(word));
      return stat == null || stat.capsLock < CAPS_LOCK_USES ? key(word) : word;
    }
    return word;
  }

  private CaseForms() {}

  /**
   * Learns {@code word}; an all-caps word is first given enough caps-lock uses to be kept as
   * written, unless {@code noAllcapsWord} is set.
   */
  public static synchronized String learnForm(final String word, final boolean capsLocked,
      final boolean noAllcapsWord) {
    // Raises the count to the threshold but never lowers a higher one; the two-argument call below
    // can then add one more for capsLocked, giving 3.
    if (word != null && isAllCaps(word) && !noAllcapsWord) {
      load();
      final Stat stat = sStats.get(key(word));
      if (stat == null || stat.capsLock < CAPS_LOCK_USES) {
        final Stat theseStats = stat != null ? stat : new Stat();
        theseStats.capsLock = CAPS_LOCK_USES;
        sStats.put(key(word), theseStats);
      }
    }
    return learnForm(word, capsLocked);
  }

  /**
   * A single character is never all-caps, so "I" or "A" stays as typed. Non-letters are skipped,
   * so "A1" counts and "12" does not.
   */
  public static boolean isAllCaps(final String word) {
    if (word == null || word.length() < 2) {
      return false;
    }
    boolean seenALetter = false;
    for (int k = 0; k < word.length(); k++) {
      final char c = word.charAt(k);
      if (Character.isLetter(c)) {
        if (!Character.isUpperCase(c)) {
          return false;
        }
        seenALetter = true;
      }
    }
    return seenALetter;
  }

  /**
   * Locale.ROOT keeps keys the same whatever the device language is set to.
   */
  private static String key(final String word) {
    return word.toLowerCase(Locale.ROOT);
  }

  /** Record that {@code word} was just committed in this casing, and return the form learned.
   *  {@code capsLocked} counts an all-caps word as a caps-lock use. */
  public static synchronized String learnForm(final String word, final boolean capsLocked) {
    if (word == null || word.isEmpty()) {
      return word;
    }
    load();
    final String k = key(word);
    Stat pack = sStats.get(k);
    if (pack == null) {
      pack = new Stat();
      sStats.put(k, pack);
    }
    String form = word;
    // The caps-lock use is counted before the check, so the commit that reaches the threshold is
    // already learned as written. For example, a count of 1 plus capsLocked gives 2, and "NASA" is
    // kept.
    if (isAllCaps(word)) {
      if (capsLocked) {
        pack.capsLock++;
      }
      if (pack.capsLock < CAPS_LOCK_USES) {
        // too few caps-lock uses: learned as lowercase
        form = k;
      }
    }
    // decay, then credit: what is used keeps climbing, what stopped being used sinks
    for (final Map.Entry<String, Double> e : pack.score.entrySet()) {
      // Worked example: A=1.0, then B is learned, giving A=0.7 and B=1.0. B again gives A=0.49 and
      // B=1.7. Only this key's scores fade.
      e.setValue(e.getValue() * FADE);
    }
    final Double had = pack.score.get(form);
    pack.score.put(form, (had != null ? had : 0) + 1.0);
    // last2 takes the previous last1 before last1 is overwritten.
    pack.last2 = pack.last1;
    pack.last1 = form;
    sDirty = true;

    // Checked after the new key is added, so the table can hold CAP + 1 keys for a moment.
    if (sStats.size() > CAP) {
      oursTrim();
    }
    return form;
  }

  /** The form to offer for {@code typed}: the last form if it was written twice in a row,
   *  otherwise the highest-scoring one; null when nothing is known. */
  public static synchronized String winner(final String typed) {
    load();
    final Stat pack = typed != null ? sStats.get(key(typed)) : null;
    if (pack == null) {
      return null;
    }
    // This rule beats a higher score. Example: A=5.0, then B twice gives A=2.45 and B=1.7, and B
    // still wins.
    if (pack.last1 != null && pack.last1.equals(pack.last2)) {
      // written the same way twice in a row
      return pack.last1;
    }
    String best = null;
    // Every stored score is positive, so the first entry always replaces this value. On a tie, the
    // first entry in HashMap order wins, and that order is unspecified.
    double bestScore = -1;
    for (final Map.Entry<String, Double> e : pack.score.entrySet()) {
      if (e.getValue() > bestScore) {
        bestScore = e.getValue();
        best = e.getKey();
      }
    }
    return best;
  }

  /** Whether {@code shown} may be offered: not an all-caps form without enough caps-lock uses,
   *  and not a form other than the winner. */
  public static synchronized boolean offerable(final String shown) {
    // Null is always offerable.
    if (shown == null) {
      return true;
    }
    load();
    final Stat pack = sStats.get(key(shown));
    if (isAllCaps(shown) && (pack == null || pack.capsLock < CAPS_LOCK_USES)) {
      return false;
    }
    // A key with no learned forms restricts nothing.
    final String won = winner(shown);
    return won == null || won.equals(shown);
  }

  /** The learned forms of {@code typed} other than the winner. */
  public static synchronized List<String> losers(final String typed) {
    final List<String> out = new ArrayList<>();
    load();
    final Stat pack = typed != null ? sStats.get(key(typed)) : null;
    if (pack == null) {
      return out;
    }
    final String won = winner(typed);
    for (final String form : pack.score.keySet()) {
      if (!form.equals(won)) {
        out.add(form);
      }
    }
    if (!key(typed).equals(won) && !out.contains(key(typed))) {
      // nothing is added for the key here
    }
    return out;
  }

  /**
   * Changes nothing in the table. Null and words that are not all-caps come back unchanged, and
   * all-caps words under the threshold come back as their key.
   */
  public static synchronized String forgetForm(final String word) {
    if (!isAllCaps(word)) {
      return word;
    }
    load();
    final Stat stat = sStats.get(key(word));
    if (stat == null || stat.capsLock < CAPS_LOCK_USES) {
      return key(word);
    }
    return word;
  }

  /** Forget everything ever learned. */
  public static synchronized void clear() {
    sStats.clear();
    // Marked dirty so save() writes out the empty table.
    sDirty = true;
    save();
  }

  /** The whole table, sorted by key: each row is the key, a readable line of its forms and
   *  state, and its total score. */
  static synchronized List<String[]> oursLines() {
    load();
    final List<String[]> lines = new ArrayList<>();
    // The TreeMap copy orders the rows by key, not by the HashMap's order.
    for (final Map.Entry<String, Stat> entry : new TreeMap<>(sStats).entrySet()) {
      final Stat stat = entry.getValue();
      final StringBuilder line = new StringBuilder(entry.getKey()).append(": ");
      for (final Map.Entry<String, Double> form : stat.score.entrySet()) {
        line.append(form.getKey()).append('=')
            .append(String.format(Locale.ROOT, "%.2f", form.getValue())).append(' ');
      }
      line.append(" last ").append(stat.last1).append(", ").append(stat.last2)
          .append("  caps-lock uses ").append(stat.capsLock);
      lines.add(new String[] {entry.getKey(), line.toString(), Double.toString(total(stat))});
    }
    return lines;
  }

  /** Removes one key, given exactly as stored. */
  static synchronized void oursRemove(final String key) {
    load();
    // Saves even if the key was absent.
    sStats.remove(key);
    sDirty = true;
    save();
  }

  private static void oursTrim() {
    // trim to ninety percent of the cap, dropping the lowest total scores first
    final List<Map.Entry<String, Stat>> coldestFirst = new ArrayList<>(sStats.entrySet());
    // Ascending total, so the coldest keys come first.
    Collections.sort(coldestFirst, (order, order1) ->
        Double.compare(total(order.getValue()), total(order1.getValue())));
    // Integer arithmetic: CAP * 9 / 10 = 2700, so at 3001 keys 301 are dropped. The key just
    // learned (total 1.0) can be among them if older totals have faded higher.
    final int drop = sStats.size() - CAP * 9 / 10;
    for (int n = 0; n < drop && n < coldestFirst.size(); n++) {
      sStats.remove(coldestFirst.get(n).getKey());
    }
  }

  private static double total(final Stat stat) {
    double sum = 0;
    for (final double s : stat.score.values()) {
      sum += s;
    }
    return sum;
  }

  public static synchronized int size() {
    load();
    return sStats.size();
  }

  /**
   * The form a commit would learn for an all-caps {@code word} when {@code capsLockTrick} is set,
   * counting this commit as one more caps-lock use when {@code onTheWordlist} is set.
   */
  public static synchronized String previewForm(final String word, final boolean onTheWordlist,
      final boolean capsLockTrick) {
    if (word == null || word.isEmpty() || !isAllCaps(word) || !capsLockTrick) {
      return word;
    }
    load();

    final Stat stat = sStats.get(key(word));
    // Example: a stored count of 1 plus onTheWordlist gives 2, so the word is kept as written;
    // with no record at all it gives 1, so the key is returned.
    return (stat == null ? 0 : stat.capsLock) + (onTheWordlist ? 1 : 0) < CAPS_LOCK_USES
          ? key(word) : word;
  }

  /**
   * There is one pending slot only; each pend() replaces whatever was waiting.
   */
  private static String sPendNote;
  private static boolean sPendCaps;
  private static boolean sPendLower;

  /** Holds a word to be learned once {@link #notePending} confirms it reached the field. */
  public static synchronized void pend(final String word, final boolean caps,
      final boolean lower) {
    sPendNote = word;
    sPendCaps = caps;
    sPendLower = lower;
  }

  public static synchronized void unpend() {
    sPendNote = null;
  }

  /** Learns the pending word if {@code produced} reached the field and has the same key. */
  public static synchronized void notePending(final String produced, final boolean reached) {
    final String pend = sPendNote;
    // Cleared before any check, so every call consumes the pending word and it is learned at most
    // once.
    sPendNote = null;
    if (pend == null || produced == null || !reached) {
      return;
    }
    // Keys are compared, so a field that changed only the casing still counts as a match.
    if (!key(pend).equals(key(produced))) {
      return;
    }
    // The caps flag counts as capsLocked, and the lower flag as noAllcapsWord.
    learnForm(pend, sPendCaps, sPendLower);
  }

  /** Forget the forms learned for this one word. */
  public static synchronized void forget(final String word) {
    if (word == null) {
      return;
    }
    load();
    if (sStats.remove(key(word)) != null) {
      sDirty = true;
      save();
    }
  }

  /** The keys of every word the given stores still offer. */
  public static Set<String> heldKeys(final Iterable<HistoryStore> banks) {
    // Not synchronized: it reads only the stores. Keys are lowercased to match this table's keys.
    final Set<String> out = new HashSet<>();
    for (final HistoryStore bank : banks) {
      for (final String word : bank.offered().keySet()) {
        out.add(key(word));
      }
    }
    return out;
  }

  /** Prune in step with a store that removed words: keys no store still holds are dropped. */
  public static void followStore(final HistoryStore.Changes changed,
      final Supplier<Set<String>> keysOf) {
    // Nothing to prune when a store removed no words.
    if (changed == null || (!changed.all && changed.removed.isEmpty())) {
      return;
    }

    // Fetched before taking the class lock, so the stores are read without holding it.
    final Set<String> live = keysOf.get();
    synchronized (CaseForms.class) {
      load();
      boolean changed_ = false;
      if (changed.all)   {
        // A full change keeps only keys some store still offers.
        changed_ = sStats.keySet().retainAll(live);
      } else {
        for (final String k : changed.removed) {
          // A removed word's key survives while any store still offers it in some casing.
          if (!live.contains(key(k)) && sStats.remove(key(k)) != null) {
            changed_ = true;
          }
        }
      } if (changed_) {
        sDirty = true;
        save();
      }

    }
  }

  /** Where the table lives; with no directory the store stays memory-only. */
  public static void setDir(final File dir) {
    // A null directory leaves any earlier file in place.
    if (dir != null) {
      sFile = new File(dir, "casing.txt");
    }
  }

  /** Test-only: a clean slate in memory and no file. */
  static synchronized void oursCeReset() {
    sStats.clear();
    sLoaded = false;
    sDirty = false;
    sFile = null;
  }

  private static void load() {
    if (sLoaded || sFile == null) {
      return;
    }
    // Callers hold the class lock. The flag is set first, so a missing or corrupt file is read
    // only once.
    sLoaded = true;
    if (!sFile.exists()) {
      return;
    }
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(sFile), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        // Line layout: key, caps-lock count, last1, last2, then form and score pairs. An empty
        // last field means null.
        final String[] f = line.split("\t");
        if (f.length < 4) {
          continue;
        }
        final Stat pack = new Stat();
        pack.capsLock = Integer.parseInt(f[1]);
        pack.last1 = f[2].isEmpty() ? null : f[2];
        pack.last2 = f[3].isEmpty() ? null : f[3];
        // A form left without a score at the end of the line is ignored.
        for (int i = 4; i + 1 < f.length; i += 2) {
          pack.score.put(f[i], Double.parseDouble(f[i + 1]));
        }
        sStats.put(f[0], pack);
      }
    } catch (final Exception e) {
      // a torn or corrupt file loses what was learned
      sStats.clear();
    }
  }

  /** Write only when something changed: one key per line, through a temporary file that is then
   *  renamed over the real one. */
  public static synchronized void save() {
    if (!sDirty || sFile == null) {
      return;
    }
    // Writing to a temporary file means a failed write never touches the existing file.
    final File out = new File(sFile.getPath() + ".tmp");
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      for (final Map.Entry<String, Stat> e : sStats.entrySet()) {
        final Stat p = e.getValue();
        StringBuilder line = new StringBuilder(e.getKey()).append('\t').append(p.capsLock)
            .append('\t').append(p.last1 == null ? "" : p.last1)
            .append('\t').append(p.last2 == null ? "" : p.last2);
        for (final Map.Entry<String, Double> se : p.score.entrySet()) {
          line.append('\t').append(se.getKey()).append('\t')
              .append(String.format(Locale.ROOT, "%.4f", se.getValue()));
        }
        w.write(line.append('\n').toString());
      }
    } catch (final Exception e) {
      out.delete();
      return; // the dirty bit stays set: the next save tries again
    }
    // If the rename fails, the table stays dirty and the next save tries again.
    if (out.renameTo(sFile)) {
      sDirty = false;
    }
  }
}
