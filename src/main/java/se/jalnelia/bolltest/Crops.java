package se.jalnelia.bolltest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cutting track windows out of a frame and packing them for upload.
 */
final class Crops {

    /** One window to crop: its box, its track and its priority (lower = sooner). */
    static final class Want {
        double[] b;
        Object id;
        double playerH;
        int prio;

        Want(double[] box, Object id, double playerH, int prio) {
            this.b = box;
            this.id = id;
            this.playerH = playerH;
            this.prio = prio;
        }
    }

    static final int MAX_H = 200;

    /** Crops one window as NV21. Very small boxes return null. */
    static Crop cut(WindowModel.Frame f, double[] b, Object id) {
        return cut(f, b, id, b[3] - b[1], MAX_H);
    }

    /** One window's pixels as NV21, decimated so that {@code playerH} fits within {@code maxH}. */
    static Crop cut(WindowModel.Frame frame, double[] b, Object id, double playerH, int maxH) {
        int W = frame.width(), H = frame.height();
        // The box is widened outward to whole pixels and clipped to the frame. The minimum size is
        // checked after clipping.
        int x0 = (int) Math.max(0, Math.floor(b[0]));
        int y0 = (int) Math.max(0, Math.floor(b[1]));
        int x1 = (int) Math.min(W, Math.ceil(b[2]));
        int y1 = (int) Math.min(H, Math.ceil(b[3]));
        if (x1 - x0 < 8 || y1 - y0 < 16) return null;
        // s is never below 1, so crops are never enlarged, and playerH counts as at least 16. With
        // playerH 400 and maxH 200, s is 2, and a 100x400 box becomes 50x200.
        double s = Math.max(1, Math.max(16, playerH) / maxH); // source px per pixel sent
        // NV21 needs even sides, because each chroma pair covers a 2x2 block.
        int w = (int) ((x1 - x0) / s) & ~1, h = (int) ((y1 - y0) / s) & ~1;
        if (w < 4 || h < 8) return null;
        byte[] out = new byte[w * h * 3 / 2];
        for (int r = 0; r < h; r++) {
            // Each output pixel samples the centre of its s-by-s source cell.
            int sy = Math.min(H - 1, y0 + (int) ((r + 0.5) * s));
            for (int c = 0; c < w; c++) {
                int sx = Math.min(W - 1, x0 + (int) ((c + 0.5) * s));
                out[r * w + c] = (byte) frame.y(sx, sy);
            }
        }
        int at = w * h;
        for (int r = 0; r < h; r += 2)
            for (int c = 0; c < w; c += 2) { // NV21 chroma interleave: VU VU
                // Each chroma sample is taken at the centre of its 2x2 output block.
                int sx = Math.min(W - 1, x0 + (int) ((c + 1) * s));
                int sy = Math.min(H - 1, y0 + (int) ((r + 1) * s));
                out[at++] = (byte) frame.v(sx, sy);
                out[at++] = (byte) frame.u(sx, sy);
            }
        // The box recorded is the clipped integer box, not the one requested.
        return new Crop(id, new int[]{x0, y0, x1, y1}, w, h, out);
    }

    /** Copies a w*h window at (x0, y0) out of camera planes as NV21; chroma past a plane's end is neutral. */
    static byte[] nv21(ByteBuffer yb, int yRow, int yPix, ByteBuffer ub, ByteBuffer vb, int uvRow, int uvPix,
                       int x0, int y0, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        ByteBuffer y = yb.duplicate();
        for (int r = 0; r < h; r++) {
            int at = (y0 + r) * yRow + x0 * yPix;
            // When the pixel stride is 1, a row is copied in bulk. Otherwise bytes are read by
            // absolute index.
            if (yPix == 1) {
                ((Buffer) y).position(at);
                y.get(out, r * w, w);
            } else {
                for (int c = 0; c < w; c++) out[r * w + c] = yb.get(at + c * yPix);
            }
        }
        int o = w * h;
        int ul = ub.limit(), vl = vb.limit();
        for (int r = 0; r < h / 2; r++) {
            // Chroma row and column come from y0 / 2 and x0 / 2, so an odd origin rounds down to
            // the enclosing block.
            int row = (y0 / 2 + r) * uvRow;
            for (int c = 0; c < w / 2; c++) {
                int k = row + (x0 / 2 + c) * uvPix;
                out[o++] = k < vl ? vb.get(k) : (byte) 128;
                out[o++] = k < ul ? ub.get(k) : (byte) 128;
            }
        }
        return out;
    }

    static final class Crop {
        final Object id;
        final int[] box;
        final int w, h;
        final byte[] nv21;

        Crop(Object id, int[] box, int w, int h, byte[] nv21) {
            this.id = id;
            this.box = box;
            this.w = w;
            this.h = h;
            this.nv21 = nv21;
        }
    }

    /** A box padded by 15% on the sides and bottom and 20% on top. */
    static double[] around(double[] b) {
        double w = b[2] - b[0], h = b[3] - b[1];
        // Box 0,0,100,200 becomes -15,-40,115,230.
        return new double[]{b[0] - w * .15, b[1] - h * .20, b[2] + w * .15, b[3] + h * .15};
    }

    /**
     * Merges windows whose union is no larger than {@code factor} times their
     * summed areas; the union takes the first one's place. Result is sorted by priority.
     */
    static List<Want> merge(List<Want> input, double factor) {
        List<Want> w = new ArrayList<>(input);
        // A factor of 0 or less merges nothing and only sorts.
        boolean some = factor > 0;
        while (some) {
            some = false;
            outer:
            for (int i = 0; i < w.size(); i++)
                for (int j = i + 1; j < w.size(); j++) {
                    double[] a = w.get(i).b, c = w.get(j).b;
                    double[] u = {Math.min(a[0], c[0]), Math.min(a[1], c[1]),
                            Math.max(a[2], c[2]), Math.max(a[3], c[3])};
                    double areaU = (u[2] - u[0]) * (u[3] - u[1]);
                    double areaAB = (a[2] - a[0]) * (a[3] - a[1]) + (c[2] - c[0]) * (c[3] - c[1]);
                    // Two 10x10 boxes that touch side by side have a union of 200, equal to their
                    // summed area, so they merge at factor 1.
                    if (areaU <= areaAB * factor) {
                        Want wa = w.get(i), wc = w.get(j);
                        // The merged window keeps the first non-null id, the larger playerH and
                        // the lower prio.
                        w.set(i, new Want(u, wa.id != null ? wa.id : wc.id,
                                Math.max(wa.playerH, wc.playerH), Math.min(wa.prio, wc.prio)));
                        w.remove(j);
                        some = true;
                        // The scan restarts after each merge, because indices shifted and the
                        // union may now merge with earlier windows.
                        break outer;
                    }
                }
        }
        // lowest prio value first
        w.sort((p, q) -> Integer.compare(p.prio, q.prio));
        return w;
    }

    // --- wire ---

    /** Head length (4 bytes, big-endian), the head, then the JPEGs concatenated. */
    static byte[] pack(byte[] head, List<byte[]> jpegs) {
        int n = 4 + head.length;
        for (byte[] j : jpegs) n += j.length;
        byte[] out = new byte[n];
        // Only the head's length is written. The JPEGs follow with no lengths or separators.
        out[0] = (byte) (head.length >>> 24);
        out[1] = (byte) (head.length >>> 16);
        out[2] = (byte) (head.length >>> 8);
        out[3] = (byte) head.length;
        System.arraycopy(head, 0, out, 4, head.length);
        int at = 4 + head.length;
        for (byte[] j : jpegs) {
            System.arraycopy(j, 0, out, at, j.length);
            at += j.length;
        }
        return out;
    }

    /** True when any rect in {@code cover} contains the box's centre. */
    static boolean covered(double[] box, List<double[]> cover) {
        if (cover == null) return false;
        // Only the box's centre is tested, and rect edges count as inside. A null cover covers
        // nothing.
        double mx = (box[0] + box[2]) / 2, my = (box[1] + box[3]) / 2;
        for (double[] c : cover)
            if (c[0] <= mx && mx <= c[2] && c[1] <= my && my <= c[3]) return true;
        return false;
    }
}
