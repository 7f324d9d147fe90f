/*
 * Loads the conversion engines for simplified and traditional Chinese pinyin and for Japanese
 * kana, each memory-mapped from its asset, and turns their output into Conversion candidates. Each
 * engine is built at most once under LOCK and cached in sEngines, while a failed load is recorded
 * in sFailed so later calls get null without retrying. prepare starts that load on a background
 * thread. convert, next and choices each call engine and return an empty list when it gives null.
 * The remaining helpers differ only for the Japanese engine.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selrira.cjk.ConversionEngine;
import org.selrira.ja.JaKanaEngine;
import org.selrira.zh.ZhPinyinEngine;

/**
 * Adapter from {@link ConversionEngine} to {@link Conversion}, one shared engine per language,
 * mapped from its asset once; a language whose data fails to load is not tried again.
 */
final class ConvBridge {

  /** Simplified Chinese, typed as pinyin. */
  static final String ZH_PINYIN = "zh-pinyin";
  /** Traditional Chinese, typed as pinyin. */
  static final String ZH_HANT_PINYIN = "zh-hant-pinyin";
  /** Japanese, typed by its reading. */
  static final String JA_KANA = "ja-kana";

  private static final String ZH_ASSET = "cjk/zh_hans.cjk";
  private static final String ZH_HANT_ASSET = "cjk/zh_hant.cjk";
  private static final String JA_ASSET = "cjk/ja.cjk";

  /**
   * LOCK guards both sEngines and sFailed, and it is held through the whole load, so a second
   * caller for the same language waits for the first instead of mapping the asset again.
   */
  private static final Object LOCK = new Object();
  private static final Map<String, ConversionEngine> sEngines = new HashMap<>();
  private static final Set<String> sFailed = new HashSet<>();

  private ConvBridge() { }

  static boolean has(final String engine) {
    return ZH_PINYIN.equals(engine) || ZH_HANT_PINYIN.equals(engine) || JA_KANA.equals(engine);
  }

  /** Start mapping a language's engine in the background. */
  static void prepare(final Context context, final String engine) {
    if (!has(engine)) {
      return;
    }
    // The application context is taken so the loader thread does not keep the caller's own context
    // reachable.
    final Context app = context.getApplicationContext();
    new Thread(new Runnable() {
      @Override public void run() {
        engine(app, engine);
      }
    }, "OursConvLoad").start();
  }

  private static ConversionEngine engine(final Context context, final String engine) {
    synchronized (LOCK) {
      ConversionEngine e = sEngines.get(engine);
      // A cached engine is returned at once, and for a language in sFailed e is null, so a failed
      // load is never retried.
      if (e != null || sFailed.contains(engine)) {
        return e;
      }
      if (!has(engine)) {
        return null;
      }
      // Any language that passed has() and is neither JA_KANA nor ZH_HANT_PINYIN falls through to
      // the simplified Chinese asset.
      final String asset = JA_KANA.equals(engine) ? JA_ASSET
          : ZH_HANT_PINYIN.equals(engine) ? ZH_HANT_ASSET : ZH_ASSET;
      try (AssetFileDescriptor fd = LangData.openFd(context, asset);
           FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
        // Only the asset's own span is mapped, starting at fd.getStartOffset for fd.getLength
        // bytes, since an asset descriptor can point into a larger file. The mapping stays usable
        // after the stream is closed.
        final MappedByteBuffer map = in.getChannel().map(
            FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getLength());
        if (JA_KANA.equals(engine)) {
          final JaKanaEngine kana = new JaKanaEngine(map);
          e = kana;
          // warmUp runs while the lock is held, so the engine is cached and returned only after it
          // completes.
          kana.warmUp();
        } else {
          e = new ZhPinyinEngine(map);
        }
        sEngines.put(engine, e);
        return e;
      } catch (final Exception | OutOfMemoryError failed) {
        Log.w("OursConv", "conversion data did not load");
        sFailed.add(engine);
        return null;
      }
    }
  }

  static List<Conversion.Candidate> convert(final Context context, final String engine,
      final String composing, final String context_, final int cap) {
    final ConversionEngine e = has(engine) ? engine(context, engine) : null;
    if (e == null) {
      return Collections.emptyList();
    }
    // Each engine candidate keeps its text, consumed count and spelled form, and context_ is
    // passed to the engine unchanged.
    final List<ConversionEngine.Candidate> got = e.convert(composing, context_, cap);
    final List<Conversion.Candidate> out = new ArrayList<>(got.size());
    for (final ConversionEngine.Candidate c : got) {
      out.add(new Conversion.Candidate(c.text, c.consumed, c.spelled));
    }
    return out;
  }

  static List<String> next(final Context context, final String engine, final String previous,
      final int cap) {
    final ConversionEngine e = has(engine) ? engine(context, engine) : null;
    // A null or empty previous word returns an empty list before the engine is asked.
    if (e == null || previous == null || previous.isEmpty()) {
      return Collections.emptyList();
    }
    return e.predictNext(previous, cap);
  }

  static List<Conversion.Candidate> choices(final Context context, final String engine,
      final String syllables, final int cap) {
    final ConversionEngine e = has(engine) ? engine(context, engine) : null;
    if (e == null) {
      return Collections.emptyList();
    }
    final List<Conversion.Candidate> out = new ArrayList<>();
    for (final ConversionEngine.Candidate c : e.readingChoices(syllables, cap)) {
      // Unlike convert, these candidates carry only text and consumed, with no spelled form.
      out.add(new Conversion.Candidate(c.text, c.consumed));
    }
    return out;
  }

  /** The composing line as the user sees it while a conversion is open. */
  static String display(final String engine, final String romaji) {
    return JA_KANA.equals(engine) ? JaKanaEngine.display(romaji) : romaji;
  }

  /** The text committed to the field for an unconverted composing string. */
  static String commitRaw(final String engine, final String spelled) {
    return JA_KANA.equals(engine) ? JaKanaEngine.commitText(spelled) : spelled;
  }

  /** The ASCII keys that are part of a Japanese reading: '-', ',' and '.'. */
  static boolean readingChar(final String engine, final int ascii) {
    return JA_KANA.equals(engine) && (ascii == '-' || ascii == ',' || ascii == '.');
  }

  /** The full-width form of a key in Japanese: ',' gives the ideographic comma; -1 otherwise. */
  static int fullWidth(final String engine, final int ascii) {
    // Only ',' has a full-width form here. '.' and '-' return -1 even in Japanese, and so does
    // every key for the Chinese engines.
    if (JA_KANA.equals(engine) && ascii == ',') {
      return 0x3001;
    }
    return -1;
  }
}
