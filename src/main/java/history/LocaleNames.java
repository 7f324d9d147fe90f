package history;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Locale-conditioned frequency model for names.
 *
 * <p>The state is the name list (Data) and a belief vector π over R regions
 * plus a catch-all "world" slot W; word-frequency bytes are derived from π and
 * each name's regional shares. Learning pulls π toward the regions a word
 * belongs to; region slots are floored and the vector is re-normalized after
 * every update.
 */
public final class LocaleNames {
    // model constants
    public static final double LEARN = 0.1, FLOOR = 0.005, SEED_HOME = 0.75,
            SEED_WORLD = 0.2, SEED_OTHER = 0.05, STRENGTH = 15.0,
            OPEN_SHARE = 0.7, BUMP = 0.02, UNTOUCHED = -1.0, HIDDEN = -2.0;

    /** Regions, world prior, and the name list. */
    public static final class Data {
        public double B = 149.8, K = 6.2;
        public int topN = 100, globalTop = 3000;
        public final String[] regions;
        public final double[] world;
        final HashMap<String, Entry> names = new HashMap<String, Entry>(131072);

        Data(String[] regions, double[] world) {
            this.regions = regions;
            this.world = world;
        }

        public int size() { return names.size(); }

        /** Every name in the list. */
        public Iterable<String> words() { return names.keySet(); }
        public boolean has(String word) { return names.containsKey(word); }
        /** Does this name have a positive world weight? */
        public boolean inWorldList(String word) {
            Entry e = names.get(word);
            return e != null && e.worldWeight > 0;
        }

        int index(String token) {
            for (int i = 0; i < regions.length; i++) if (regions[i].equals(token)) return i;
            return -1;
        }

        /** Parse the #localenames v1 file. Throws on a bad header. */
        public static Data read(BufferedReader in) throws IOException {
            String head = in.readLine();
            if (head == null || !head.startsWith("#localenames v1"))
                throw new IOException("not a localenames v1 file");
            double B = 149.8, K = 6.2;
            int N = 100, gt = 3000;
            // Header fields are tab-separated key=value pairs. Unknown keys are ignored and
            // missing ones keep the defaults.
            for (String kv : head.split("\t")) {
                if      (kv.startsWith("B="))         B = Double.parseDouble(kv.substring(2));
                else if (kv.startsWith("K="))         K = Double.parseDouble(kv.substring(2));
                else if (kv.startsWith("N="))         N = Integer.parseInt(kv.substring(2));
                else if (kv.startsWith("globalTop=")) gt = Integer.parseInt(kv.substring(10));
            }
            String line = in.readLine();
            if (line == null || !line.startsWith("#world\t")) throw new IOException("no #world line");
            String[] wf = line.split("\t");
            // Field 0 is the "#world" tag. Each later region=weight field defines a region, and
            // its position becomes the region index.
            String[] regions = new String[wf.length - 1];
            double[] world = new double[wf.length - 1];
            for (int i = 1; i < wf.length; i++) {
                int eq = wf[i].indexOf('=');
                regions[i - 1] = wf[i].substring(0, eq);
                world[i - 1] = Double.parseDouble(wf[i].substring(eq + 1));
            }
            Data d = new Data(regions, world);
            d.B = B; d.K = K; d.topN = N; d.globalTop = gt;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                String[] f = line.split("\t");
                // A name line holds the word, the stock flag "s", the world weight or "-", then
                // region:share fields; a trailing '*' marks a top share.
                Entry e = new Entry(f.length - 3);
                e.stock = f[1].equals("s");
                e.worldWeight = f[2].equals("-") ? 0 : Double.parseDouble(f[2]);
                for (int j = 3; j < f.length; j++) {
                    String seg = f[j];
                    int colon = seg.indexOf(':');
                    boolean top = seg.endsWith("*");
                    e.reg[j - 3] = d.index(seg.substring(0, colon));
                    e.share[j - 3] = Double.parseDouble(seg.substring(colon + 1, seg.length() - (top ? 1 : 0)));
                    e.top[j - 3] = top;
                }
                // A repeated word replaces its earlier entry.
                d.names.put(f[0], e);
            }
            return d;
        }
    }

    static final class Entry {
        double worldWeight;        // 0 = no world weight ("-" in the file)
        boolean stock;             // marked "s" in the file
        final int[] reg;           // region indices with a listed share
        final double[] share;
        final boolean[] top;
        Entry(int n) { reg = new int[n]; share = new double[n]; top = new boolean[n]; }
    }

    private final Data data;
    private final int R, W;
    private final double[] pi; // R regions + "world"
    private final boolean[] opened;
    private int home = -1, tz = -1; // home region; tz = time-zone hint region
    private boolean dirty;

    public LocaleNames(Data data, String homeRegion, String tzRegion) {
        this.data = data;
        this.R = data.regions.length;
        // The world slot is index R of pi; opened has no world slot.
        this.W = R;
        this.pi = new double[W + 1];
        this.opened = new boolean[W];
        // tz is resolved before start(), which reads it. A null or unknown region gives -1.
        this.tz = tzRegion == null ? -1 : data.index(tzRegion);
        start(homeRegion);
    }

    public LocaleNames(Data data, String homeRegion) { this(data, homeRegion, null); }

    /** Fresh seed state, also used by clear() (home null = blank). */
    private void start(String homeRegion) {
        Arrays.fill(pi, 0.0);
        Arrays.fill(opened, false);
        home = homeRegion == null ? -1 : data.index(homeRegion);
        if (home >= 0) {
            // Before the floor, the seed is 0.75 on home, 0.2 on world and 0.05 on the secondary
            // region.
            pi[home] = SEED_HOME;
            pi[W] = SEED_WORLD;
            int alt = tz != home ? tz : -1; // secondary region: the tz hint, else the largest world share
            // A tz hint that equals home, or is unknown (-1), falls through to the largest world
            // share other than home.
            if (alt < 0) for (int i = 0; i < R; i++)
                if (i != home && (alt < 0 || data.world[i] > data.world[alt])) alt = i;
            pi[alt] += SEED_OTHER;
            opened[home] = true;
        } else {
            // After norm() the world slot keeps 1/(1+R·FLOOR) of the mass, which is about 0.952
            // with 10 regions.
            pi[W] = 1.0; // blank slate, all belief in "world" until learning
        }
        norm();
        // The state is marked dirty so that a fresh or cleared seed gets written out.
        dirty = true;
    }

    private void norm() {
        // The floor is applied before dividing, so a floored region can end slightly below FLOOR
        // afterwards.
        for (int i = 0; i < R; i++) pi[i] = Math.max(pi[i], FLOOR);
        double s = 0;
        for (double v : pi) s += v;   // "world" is exempt from the floor
        // After this step π sums to 1.
        for (int i = 0; i < pi.length; i++) pi[i] /= s;
    }

    public String home() { return home < 0 ? null : data.regions[home]; }
    public synchronized double share(String region) {
        // "WORLD" reads the world slot; an unknown region reads 0.
        int i = "WORLD".equals(region) ? W : data.index(region);
        return i < 0 ? 0 : pi[i];
    }
    public synchronized boolean isOpen(String region) {
        int i = data.index(region);
        return i >= 0 && opened[i];
    }

    /** P_u(w) ∝ π_W·P_world(w) + Σ π_r·P_r(w) over open or top regions. */
    private double probabilityOf(Entry e) {
        double p = pi[W] * e.worldWeight;
        for (int j = 0; j < e.reg.length; j++) {
            int r = e.reg[j];
            // Top-marked shares count even while their region is closed.
            if (opened[r] || e.top[j]) p += pi[r] * e.share[j];
        }
        return p;
    }

    private boolean onOffer(Entry e) {
        // This uses the same reach test as probabilityOf, so a word with positive world weight is
        // always on offer.
        if (e.worldWeight > 0) return true;
        for (int j = 0; j < e.reg.length; j++)
            if (opened[e.reg[j]] || e.top[j]) return true;
        return false;
    }

    /** Frequency byte for a word (UNTOUCHED for unknown or unreachable stock words, HIDDEN for other unreachable words). */
    public synchronized double byteFor(String word) {
        Entry e = data.names.get(word);
        if (e == null) return UNTOUCHED;
        double p = probabilityOf(e);
        // p ≤ 0 means there is no world weight and no open or top region with mass. Stock words
        // then read as untouched and others as hidden.
        if (p <= 0) return e.stock ? UNTOUCHED : HIDDEN;
        // With the default B=149.8 and K=6.2, p=0.01 gives 164.8 − 28.55 ≈ 136.2 and p=1 gives
        // 164.8. The result is clamped to 1..255.
        return Math.max(1, Math.min(255, data.B + STRENGTH + data.K * Math.log(p)));
    }

    /**
     * Learns from a word. If the word is not on offer and one region holds at
     * least OPEN_SHARE of its shares, that region is opened. π then moves toward
     * the word's distribution; if that has no mass, the word's regions get a
     * BUMP spread by its shares. Returns the region just opened, else null.
     */
    public synchronized String learn(String word) {
        Entry e = data.names.get(word);
        if (e == null) return null;
        // This local index shadows the field, which is reached as this.opened.
        int opened = -1;
        // A word that is already reachable never opens a region, whatever its shares.
        if (!onOffer(e)) {
            int best = -1;
            double bestShare = -1, tot = 0;
            for (int j = 0; j < e.reg.length; j++) {
                tot += e.share[j];
                if (e.share[j] > bestShare) { bestShare = e.share[j]; best = j; }
            }
            // This opens only a closed region holding at least 70% of the word's listed shares.
            // Shares 0.8 and 0.2 open the first region; shares 0.6 and 0.4 open nothing.
            if (tot > 0 && bestShare / tot >= OPEN_SHARE && !this.opened[e.reg[best]]) {
                this.opened[e.reg[best]] = true;
                opened = e.reg[best];
            }
        }
        double[] q = new double[R + 1];
        // q holds the word's weight per slot under the current π. Slots the word does not list
        // stay 0 and so decay by LEARN.
        double s = pi[W] * e.worldWeight;
        q[W] = s;
        for (int j = 0; j < e.reg.length; j++) {
            q[e.reg[j]] = pi[e.reg[j]] * e.share[j];
            s += q[e.reg[j]];
        }
        // s stays 0 only when neither the world weight nor any listed share adds mass. The bump
        // then nudges the word's regions before norm() rescales.
        if (s > 0) {
            // This is a moving average toward the word's normalized weights q/s. For example,
            // π_r=0.5 with q_r/s=1 becomes 0.55.
            for (int i = 0; i <= R; i++) pi[i] = (1 - LEARN) * pi[i] + LEARN * q[i] / s;
        } else {
            // no mass: bump by BUMP, spread by the word's own shares
            double tot = 0;
            for (int j = 0; j < e.reg.length; j++) tot += e.share[j];
            if (tot > 0)
                for (int j = 0; j < e.reg.length; j++) pi[e.reg[j]] += BUMP * e.share[j] / tot;
        }
        norm();
        dirty = true;
        // A region name is returned only when this call opened it.
        return opened >= 0 ? data.regions[opened] : null;
    }

    /** Back to the seed state for the same home. */
    public synchronized void clear() { start(home()); }

    public synchronized boolean isDirty() { return dirty; }

    /** Persist π and the open-region set as one line: #localenames-state v1. */
    public synchronized void write(Writer out) throws IOException {
        // "-" stands for no home, the same token that read() compares against.
        StringBuilder sb = new StringBuilder("#localenames-state v1\thome=").append(home < 0 ? "-" : data.regions[home]);
        sb.append("\topen=");
        boolean first = true;
        for (int i = 0; i < R; i++) if (opened[i]) { if (!first) sb.append(','); sb.append(data.regions[i]); first = false; }
        for (int i = 0; i < R; i++) sb.append('\t').append(data.regions[i]).append('=').append(pi[i]);
        out.write(sb.append("\tWORLD=").append(pi[W]).append('\n').toString());
        dirty = false;
    }

    /** Restore π if the saved home matches the current one (else keep the seed). */
    public synchronized void read(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null || !line.startsWith("#localenames-state v1\t")) return;
        String[] kv = line.split("\t");
        double[] q = new double[R + 1];
        boolean[] opened = new boolean[R];
        try {
            for (String seg : kv) {
                int eq = seg.indexOf('=');
                if (eq < 0) continue;
                String k = seg.substring(0, eq), v = seg.substring(eq + 1);
                // A home mismatch returns before π or the open set change, because parsed values
                // live only in locals until the copy below.
                if (k.equals("home")) { if (!v.equals(home < 0 ? "-" : data.regions[home])) return; }
                else if (k.equals("open")) for (String r : v.split(",")) {
                    int i = data.index(r); if (i >= 0) opened[i] = true;
                }
                else if (k.equals("WORLD")) q[W] = Double.parseDouble(v);
                else { int i = data.index(k); if (i >= 0) q[i] = Double.parseDouble(v); }
            }
        } catch (NumberFormatException e) { return; }
        double s = 0; for (double v : q) s += v;
        // The negated test also rejects a NaN sum.
        if (!(s > 0)) return;
        // Restored values are used as saved; the floor and normalization next apply on learn().
        System.arraycopy(q, 0, pi, 0, q.length);
        System.arraycopy(opened, 0, this.opened, 0, opened.length);
        // Home stays open even if the saved list omits it.
        if (home >= 0) this.opened[home] = true;
        // The restored state matches what is stored, so nothing is pending.
        dirty = false;
    }
}
