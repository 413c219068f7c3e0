package se.jalnelia.bolltest;

import java.util.Arrays;

/**
 * Exposure control: meter once with auto exposure running, then hold a
 * fixed shutter and ISO. Afterwards only ISO is nudged in small steps
 * when the brightness drifts, and the shutter moves to 1/100 s when row
 * brightness shows flicker.
 */
final class AutoExposure {

    enum Phase { METER, MANUAL }
    volatile Phase phase = Phase.METER;

    // Meter for 1.2 s with auto exposure running, then lock.
    static final double METER_S = 1.2;
    static final double FLICKER_CHECK_S = 3.0;
    static final double FLICKER_LEVEL = 0.025;

    private final int isoMin, isoMax;
    private final long shutterMin, shutterMax;   // device limits, clamped
    static final long[] LONGER_NS = { 5_000_000, 6_250_000, 8_000_000 };   // tried when ISO would exceed isoMax

    static final long TARGET_NS = 4_000_000;        // 1/250 s
    // fluorescent lights flicker at twice the mains frequency (100/120 Hz);
    // an exposure of a whole period evens the rows out
    static final long FLICKER_FREE_NS = 10_000_000;
    static final double DEADBAND_STOPS = 0.3;       // do not chase noise
    static final double ADJUST_EVERY_S = 2.0;
    static final double STEP_STOPS = 1.0 / 3.0;     // at most a third of a stop per adjustment
    static final int ISO_TOP = 3200;

    // measurement
    private double meterStart = -1;
    private double lastAdjust = -1;
    private double flickerFrom = -1;    // while shorter than 1/100 s: compare row brightness
    private double exposureProduct = 0; // shutter × ISO, as metered (EMA)
    private double meterLuma = 0;
    private double lumaAvg = 0;         // of our own preview frames
    private int meterN = 0;
    private float[] lastRows;           // flicker check between two preview frames
    private double flickerSum = 0;
    private int flickerN = 0;

    volatile long shutterNs = TARGET_NS;
    volatile int iso = 0;
    volatile boolean flicker = false;
    volatile boolean dark = false;      // ISO above isoMax even with the longest shutter tried
    volatile boolean changed = false;   // set whenever shutter or ISO changes

    AutoExposure(int isoMin, int isoMax, long shutterMinNs, long shutterMaxNs) {
        this.isoMin = isoMin;
        this.isoMax = Math.min(isoMax, ISO_TOP);
        this.shutterMin = shutterMinNs;
        this.shutterMax = shutterMaxNs;
    }

    void reset() {
        phase = Phase.METER;
        meterStart = -1;
        meterN = 0;
        meterLuma = 0;
        exposureProduct = 0;
        flicker = false;
        dark = false;
        lastRows = null;
        flickerFrom = -1;
        // lumaAvg and lastAdjust are not reset here. Only the metering state and the flags start
        // over.
        changed = true;
    }

    /** Called per frame with AE running. true = metering done, lock exposure now. */
    boolean metered(double tS, Long exposureNs, Long isoNs, double luma) {
        if (phase != Phase.METER || exposureNs == null || isoNs == null) return false;
        if (exposureNs <= 0 || isoNs <= 0) return false;
        if (meterStart < 0) meterStart = tS;
        // The first 0.4 s after the first valid frame is skipped, so metering averages only from
        // 0.4 s to 1.2 s.
        if (tS - meterStart < 0.4) return false;   // let auto exposure settle first
        double product = (double) exposureNs * isoNs;
        // The first sample seeds the average so it does not start from 0. Later samples weigh 0.15
        // each.
        exposureProduct = meterN == 0 ? product : exposureProduct * 0.85 + product * 0.15;
        meterLuma = meterN == 0 ? luma : meterLuma * 0.85 + luma * 0.15;
        meterN++;
        if (tS - meterStart < METER_S) return false;

        phase = Phase.MANUAL;
        lumaAvg = meterLuma;
        setShutter(TARGET_NS, tS);
        return true;
    }

    private void setShutter(long ns, double tS) {
        long s = clampShutter(ns);
        // This keeps shutter × ISO as metered. For example, 8 ms at ISO 400 needs ISO 800 at 4 ms.
        double neededIso = exposureProduct / s;
        dark = false;
        // Unless flicker fixed the shutter, try longer shutters before ISO
        // runs past its ceiling.
        if (!flicker && neededIso > isoMax) {
            // Each longer shutter is tried in order, clamped to the device. The first one that
            // brings ISO within isoMax wins; if none does, the last one stays and dark is set.
            for (long longer : LONGER_NS) {
                s = clampShutter(longer);
                neededIso = exposureProduct / s;
                if (neededIso <= isoMax) break;
            }
            dark = neededIso > isoMax;
        }
        shutterNs = s;
        iso = clampIso(neededIso);
        lastAdjust = tS;
        // flicker check: below the flicker-free shutter only
        flickerFrom = s < FLICKER_FREE_NS ? tS : -1;
        flickerSum = 0;
        flickerN = 0;
        lastRows = null;
        changed = true;
    }

    /**
     * Measurement frame. {@code ballInAir} is the tracker's claim that a ball is currently
     * in flight; while it is true ISO is not adjusted.
     */
    boolean frame(double tS, byte[] y, int cols, int rows, boolean ballInAir) {
        if (phase != Phase.MANUAL || y == null || cols <= 0 || rows <= 1) return false;
        float[] rowMean = new float[rows];
        double sum = 0;
        for (int r = 0; r < rows; r++) {
            int acc = 0, n = 0, o = r * cols;
            // Only every other column is read. Because cols is at least 1, n is at least 1.
            for (int c = 0; c < cols; c += 2) { acc += y[o + c] & 0xff; n++; }
            rowMean[r] = (float) acc / Math.max(1, n);
            sum += rowMean[r];
        }
        double mean = sum / rows;
        lumaAvg = lumaAvg * 0.9 + mean * 0.1;

        // flicker watch: compare consecutive frames row for row - the sensor
        // reads out line by line, so flickering light makes row brightness
        // change from frame to frame.
        if (flickerFrom >= 0 && !flicker) {
            // Frames with a mean of 8 or less are not compared, so noise on near-black frames is
            // not divided by a tiny mean.
            if (lastRows != null && mean > 8) {
                float[] diffs = new float[rows];
                for (int r = 0; r < rows; r++) diffs[r] = Math.abs(rowMean[r] - lastRows[r]);
                Arrays.sort(diffs);
                // Example: a median row change of 3 on a mean of 100 gives 0.03, which is above
                // the 0.025 level.
                flickerSum += diffs[rows / 2] / mean;      // median, so a few changed rows do not count
                flickerN++;
            }
            // A decision needs both 3 s and 20 compared frames. The window then closes either way,
            // so each shutter setting is checked once.
            if (tS - flickerFrom >= FLICKER_CHECK_S && flickerN >= 20) {
                flickerFrom = -1;
                if (flickerSum / flickerN > FLICKER_LEVEL) {
                    flicker = true;
                    setShutter(FLICKER_FREE_NS, tS);
                    lastRows = null;
                    return true;
                }
            }
        }
        lastRows = rowMean;
        if (ballInAir) return false;
        // Requiring both lumas above 1 keeps the log below finite.
        if (tS - lastAdjust < ADJUST_EVERY_S || meterLuma <= 1 || lumaAvg <= 1) return false;

        // A positive value means frames are darker than at metering, so ISO goes up. Example: 120
        // against 60 is 1 stop, capped at 1/3, so ISO 800 becomes about 1008.
        double stops = Math.log(meterLuma / lumaAvg) / Math.log(2.0);
        if (Math.abs(stops) < DEADBAND_STOPS) return false;
        double step = Math.signum(stops) * Math.min(Math.abs(stops), STEP_STOPS);
        int next = clampIso(iso * Math.pow(2.0, step));
        // This is set even when the clamped ISO does not change, so a pinned ISO is retried only
        // every 2 s.
        lastAdjust = tS;
        if (next == iso) return false;
        // new ISO, same shutter: the exposure product follows; lumaAvg is
        // scaled too so the next comparison starts from the new level
        exposureProduct *= (double) next / iso;
        lumaAvg *= (double) next / iso;
        iso = next;
        changed = true;
        return true;
    }

    /** Status text for the log. */
    String note() {
        if (phase == Phase.METER) return "Exponering: mäter ljuset…";
        String sh = "1/" + Math.round(1_000_000_000d / shutterNs) + " s";
        String s = "Exponering: " + sh + " · ISO " + iso + " (automatisk)";
        if (flicker) return s + " · hallens ljus flimrar: 1/100 s";
        if (dark) return s + " · mörk hall: kortare slutartid går inte";
        if (shutterNs > TARGET_NS) return s + " · mörk hall: längre slutartid";
        return s;
    }

    private long clampShutter(long ns) { return Math.max(shutterMin, Math.min(shutterMax, ns)); }
    private int clampIso(double want) {
        return (int) Math.max(isoMin, Math.min(isoMax, Math.round(want)));
    }
}
