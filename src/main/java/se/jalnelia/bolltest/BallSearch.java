package se.jalnelia.bolltest;

/**
 * Local re-acquisition around the constant-acceleration track: scans ball-sized
 * windows in a disc around the predicted position and returns the most
 * ball-like one, gated by a look probability.
 */
final class BallSearch {
    boolean on = false;            // enable full search
    double minLook = 0.85;         // gate for prediction-centred search
    double maxSeconds = 0.5;       // search only shortly after last sight
    double maxRadius = 48.0;       // px around prediction
    int maxWindows = 220;          // window-evaluation budget per frame

    private boolean known;
    private long seenTs, realTs;
    private double x, y, vx, vy, ax, ay, diam = 4, contrast = 30;
    int windows;

    /** Feed every frame's output to follow the track. Predicted outputs are
     *  ignored. */
    void observe(long ts, BallTracker.Output o) {
        // Only real sightings reset the track; predicted outputs would otherwise feed the
        // prediction back into itself.
        if (!o.hasBall || o.predicted) return;
        known = true;
        seenTs = ts;
        // realTs stays at the last real sighting, while seenTs also moves with chained windows, so
        // a chain cannot extend the search indefinitely.
        realTs = ts;
        x = o.x;
        y = o.y;
        vx = o.vx;
        vy = o.vy;
        ax = o.ax;
        ay = o.ay;
        if (o.matched != null) {
            // The smaller box side is used, clamped to at least 2 px.
            diam = Math.max(2, Math.min(o.matched.boxWidth(), o.matched.boxHeight()));
            contrast = o.matched.contrast;
        }
    }

    /** Find the most ball-like window near the prediction; null when lost. */
    MotionDetector.Candidate search(YuvGrid g, BallModel bm, long ts) {
        return search(g, bm, ts, null);
    }

    MotionDetector.Candidate search(YuvGrid g, BallModel bm, long ts, double[][] hints) {
        // Reset first so that every early return reports zero windows evaluated.
        windows = 0;
        if ((!on && !learn) || !known || bm == null) return null;
        boolean light = !on; // learning only: search every other frame with a smaller budget
        // frameNo counts only light calls that reach this point, so every second such call is
        // skipped.
        if (light && (frameNo++ & 1) == 1) return null;
        int cap = light ? learnWindows : maxWindows;
        double dt = (ts - seenTs) / 1e9;
        // dt <= 0 rejects repeated or older timestamps and keeps the velocity division below
        // finite.
        if (dt <= 0 || dt > maxSeconds) return null;
        // With the defaults, a chain ends 0.8 s after the last real sighting.
        if ((ts - realTs) / 1e9 > maxSeconds + chainSeconds) return null; // chain outlived
        double px = x + vx * dt + ax * 0.5 * dt * dt;
        double py = y + vy * dt + ay * 0.5 * dt * dt;
        // Example: diam 4, speed 300 px/s, dt 0.1 s gives 8 + 6 + 4.5 + 6 = 24.5 px. The result
        // never exceeds maxRadius.
        double r = Math.min(maxRadius, diam * 2 + 6 + Math.hypot(vx, vy) * 0.15 * dt + 60 * dt);
        // Recentre on the nearest hint within twice the radius and narrow the
        // search around it.
        if (hints != null) {
            // A hint is {x, y, size}. Hints farther than 2r from the prediction are ignored.
            double bestD = r * 2;
            double[] use = null;
            for (double[] h : hints) {
                double d = Math.hypot(h[0] - px, h[1] - py);
                if (d < bestD) {
                    bestD = d;
                    use = h;
                }
            }
            if (use != null) {
                px = use[0];
                py = use[1];
                // A hint can only shrink the radius, never widen it.
                r = Math.min(r, Math.max(diam * 2 + 6, use[2] * 1.5));
            }
        }
        double side = diam * 1.6 + 6;
        // Grow the step until the number of windows in the disc fits the budget.
        double step = Math.max(1.5, side / 4);
        while ((r / step) * Math.PI * (r / step) > cap) step *= 1.25;
        double best = -1;
        double bx = 0, by = 0;
        for (double yy = py - r; yy <= py + r; yy += step) {
            // Skip centres whose window would reach past the frame edge.
            if (yy < side / 2 || yy > g.height - side / 2) continue;
            for (double xx = px - r; xx <= px + r; xx += step) {
                if (xx < side / 2 || xx > g.width - side / 2) continue;
                if (Math.hypot(xx - px, yy - py) > r) continue;
                windows++;
                int[] cut = BallModel.cut(g, xx + 0.5, yy + 0.5, side);
                double p = bm.prob(BallModel.features(cut, side * g.factor,
                        Math.PI / 4, 1.0, contrast));
                // On ties, strict > keeps the first window in top-to-bottom, left-to-right order.
                if (p > best) {
                    best = p;
                    bx = xx;
                    by = yy;
                }
            }
        }
        if (best < (light ? 0.5 : minLook)) return null;
        // Only a clean window moves the track. The new velocity blends the predicted and measured
        // values half and half, and seenTs moves so the next dt starts here.
        if (best >= chainLook) { // clean window: carry the chain
            double nvx = (bx - x) / dt;
            double nvy = (by - y) / dt;
            vx = (vx + ax * dt) * 0.5 + nvx * 0.5;
            vy = (vy + ay * dt) * 0.5 + nvy * 0.5;
            x = bx;
            y = by;
            seenTs = ts;
        }
        MotionDetector.Candidate c = new MotionDetector.Candidate();
        c.x = bx;
        c.y = by;
        // The box is a diam-sided square and area is that of a disc, π/4·d². For example, diam 5
        // gives half 3.
        int half = (int) Math.round(diam / 2);
        c.left = (int) Math.round(bx) - half;
        c.right = (int) Math.round(bx) + half;
        c.top = (int) Math.round(by) - half;
        c.bottom = (int) Math.round(by) + half;
        c.area = (int) Math.round(diam * (Math.PI / 4) * diam);
        c.fill = Math.PI / 4;
        c.aspect = 1.0;
        c.contrast = contrast;
        c.look = best;
        c.part = true;
        c.searched = true;
        c.attached = true;
        return c;
    }

    /**
     * Until the next observe(), every search returns null.
     */
    void reset() {
        known = false;
    }

    /** Run a light search while not on, for learning. */
    boolean learn = false;
    int learnWindows = 60;   // budget while not actively searching
    private int frameNo;
    double chainLook = 0.9;    // window score that carries the pursuit chain
    double chainSeconds = 0.3; // how long a chain may reach past maxSeconds

}
