/*
 * Keeps a per-user word history as integer levels, each a quantized logarithm where a lower level
 * means a higher probability from 0 to 222, and reports visible changes through
 * HistoryStore.Changes. Uses and corrections collect in a batch whose qualifying words already
 * show at the entry rank; after N uses or on flush() the batch is folded in, moving stored words
 * toward their batch share and damping unused ones until they decay to their start or bottom level
 * and are removed. Words that do not qualify are remembered as single uses, filed per calendar
 * month when MONTHLY is on, so a later use can promote them. In PLAIN mode use() and keep() store
 * words directly, bypassing the batch. write() and read() save and restore the state as
 * tab-separated lines, and after read() oursRelevel() can pull levels toward the main dictionary.
 */
package history;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ToIntFunction;

/**
 * History store that collects word uses in a batch and folds them into quantized
 * log-rank levels when the batch is flushed. Words used only once are kept aside,
 * optionally per month, until they are used again.
 */
public final class BufferedRankStep implements HistoryStore {
	/**
	 * Most stored words allowed; going past it makes prune() cut the store to CAP - CAP / 20, that
	 * is 9500.
	 */
	public static final int CAP = 10000;
	/**
	 * Limit on the monthly single-use sets, applied in oursMonthly() first to both sets together,
	 * then to the current month alone.
	 */
	public static final int CAP_ONCE = 2000;
	/**
	 * Growth factor for demote(): each of its three steps adds D times the log, or D when the log
	 * is below 1.
	 */
	public static final double D = 0.45;
	/**
	 * Scale between a log and a share in rateStep(): a log l stands for the share exp(-l) / HN.
	 */
	public static final double HN = 16.0;
	public static final double LMAX = 15.0;
	/**
	 * Uses per batch; the N-th counted use flushes it, and a shorter batch flushes with a
	 * proportionally smaller rate.
	 */
	public static final int N = 1000;
	/**
	 * Main-dictionary probability at or above which a one-slip variant counts as common in
	 * nearCommon().
	 */
	public static final int NEAR_PROB = 140;
	/**
	 * Its log, about 8.006, is the entry level for new words and the default plain level; probAt
	 * of it rounds to 125.
	 */
	public static final double PLAIN_RANK = 3000.0;
	/**
	 * Highest level; QS is the log size of one level step, 15 / 255 or about 0.0588.
	 */
	public static final int Q = 255;
	public static final double QS = LMAX / Q;
	public static final double RANK_BUFFER = 3000.0;
	public static final double RANK_ENTRY = PLAIN_RANK;
	/**
	 * Weight of the batch in rateStep() for a full batch of N uses; also the per-gap factor in
	 * oursRelevel().
	 */
	public static final double RATE = 0.10;
	/**
	 * oursRelevel() changes levels only when at least RELEVEL_MIN_WORDS and this share of counted
	 * words sit at or below RELEVEL_OLD_KEEP of their target log plus one step; RELEVEL_U shrinks
	 * the target per gap.
	 */
	public static final double RELEVEL_MIN_SHARE = 0.08;
	public static final int RELEVEL_MIN_WORDS = 20;
	public static final double RELEVEL_OLD_KEEP = 0.1;
	public static final double RELEVEL_U = 0.02;

	/**
	 * sinceDecay wraps back to 0 when it reaches X.
	 */
	public static final int X = 20000;

	/**
	 * Most a shown probability may exceed the word's base probability in liftCap(); Q or more
	 * turns the cap off.
	 */
	public static int LIFT_CAP = 48;

	/**
	 * Negative for unknown words; callers copy it into a local, so a concurrent change cannot
	 * switch it between the null check and the call.
	 */
	public static volatile ToIntFunction<String> sMainProb;

	/**
	 * When on, single uses are filed by month and kept until the end of the next month; when off
	 * they last one flush.
	 */
	public static volatile boolean MONTHLY = true;
	/**
	 * Month index returned by monthNow() in place of the calendar when 0 or more.
	 */
	static int sTestMonth = -1;
	// letter rows of a QWERTY keyboard
	private static final String[] ROWS = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };

	/**
	 * Sends use(), keep() and unlearn() to the direct plain storage and makes corrected() and
	 * demote() do nothing.
	 */
	public static volatile boolean PLAIN = false;

	// levels are logarithms quantized in steps of QS, from 0 to Q; the breaks map
	// such logarithms to probabilities and back
	static final double L_BOTTOM = Math.log(200000/1.0);
	/**
	 * LOG_BREAKS rises while PROB_BREAKS falls, so a lower log means a higher probability; probAt
	 * and lAt interpolate linearly between neighbours.
	 */
	private static final double[] LOG_BREAKS = { 0, 2.30, 4.61, 6.91, 8.01, 9.21, 10.31, 11.00, 12.20, LMAX };
	private static final double[] PROB_BREAKS = { 222, 196, 165, 140, 125, 104, 79, 50, 1, 0 };

	/**
	 * Example: a log of 5.0 lies between 4.61 and 6.91, k = 0.39 / 2.30 ≈ 0.17, giving 165 - 0.17
	 * * 25 ≈ 160.8, rounded to 161; logs above LMAX give 0.
	 */
	public static int probAt(double logValue) {
		if (logValue <= LOG_BREAKS[0]) return (int) PROB_BREAKS[0];
		for (int i = 1; i < LOG_BREAKS.length; i++) {
			if (logValue <= LOG_BREAKS[i]) {
				double k = (logValue - LOG_BREAKS[i - 1]) / (LOG_BREAKS[i] - LOG_BREAKS[i - 1]);
				return (int) Math.round(PROB_BREAKS[i - 1] + k * (PROB_BREAKS[i] - PROB_BREAKS[i - 1]));
			}
		}
		return 0;
	}

	/**
	 * Inverse of probAt; a negative probability maps to L_BOTTOM, 222 or more to 0, and 0 to LMAX;
	 * 125 falls on a break and gives 8.01.
	 */
	public static double lAt(int prob) {
		if (prob < 0) return L_BOTTOM;
		double p = prob;
		if (p >= PROB_BREAKS[0]) return 0;
		for (int i = 1; i < PROB_BREAKS.length; i++) {
			if (p >= PROB_BREAKS[i]) {
				double k = (PROB_BREAKS[i - 1] - p) / (PROB_BREAKS[i - 1] - PROB_BREAKS[i]);
				return LOG_BREAKS[i - 1] + k * (LOG_BREAKS[i] - LOG_BREAKS[i - 1]);
			}
		}
		return L_BOTTOM;
	}

	/**
	 * Rounds to the nearest step and clamps to 0..Q; log(3000) ≈ 8.006 gives 136.
	 */
	static int logToLevel(double logValue) {
		return (int) Math.max(0, Math.min(Q, Math.round(logValue / QS)));
	}
	/**
	 * Level given to plain uses unless the word's start level is lower.
	 */
	private final int plainLevel;

	public BufferedRankStep() {
		plainLevel = logToLevel(Math.log(PLAIN_RANK));
	}

	/**
	 * 125 maps straight to log(PLAIN_RANK) rather than lAt's 8.01; a negative probability yields
	 * the bottom level.
	 */
	public BufferedRankStep(int plainStartProb) {
		plainLevel = logToLevel(plainStartProb == 125 ? Math.log(PLAIN_RANK) : lAt(plainStartProb));
	}

	/**
	 * Word to level for words that have entered the history.
	 */
	private final HashMap<String, Integer> stored = new HashMap<>();

	// the level a word starts from, taken from the probability it was first used with
	private final HashMap<String, Integer> start = new HashMap<>();

	/**
	 * Uses per word in the current batch; batchProb holds the latest known main-dictionary
	 * probability, or -1 if none was ever given.
	 */
	private final HashMap<String, Integer> batch = new HashMap<>();
	private final HashMap<String, Integer> batchProb = new HashMap<>();
	/**
	 * Words used once in earlier batches; one net use without corrections in the current batch
	 * then suffices to enter.
	 */
	private HashSet<String> once = new HashSet<>();
	/**
	 * When MONTHLY is on, onceCur holds single uses of the current month and onceOld those of the
	 * month before.
	 */
	private HashSet<String> onceCur = new HashSet<>();
	private HashSet<String> onceOld = new HashSet<>();
	// single uses from the last flush that are not filed under a month
	private HashSet<String> once1 = new HashSet<>();

	// current month as year * 12 + month, -1 when not set
	private int month = -1;

	// corrections since the last flush, counted per word
	private final HashSet<String> wanted = new HashSet<>();
	/**
	 * Corrections per word in the current batch; net() subtracts them and keep() takes one back.
	 */
	private final HashMap<String, Integer> against = new HashMap<>();

	private int uses;
	/**
	 * Set by each change, cleared by write() and read().
	 */
	private boolean dirty;

	// false while levels read from a store still have to be releveled against the
	// main dictionary
	private boolean oursMarked = true;

	/**
	 * Counts uses up to X and is saved with the store.
	 */
	private int sinceDecay;

	/**
	 * Only this word can be taken back by unlearn() in PLAIN mode, and prune() never drops it.
	 */
	private String plainLastUse;

	// whether a one-key slip of the word (substitution, insertion, deletion, swap)
	// is a common word
	public static boolean nearCommon(String word, ToIntFunction<String> probOf) {
		// Variants: each letter replaced by, or preceded by, each adjacent key; each letter
		// dropped when the word is longer than two; each neighbouring pair swapped. Characters
		// outside the letter rows get no adjacent keys but still take part in drops and swaps.
		if (word == null || word.length() < 2) return false;
		String w = word.toLowerCase(Locale.ROOT);
		HashSet<String> near = new HashSet<>();
		for (int i = 0; i < w.length(); i++) {
			String adj = adjacentKeys(w.charAt(i));
			for (int j = 0; j < adj.length(); j++) {
				near.add(w.substring(0, i) + adj.charAt(j) + w.substring(i + 1));
				near.add(w.substring(0, i) + adj.charAt(j) + w.substring(i));
			}
			if (w.length() > 2) near.add(w.substring(0, i) + w.substring(i + 1));
			if (i + 1 < w.length())
				near.add(w.substring(0, i) + w.charAt(i + 1) + w.charAt(i) + w.substring(i + 2));
		}
		// Swapping two equal letters gives the word itself, which must not count as its own
		// neighbour.
		near.remove(w);
		for (String v : near) if (probOf.applyAsInt(v) >= NEAR_PROB) return true;
		return false;
	}

	/**
	 * Calendar.MONTH is zero-based, so January of year y is y * 12.
	 */
	static int monthNow() {
		if (sTestMonth >= 0) return sTestMonth;
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
	}

	// keys next to the given one, with rows shifted by half a key
	private static String adjacentKeys(char key) {
		int row = -1, col = -1;
		for (int i = 0; i < ROWS.length; i++) {
			int p = ROWS[i].indexOf(key);
			if (p >= 0) { row = i; col = p; }
		}
		if (row < 0) return "";
		StringBuilder out = new StringBuilder();
		for (int r = Math.max(0, row - 1); r <= Math.min(ROWS.length - 1, row + 1); r++) {
			for (int i = 0; i < ROWS[r].length(); i++) {
				char c = ROWS[r].charAt(i);
				if (c == key) continue;
				double off = i + r * 0.5 - (col + row * 0.5);
				if (Math.abs(off) <= 1.01) out.append(c);
			}
		}
		return out.toString();
	}

	private void rollMonth() {
		int current = monthNow();
		if (month == current) return;
		if (month >= 0) {
			// Last month's single uses survive only when the new month directly follows; after a
			// longer gap both sets start empty.
			onceOld = current == month + 1 ? onceCur : new HashSet<>();
			onceCur = new HashSet<>();
			dirty = true;
		}
		month = current;
	}

	/**
	 * Takes the finished batch's single uses and returns the new contents of once. Words with a
	 * common one-key slip stay in the once1 field and last only until the next flush; the rest are
	 * filed under the current month, after words that reached the stored levels leave both monthly
	 * sets.
	 */
	private HashSet<String> oursMonthly(HashSet<String> once1) {
		if (!MONTHLY) {
			onceCur.clear();
			onceOld.clear();
			this.once1 = once1;
			return once1;
		}
		rollMonth();
		onceCur.removeAll(stored.keySet());
		onceOld.removeAll(stored.keySet());
		this.once1 = new HashSet<>();
		ToIntFunction<String> probOf = sMainProb;
		for (String word : once1) {
			HashSet<String> target;
			if (probOf != null && nearCommon(word, probOf)) {
				target = this.once1;
			} else {
				// A repeated single use moves from last month to this month, restarting its time.
				onceOld.remove(word);
				target = onceCur;
			}
			target.add(word);
		}
		// Which words are trimmed follows HashSet order.
		for (var iter = onceOld.iterator(); onceCur.size() + onceOld.size() > CAP_ONCE && iter.hasNext(); ) {
			iter.next();
			iter.remove();
		}
		for (var iter = onceCur.iterator(); onceCur.size() > CAP_ONCE && iter.hasNext(); ) {
			iter.next();
			iter.remove();
		}
		HashSet<String> all = new HashSet<>(this.once1);
		all.addAll(onceCur);
		all.addAll(onceOld);
		return all;
	}

	/**
	 * Wraps modulo 12, so month - 1 for January names December; names come from the default
	 * locale.
	 */
	private static String monthName(int month) {
		return new DateFormatSymbols().getMonths()[((month % 12) + 12) % 12];
	}

	/**
	 * Keeps only the unfiled single uses from the last flush; batch words that showed only through
	 * an earlier single use vanish and are reported as removed.
	 */
	public synchronized HistoryStore.Changes clearMonthly() {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		HashMap<String, Integer> before = new HashMap<>();
		for (String w : batch.keySet()) before.put(w, prob(w));
		once = new HashSet<>(once1);
		onceCur.clear();
		onceOld.clear();
		month = -1;
		dirty = true;
		for (var entry : before.entrySet()) {
			if (prob(entry.getKey()) < 0 && entry.getValue() >= 0) changes.removed.add(entry.getKey());
		}
		return changes;
	}

	public synchronized String describeMonthly() {
		if (!MONTHLY) return "Words used once: not kept (setting off)\n";
		if (month < 0) return "Words used once: none yet\n";
		// The total adds both months; the older set is named by the month before the current one.
		int total = onceCur.size() + onceOld.size();
		return "Words used once, kept until the end of next month: " + total + " ("
				+ monthName(month) + " " + onceCur.size() + ", " + monthName(month - 1) + " " + onceOld.size()
				+ ")\n";
	}

	/**
	 * Uses minus corrections; can be zero or negative.
	 */
	private int net(String word, int count) {
		Integer a = against.get(word);
		return count - (a == null ? 0 : a);
	}

	@Override
	public synchronized int prob(String word) {
		// -1 for unknown words. A batch word shows at least at the entry rank when stored, when it
		// has a dictionary probability and a net use, with two net uses, or when it was a single
		// use before and has no corrections now.
		Integer level = stored.get(word);
		int result = level == null ? -1 : probAt(levelToLog(level));
		Integer c = batch.get(word);
		if (c != null) {
			Integer pb = batchProb.get(word);
			int net = net(word, c);
			if (level != null || !needsSecond(word, pb == null ? -1 : pb) && net >= 1
					|| net >= 2 || once.contains(word) && net >= 1 && !against.containsKey(word))
				result = Math.max(result, probAt(Math.log(RANK_ENTRY)));
		}
		return liftCap(word, result);
	}

	/**
	 * Base is the batch probability, else the main dictionary, else a start level above the
	 * bottom; with base 60 a shown 125 is cut to 108. Words without a base are not capped.
	 */
	private int liftCap(String word, int p) {
		if (p < 0 || LIFT_CAP >= Q) return p;
		Integer pb = batchProb.get(word);
		ToIntFunction<String> probOf = sMainProb;
		int bp = pb != null && pb >= 0 ? pb : (probOf != null ? probOf.applyAsInt(word) : -1);
		if (bp < 0) {
			Integer st = start.get(word);
			if (st != null && st < logToLevel(L_BOTTOM))
				bp = probAt(levelToLog(st));
		}
		return bp < 0 ? p : Math.min(p, bp + LIFT_CAP);
	}

	@Override
	public synchronized TreeMap<String, Integer> offered() {
		TreeMap<String, Integer> results = new TreeMap<>();
		for (String word : stored.keySet()) results.put(word, prob(word));
		for (String word : batch.keySet()) {
			int value = prob(word);
			if (value >= 0) results.put(word, value);
		}
		return results;
	}

	@Override
	public synchronized HistoryStore.Changes use(String s, int bestProb) {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (s == null || s.isEmpty()) return changes;
		if (PLAIN) return plainUse(s, bestProb, changes);
		int before = prob(s);
		batch.merge(s, 1, Integer::sum);
		// A known probability replaces the old one; -1 is recorded only when nothing is known yet.
		if (bestProb >= 0 || !batchProb.containsKey(s)) batchProb.put(s, bestProb);
		// The first use fixes the start level; an unknown word starts at the bottom level.
		if (!start.containsKey(s)) start.put(s, logToLevel(lAt(bestProb)));
		dirty = true;
		int after = prob(s);
		if (after != before && after >= 0) changes.set.put(s, after);
		// The N-th use flushes the batch and reports all words as changed.
		if (++uses >= N) flushInto(changes);
		if (++sinceDecay >= X) sinceDecay = 0;
		return changes;
	}

	/**
	 * Stores the lower of plain level and start level and never lowers a word's probability.
	 * Example: bestProb 165 gives start level 78, shown near 165; an unknown word gets plainLevel,
	 * shown as 125.
	 */
	private HistoryStore.Changes plainUse(
			String s, int bestProb, HistoryStore.Changes changes) {
		int before = prob(s);
		if (!start.containsKey(s)) start.put(s, logToLevel(lAt(bestProb)));
		if (bestProb >= 0) batchProb.put(s, bestProb);
		int level = Math.min(plainLevel, start.get(s));
		Integer old = stored.get(s);
		plainLastUse = s;
		if (old == null || old > level) stored.put(s, level);
		dirty = true;
		if (stored.size() > CAP) {
			prune();
			changes.all = true;
		}
		int after = prob(s);
		if (after != before && after >= 0) changes.set.put(s, after);
		return changes;
	}

	@Override
	public synchronized HistoryStore.Changes keep(String s, int bestProb) {
		if (s == null || s.isEmpty()) return new HistoryStore.Changes();
		if (PLAIN) return plainUse(s, bestProb, new HistoryStore.Changes());
		if (against.containsKey(s)) {
			int a = against.get(s);
			if (a <= 1) against.remove(s);
			else against.put(s, a - 1);
		}
		return use(s, bestProb);
	}

	@Override
	public synchronized int pendingUses(String word) {
		if (word == null) return 0;
		Integer c = batch.get(word);
		return net(word, c == null ? 0 : c);
	}

	@Override
	public synchronized HistoryStore.Changes corrected(String s) {
		if (PLAIN) return new HistoryStore.Changes();
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (s == null || s.isEmpty()) return changes;
		int before = prob(s);
		against.merge(s, 1, Integer::sum);
		dirty = true;
		int after = prob(s);
		if (after < 0 && before >= 0) changes.removed.add(s);
		else if (after != before) changes.set.put(s, after);
		return changes;
	}

	@Override
	public synchronized HistoryStore.Changes demote(String word) {
		if (PLAIN) return new HistoryStore.Changes();
		HistoryStore.Changes changes = new HistoryStore.Changes();
		Integer level = word == null ? null : stored.get(word);
		Integer st = word == null ? null : start.get(word);
		if (level == null || st != null && st < logToLevel(L_BOTTOM)) return changes;
		double l = levelToLog(level);
		for (int i = 0; i < 3; i++) l += D * Math.max(l, 1);
		if (l >= L_BOTTOM - QS / 2) {
			stored.remove(word);
			changes.removed.add(word);
		} else {
			stored.put(word, logToLevel(l));
			changes.set.put(word, prob(word));
		}
		dirty = true;
		return changes;
	}

	@Override
	public synchronized HistoryStore.Changes unlearn(String word) {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (PLAIN) {
			// Only a stored word without a batch entry qualifies.
			if (word == null || batch.get(word) != null || !stored.containsKey(word))
				return changes;
			// only the most recent plain use can be taken back
			if (!word.equals(plainLastUse)) return changes;
			plainLastUse = null;
			plainDrop(word, changes);
			return changes;
		}
		Integer c = word == null ? null : batch.get(word);
		if (c == null) return changes;
		int before = prob(word);
		// Two pending uses and no stored level: the word is forgotten completely, including
		// single-use records and start level.
		if (c == 2 && !stored.containsKey(word)) {
			batch.remove(word);
			once.remove(word);
			onceCur.remove(word);
			onceOld.remove(word);
			once1.remove(word);
			wanted.remove(word);
			batchProb.remove(word);
			start.remove(word);
		} else if (c <= 1) {
			batch.remove(word);
			wanted.remove(word);
			// Start data stays while the word is stored or remembered as a single use.
			if (!stored.containsKey(word) && !once.contains(word)) {
				batchProb.remove(word);
				start.remove(word);
			}
		} else {
			batch.put(word, c - 1);
		}
		uses = Math.max(0, uses - 1);
		dirty = true;
		int after = prob(word);
		if (after < 0 && before >= 0) changes.removed.add(word);
		else if (after != before) changes.set.put(word, after);
		return changes;
	}

	private void plainDrop(String word, HistoryStore.Changes changes) {
		stored.remove(word);
		start.remove(word);
		batchProb.remove(word);
		dirty = true;
		changes.removed.add(word);
	}

	public synchronized List<WordRows.Row> plainRows(String lang) {
		ArrayList<WordRows.Row> rows = new ArrayList<>();
		if (!PLAIN) return rows;
		for (String word : new TreeSet<>(stored.keySet()))
			rows.add(new WordRows.Row(word, prob(word), lang, null));
		return rows;
	}

	/**
	 * Rows come in as plain uses without a dictionary probability; resetting plainLastUse keeps
	 * unlearn() from taking any of them back.
	 */
	public synchronized HistoryStore.Changes setPlainRows(List<WordRows.Row> rows) {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (!PLAIN || rows == null) return changes;
		for (WordRows.Row row : rows)
			if (row != null && row.word != null && !row.word.isEmpty())
				plainUse(row.word, -1, changes);
		plainLastUse = null;
		return changes;
	}

	/**
	 * Unlike unlearn(), removes any stored word.
	 */
	public synchronized HistoryStore.Changes plainForget(String word) {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (!PLAIN || word == null || !stored.containsKey(word)) return changes;
		plainDrop(word, changes);
		if (word.equals(plainLastUse)) plainLastUse = null;
		return changes;
	}

	@Override
	public synchronized HistoryStore.Changes flush() {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (PLAIN && batch.isEmpty()) return changes;
		if (!batch.isEmpty()) flushInto(changes);
		return changes;
	}

	/**
	 * Mixes the current share exp(-any) / HN with the batch share then / uses by weight rate.
	 * Example: any 8.0, then 5, rate 0.1, uses 1000 give 0.9 * 2.10e-5 + 5e-4 ≈ 5.19e-4 and a log
	 * of about 4.79, level 81.
	 */
	static double rateStep(double any, int then, double rate, int uses) {
		double p = (1 - rate) * Math.exp(-any) / HN + rate * then / Math.max(1, uses);
		return Math.max(0, -Math.log(p * HN));
	}

	private void flushInto(HistoryStore.Changes changes) {
		// Collects this batch's single uses for oursMonthly(); it shadows the field of the same
		// name.
		HashSet<String> once1 = new HashSet<>();
		int total = Math.max(1, uses);
		// A batch cut short weighs less: 250 uses give a rate of 0.025.
		double rate = Math.min(1.0, total / (double) N) * RATE;
		for (Map.Entry<String, Integer> e : batch.entrySet()) {
			String word = e.getKey();
			int cnt = e.getValue();
			Integer old = stored.get(word);
			if (old != null) {
				stored.put(word, logToLevel(rateStep(levelToLog(old), cnt, rate, total)));
				continue;
			}
			Integer pb = batchProb.get(word);
			int net = net(word, cnt);
			// Negation of prob()'s visibility test, so exactly the batch words shown at the entry
			// rank get stored; the rest become single uses.
			if (needsSecond(word, pb == null ? -1 : pb) || net < 1) {
				if (net < 2 && !(once.contains(word) && net >= 1 && !against.containsKey(word))) {
					once1.add(word);
					continue;
				}
			}
			double startLog = start.containsKey(word) ? levelToLog(start.get(word))
					: levelToLog(logToLevel(lAt(pb == null ? -1 : pb)));
			// New words enter at the entry rank or a better start level; extra uses raise them
			// further.
			double l = Math.min(Math.log(RANK_ENTRY), startLog);
			stored.put(word, logToLevel(cnt > 1 ? rateStep(l, cnt - 1, rate, total)
					: l));
		}
		// With rate 0.1 an unused word's log grows by about 0.105, close to two levels.
		double dampStep = -Math.log(1.0 - rate);
		for (String word : new ArrayList<>(stored.keySet())) {
			if (batch.containsKey(word)) continue;
			double l = levelToLog(stored.get(word)) + dampStep;
			// A word that started above the bottom is removed once it decays back to its start
			// level.
			double bottom = Math.min(
					start.containsKey(word) ? levelToLog(start.get(word)) : L_BOTTOM, L_BOTTOM);
			if (l >= bottom - QS / 2) stored.remove(word);
			else stored.put(word, logToLevel(l));
		}
		// Runs after the levels are updated, so words just stored leave the monthly sets.
		once = oursMonthly(once1);
		batch.clear();
		batchProb.clear();
		wanted.clear();
		against.clear();
		uses = 0;
		if (stored.size() > CAP) prune();
		dirty = true;
		changes.all = true;
	}

	/**
	 * Drops highest levels first, ties by word: 10001 words lose 501 and keep 9500. In PLAIN mode
	 * the order is random and excludes the last plain use.
	 */
	private void prune() {
		ArrayList<Map.Entry<String, Integer>> order = new ArrayList<>(stored.entrySet());
		order.sort((a, b) ->
			a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey())
					: Integer.compare(b.getValue(), a.getValue()));
		if (PLAIN) {
			order.removeIf(e -> e.getKey().equals(plainLastUse));
			// plain levels carry no ranking, so drop random words
			Collections.shuffle(order, sPruneRandom);
		}
		int remove = stored.size() - CAP + CAP / 20;
		for (int i = 0; i < remove; i++) stored.remove(order.get(i).getKey());
	}

	static Random sPruneRandom = new Random();

	@Override
	public synchronized void clear() {
		// An empty store needs no relevel.
		oursMarked = true;
		stored.clear();
		start.clear();
		plainLastUse = null;
		batch.clear();
		batchProb.clear();
		once.clear();
		wanted.clear();
		onceCur.clear();
		onceOld.clear();
		once1.clear();
		against.clear();
		month = -1;
		uses = 0;
		sinceDecay = 0;
		dirty = true;
	}

	@Override
	public synchronized boolean isDirty() { return dirty; }

	public synchronized boolean oursRelevelPending() { return !oursMarked; }

	public synchronized HistoryStore.Changes oursRelevel(MainProb probOf) {
		HistoryStore.Changes changes = new HistoryStore.Changes();
		if (oursMarked) return changes;
		HashMap<String, Double> probLog = new HashMap<>();
		int point = 0, past = 0, total = 0;
		for (Map.Entry<String, Integer> e : stored.entrySet()) {
			int p = probOf.of(e.getKey());
			if (p >= 0) point++;
			// Target is the dictionary's log, but never worse than the entry rank; targets below
			// log 1 are not counted.
			double l = Math.min(Math.log(RANK_ENTRY), lAt(p));
			probLog.put(e.getKey(), l);
			if (l < 1.0) continue;
			total++;
			if (levelToLog(e.getValue()) <= l * RELEVEL_OLD_KEEP + QS) past++;
		}
		// Returns null and leaves the relevel pending when no stored word is known to the lookup.
		if (!stored.isEmpty() && point == 0) return null;
		oursMarked = true;
		dirty = true;
		if (past < RELEVEL_MIN_WORDS || past < total * RELEVEL_MIN_SHARE) return changes;
		for (Map.Entry<String, Integer> e : stored.entrySet()) {
			int level = e.getValue();
			double l = levelToLog(level);
			double tl = probLog.get(e.getKey());
			int gaps = 1;
			while (gaps < 50 && Math.pow(RATE, gaps - 1) * tl > l + QS / 2) gaps++;
			gaps--;
			int now = logToLevel(Math.max(tl * Math.pow(1.0 - RELEVEL_U, gaps), l));
			if (now != level) {
				e.setValue(now);
				changes.set.put(e.getKey(), probAt(levelToLog(now)));
			}
		}
		changes.all = true;
		return changes;
	}

	@Override
	public synchronized void write(Writer fc) throws IOException {
		// Sorted lines: s word level, b word count prob, and o, c, p for single uses; once is
		// written as o lines only when nothing is filed by month and the once1 field is empty.
		// Start levels and corrections are not written.
		TreeMap<String, String> lines = new TreeMap<>();
		for (Map.Entry<String, Integer> e : stored.entrySet())
			lines.put("s\t" + e.getKey(), "\t" + e.getValue());
		for (var e : batch.entrySet()) {
			Integer pb = batchProb.get(e.getKey());
			lines.put("b\t" + e.getKey(), "\t" + e.getValue() + "\t"
					+ (pb == null ? -1 : pb));
		}
		for (String w : once1) lines.put("o\t" + w, "");
		for (String w : onceCur) lines.put("c\t" + w, "");
		for (String w : onceOld) lines.put("p\t" + w, "");
		if (month < 0 && once1.isEmpty())
			for (String w : once) lines.put("o\t" + w, "");
		StringBuilder out = new StringBuilder();
		out.append("#brs v1\t").append(uses).append("\t").append(sinceDecay).append("\n");
		// Written only while a monthly set has words, with a 1-based month.
		if (month >= 0 && (!onceCur.isEmpty() || !onceOld.isEmpty()))
			out.append(String.format(Locale.ROOT, "#month\t%d-%02d\n", month / 12, month % 12 + 1));
		if (oursMarked) out.append("#relevel v1\n");
		for (var e : lines.entrySet()) out.append(e.getKey()).append(e.getValue()).append("\n");
		fc.write(out.toString());
		dirty = false;
	}

	@Override
	public synchronized void read(BufferedReader fc) throws IOException {
		clear();
		// Without the #relevel marker a relevel stays pending.
		oursMarked = false;
		String line;
		while ((line = fc.readLine()) != null) {
			// The -1 limit keeps trailing empty fields, so the field counts below are exact.
			String[] p = line.split("\t", -1);
			try {
				// Lines with a bad number are skipped; unknown kinds and wrong field counts are
				// ignored. Any other # line with three fields is the header with uses and
				// sinceDecay.
				if (p[0].equals("#month") && p.length == 2) {
					String[] mm = p[1].split("-");
					month = Integer.parseInt(mm[0]) * 12 + Integer.parseInt(mm[1]) - 1;
				} else if (p[0].equals("c") && p.length == 2) {
					onceCur.add(p[1]);
				} else if (p[0].equals("p") && p.length == 2) {
					onceOld.add(p[1]);
				} else if (p[0].startsWith("#relevel")) {
					oursMarked = true;
				} else if (p[0].startsWith("#")) {
					if (p.length >= 3) {
						uses = Integer.parseInt(p[1]);
						sinceDecay = Integer.parseInt(p[2]);
					}
				} else if (p[0].equals("s") && p.length == 3) {
					stored.put(p[1], Integer.parseInt(p[2]));
				} else if (p[0].equals("b") && p.length == 4) {
					batch.put(p[1], Integer.parseInt(p[2]));
					batchProb.put(p[1], Integer.parseInt(p[3]));
				} else if (p[0].equals("o") && p.length == 2) {
					once.add(p[1]);
					once1.add(p[1]);
				}
			} catch (NumberFormatException ignored) {}
		}
		// Rolling the month may move or drop loaded sets, but the flag is reset since nothing new
		// was used.
		if (MONTHLY) {
			rollMonth();
			dirty = false;
			once.addAll(onceCur);
			once.addAll(onceOld);
		} else {
			onceCur.clear();
			onceOld.clear();
		}
		dirty = false;
	}

	/**
	 * A negative result means the word is unknown.
	 */
	public interface MainProb { int of(String word); }

	static double levelToLog(int level) { return level * QS; }

	/**
	 * A negative proposed probability means no dictionary entry, so the word needs a second use to
	 * show.
	 */
	private boolean needsSecond(String word, int proposed) {
		return proposed < 0;
	}
}
