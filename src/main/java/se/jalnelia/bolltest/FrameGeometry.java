/*
 * Computes output sizes and row-major 3x3 transforms for frames scaled and turned by quarter
 * turns. matrix reuses dimensions only to reject bad source sizes or rotations, then builds a
 * transform whose third column shifts turned pixels back into the output's area.
 */
package se.jalnelia.bolltest;

/** Coordinate rules for frames and canvas drawing. */
final class FrameGeometry {

    /** Coded dimensions after clamping the long edge and applying rotation. */
    static int[] dimensions(int width, int height, int largestSide, int rotation) {
        if (width <= 0 || height <= 0 || largestSide <= 0
                || (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270))
            throw new IllegalArgumentException("Invalid image dimensions or rotation");
        // Scale is capped at 1, so images are only shrunk: 4000x3000 with largestSide 1000 gives
        // 0.25, so 1000x750, or {750, 1000} at 90.
        double scale = Math.min(1.0, (double) largestSide / Math.max(width, height));
        // 4000x1 at scale 0.25 would round to a zero height, so each side is kept at least 1.
        int scaledWidth = Math.max(1, (int) Math.round(width * scale));
        int scaledHeight = Math.max(1, (int) Math.round(height * scale));
        return rotation == 90 || rotation == 270
                ? new int[]{scaledHeight, scaledWidth}
                : new int[]{scaledWidth, scaledHeight};
    }

    /** Row-major 3x3 matrix mapping source pixels to the output; rotation happens before scaling. */
    static float[] matrix(int sourceWidth, int sourceHeight,
                          int destinationWidth, int destinationHeight, int rotation) {
        // The result is discarded; passing the longer side keeps scale at 1, so only the checks
        // matter.
        dimensions(sourceWidth, sourceHeight,
                Math.max(sourceWidth, sourceHeight), rotation);
        if (destinationWidth <= 0 || destinationHeight <= 0)
            throw new IllegalArgumentException("Invalid output dimensions");
        // For quarter turns the source height spans the output width, and the source width spans
        // the output height.
        float scaleX = (float) destinationWidth / (rotation == 90 || rotation == 270 ? sourceHeight : sourceWidth);
        float scaleY = (float) destinationHeight / (rotation == 90 || rotation == 270 ? sourceWidth : sourceHeight);
        switch (rotation) {
            case 0: return new float[]{scaleX, 0, 0, 0, scaleY, 0, 0, 0, 1};
            // A source pixel's y goes to a mirrored x, destinationWidth minus scaleX times y, so
            // x' runs from destinationWidth down to 0.
            case 90: return new float[]{0, -scaleX, destinationWidth, scaleY, 0, 0, 0, 0, 1};
            case 180: return new float[]{-scaleX, 0, destinationWidth, 0, -scaleY, destinationHeight, 0, 0, 1};
            default: return new float[]{0, scaleX, 0, -scaleY, 0, destinationHeight, 0, 0, 1};
        }
    }
}
