/*
 * Decides whether a word swiped exactly as decoded, and unknown or doubtful to the dictionary,
 * should be kept. Each commit first settles the word left pending by the previous commit: if that
 * word still stands before the new text, it is saved. Then the new swipe may become the next
 * pending word. Backspaces can drop the pending word before it is settled. Saved words are
 * remembered per locale so that a later unlearn can forget them in History. All shared state is
 * guarded by the class lock, and History is always called outside that lock.
 */
package com.android.inputmethod.latin.ours;

import history.BufferedRankStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.ToIntFunction;

import touches.WordSet;

/**
 * Keeps a swiped word the dictionary does not know as a pending review, and saves it
 * through History once the next commit shows it still standing before the caret.
 * Also remembers the saved words so a later unlearn can forget them again.
 */
public final class KeepTyped {

	private KeepTyped() {}

	/** Upper bound on the entries in each remembered list. */
	private static final int MAX_SAVED = 16;

	/**
	 * Entries are {word, Locale} pairs, oldest first; duplicates are kept, and takeSaved removes
	 * only the newest match.
	 */
	private static final ArrayList<Object[]> sSaved = new ArrayList<> ();
	/**
	 * Words saved recently, most recent last, each present once.
	 */
	private static final ArrayList<String> sKeptNow = new ArrayList<> ();
	/**
	 * The pending word and its locale are always set and cleared together.
	 */
	private static String sWaiting;
	private static Locale sWaitingLocale;

	/** Whether the word was saved recently. */
	public static synchronized boolean keptNow (String pWord) {
		return pWord != null && sKeptNow.contains (pWord);
	}

	/** Drops the pending review. */
	public static synchronized void drop () {
		sWaiting = null; sWaitingLocale = null;
	}

	/** Drops the pending review when asked to, or when a backspace outside composing
	 *  reaches it (or the text before the caret can't be read). */
	public static void beforeBackspace (boolean pComposing, boolean pDropNow, CharSequence pBefore) {
		synchronized (KeepTyped.class) {
			if (sWaiting == null) return;
			// With composing off, a backspace that would eat into the pending word, or text that
			// cannot be read (reaches treats null as reaching), ends its review.
			if (pDropNow || (!pComposing && reaches (pBefore, sWaiting))) {
				sWaiting = null; sWaitingLocale = null;
			}
		}
	}

	/** True when the text before the caret is unknown or still ends with the pending word. */
	static boolean reaches (CharSequence pBefore, String pWaiting) {
		// still with an empty commit string tests only that the text, after trailing separators
		// are skipped, ends with the whole word.
		return pBefore == null || still (pBefore, pWaiting, "");
	}

	/** Remembers a word picked from the Board so a later unlearn can forget it. */
	public static void picked(String pIncoming, Locale pLocale) {
		if (pIncoming == null || pIncoming.isEmpty()) return;
		synchronized (KeepTyped.class) {
			noteSaved(sSaved, pIncoming, pLocale);
		}
	}

	/** Clears the pending review and both remembered lists. */
	public static synchronized void forget () { drop (); sSaved.clear (); sKeptNow.clear (); }

	/** After an unlearn that removed something, forgets the matching saved word in History. */
	public static void unlearned(Locale pLocale, String pFlagged, boolean pDidSomething) {
		if (!pDidSomething || pFlagged == null) return;
		String fwd;
		synchronized (KeepTyped.class) { fwd = takeSaved(sSaved, pLocale, pFlagged); }
		if (fwd != null) History.forgetKept(fwd, pLocale);
	}

	/** Removes and returns the most recent remembered word of that locale that equals the
	 *  flagged word, or is its lowercase form when the flagged word looks like a name;
	 *  null when there is none. */
	static String takeSaved(List<Object[]> pSaved, Locale pLocale, String pFlagged) {
		// Scans newest first. For example, a saved "zorp" matches a flagged "Zorp" because "Zorp"
		// is name-shaped, but a saved "Zorp" never matches a flagged "zorp".
		for (int i = pSaved.size () - 1; i >= 0; i--) {
			Object[] e = pSaved.get (i);
			String r = (String) e[0];
			if (Objects.equals(e[1], pLocale)
					&& (r.equals(pFlagged)
					|| (Character.isLowerCase(r.charAt(0)) && r.equalsIgnoreCase(pFlagged) && name(pFlagged)))) {
				pSaved.remove (i);
				return r;
			}
		}
		return null;
	}

	/** Adds pNew, bounded to MAX_SAVED. */
	static void noteSaved(List<Object[]> pSaved, String pNew, Locale pLocale) {
		// When the list is full, the oldest entry at index 0 is dropped, keeping at most MAX_SAVED
		// entries.
		pSaved.add(new Object[] {pNew, pLocale});
		while (pSaved.size() > MAX_SAVED) pSaved.remove(0);
	}

	/** A commit: settles the pending review (saved if it still stands before the caret) and
	 *  may make the committed swipe the next pending review. Does nothing more when
	 *  pEverythingTrusted is set. */
	public static void onCommit(boolean pSwipe, CharSequence pRawSurface, String pText,
			boolean pBulkPath, Locale pLocale, boolean pEverythingTrusted, CharSequence pFieldBefore) {
		String r; Locale l;
		synchronized (KeepTyped.class) {
			// The pending word is taken and cleared under the lock, so each pending word is
			// settled by exactly one commit, even when pEverythingTrusted returns early.
			r = sWaiting; l = sWaitingLocale;
			sWaiting = null; sWaitingLocale = null;
		}
		if (pEverythingTrusted) return;
		// The pending word still stands before this commit: save it.
		if (r != null && still(pFieldBefore, r, pText)) save(r, l, pText);
		// Only a swipe committed exactly as decoded becomes the next pending review.
		if (!pSwipe || pRawSurface == null || pText == null || !pText.equals(pRawSurface.toString()))
			return;
		// On a bulk path, a name-shaped swipe that is unknown in both cases is reviewed in
		// lowercase, for example "Zorp" becomes "zorp".
		String txt = form(pText, pBulkPath, History.mainProbOf());
		if (txt == null || !eligible(txt, pLocale)) return;
		synchronized (KeepTyped.class) { sWaiting = txt; sWaitingLocale = pLocale; }
		// In PLAIN mode the word goes to History with no field text as soon as it becomes pending;
		// save then only marks it as kept now.
		if (BufferedRankStep.PLAIN) {
			try { History.kept(txt, pLocale, -1, null); } catch (RuntimeException e) {}
		}
	}

	/** Saves an eligible word: marks it as kept now and, unless PLAIN, stores it in History
	 *  and remembers it for unlearning. */
	private static void save(String pWord, Locale pLocale, String pFieldBefore) {
		try {
			// Eligibility is checked again when the word is settled, because privacy or list
			// settings may have changed since it became pending.
			if (!eligible(pWord, pLocale)) return;
			synchronized (KeepTyped.class) {
				// most recent last, bounded
				sKeptNow.remove(pWord); sKeptNow.add(pWord);
				while (sKeptNow.size() > MAX_SAVED) sKeptNow.remove(0);
			}
			// The third argument is the committed text passed in from onCommit.
			if (!BufferedRankStep.PLAIN) History.kept(pWord, pLocale, -1, pFieldBefore);
			if (!BufferedRankStep.PLAIN) synchronized (KeepTyped.class) { noteSaved (sSaved, pWord, pLocale); }
		} catch (RuntimeException e) {}
	}

	/** Whether privacy, personalisation and the word lists allow keeping the word, and it is worth it. */
	private static boolean eligible(String pWord, Locale pLocale) {
		try {
			// Any RuntimeException from these checks counts as not eligible.
			if (Privacy.blocked() || !History.personalized()
					|| !Personalisation.wordsUsed()
					|| !WordSet.acceptable(pWord) || MyWords.isBlocked(pWord)
					|| KeepOwn.isOwnWord(pWord, pLocale)) return false;
			return worth(pWord, History.mainProbOf(), pLocale);
		} catch (RuntimeException e) { return false; }
	}

	/** True when neither the word nor its lowercase form is known, or when a rare name
	 *  with an unknown lowercase form has a more likely one-key-miss twin. */
	static boolean worth(String pWord, ToIntFunction<String> pProbOf, Locale pLocale) {
		// A negative probability means unknown. Words of fewer than two code points are never
		// worth keeping.
		if (pWord == null || pProbOf == null || pWord.codePointCount(0, pWord.length()) < 2) return false;
		String lc = pWord.toLowerCase(pLocale != null ? pLocale : Locale.ROOT);
		int core = pProbOf.applyAsInt(pWord);
		int coreLc = lc.equals(pWord) ? core : pProbOf.applyAsInt(lc);
		if (core < 0 && coreLc < 0) return true;
		// Example: a known but rare "Ana", whose lowercase form is unknown, is worth keeping if
		// its twin "Anna" scores above it, since the swipe may have missed a key.
		if (name(pWord) && coreLc < 0 && core >= 0 && core < UserDictWords.rareBelow(pLocale)) {
			for (String t : twins(pWord)) if (pProbOf.applyAsInt(t) > core) return true; }
		return false;
	}

	/** The lowercase form of a name-shaped word when lowering is allowed and neither form is known. */
	static String form(String pWord, boolean pBulkPath, ToIntFunction<String> pProbOf) {
		// Lowercasing uses Locale.ROOT here, while worth uses the word's own locale.
		if (!pBulkPath || !name(pWord)) return pWord;
		String lc = pWord.toLowerCase(Locale.ROOT);
		if (pProbOf == null || pProbOf.applyAsInt(lc) >= 0 || pProbOf.applyAsInt(pWord) >= 0) return pWord;
		return lc;
	}

	/** Whether pNow ends with pCommit and, skipping separators before it, with the whole
	 *  word pWord (case-insensitively). */
	static boolean still(CharSequence pNow, String pWord, String pCommit) {
		if (pNow == null || pWord == null || pCommit == null) return false;
		String s = pNow.toString();
		if (!s.endsWith(pCommit)) return false;
		// w starts where the commit begins and moves left past separators, but stops at an
		// apostrophe. Example: s "hi Zorp, ok", pCommit "ok" gives w=9, which moves to 7. The text
		// before that is "Zorp", which matches.
		int w = s.length() - pCommit.length();
		while (w > 0 && !Character.isLetterOrDigit(s.charAt(w - 1)) && s.charAt(w - 1) != '\'') w--;
		if (w < pWord.length()) return false;
		boolean exact = s.regionMatches(w - pWord.length(), pWord, 0, pWord.length());
		boolean liberal = !exact && s.regionMatches(true, w - pWord.length(), pWord, 0, pWord.length());
		if (!exact && !liberal) return false;
		// The match must start at a word boundary, so "Zorp" does not match the end of "xZorp".
		return w - pWord.length() == 0 || !Character.isLetterOrDigit(s.charAt(w - pWord.length() - 1));
	}

	/** A capital followed only by lowercase letters and apostrophes, at least two chars. */
	static boolean name(String pWord) {
		// Character.isUpperCase and isLowerCase are Unicode-aware, so accented names also count.
		if (pWord.length() < 2 || !Character.isUpperCase(pWord.charAt(0))) return false;
		for (int i = 1; i < pWord.length(); i++) {
			char c = pWord.charAt(i);
			if (c != '\'' && !Character.isLowerCase(c)) return false;
		}
		return true;
	}

	/** One-key-miss variants: a doubled letter made single, or a single letter doubled
	 *  (lowercase when it is the first). */
	static List<String> twins(String pWord) {
		ArrayList<String> out = new ArrayList<> ();
		// Example: "Anna" yields "Aanna", "Ana" and "Annaa". The second n of the pair is skipped
		// because it already closes a pair. Non-letters yield nothing.
		for (int i = 0; i < pWord.length(); i++) {
			char c = pWord.charAt(i);
			if (!Character.isLetter(c)) continue;
			if (i + 1 < pWord.length()
					&& Character.toLowerCase(pWord.charAt(i + 1)) == Character.toLowerCase(c))
				out.add(pWord.substring(0, i) + pWord.substring(i + 1));	// drop one of the pair
			else if (i == 0 || Character.toLowerCase(pWord.charAt(i - 1)) != Character.toLowerCase(c))
				// double the letter, unless it already closes a pair
				out.add(pWord.substring(0, i + 1) + (i == 0 ? Character.toLowerCase(c) : c)
						+ pWord.substring(i + 1));
		}
		return out;
	}
}
