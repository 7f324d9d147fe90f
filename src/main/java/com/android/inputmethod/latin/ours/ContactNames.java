package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.SuggestedWords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import torrolia.ContactLinks;

/**
 * The contact names loaded for each open surface, published to {@link ContactLinks}, and the one
 * correction they make: suggestions are respelled the way a contact name spells them.
 */
public final class ContactNames {

  // Names of every surface whose loading has finished, keyed by surface identity.
  private static final Map<Object, List<String>> sLoaded = new IdentityHashMap<>();
  // Names still being loaded; published only once complete.
  private static final Map<Object, List<String>> sLoading = new IdentityHashMap<>();

  private ContactNames() { }

  /**
   * Restarting a load discards any names gathered so far for that surface.
   */
  public static synchronized void begin(final Object surface) {
    sLoading.put(surface, new ArrayList<String>());
  }

  public static synchronized void name(final Object surface, final String name) {
    final List<String> got = sLoading.get(surface);
    // Ignored when begin() was not called for this surface.
    if (got != null && name != null) {
      got.add(name);
    }
  }

  /**
   * Ends a load that was begun, replacing any names published earlier for that surface.
   */
  public static synchronized void end(final Object surface) {
    final List<String> got = sLoading.remove(surface);
    if (got == null) {
      return;
    }
    sLoaded.put(surface, got);
    publish();
  }

  public static synchronized void closed(final Object surface) {
    sLoading.remove(surface);
    // Republishes only if the surface had finished names.
    if (sLoaded.remove(surface) != null) {
      publish();
    }
  }

  private static void publish() {
    // Names from all surfaces are concatenated and duplicates are kept. With none left, the links
    // are cleared.
    if (sLoaded.isEmpty()) {
      ContactLinks.clear();
      return;
    }
    final ArrayList<String> all = new ArrayList<>();
    for (final List<String> got : sLoaded.values()) {
      all.addAll(got);
    }
    ContactLinks.set(all);
  }

  /**
   * Respells the suggestions the way the contact names spell them, keeping each one's scoring.
   * If two suggestions end up with the same word, the first is kept and the other dropped.
   */
  public static void respell(final Collection<SuggestedWords.SuggestedWordInfo> out) {
    // Not synchronized with the surface methods; it reads only ContactLinks.
    if (out == null || out.isEmpty() || !ContactLinks.any()) {
      return;
    }
    final List<SuggestedWords.SuggestedWordInfo> kept = new ArrayList<>(out.size());
    final HashSet<String> seen = new HashSet<>();
    boolean changed = false;
    for (final SuggestedWords.SuggestedWordInfo info : out) {
      final String was = ContactLinks.respell(info.mWord);
      if (was.equals(info.mWord)) {
        // seen holds the final spellings. For example, with respell("bob") = "Bob", the list
        // ["bob", "Bob"] keeps only the first, respelled to "Bob".
        if (seen.add(info.mWord)) {
          kept.add(info);
        } else {
          changed = true;
        }
      } else {
        changed = true;
        if (seen.add(was)) {
          // replace the suggestion, not its scoring
          kept.add(new SuggestedWords.SuggestedWordInfo(was, info.mPrevWordsContext, info.mScore,
              info.mKindAndFlags, info.mSourceDict, info.mIndexOfTouchPointOfSecondWord,
              info.mAutoCommitFirstWordConfidence));
        }
      }
    }
    // out is rewritten only when something was respelled or dropped, keeping the original order.
    if (changed) {
      out.clear();
      out.addAll(kept);
    }
  }
}
