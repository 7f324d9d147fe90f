package history;

/**
 * An exponentially weighted average of a stream of numbers.
 *
 * <p>Values are collected in a batch with {@link #nudge}; {@link #fold} decays the long-run
 * record by {@code 1 - 1 / memory} for every value in the batch and then adds the batch.
 */
public final class Dial {
    public static final int BATCH = 500;

    /** How slowly the record fades: each folded value decays it by {@code 1 - 1 / memory}. */
    public final double memory;

    double bsum;
    /** The faded record: total weight and weighted sum. */
    double weight;

    double sum;
    /** The values added since the last {@link #fold}. */
    int bn;

    public Dial(double memory) {
        this.memory = memory;
    }

    /** Adds one value to the batch. */
    public void nudge(double v) {
        bsum += v;
        bn += 1;
    }

    /**
     * Takes one value back out of the batch.
     *
     * @return whether the batch had anything to take back.
     */
    public boolean unnudge(double v) {
        // Only the count is guarded. Nothing checks that v was ever nudged, so the wrong v skews
        // bsum.
        if (bn <= 0) {
            return false;
        }
        bsum -= v;
        bn -= 1;
        return true;
    }

    /** Folds the batch into the long-run record and clears it. */
    public void fold() {
        // An empty batch causes no decay, so repeated folds change nothing.
        if (bn == 0) {
            return;
        }
        // With memory = 100 and bn = 3, f = 0.99^3 ≈ 0.9703. With memory = 1, f is 0 and the old
        // record is dropped entirely.
        double f = Math.pow(1.0 - 1.0 / memory, bn);
        sum = sum * f + bsum;
        // Each value carries weight 1, so sum / weight is the weighted average.
        weight = weight * f + bn;
        bsum = 0.0;
        bn = 0;
    }

    /** The weighted sum, batch included. */
    public double liveSum() {
        return sum + bsum;
    }

    /** The weight, batch included. */
    public double liveWeight() {
        return weight + bn;
    }

    /** The average so far, or {@code fallback} when there is no weight yet. */
    public double longValue(double fallback) {
        double w = liveWeight();
        // Unfolded batch values count at full weight, before any decay.
        return w <= 0.0 ? fallback : liveSum() / w;
    }

    public int sinceFold() {
        return bn;
    }

    public void clear() {
        bsum = 0.0;
        bn = 0;
        weight = 0.0;
        sum = 0.0;
    }

    /** Sum, weight, batch sum and batch count, separated by spaces. */
    public String toLine() {
        return sum + " " + weight + " " + bsum + " " + bn
                + " -"; // trailing field; fromLine accepts lines with or without it
    }

    /**
     * Reads a line written by {@link #toLine}, or clears.
     *
     * @return whether the line was a valid dial.
     */
    public boolean fromLine(String line) {
        // The dial is cleared first, so every failed parse leaves it at zero.
        clear();
        if (line == null) {
            return false;
        }
        // A fifth field, the "-" that toLine writes, is accepted and ignored.
        String[] ff = line.trim().split(" ");
        if (ff.length != 4 && ff.length != 5) {
            return false;
        }
        try {
            sum = Double.parseDouble(ff[0]);
            weight = Double.parseDouble(ff[1]);
            bsum = Double.parseDouble(ff[2]);
            bn = Integer.parseInt(ff[3]);
            // A negative weight or count, or a NaN sum, rejects the whole line.
            if (weight < 0.0 || bn < 0 || Double.isNaN(sum) || Double.isNaN(bsum)) {
                clear();
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            clear();
            return false;
        }
    }

    /** Sets the long-run record. */
    public void setLong(double s, double w) {
        // The batch is left as it is.
        sum = s;
        weight = w;
    }
}
