package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Recent emoji live in ONE place, under ONE key: OursCe.personalPrefs() at
 * {@link #KEY}. Writes are gated by {@link #allowed()}, reads by
 * {@link #kept()}. Any copy in the device prefs passed in is removed by
 * {@link #dropDe}.
 */
public final class EmojiRecents {

  public static final String KEY = "emoji_recent_keys";

  /** Bumped by clear(). */
  private static volatile int sGen;

  private EmojiRecents() {}

  /** The gate for writing recent emoji. */
  public static boolean allowed() {
    return OursCe.ready() && !Privacy.blocked() && kept();
  }

  /** Recent emoji are kept from learning level rank 2 up. */
  static boolean kept() {
    return Personalisation.rank(Personalisation.level()) >= 2;
  }

  /** Store the recent emoji when allowed; drops any device-prefs copy. */
  public static void write(SharedPreferences de, String value) {
    dropDe(de);
    SharedPreferences ce = OursCe.personalPrefs();
    if (ce != null && allowed()) ce.edit().putString(KEY, value).apply();
  }

  /** The stored recent emoji, or "" when none are kept; drops any device-prefs copy. */
  public static String read(SharedPreferences de) {
    dropDe(de);
    SharedPreferences ce = OursCe.personalPrefs();
    if (ce != null && kept()) return ce.getString(KEY, "");
    return "";
  }

  /** "Clear learned words" and the reset entries call this. */
  public static void clear() {
    ++sGen;
    SharedPreferences ce = OursCe.personalPrefs();
    if (ce != null && ce.contains(KEY)) ce.edit().remove(KEY).apply();
    Context app = OursCe.app();
    if (app != null) dropDe(PreferenceManager.getDefaultSharedPreferences(app));
  }

  /** The number of clear() calls so far. */
  public static int generation() {
    return sGen;
  }

  private static void dropDe(SharedPreferences de) {
    if (de != null && de.contains(KEY)) de.edit().remove(KEY).apply();
  }
}
