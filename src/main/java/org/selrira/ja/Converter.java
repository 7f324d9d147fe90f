package org.selrira.ja;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/** Viterbi + k-best over the Lexicon lattice by bigram connection cost. */
public final class Converter {
  static final int UNKNOWN_COST = 12000; // unknown single char when a one-char dictionary word also starts there; half otherwise
  static final int UNKNOWN_SYMBOL_ID = 2644;
  static final int UNKNOWN_NOUN_ID = 1851;
  static final int MAX_POPS = 20000;
  static final int RERANK_POOL = 20;
  /**
   * Optional category pair table used to rerank; {@code null} disables reranking.
   */
  private final PairTable pairs;

  public Converter(Lexicon dict) {
    this(dict, null);
  }

  public Converter(Lexicon dict, PairTable pairs) {
    this.dict = dict;
    this.pairs = pairs;
  }

  private final Lexicon dict;
  static final int BOS_EOS_ID = 0;

  /**
   * Weight of the pair-table fit when reranking.
   */
  static final float PAIR_WEIGHT = 55f;

  public static final class Result {
    /** The committed candidate surface. */
    public final String text;
    /**
     * The Viterbi total cost (word costs + connection costs). Lower is more likely; only meaningful
     * for comparing candidates of the same reading.
     */
    public final int cost;

    /**
     * The segments' surfaces, in order.
     */
    public final List<String> segments;

    Result(String text, int cost, List<String> segments) {
      this.text = text;
      this.cost = cost;
      this.segments = segments;
    }

    @Override public String toString() { return text + " (" + cost + ")"; }
  }

  /** A strip candidate and how many reading chars it covers. */
  public static final class Cand {
    public final String text;
    /** Reading chars covered from the start. */
    public final int kana;
    Cand(String t, int k) { text = t; kana = k; }
  }

  /**
   * Whole-reading decodings, then words starting at 0 ranked by the cheapest full path through them,
   * then the raw reading and its katakana.
   */
  public List<Cand> stripCandidates(String reading, int nbest, int cap) {
    int n = reading.length();
    List<Cand> out = new ArrayList<>();
    if (n == 0) return out;
    Set<String> seen = new HashSet<>();
    for (Result r : best(reading, nbest)) if (seen.add(r.text)) out.add(new Cand(r.text, n));
    // Frontiers: forward prefix-best and backward suffix-best over the reading lattice.
    List<Node>[] lat = buildLattice(reading);
    forward(lat, n);
    backward(lat, n);
    List<Node> frontiers = new ArrayList<>();
    for (int p = 1; p <= n; p++) {
      for (Node x : lat[p]) {
        if (x.start == 0 && x.end < n && x.back != Integer.MAX_VALUE) frontiers.add(x);
      }
    }
    // Cheapest full paths through the prefix word first.
    frontiers.sort(new Comparator<Node>() {
      @Override public int compare(Node a, Node b) {
        return Integer.compare(a.best + a.back, b.best + b.back);
      }
    });
    for (Node x : frontiers) {
      if (out.size() >= cap) break;
      if (seen.add(x.surface + '\u0000' + x.end) && !containsText(out, x.surface)) out.add(new Cand(x.surface, x.end));
    }
    if (!containsText(out, reading)) out.add(new Cand(reading, n));
    String kata = Romaji.toKatakana(reading);
    if (!containsText(out, kata)) out.add(new Cand(kata, n));
    return out;
  }

  private static boolean containsText(List<Cand> out, String s) {
    for (Cand c : out) if (c.text.equals(s)) return true;
    return false;
  }

  /** Suffix-best: each node's cheapest cost from its end to EOS. */
  private void backward(List<Node>[] lat, int n) {
    List<Node>[] startAt = new List[n + 1];
    for (int i = 0; i <= n; i++) startAt[i] = new ArrayList<>();
    for (int p = 0; p <= n; p++) {
      for (Node q : lat[p]) {
        if (q.start == q.end) continue;
        startAt[q.start].add(q);
      }
    }
    Node eos = eos(lat, n);
    for (int pos = n; pos >= 0; pos--) {
      for (Node q : lat[pos]) {
        if (q == eos) continue;
        int bk = pos == n ? dict.connCost(q.rid, eos.lid) : Integer.MAX_VALUE;
        for (Node s : startAt[pos]) {
          if (s.back == Integer.MAX_VALUE) continue;
          int t = dict.connCost(q.rid, s.lid) + s.wcost + s.back;
          if (t < bk) bk = t;
        }
        q.back = bk;
      }
    }
  }

  public List<String> candidates(String reading, int cap) {
    List<String> out = new ArrayList<>();
    for (Result r : best(reading, cap)) out.add(r.text);
    // Keep the raw reading and its katakana as fallbacks.
    if (!out.contains(reading)) out.add(reading);
    String kata = Romaji.toKatakana(reading);
    if (!out.contains(kata)) out.add(kata);
    return out;
  }

  public List<Result> best(String reading, int nbest) {
    if (pairs == null) return convert(reading, nbest);
    List<Result> pool = convert(reading, Math.max(nbest, RERANK_POOL));
    final float[] score = new float[pool.size()];
    Integer[] idx = new Integer[pool.size()];
    for (int i = 0; i < pool.size(); i++) {
      // Rerank by path cost minus the weighted pair fit of the segments.
      Result r = pool.get(i);
      score[i] = r.cost - pairs.fit(r.segments) * PAIR_WEIGHT;
      idx[i] = i;
    }
    java.util.Arrays.sort(idx, (a, b) -> Float.compare(score[a], score[b]));
    List<Result> out = new ArrayList<>(Math.min(nbest, pool.size()));
    for (int k = 0; k < pool.size() && out.size() < nbest; k++) out.add(pool.get(idx[k]));
    return out;
  }

  /** k-best paths by best-first search back from EOS. */
  public List<Result> convert(String reading, int nbest) {
    int n = reading.length();
    List<Result> out = new ArrayList<>();
    if (n == 0) return out;
    List<Node>[] lat = buildLattice(reading);
    forward(lat, n);
    // Reconstruct k paths via best-first enumeration.
    Node eos = eos(lat, n);
    if (eos.prev == null) return out;
    // Queue of partial paths scored by (node.best + cost of the path after it).
    final class Path {
      final Path next;
      final Node node;
      final int back;
      final int prio;

      Path(Node node, int back, Path next) {
        this.node = node;
        this.back = back;
        this.next = next;
        this.prio = node.best + back;
      }
    }
    PriorityQueue<Path> pq = new PriorityQueue<>(new Comparator<Path>() {
      @Override public int compare(Path a, Path b) { return Integer.compare(a.prio, b.prio); }
    });
    pq.add(new Path(eos, 0, null));
    int pops = 0;
    Set<String> outKeys = new HashSet<>();
    while (!pq.isEmpty() && out.size() < nbest && pops++ < MAX_POPS) {
      Path p = pq.poll();
      if (p.node.start == 0 && p.node.end == 0) {
        StringBuilder s = new StringBuilder();
        List<String> segs = new ArrayList<>();
        Path q = p.next;
        while (q != null && q.node != eos) {
          s.append(q.node.surface);
          segs.add(q.node.surface);
          q = q.next;
        }
        String key = s.toString();
        if (outKeys.add(key)) out.add(new Result(key, p.prio, segs));
        continue;
      }
      for (Node p2 : lat[p.node.start]) {
        if (p2 == p.node || p2.best == Integer.MAX_VALUE) continue;
        if (p2.start == p2.end && p2.start != 0) continue;
        int conn = dict.connCost(p2.rid, p.node.lid);
        pq.add(new Path(p2, conn + p.node.wcost + p.back, p));
      }
    }
    return out;
  }

  private static Node eos(List<Node>[] lat, int n) {
    List<Node> l = lat[n];
    return l.get(l.size() - 1);
  }

  private List<Node>[] buildLattice(String s) {
    int n = s.length();
    @SuppressWarnings("unchecked") List<Node>[] lat = (List<Node>[]) new List[n + 1];
    for (int i = 0; i <= n; i++) lat[i] = new ArrayList<>();
    Node bos = new Node(0, 0, 0, 0, 0, "");
    bos.best = 0;
    lat[0].add(bos);
    for (int i = 0; i < n; i++) {
      if (lat[i].isEmpty()) continue;
      final boolean[] advanced = {false};
      dict.wordsStartingAt(s, i, (st, en, l, r, w, sf) -> {
        if (en == st + 1) advanced[0] = true;
        lat[en].add(new Node(st, en, l, r, w, sf));
      });
      String ch = s.substring(i, i + 1);
      char c = ch.charAt(0);
      boolean kanaTaggable = (c >= 'ぁ' && c <= 'ゖ') || c == 'ー';
      int id = kanaTaggable ? UNKNOWN_NOUN_ID : UNKNOWN_SYMBOL_ID;
      int cost = advanced[0] ? UNKNOWN_COST : UNKNOWN_COST / 2;
      lat[i + 1].add(new Node(i, i + 1, id, id, cost, ch));
      if (kanaTaggable) {
        lat[i + 1].add(new Node(i, i + 1, id, id, cost, Romaji.toKatakana(ch)));
      }
    }
    Node eos = new Node(n, n, 0, 0, 0, "");
    lat[n].add(eos);
    return lat;
  }

  private void forward(List<Node>[] lat, int n) {
    for (int pos = 1; pos <= n; pos++) {
      for (Node q : lat[pos]) {
        if (q.start == q.end) continue;
        relax(q, lat[q.start]);
      }
    }
    relax(eos(lat, n), lat[n]);
  }

  private void relax(Node q, List<Node> prevs) {
    int bestW = Integer.MAX_VALUE;
    Node bestP = null;
    for (Node p : prevs) {
      if (p == q || p.best == Integer.MAX_VALUE) continue;
      if (p.start == p.end && p.start != 0) continue;
      int w = p.best + dict.connCost(p.rid, q.lid);
      if (w < bestW) { bestW = w; bestP = p; }
    }
    if (bestP != null) { q.best = bestW + q.wcost; q.prev = bestP; }
  }

  static final class Node {
    final int start, end, lid, rid, wcost;
    final String surface;
    int best = Integer.MAX_VALUE;
    Node prev;
    int back = Integer.MAX_VALUE;

    Node(int start, int end, int lid, int rid, int wcost, String surface) {
      this.start = start;
      this.end = end;
      this.lid = lid;
      this.rid = rid;
      this.wcost = wcost;
      this.surface = surface;
    }
  }
}
