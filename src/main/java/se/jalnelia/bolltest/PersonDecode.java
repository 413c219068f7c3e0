package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The non-Android parts of running the person detector: filling the model's input, and turning
 * its raw rows into boxes.
 */
final class PersonDecode {

    /** The model's input side length. */
    static final int SIZE = 416;
    /** The three scales, in the row order the grid below assumes. */
    static final int[] STRIDES = {8, 16, 32};
    /** Fill value for the part of the input the picture does not cover. */
    static final float PAD = 114f;

    private PersonDecode() {}

    /**
     * Fills {@code out[SIZE*SIZE*3]} with a picture of {@code w×h} ARGB pixels: unscaled, planar,
     * blue plane first, then green, then red; the rest is padded.
     */
    static void input(int[] argb, int w, int h, float[] out) {
        // The picture is never scaled. Larger pictures are rejected, and smaller ones sit in the
        // top-left corner with PAD around them.
        if (w > SIZE || h > SIZE) {
            throw new IllegalArgumentException("picture larger than " + SIZE);
        }
        int plane = SIZE * SIZE;
        Arrays.fill(out, 0, 3 * plane, PAD);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int o = y * SIZE;
            for (int x = 0; x < w; x++) {
                int c = argb[row + x];
                out[o + x]             = c         & 0xFF;  // blue
                out[plane + o + x]     = (c >> 8)  & 0xFF;  // green
                out[2 * plane + o + x] = (c >> 16) & 0xFF;  // red
            }
        }
    }

    /**
     * The model's rows into detections in the {@link #input picture}'s pixels.
     *
     * <p>Each row is {@code cx, cy, w, h, obj, c0, ...}; the score is {@code obj * c0}. Rows below
     * {@code threshold} are dropped, then greedy non-maximum suppression at {@code nmsIou} keeps at
     * most {@code max} boxes.
     *
     * @return {@code [x, y, w, h, score]} boxes, best first
     */
    static List<float[]> decode(float[][] rows, float threshold, float nmsIou, int max) {
        List<float[]> found = new ArrayList<>();
        int i = 0;
        // Rows are in grid order: 52×52 at stride 8, 26×26 at 16, then 13×13 at 32, 3549 in all.
        // Fewer rows stop early; extra rows are ignored.
        for (int stride : STRIDES) {
            int n = SIZE / stride;
            for (int gy = 0; gy < n; gy++) {
                for (int gx = 0; gx < n && i < rows.length; gx++, i++) {
                    float[] r = rows[i];
                    float score = r[4] * r[5];
                    if (score < threshold) continue;
                    // The offset within the cell is added to the cell index and scaled by the
                    // stride. Example: 0.5 at gx 10, stride 8 gives 84.
                    float cx = (r[0] + gx) * stride;
                    float cy = (r[1] + gy) * stride;
                    float w  = (float) Math.exp(r[2]) * stride;
                    float h  = (float) Math.exp(r[3]) * stride;
                    found.add(new float[]{cx - w / 2, cy - h / 2, w, h, score});
                }
            }
        }
        found.sort(Comparator.comparingDouble(b -> -b[4]));
        List<float[]> kept = new ArrayList<>();
        for (float[] b : found) {
            boolean free = true;
            for (float[] k : kept) {
                if (iou(b, k) > nmsIou) { free = false; break; }
            }
            if (free) {
                kept.add(b);
                if (kept.size() >= max) break;
            }
        }
        return kept;
    }

    /** The index of the period a phone-clock instant falls in, counted from {@code originMs}. */
    static long slotOf(double phoneMs, double originMs, double periodMs) {
        // floor gives instants before the origin negative slots. Example: 950 with origin 1000 and
        // period 100 is slot -1.
        return (long) Math.floor((phoneMs - originMs) / periodMs);
    }

    /** The position of a phone-clock instant within its period, in {@code [0, periodMs)}. */
    static double phaseOf(double phoneMs, double originMs, double periodMs) {
        double t = phoneMs - originMs;
        // The result stays non-negative before the origin too. Example: -50 with period 100 gives
        // 50, matching slotOf.
        return t - Math.floor(t / periodMs) * periodMs;
    }

    static float iou(float[] a, float[] b) {
        float x1 = Math.max(a[0], b[0]);
        float y1 = Math.max(a[1], b[1]);
        float x2 = Math.min(a[0] + a[2], b[0] + b[2]);
        float y2 = Math.min(a[1] + a[3], b[1] + b[3]);
        float inter = Math.max(0, x2 - x1) * Math.max(0, y2 - y1);
        float union = a[2] * a[3] + b[2] * b[3] - inter;
        // Degenerate boxes with no area return 0 instead of dividing by zero.
        return union <= 0 ? 0 : inter / union;
    }
}
