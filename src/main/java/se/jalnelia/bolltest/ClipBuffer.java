package se.jalnelia.bolltest;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A ring of YUV frames. Each slot holds one full frame: a Y plane and
 * half-resolution U and V planes.
 */
final class ClipBuffer {

    final int slots, width, height, cw, ch;
    private final byte[][] yPlanes, uPlanes, vPlanes;
    private final double[] times;
    private int next = 0, count = 0;

    ClipBuffer(int slots, int width, int height) {
        this.slots = slots;
        this.width = width;
        this.height = height;
        // Rounding up keeps a chroma column or row for the last pixel of an odd size; a width of
        // 641 gives 321.
        this.cw = (width + 1) / 2;
        this.ch = (height + 1) / 2;
        this.yPlanes = new byte[slots][width * height];
        this.uPlanes = new byte[slots][cw * ch];
        this.vPlanes = new byte[slots][cw * ch];
        this.times = new double[slots];
    }

    boolean fits(int w, int h) { return w == width && h == height; }

    /** Copies one frame's planes out of the codec's (reused) buffers. */
    void store(double tMs, ByteBuffer y, int yRow,
               ByteBuffer uBuf, ByteBuffer vBuf, int uRow, int uvPix) {
        int s = next;
        // Reads go through a duplicate, so the codec's own buffer keeps its position and limit.
        ByteBuffer yb = y.duplicate();
        for (int r = 0; r < height; r++) {
            ((Buffer) yb).position(r * yRow);
            yb.get(yPlanes[s], r * width, width);
        }
        ByteBuffer ub = uBuf.duplicate(), vb = vBuf.duplicate();
        ((Buffer) ub).clear();
        ((Buffer) vb).clear();
        byte[] u = uPlanes[s], v = vPlanes[s];
        int ul = ub.limit(), vl = vb.limit();
        for (int r = 0; r < ch; r++) {
            int row = r * uRow;
            for (int c = 0; c < cw; c++) {
                // uvPix is the step between chroma samples in a row. An index past a plane's limit
                // stores 128, the neutral chroma value.
                int k = row + c * uvPix;
                u[cw * r + c] = k < ul ? ub.get(k) : (byte) 128;
                v[cw * r + c] = k < vl ? vb.get(k) : (byte) 128;
            }
        }
        times[s] = tMs;
        // Once the ring is full, each store overwrites the oldest slot, and count stays at slots.
        next = (next + 1) % slots;
        if (count < slots) count++;
    }

    /**
     * The newest frame sits just behind next. Adding slots keeps the index non-negative when next
     * is 0. Returns NaN when the ring is empty.
     */
    double newest() { return count == 0 ? Double.NaN : times[(next - 1 + slots) % slots]; }

    double spanMs() {
        if (count < 2) return 0;
        // The oldest buffered frame sits count slots behind next.
        return times[(next - 1 + slots) % slots] - times[(next - count + slots) % slots];
    }

    /** Slot indices in arrival order, oldest first. */
    private int[] ordered() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = (next - count + i + slots) % slots;
        return out;
    }

    /** Slots around the frame nearest t: {position of the nearest among them, slot...}, or null. */
    int[] around(double tMs, int before, int after) {
        int[] order = ordered();
        if (order.length == 0) return null;
        int best = -1;
        double bestDt = Double.MAX_VALUE;
        for (int i = 0; i < order.length; i++) {
            double dt = Math.abs(times[order[i]] - tMs);
            if (dt < bestDt) {
                bestDt = dt;
                best = i;
            }
        }
        // When no buffered frame lies within 100 ms of the requested time, there is no match.
        if (bestDt > 100) return null;
        int lo = Math.max(0, best - before), hi = Math.min(order.length - 1, best + after);
        // The first entry is the nearest frame's position among the slots that follow it. With 10
        // frames, best 5, before 2 and after 3, lo is 3 and hi is 8, giving {2, then six slots}.
        int[] out = new int[1 + (hi - lo) + 1];
        out[0] = best - lo;
        for (int i = lo; i <= hi; i++) out[1 + (i - lo)] = order[i];
        return out;
    }

    /** Ring index of the frame {@code back} frames before the newest; -1 if not yet buffered. */
    int recent(int back) {
        // Valid only for 0 <= back < count. Adding twice slots keeps the sum non-negative before
        // the modulo.
        return back < count ? (next - 1 - back + slots * 2) % slots : -1;
    }

    /** Wraps a slot as a Frame. */
    WindowModel.Frame frame(int slot) {
        byte[] y = yPlanes[slot], u = uPlanes[slot], v = vPlanes[slot];
        return new WindowModel.Frame() {
            @Override
            public int width() { return width; }

            @Override
            public int height() { return height; }

            @Override
            public int y(int x, int row) { return y[row * width + x] & 0xFF; }

            @Override
            public int u(int x, int row) { return u[Math.min(ch - 1, row / 2) * cw + Math.min(cw - 1, x / 2)] & 0xFF; }

            @Override
            public int v(int x, int row) { return v[Math.min(ch - 1, row / 2) * cw + Math.min(cw - 1, x / 2)] & 0xFF; }
        };
    }

    double time(int slot) { return times[slot]; }

    /** ARGB pixels of a w*h window centred on (cx, cy), black outside the frame. */
    int[] crop(int slot, double cx, double cy, int w, int h) {
        int[] out = new int[w * h];
        // When the window fits, it is shifted inside the frame rather than padded. With width 640,
        // w 200 and cx 20, x0 goes from -80 to 0.
        int x0 = (int) Math.round(cx - w / 2.0), y0 = (int) Math.round(cy - h / 2.0);
        if (w <= width) x0 = Math.max(0, Math.min(width - w, x0));
        if (h <= height) y0 = Math.max(0, Math.min(height - h, y0));
        byte[] y = yPlanes[slot], u = uPlanes[slot], v = vPlanes[slot];
        for (int r = 0; r < h; r++) {
            int py = y0 + r;
            for (int c = 0; c < w; c++) {
                int px = x0 + c;
                if (px < 0 || py < 0 || px >= width || py >= height) {
                    out[r * w + c] = 0xFF000000;
                    continue;
                }
                int Y = y[py * width + px] & 0xFF;
                int ci = Math.min(ch - 1, py / 2) * cw + Math.min(cw - 1, px / 2);
                // U and V are stored offset by 128. The conversion below uses full-range BT.601
                // coefficients.
                int U = (u[ci] & 0xFF) - 128, V = (v[ci] & 0xFF) - 128;
                int rr = clamp(Y + (int) (1.402 * V));
                int g = clamp(Y - (int) (0.344 * U + 0.714 * V));
                int b = clamp(Y + (int) (1.772 * U));
                out[r * w + c] = 0xFF000000 | (rr << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
