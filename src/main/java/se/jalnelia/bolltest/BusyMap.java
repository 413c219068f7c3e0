package se.jalnelia.bolltest;

import java.util.Arrays;
import java.util.List;

/**
 * A map of where moving things accumulate: each grid cell leaks over time and
 * is nudged up whenever a non-ball detection lies in it during a frame.
 */
final class BusyMap {
    final int cols, rows;
    double timeConstantSeconds = 8.0; // decay time constant
    private final double cellW, cellH;
    private final float[] value;
    private final boolean[] hit;     // scratch: cells marked this frame
    /**
     * Sentinel value: the first update has dt 0, so nothing leaks.
     */
    private long lastNs = Long.MIN_VALUE;

    BusyMap(int gridWidth, int gridHeight, int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        cellW = (double) gridWidth / cols;
        cellH = (double) gridHeight / rows;
        value = new float[cols * rows];
        hit = new boolean[cols * rows];
    }

    /**
     * True when this map was built for a grid of this size, within half a pixel.
     */
    boolean fits(int gridWidth, int gridHeight) {
        return Math.abs(cellW * cols - gridWidth) < 0.5
                && Math.abs(cellH * rows - gridHeight) < 0.5;
    }

    private int cell(double x, double y) {
        // Positions outside the grid fall into the edge cells.
        int c = Math.min(cols - 1, Math.max(0, (int) (x / cellW)));
        int r = Math.min(rows - 1, Math.max(0, (int) (y / cellH)));
        return cols * r + c;
    }

    /** One grid step: leak all cells, then add presence for this frame's
     *  movers (detections with a ball score below ballScore). */
    void update(long timestampNs, List<MotionDetector.Candidate> candidates, double ballScore) {
        // Gaps are capped at 1 s, so one update keeps at least exp(-1/8) ≈ 0.88 of each value.
        double dt = lastNs == Long.MIN_VALUE ? 0 : Math.min(1.0, (timestampNs - lastNs) / 1e9);
        lastNs = timestampNs;
        Arrays.fill(hit, false);
        for (MotionDetector.Candidate c : candidates)
            if (c.ballScore < ballScore) hit[cell(c.x, c.y)] = true;
        // Example: at 30 fps, keep ≈ 0.9958 and add ≈ 0.0042. A cell hit every frame approaches 1,
        // and values stay within 0..1.
        double keep = Math.exp(-dt / timeConstantSeconds);
        double add = 1 - keep;
        for (int i = 0; i < value.length; i++)
            value[i] = (float) (value[i] * keep + (hit[i] ? add : 0));
    }

    /** Accumulated presence at a frame coordinate, 0..1. */
    double at(double x, double y) { return value[cell(x, y)]; }

    /** Heat cells in percent. */
    int[] percent() {
        int[] out = new int[value.length];
        // Rounded to the nearest percent.
        for (int i = 0; i < value.length; i++) out[i] = Math.round(value[i] * 100f);
        return out;
    }

    /**
     * Callers see later updates and must not modify it.
     */
    float[] values() { return value; } // backing array, not a copy
}
