/*
 * Downscales a luma plane and two chroma planes, each passed as a ByteBuffer with row and pixel
 * strides, into the byte grids y, u and v. The constructor picks one reduction factor from the
 * source size and maxDim, either a whole number or 1.5, and sizes the grids from it. fillLuma
 * averages blocks of source pixels, or uses a 2:1 weighted window at 1.5, while fillChroma takes
 * single samples without averaging. Scratch row arrays are instance fields that grow when needed
 * and are reused on every later fill call.
 */
package se.jalnelia.bolltest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Downscaled YUV grid built from image planes. */
final class YuvGrid {
    final int width;
    final int height;
    final int chromaWidth;
    final int chromaHeight;
    final byte[] y;
    final byte[] u;
    final byte[] v;
    /**
     * Source pixels per grid pixel along each axis: 1.5 or a whole number of at least 1.
     */
    final double factor;

    /**
     * 0 selects the 1.5 paths; otherwise equals factor and is the block edge in source pixels.
     */
    private final int k;
    final int sourceWidth;
    final int sourceHeight;
    /**
     * One running sum per grid column, added up over the k source rows of the current output row.
     */
    private final int[] acc;
    private byte[] row;
    private byte[] row2;
    private byte[] chromaRow;

    YuvGrid(int sourceWidth, int sourceHeight, int maxDim) {
        if (sourceWidth < 2 || sourceHeight < 2 || maxDim < 2) {
            throw new IllegalArgumentException("Invalid grid dimensions");
        }
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        factor = factorFor(sourceWidth, sourceHeight, maxDim);
        // Example: 1920x1080 with maxDim 1280 gives factor 1.5, k 0, a 1280x720 grid and 640x360
        // chroma.
        k = factor == 1.5 ? 0 : (int) factor;
        // Integer division drops leftover source pixels at the right and bottom, e.g. 641 wide
        // with k 2 gives 320.
        width = k == 0 ? sourceWidth * 2 / 3 : sourceWidth / k;
        height = k == 0 ? sourceHeight * 2 / 3 : sourceHeight / k;
        // Math.max keeps at least one chroma sample per axis when the luma grid is one pixel wide.
        chromaWidth = Math.max(1, width / 2);
        chromaHeight = Math.max(1, height / 2);
        y = new byte[width * height];
        u = new byte[chromaWidth * chromaHeight];
        v = new byte[chromaWidth * chromaHeight];
        acc = new int[width];
    }

    /**
     * whole is the ceiling of longEdge/maxDim, so the grid's long edge never exceeds maxDim. 1.5
     * replaces 2 only if it still fits and both edges divide by 3, so 3-to-2 windows tile exactly.
     * Example: 640x480 with maxDim 320 gives whole 959/320 = 2, but 1280 > 960, so the factor
     * stays 2.
     */
    static double factorFor(int sourceWidth, int sourceHeight, int maxDim) {
        int longEdge = Math.max(sourceWidth, sourceHeight);
        int whole = Math.max(1, (longEdge + maxDim - 1) / maxDim);
        if (whole == 2 && longEdge * 2 <= maxDim * 3
                && sourceWidth % 3 == 0 && sourceHeight % 3 == 0) {
            return 1.5;
        }
        return whole;
    }

    /** Source-buffer coordinate of a grid coordinate. */
    double toSource(double gridCoordinate) {
        // Maps to the centre of the grid cell, e.g. grid 0 at factor 2 gives 1.0 and grid 1 at
        // factor 1.5 gives 2.25.
        return (gridCoordinate + 0.5) * factor;
    }

    void fillLuma(ByteBuffer plane, int rowStride, int pixelStride) {
        // A row must hold at least the bytes from its first to its last pixel.
        if (pixelStride < 1 || rowStride < (sourceWidth - 1) * pixelStride + 1) {
            throw new IllegalArgumentException("Invalid luma layout");
        }
        // The duplicate's position and limit are independent, so the caller's buffer state is
        // untouched; clear lets reads use absolute offsets from 0 up to capacity.
        ByteBuffer src = plane.duplicate();
        ((Buffer) src).clear();
        if (k == 0) {
            fillLuma15(src, rowStride, pixelStride);
            return;
        }
        // Bytes from the first to the last sampled pixel of a row, e.g. width 320, k 2 and
        // pixelStride 1 give 640.
        final int rowLen = (width * k - 1) * pixelStride + 1;
        if (row == null || row.length < rowLen) {
            row = new byte[rowLen];
        }
        final int area = k * k;
        // Adding half before dividing rounds to nearest; for k 3, area 9 and half 4.
        final int half = area / 2;
        if (pixelStride == 1 && k == 1) {
            for (int gy = 0; gy < height; gy++) {
                ((Buffer) src).position(gy * rowStride);
                src.get(y, gy * width, width);
            }
        } else if (pixelStride == 1 && k == 2) {
            if (row2 == null || row2.length < rowLen) {
                row2 = new byte[rowLen];
            }
            byte[] a = row, b = row2;
            for (int gy = 0; gy < height; gy++) {
                ((Buffer) src).position(gy * 2 * rowStride);
                src.get(a, 0, rowLen);
                ((Buffer) src).position((gy * 2 + 1) * rowStride);
                src.get(b, 0, rowLen);
                int base = gy * width;
                for (int gx = 0, sx = 0; gx < width; gx++, sx += 2) {
                    // Adding 2 before the shift rounds, e.g. 10, 11, 11 and 12 sum to 44, giving
                    // 46 >> 2 = 11.
                    y[base + gx] = (byte) ((
                            (a[sx] & 0xff) + (a[sx + 1] & 0xff)
                            + (b[sx] & 0xff) + (b[sx + 1] & 0xff) + 2) >> 2);
                }
            }
        } else {
            for (int gy = 0; gy < height; gy++) {
                // acc collects k source rows per output row, so it must restart at zero for each
                // one.
                Arrays.fill(acc, 0);
                for (int ky = 0, sy = gy * k; ky < k; ky++, sy++) {
                    ((Buffer) src).position(sy * rowStride);
                    src.get(row, 0, rowLen);
                    // p walks the row buffer; blocks sit side by side, so it never resets within a
                    // row.
                    int p = 0;
                    if (pixelStride == 1) {
                        for (int gx = 0; gx < width; gx++) {
                            int s = 0;
                            for (int kx = 0; kx < k; kx++) {
                                s += row[p++] & 0xff;
                            }
                            acc[gx] += s;
                        }
                    } else {
                        for (int gx = 0; gx < width; gx++) {
                            int s = 0;
                            for (int kx = 0; kx < k; kx++, p += pixelStride) {
                                s += row[p] & 0xff;
                            }
                            acc[gx] += s;
                        }
                    }
                }
                int base = gy * width;
                for (int gx = 0; gx < width; gx++) {
                    y[base + gx] = (byte) ((acc[gx] + half) / area);
                }
            }
        }
    }

    /**
     * Windowed 1.5x luma downscale: source brightness is sampled at
     * 1.5 steps, weighted 2:1 toward the closer column and row.
     */
    private void fillLuma15(ByteBuffer src, int rowStride, int pixelStride) {
        // This equals the whole source row, since width * 3 / 2 gives back sourceWidth when it
        // divides by 3.
        final int rowLen = ((width * 3 / 2) - 1) * pixelStride + 1;
        if (row == null || row.length < rowLen) {
            row = new byte[rowLen];
        }
        if (row2 == null || row2.length < rowLen) {
            row2 = new byte[rowLen];
        }
        if (row3 == null || row3.length < rowLen) {
            row3 = new byte[rowLen];
        }
        // 1.5 is chosen only when both source edges divide by 3, so width and height are even and
        // the column pairs plus the step of 2 in gy cover the whole grid.
        final int pairs = width / 2;
        if (leftSums == null || leftSums.length < pairs * 3) {
            leftSums = new int[pairs * 3];
            rightSums = new int[pairs * 3];
        }
        // Built after the allocations above, so it refers to the current buffers.
        final byte[][] rows = { row, row2, row3 };
        for (int gy = 0; gy + 1 < height; gy += 2) {
            // Each two output rows take three source rows, starting at gy * 3 / 2.
            int sy = gy * 3 / 2;
            for (int ry = 0; ry < 3; ry++) {
                ((Buffer) src).position((sy + ry) * rowStride);
                src.get(rows[ry], 0, rowLen);
                byte[] r = rows[ry];
                for (int q = 0, sx = 0; q < pairs;
                        q++, sx += pixelStride * 3) {
                    int p0 = r[sx] & 0xff;
                    int p1 = r[sx + pixelStride] & 0xff;
                    int p2 = r[sx + pixelStride * 2] & 0xff;
                    // Left output column weights p0 twice and p1 once, the right weights p2 twice;
                    // the middle column p1 feeds both.
                    leftSums[ry * pairs + q] = p0 * 2 + p1;
                    rightSums[ry * pairs + q] = p1 + p2 * 2;
                }
            }
            int base0 = gy * width;
            int base1 = (gy + 1) * width;
            for (int q = 0; q < pairs; q++) {
                int a0 = leftSums[q];
                int a1 = leftSums[pairs + q];
                int a2 = leftSums[pairs * 2 + q];
                int b0 = rightSums[q];
                int b1 = rightSums[pairs + q];
                int b2 = rightSums[pairs * 2 + q];
                // Rows use the same 2:1 weights, so each pixel's weights are 4, 2, 2 and 1, total
                // 9, and adding 4 rounds. Example: all pixels 100 give (600 + 300 + 4) / 9 = 100.
                y[base0 + q * 2] = (byte) ((a0 * 2 + a1 + 4) / 9);
                y[base0 + q * 2 + 1] = (byte) ((b0 * 2 + b1 + 4) / 9);
                y[base1 + q * 2] = (byte) ((a1 + a2 * 2 + 4) / 9);
                y[base1 + q * 2 + 1] = (byte) ((b1 + b2 * 2 + 4) / 9);
            }
        }
    }

    /**
     * Per-row horizontal sums, three blocks of pairs entries, one block per source row.
     */
    private int[] leftSums, rightSums;
    private byte[] row3;

    /**
     * Samples the chroma planes onto a grid of half the luma grid's size.
     */
    void fillChroma(ByteBuffer uPlane, ByteBuffer vPlane, int rowStride,
                    int pixelStride) {
        if (pixelStride < 1 || rowStride < 1) {
            throw new IllegalArgumentException("Invalid chroma layout");
        }
        ByteBuffer us = uPlane.duplicate();
        ByteBuffer vs = vPlane.duplicate();
        ((Buffer) us).clear();
        ((Buffer) vs).clear();
        if (k == 0) {
            // Bytes from the first to the last sampled chroma pixel at 1.5 spacing; cx * 3 / 2
            // maps columns 0, 1, 2 and 3 to 0, 1, 3 and 4.
            int span = (chromaWidth - 1) * 3 / 2 * pixelStride + 1;
            if (chromaRow == null || chromaRow.length < span) {
                chromaRow = new byte[span];
            }
            for (int cy = 0; cy < chromaHeight; cy++) {
                int sy = cy * 3 / 2 * rowStride;
                int base = cy * chromaWidth;
                // Bulk reads only when the span lies within both limits; absolute get reads one
                // sample without moving position.
                boolean whole = sy + span <= us.limit() && sy + span <= vs.limit();
                // Both passes share chromaRow, and each pass copies its samples out before the
                // next read overwrites it.
                for (int pass = 0; pass < 2; pass++) {
                    ByteBuffer b = pass == 0 ? us : vs;
                    byte[] out = pass == 0 ? u : v;
                    if (whole) {
                        ((Buffer) b).position(sy);
                        b.get(chromaRow, 0, span);
                        for (int cx = 0; cx < chromaWidth; cx++) {
                            out[base + cx] = chromaRow[cx * 3 / 2 * pixelStride];
                        }
                    } else {
                        // Row would run past a buffer's limit: read per pixel.
                        for (int cx = 0; cx < chromaWidth; cx++) {
                            out[base + cx] = b.get(sy + cx * 3 / 2 * pixelStride);
                        }
                    }
                }
            }
            return;
        }
        int step = k; // source pixels per chroma pixel
        // One byte past the offset of the last sampled chroma pixel, taken k source pixels apart.
        int span = ((chromaWidth - 1) * step) * pixelStride + 1;
        if (chromaRow == null || chromaRow.length < span) {
            chromaRow = new byte[span];
        }
        for (int cy = 0; cy < chromaHeight; cy++) {
            int sy = cy * step * rowStride;
            int base = cy * chromaWidth;
            boolean whole = sy + span <= us.limit() && sy + span <= vs.limit();
            if (whole) {
                ((Buffer) us).position(sy);
                // u samples are copied out before chromaRow is refilled for v.
                us.get(chromaRow, 0, span);
                for (int cx = 0, p = 0; cx < chromaWidth;
                        cx++, p += step * pixelStride) {
                    u[base + cx] = chromaRow[p];
                }
                ((Buffer) vs).position(sy);
                vs.get(chromaRow, 0, span);
                for (int cx = 0, p = 0; cx < chromaWidth;
                        cx++, p += step * pixelStride) {
                    v[base + cx] = chromaRow[p];
                }
            } else {
                // Row would run past a buffer's limit: read per pixel.
                for (int cx = 0; cx < chromaWidth; cx++) {
                    // Same byte offset in both planes, as both share rowStride and pixelStride.
                    int src = sy + cx * step * pixelStride;
                    u[base + cx] = us.get(src);
                    v[base + cx] = vs.get(src);
                }
            }
        }
    }
}
