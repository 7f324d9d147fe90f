package torrolia;

import java.util.Arrays;

/**
 * Dual-language tracking: one capped confidence count per language, updated at every commit, and the language
 * with the highest count.
 */
public final class DualLang {

    final int[] conf;
    final int cap;
    final int unk;
    int most;

    public DualLang(int langs, int cap, int unk) {
        this.conf = new int[langs];
        this.cap = cap;
        this.unk = unk;
        this.most = 0;
    }

    public int mostProbable() { return most; }
    public int confidence(int lang) { return conf[lang]; }

    /**
     * Updates every count from one commit: {@code hit[i]} whether language {@code i} matched. Matched languages
     * gain one up to {@code cap}, others lose {@code unk} down to zero; if no language matched nothing changes.
     */
    public void committed(boolean[] hit) {
        boolean any = false;
        // hit must be at least as long as conf, or the update loop throws.
        for (boolean h : hit) any |= h;
        // With no language matched, counts and leader stay as they are, with no decay.
        if (!any) return;
        for (int i = 0; i < conf.length; i++) {
            // With cap 5 and unk 2, a hit takes 4 to 5 and 5 stays 5, while a miss takes 1 to 0.
            conf[i] = hit[i] ? Math.min(cap, conf[i] + 1) : Math.max(0, conf[i] - unk);
        }
        // Starting from the current leader and requiring a strictly higher count keeps the leader
        // on ties.
        int m = most;
        for (int i = 0; i < conf.length; i++) {
            if (conf[i] > conf[m]) m = i;
        }
        most = m;
    }

    public void reset() {
        Arrays.fill(conf, 0);
        most = 0;
    }
}
