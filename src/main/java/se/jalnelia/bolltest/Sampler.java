package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bestämmer vilka kandidater som skickas upp, oberoende av om bollen syns eller
 * inte. En tokenbudget begränsar hur många som väljs per minut.
 */
final class Sampler {
    static final class Pick {
        final MotionDetector.Candidate c;
        /** Index i listan; inlärningsurval får 1000 + index. */
        final int index;
        final String why;
        Pick(MotionDetector.Candidate c, int index, String why) {
            this.c = c;
            this.index = index;
            this.why = why;
        }
    }

    /**
     * Zero means no call yet; the first call only records the time.
     */
    private long lastNs = 0;
    private double tokens = 5;
    private final Random rng;

    Sampler(long seed) {
        rng = new Random(seed);
    }

    /** Väljer högst en kandidat att skicka upp den här bilden. */
    Pick choose(List<MotionDetector.Candidate> all, MotionDetector.Candidate followed,
                double threshold, int perMin, long nowNs) {
        if (lastNs != 0) {
            // Refill example: perMin 6 and 5 s since the last call gives +0.5 token. The total is
            // capped at 10.
            tokens = Math.min(10, tokens + (nowNs - lastNs) / 60e9 * perMin);
        }
        lastNs = nowNs;
        if (tokens < 1 || all.isEmpty()) return null;

        Pick p = null;
        // Kandidater servern tvekar kring.
        List<Integer> unsure = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            double l = all.get(i).look;
            if (Double.isNaN(l)) continue;
            // Example: threshold 0.3 widens the band to (0.1, 0.9). NaN looks are skipped.
            if ((l > 0.15 && l < 0.85) ||
                    (threshold > 0 && l > threshold / 3 && l < threshold * 3)) unsure.add(i);
        }
        int fi = followed == null ? -1 : all.indexOf(followed);

        if (!unsure.isEmpty() && rng.nextDouble() < 0.5) {
            // Hälften av gångerna tas en osäker kandidat.
            int i = unsure.get(rng.nextInt(unsure.size()));
            p = new Pick(all.get(i), i, "osäker");
        } else if (fi >= 0 && (Double.isNaN(followed.look) || followed.look < Math.max(threshold, 0.5))
                && rng.nextDouble() < 0.3) {
            // Mobilens följda boll, när servern inte redan är säker på den.
            p = new Pick(followed, fi, "mobilens boll");
        } else if (rng.nextDouble() < 0.05) {
            // Ibland en helt slumpvis kandidat.
            int i = rng.nextInt(all.size());
            p = new Pick(all.get(i), i, "slump");
        }
        if (p != null) tokens -= 1;
        return p;
    }

    /**
     * Urval för mobilens egen inlärning, med index >= 1000.
     *  1. först en kandidat i ett sökfönster,
     *  2. annars, om budgeten räcker, någon slumpvis del.
     */
    Pick chooseLearn(List<MotionDetector.Candidate> parts) {
        // This spends from the same budget as choose but never refills it.
        if (tokens < 1 || parts.isEmpty()) return null;
        if (rng.nextDouble() < 0.5) return null; // hälften av gångerna inget inlärningsurval
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).searched) {
                tokens -= 1;
                return new Pick(parts.get(i), 1000 + i, "sökning");
            }
        }
        // A random learning pick needs two tokens, so at least one is left for choose.
        if (tokens < 2) return null;
        if (rng.nextDouble() < 0.3) return null;
        int i = rng.nextInt(parts.size());
        tokens -= 1;
        return new Pick(parts.get(i), 1000 + i, "inuti spelare");
    }
}
