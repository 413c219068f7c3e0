package se.jalnelia.bolltest;

import java.util.List;
import java.util.Map;

/**
 * The ball/not-ball classifier: a one-hidden-layer network with ReLU and a
 * sigmoid output, its weights read from a server message.
 */
final class BallModel {

    static final int N = 16;

    final float[][] w1;     // [feature][hidden]
    final float[] b1, w2;
    final float b2;
    final float[] mu, sd;
    final double threshold;

    private BallModel(float[][] w1, float[] b1, float[] w2, float b2,
                      float[] mu, float[] sd, double threshold) {
        this.w1 = w1; this.b1 = b1; this.w2 = w2; this.b2 = b2;
        this.mu = mu; this.sd = sd; this.threshold = threshold;
    }

    static BallModel fromMessage(Map<String, Object> m) {
        Map<String, Object> d = MiniJson.obj(m, "model");
        // Without a "model" object there is no classifier, and the result is null.
        if (d == null) return null;
        List<Object> w1Rows = MiniJson.list(d, "W1");
        float[][] w1 = new float[w1Rows.size()][];
        for (int i = 0; i < w1.length; i++) w1[i] = floats((List<?>) w1Rows.get(i));
        float[] b1 = floats(MiniJson.list(d, "b1"));
        float[] w2 = floats(MiniJson.list(d, "W2"));
        float[] mu = floats(MiniJson.list(d, "mu"));
        float[] sd = floats(MiniJson.list(d, "sd"));
        if (mu.length != w1.length || sd.length != w1.length
                || b1.length != w2.length || mu.length != N * N * 3 + 8) {
            throw new IllegalArgumentException("modellen har fel storlek");
        }
        return new BallModel(w1, b1, w2, (float) MiniJson.num(d, "b2", 0), mu, sd,
                MiniJson.num(m, "threshold", 0.5));
    }

    private static float[] floats(List<?> l) {
        float[] f = new float[l.size()];
        for (int i = 0; i < f.length; i++) f[i] = ((Number) l.get(i)).floatValue();
        return f;
    }

    /** The side of the square the candidate is cut out with, bigger than its box. */
    static double side(MotionDetector.Candidate c) {
        // Example: a 10×6 box gives 10·1.6+6 = 22.
        return Math.max(c.boxWidth(), c.boxHeight()) * 1.6 + 6;
    }

    /**
     * An N×N RGB patch around (cx, cy), each cell the average of m×m
     * samples from the YUV grid; coordinates outside the image are clamped
     * to its edge.
     */
    static int[] cut(YuvGrid g, double cx, double cy, double side) {
        int W = g.width, H = g.height, cw = g.chromaWidth, ch = g.chromaHeight;
        double x0 = cx - side / 2, y0 = cy - side / 2;
        // Samples per cell on each axis. Side 22 gives 2, so each cell averages 2×2 samples; any
        // side of 16 or less gives 1.
        int m = Math.max(1, (int) Math.ceil(side / N));
        int[] xs = new int[N * m], ys = new int[N * m];
        for (int i = 0; i < N; i++) for (int j = 0; j < m; j++) {
            // Sample j of cell i sits at (i + (j+0.5)/m)·side/N from the corner. For example, with
            // side 32 and m 2, cell 0 samples at 0.5 and 1.5.
            double p = (i + (j + 0.5) / m) * (side / N);
            xs[i * m + j] = Math.min(W - 1, Math.max(0, (int) Math.floor(x0 + p)));
            ys[i * m + j] = Math.min(H - 1, Math.max(0, (int) Math.floor(y0 + p)));
        }
        int[] out = new int[N * N * 3];
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            double s0 = 0, s1 = 0, s2 = 0;
            for (int a = 0; a < m; a++) for (int b = 0; b < m; b++) {
                int px = xs[c * m + b], py = ys[r * m + a];
                double Y = g.y[py * W + px] & 0xff;
                // Chroma is at half resolution on both axes, and the index is clamped at the last
                // chroma row and column.
                int k = Math.min(ch - 1, py / 2) * cw + Math.min(cw - 1, px / 2);
                double U = (g.u[k] & 0xff) - 128, V = (g.v[k] & 0xff) - 128;
                // These are the JPEG (full-range BT.601) YUV-to-RGB coefficients.
                s0 += clamp(Y + 1.402 * V);
                s1 += clamp(Y - 0.344136 * U - 0.714136 * V);
                s2 += clamp(Y + 1.772 * U);
            }
            int o = (r * N + c) * 3;
            double area = m * m;
            out[o] = (int) Math.floor(s0 / area + 0.5);
            out[o + 1] = (int) Math.floor(s1 / area + 0.5);
            out[o + 2] = (int) Math.floor(s2 / area + 0.5);
        }
        return out;
    }

    /**
     * A size×size ARGB context image around the candidate centre, with
     * side {@code side(c) * 2}; each pixel is sampled nearest from the grid.
     */
    static int[] context(YuvGrid g, MotionDetector.Candidate c, int size) {
        int W = g.width, H = g.height, cw = g.chromaWidth, ch = g.chromaHeight;
        // The context view covers twice the side of the classifier's cut.
        double S = side(c) * 2;
        double cx = c.x + 0.5, cy = c.y + 0.5;
        double x0 = cx - S / 2, y0 = cy - S / 2;
        int[] out = new int[size * size];
        for (int r = 0; r < size; r++) {
            int py = Math.min(H - 1, Math.max(0, (int) Math.floor(y0 + S * (r + 0.5) / size)));
            for (int q = 0; q < size; q++) {
                int px = Math.min(W - 1, Math.max(0, (int) Math.floor(x0 + S * (q + 0.5) / size)));
                double Y = g.y[py * W + px] & 0xff;
                int k = Math.min(ch - 1, py / 2) * cw + Math.min(cw - 1, px / 2);
                double U = (g.u[k] & 0xff) - 128, V = (g.v[k] & 0xff) - 128;
                int rr = (int) clamp(Y + 1.402 * V);
                int gg = (int) clamp(Y - 0.344136 * U - 0.714136 * V);
                int bb = (int) clamp(Y + 1.772 * U);
                // Opaque ARGB, one int per pixel.
                out[r * size + q] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
        return out;
    }

    private static double clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : Math.round(v); }

    /**
     * The classifier's features: the patch normalised by its channel means
     * and overall spread, followed by eight summary values.
     *
     * @param sideCamera the cut's side in camera pixels
     * @param fill       the candidate's fill value
     * @param aspect     the candidate's aspect ratio
     * @param contrast   the candidate's contrast, divided by 100 here
     */
    static float[] features(int[] px, double sideCamera, double fill, double aspect, double contrast) {
        int n = N * N;
        double rr = 0, gg = 0, bb = 0;
        for (int i = 0; i < n; i++) {
            rr += px[i * 3]; gg += px[i * 3 + 1]; bb += px[i * 3 + 2];
        }
        rr /= n * 255d; gg /= n * 255d; bb /= n * 255d;
        double lum = 0, lum2 = 0;
        for (int i = 0; i < n * 3; i++) {
            double v = px[i] / 255d;
            lum += v; lum2 += v * v;
        }
        lum /= n * 3;
        double sd = Math.sqrt(Math.max(0, lum2 / (n * 3) - lum * lum));
        float[] f = new float[n * 3 + 8];
        double[] mean = { rr, gg, bb };
        for (int i = 0; i < n * 3; i++) {
            // The 0.05 keeps a flat patch from dividing by near zero. A uniform patch gives
            // all-zero values here.
            f[i] = (float) ((px[i] / 255d - mean[i % 3]) / (sd + 0.05));
        }
        // This folds the aspect ratio into (0, 1], so 2 and 0.5 both give 0.5. A non-positive
        // aspect counts as 1.
        double elong = aspect > 0 ? Math.min(aspect, 1 / aspect) : 1;
        double[] t = { rr, gg, bb, sd,
                log2(Math.max(2, sideCamera)) / 6, fill, elong, contrast / 100d };
        for (int k = 0; k < t.length; k++) f[n * 3 + k] = (float) t[k];
        return f;
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }

    /** Probability for one feature vector (standardise, hidden layer, sigmoid). */
    double prob(float[] feat) {
        int H = b1.length;
        double[] h = new double[H];
        for (int j = 0; j < H; j++) h[j] = b1[j];
        for (int i = 0; i < feat.length; i++) {
            double z = (feat[i] - mu[i]) / sd[i];
            // A zero input adds nothing to any hidden unit, so skipping it changes no result.
            if (z == 0) continue;
            float[] row = w1[i];
            for (int j = 0; j < H; j++) h[j] += row[j] * z;
        }
        double out = b2;
        for (int j = 0; j < H; j++) {
            if (h[j] > 0) out += h[j] * w2[j];   // ReLU
        }
        return 1 / (1 + Math.exp(-out));
    }

    /** The classifier's probability that one candidate is a ball. */
    double look(YuvGrid g, MotionDetector.Candidate c) {
        double s = side(c);
        int[] px = cut(g, c.x + 0.5, c.y + 0.5, s);
        // The cut and its side are in grid pixels. The side is scaled by factor for the
        // camera-pixel feature, and the +0.5 moves the cut to the pixel centre.
        return prob(features(px, s * g.factor, c.fill, c.aspect, c.contrast));
    }
}
