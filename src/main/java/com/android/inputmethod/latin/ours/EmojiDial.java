package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * OURs emoji dial: how much you want emoji at all.
 *
 * <p>The dial is the ratio of your recent emoji use to an assumed average
 * rate: 1.0 is average, 3.0 is three times as emoji-happy. It gates the
 * automatic emoji offered after words, and whether very common words offer
 * theirs.
 *
 * <p>Only two exponentially-decayed sums are kept, emoji commits and word
 * commits, in one small file, saved every 50 counted commits. Counting needs
 * the learning level and the unlocked store; "clear" resets it.
 */
public final class EmojiDial {

  private EmojiDial() {}

  static final String FILE = "emojidial.txt"; // "emoji\tword\n"

  public static final double MEMORY = 5000.0; // commits: the fade's memory
  public static final double FADE = 0.9998;
  public static final double MIN = 0.5; // lowest dial reading
  public static final double MAX = 300.0; // the dial reads up to 300x
  public static final double POPULATION_RATE = 0.0012; // assumed emoji/word
  public static final double EMOJI_NEXT = 0.0028;
  /** Share used for the threshold of words without your own emoji. */
  public static final double TABLE_SHARE = 0.16;
  /** Below this reading very common words offer no emoji. */
  public static final double COMMON_MIN = 0.5;
  /** Share used for the threshold of words with your own emoji. */
  public static final double LEARNED_SHARE = 0.5;
  public static final double WORD3 = 0.0384;

  private static volatile Context sContext;
  private static double sEmoji;
  private static double sWords;
  private static boolean sLoaded;
  private static boolean sDirty;
  private static int sUnsaved;

  static synchronized void oursCeReset() {
    sEmoji = 0;
    sWords = 0;
    sLoaded = false;
    sDirty = false;
    sUnsaved = 0;
  }
  private static final int SAVE_EVERY = 50;

  public static void init(Context context) {
    if (context != null) sContext = context.getApplicationContext();
  }

  /** Counting needs the learning level and the (now unlocked) store. */
  private static boolean counting() {
    return Personalisation.rank(Personalisation.level()) >= 1 && OursCe.ready();
  }

  /** A word or emoji just committed; not counted when learning is blocked. */
  public static void onCommit(EditorInfo info, String committed) {
    if (committed == null || committed.isEmpty()) return;
    if (Privacy.learningBlocked(info)) return;
    // Commits during a smiley swap are not counted here.
    if (EmojiSuggest.oursSmileySwapNow()) return;
    boolean emoji = EmojiSuggest.isEmoji(committed);
    count(emoji);
  }

  /** A Smileys-panel pick: word-free emoji intent, unambiguous. */
  static void onPanelEmoji(EditorInfo info) {
    if (!Privacy.learningBlocked(info)) count(true);
  }

  /** A smiley-swap from the strip, counted as an emoji unless privacy blocks it. */
  static void onSmiley() {
    if (Privacy.blocked()) return;
    count(true);
  }

  static synchronized void count(boolean emoji) {
    if (!counting()) return;
    load();
    sEmoji *= FADE;
    sWords *= FADE;
    if (emoji) sEmoji += 1.0; else sWords += 1.0;
    sDirty = true;
    if (++sUnsaved >= SAVE_EVERY) save();
  }

  /** The dial's current reading; 1.0 when not counting. */
  public static double value() {
    synchronized (EmojiDial.class) {
      if (!counting()) return 1.0;
      load();
      return dial(sEmoji, sWords);
    }
  }

  /** The reading from raw sums, clamped to [MIN, MAX]. */
  static double dial(double e, double w) {
    return Math.max(MIN, Math.min(MAX, (e + 1) / (w * POPULATION_RATE + 1)));
  }

  /** Whether the dial reaches the threshold for automatic emoji. */
  public static boolean allows(boolean learned) {
    return value() >= threshold(learned);
  }

  /** Whether very common words may offer their emoji. */
  public static synchronized boolean allowsCommon() {
    if (!counting()) return true;
    load();
    return (sEmoji + 1) / (sWords * POPULATION_RATE + 1) >= COMMON_MIN;
  }

  /** Why the dial answers as it does — one line, the settings label. */
  static synchronized String describe() {
    load();
    double r = dial(sEmoji, sWords);
    return String.format(
        Locale.ROOT,
        "%.1f x the average emoji rate (emoji %.1f, words %.0f, both fade over"
            + " about %,d words). Automatic emoji after words: %s (on from"
            + " %.0f x, or %.0f x for words with your own emoji)."
            + " Very common words such as love, haha or lol offer theirs"
            + " unless you have used almost no emoji lately: %s.",
        r, sEmoji, sWords, (int) MEMORY,
        r >= threshold(false) ? "on" : r >= threshold(true) ? "only for words with your own emoji" : "off",
        threshold(false), threshold(true),
        (sEmoji + 1) / (sWords * POPULATION_RATE + 1) >= COMMON_MIN ? "on" : "off");
  }

  private static File file() {
    Context context = sContext;
    File dir = context == null ? null : OursCe.filesDir(context);
    return dir == null ? null : new File(dir, FILE);
  }

  private static void load() {
    if (sLoaded) return;
    File f = file();
    if (f == null) return;
    sLoaded = true;
    if (!f.exists()) return;
    try (BufferedReader reader =
            new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line = reader.readLine();
      String[] sums = line == null ? new String[0] : line.split("\t");
      if (sums.length == 2) {
        double e = Double.parseDouble(sums[0]);
        double w = Double.parseDouble(sums[1]);
        if (e >= 0 && w >= 0 && e <= MEMORY && w <= MEMORY) {
          sEmoji = e;
          sWords = w;
        }
      }
    } catch (Exception e) {
      sEmoji = 0;
      sWords = 0;
    }
  }

  public static synchronized void save() {
    if (!sDirty) return; // nothing changed
    File f = file();
    if (f == null || !counting()) return;
    sUnsaved = 0;
    File tmp = new File(f.getPath() + ".tmp");
    try (Writer w =
        new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      w.write(String.format(Locale.ROOT, "%.4f\t%.4f\n", sEmoji, sWords));
    } catch (Exception e) {
      tmp.delete();
      return; // a lost sum is a lost hint
    }
    if (tmp.renameTo(f)) sDirty = false;
  }

  /** Forget the rate. */
  public static synchronized void clear() {
    sEmoji = 0;
    sWords = 0;
    sDirty = false;
    sUnsaved = 0;
    File f = file();
    if (f != null && f.exists() && !f.delete()) Log.w("OursEmoji", "emoji dial file not deleted");
  }

  /** Dial reading needed for automatic emoji; {@code learned} for words with your own emoji. */
  static double threshold(boolean learned) {
    double share = learned ? LEARNED_SHARE : TABLE_SHARE;
    return WORD3 / (share * EMOJI_NEXT);
  }
}
