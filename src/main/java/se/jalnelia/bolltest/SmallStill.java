/*
 * Builds a small ARGB image from strided YUV planes by nearest-neighbour sampling, rotating by 90,
 * 180 or 270 degrees and converting with full-range BT.601 coefficients.
 */
package se.jalnelia.bolltest;

import java.nio.ByteBuffer;

/**
 * Skalar ner och roterar en YUV-bild till en liten ARGB-bild.
 */
final class SmallStill {
    final int width, height;
    /** ARGB-pixlar, rad för rad. */
    final int[] argb;

    private SmallStill(int w, int h, int[] argb) {
        this.width = w;
        this.height = h;
        this.argb = argb;
    }

    static SmallStill make(ByteBuffer y, int yRow, int yPix,
                           ByteBuffer u, ByteBuffer v, int uvRow, int uvPix,
                           int w, int h, int rotation, int maxSide) {
        // Never enlarges: 1920x1080 with maxSide 320 gives s = 1/6, sw 320, sh 180.
        double s = Math.min(1.0, (double) maxSide / Math.max(w, h));
        int sw = Math.max(1, (int) Math.round(w * s));
        int sh = Math.max(1, (int) Math.round(h * s));
        // -90 becomes 270; angles other than 90, 180 and 270 leave the image unrotated.
        int r = ((rotation % 360) + 360) % 360;
        boolean turned = r == 90 || r == 270;
        int ow = turned ? sh : sw, oh = turned ? sw : sh;
        int[] out = new int[ow * oh];
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int qx, qy;   // Punkt i den skalade, oroterade bilden
                if (r == 90) { qx = oy; qy = sh - 1 - ox; }
                else if (r == 180) { qx = sw - 1 - ox; qy = sh - 1 - oy; }
                else if (r == 270) { qx = sw - 1 - oy; qy = ox; }
                else { qx = ox; qy = oy; }
                // Samples at the scaled pixel's centre: qx 0 with s 1/6 reads source column 3; min
                // keeps rounding inside the image.
                int px = Math.min(w - 1, (int) ((qx + 0.5) / s));
                int py = Math.min(h - 1, (int) ((qy + 0.5) / s));
                double Y = y.get(py * yRow + px * yPix) & 0xff;
                // BT.601 full range.
                int k = (py / 2) * uvRow + (px / 2) * uvPix;
                double U = (u.get(k) & 0xff) - 128, V = (v.get(k) & 0xff) - 128;
                int R = clamp(Y + 1.402 * V);
                int G = clamp(Y - 0.344136 * U - 0.714136 * V);
                int B = clamp(Y + 1.772 * U);
                out[oy * ow + ox] = 0xff000000 | (R << 16) | (G << 8) | B;
            }
        }
        return new SmallStill(ow, oh, out);
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) Math.round(v));
    }
}
