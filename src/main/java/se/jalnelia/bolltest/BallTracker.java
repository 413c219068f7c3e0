/*
 * Tracks moving blobs with per-axis constant-acceleration Kalman filters and picks at most one
 * track per frame as the ball. Each call to update predicts every track to the new timestamp. It
 * then gates candidates and assigns them greedily, updates matched tracks, drops stale or
 * out-of-bounds tracks, starts tracks from leftover candidates, and chooses the ball using hint
 * circles, ball-likeness scores and a handover rule. The track list, the current ball, the last
 * ball position and size, and the off-hint counter carry over between calls. reset clears tracks
 * and timing but keeps the last ball position, nextId and offHintFrames.
 */
package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BallTracker {

    /**
     * Default threshold on ballScore that lets an unfollowed track become the ball; a followed
     * ball's matched candidate has its score raised to at least this.
     */
    static final double MARK_SCORE = 0.5;

    /**
     * White-jerk spectral density q passed to Axis.predict; larger values let velocity and
     * acceleration change faster between frames.
     */
    double jerkDensity = 2.0e5;
    double initialVelocitySigma = 1500;
    double initialAccelerationSigma = 1500;
    double measurementSigmaMin = 0.7;
    double measurementSigmaPerDiameter = 0.10;
    /**
     * Limit on the squared normalised distance summed over both axes; it is also used to size the
     * next-frame gate radius in Output.
     */
    double gateChi2 = 13.8;
    /**
     * Pairs closer than this many pixels pass the gate even when they fail the chi-square test.
     */
    double minGatePx = 3.0;
    double maxGatePx = 120.0;
    /**
     * Total matches, counting the creating candidate, before a track is confirmed.
     */
    int confirmHits = 3;
    int tentativeMaxMisses = 1;
    /**
     * Confirmed tracks unseen for longer than this are removed; the ball stops being reported
     * after the shorter maxBallCoastSeconds.
     */
    double maxCoastSeconds = 0.40;
    double maxBallCoastSeconds = 0.20;
    /**
     * Handover reach in last-ball diameters is handoverDiameters plus handoverDiametersPerSecond
     * times the seconds since the ball was last seen.
     */
    double handoverDiameters = 4.0;
    double handoverDiametersPerSecond = 60.0;
    double handoverMinSpeedFraction = 0.15;
    int maxTracks = 24;
    double boundsMargin = 20.0;
    /**
     * Speed threshold as a fraction of frame width per second; it only counts toward fastUpdates
     * once setBounds has given a real width.
     */
    double minBallSpeedFraction = 0.30;
    int minFastUpdates = 3;
    /**
     * History length kept per track, capped at the 16 slots each Track holds.
     */
    int scoreWindow = 15;
    double scoreWindowSeconds = 0.50;
    double markScore = MARK_SCORE;

    private final List<Track> tracks = new ArrayList<>();
    private int nextId = 1;
    private Track ball;
    /**
     * Each row is {x, y, radius}; a track is near a hint when its position lies inside any such
     * circle.
     */
    private double[][] hints;
    /**
     * Stays at MAX_VALUE until setBounds is called, so the right and bottom bounds checks never
     * remove a track before then.
     */
    private int width = Integer.MAX_VALUE;
    private int height = Integer.MAX_VALUE;
    /**
     * MIN_VALUE marks that no frame has been seen yet, so the first frame leaves lastGapNs
     * unchanged.
     */
    private long lastTs = Long.MIN_VALUE;

    private long lastGapNs = 0;

    /**
     * NaN means no ball has been recorded yet, which disables handover from a lost ball.
     */
    private double lastBallX = Double.NaN, lastBallY, lastBallDiam = 4.0;

    private long lastBallTs;

    /**
     * Consecutive frames in which the matched ball is off every hint while another eligible track
     * is on one.
     */
    private int offHintFrames;

    /**
     * Read once per appearance call: indices 0 and 1 are the target u and v, and 2 and 3 are their
     * spreads, each floored at 4.
     */
    volatile double[] ballLook;

    void setHints(double[][] h) {
        hints = h;
    }

    private boolean nearHint(Track t) {
        if (hints == null) return false;
        for (double[] h : hints)
            if (Math.hypot(t.x.p - h[0], t.y.p - h[1]) <= h[2]) return true;
        return false;
    }

    /**
     * Returns the tuning values in a fixed insertion order for reporting; changing it has no
     * effect on tracking.
     */
    Map<String, Object> settings() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("model", "per-axis Kalman, constant acceleration, white jerk");
        m.put("jerk_density_px2_s5", jerkDensity);
        m.put("initial_velocity_sigma_px_s", initialVelocitySigma);
        m.put("initial_acceleration_sigma_px_s2", initialAccelerationSigma);
        m.put("gate_chi2", gateChi2);
        m.put("gate_px_min", minGatePx);
        m.put("gate_px_max", maxGatePx);
        m.put("confirm_hits", confirmHits);
        m.put("max_coast_s", maxCoastSeconds);
        m.put("max_tracks", maxTracks);
        m.put("min_ball_speed_fraction_of_width_per_s", minBallSpeedFraction);
        m.put("min_fast_updates", minFastUpdates);
        m.put("ball_score", "smooth arc x speed x acceleration x steady size, in ball diameters");
        m.put("ball_score_window", scoreWindow);
        m.put("ball_score_mark", markScore);
        return m;
    }

    void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void reset() {
        tracks.clear();
        ball = null;
        lastTs = Long.MIN_VALUE;
        lastGapNs = 0;
    }

    Output update(long timestampNs, List<MotionDetector.Candidate> candidates) {
        // Only a strictly later timestamp updates the gap, so repeated or backward timestamps keep
        // the previous gap for the next-position forecast.
        if (lastTs != Long.MIN_VALUE && timestampNs > lastTs)
            lastGapNs = timestampNs - lastTs;
        lastTs = timestampNs;

        for (Track t : tracks) t.predictTo(timestampNs, jerkDensity);

        // Each entry is {trackIndex, candidateIndex, normalisedDistance², confirmedFlag}.
        ArrayList<double[]> pairs = new ArrayList<>();
        for (int ti = 0; ti < tracks.size(); ti++) {
            Track t = tracks.get(ti);
            for (int ci = 0; ci < candidates.size(); ci++) {
                MotionDetector.Candidate c = candidates.get(ci);
                double r2 = measurementVariance(c);
                // Innovation variance per axis is the predicted position variance plus the
                // candidate's measurement variance; cross terms are ignored.
                double sx = t.x.P[0][0] + r2, sy = t.y.P[0][0] + r2;
                double dx = c.x - t.x.p, dy = c.y - t.y.p;
                double d2 = dx * dx / sx + dy * dy / sy;
                double dist = Math.hypot(dx, dy);
                if (dist > maxGatePx) continue;
                // Example: d2 = 20 fails 13.8, but a pixel distance of 2.5 is within minGatePx, so
                // the pair is still kept.
                if (d2 > gateChi2 && dist > minGatePx) continue;
                pairs.add(new double[]{ti, ci, d2, t.confirmed ? 1 : 0});
            }
        }
        // Confirmed tracks get first pick; within each group the smallest normalised distance
        // wins, and the greedy pass below takes each track and candidate at most once.
        pairs.sort((a, b) -> a[3] != b[3] ? Double.compare(b[3], a[3])
                : Double.compare(a[2], b[2]));

        boolean[] trackUsed = new boolean[tracks.size()];
        boolean[] candUsed = new boolean[candidates.size()];
        for (double[] pair : pairs) {
            int ti = (int) pair[0], ci = (int) pair[1];
            if (trackUsed[ti] || candUsed[ci]) continue;
            candUsed[ci] = true;
            trackUsed[ti] = true;
            Track t = tracks.get(ti);
            MotionDetector.Candidate c = candidates.get(ci);
            double r2 = measurementVariance(c);
            t.x.update(c.x, r2);
            t.y.update(c.y, r2);
            t.hits++;
            t.misses = 0;
            t.released = false;
            t.lastSeenTs = timestampNs;
            t.matched = c;
            t.remember(timestampNs, c, scoreWindow);
            t.ballScore = ballLikeness(t, timestampNs);
            c.ballScore = t.ballScore;
            int bw = c.boxWidth(), bh = c.boxHeight();
            double speed = Math.hypot(t.x.v, t.y.v);
            // Marks motion blur: the box is at least 1.5 times longer on one side, the speed
            // exceeds 20% of the width (capped at 4096) per second, and the long side lies along
            // the dominant velocity axis.
            c.blurAlong = Math.max(bw, bh) >= Math.min(bw, bh) * 1.5 && speed > Math.min(width, 4096) * 0.20 && (bw > bh ? Math.abs(t.x.v) >= Math.abs(t.y.v) : Math.abs(t.y.v) >= Math.abs(t.x.v));
            // Confirmation is sticky, and fastUpdates counts only confirmed matches at or above
            // minBallSpeed.
            if (t.hits >= confirmHits) {
                t.confirmed = true;
                if (Math.hypot(t.x.v, t.y.v) >= minBallSpeed()) t.fastUpdates++;
            }
        }

        for (int ti = 0; ti < tracks.size(); ti++) {
            if (trackUsed[ti]) continue;
            Track t = tracks.get(ti);
            t.misses++;
            t.matched = null;
        }

        // Tentative tracks die after more than tentativeMaxMisses misses and confirmed ones after
        // coasting past maxCoastSeconds. Any track whose predicted position leaves the frame plus
        // the margin is also removed.
        tracks.removeIf(t ->
                (!t.confirmed && t.misses > tentativeMaxMisses)
                        || (t.confirmed && (timestampNs - t.lastSeenTs) / 1e9 > maxCoastSeconds)
                        || t.x.p < -boundsMargin || t.y.p < -boundsMargin
                        || t.x.p > width + boundsMargin || t.y.p > height + boundsMargin);
        // Drops the ball reference if its track was removed, so the selection below never reuses a
        // dead track.
        if (ball != null && !tracks.contains(ball)) ball = null;


        // Unmatched candidates start new tracks only while the count is below maxTracks; any
        // further candidates are ignored this frame.
        for (int ci = 0; ci < candidates.size() && tracks.size() < maxTracks; ci++) {
            if (candUsed[ci]) continue;
            MotionDetector.Candidate c = candidates.get(ci);
            Track t = new Track(nextId++, timestampNs);
            double r2 = measurementVariance(c);
            t.x.init(c.x, r2, initialVelocitySigma, initialAccelerationSigma);
            t.y.init(c.y, r2, initialVelocitySigma, initialAccelerationSigma);
            t.matched = c;
            t.remember(timestampNs, c, scoreWindow);
            // New tracks have too little history for ballLikeness, so their candidate is scored 0.
            c.ballScore = 0;
            tracks.add(t);
        }

        Track best = null;
        double bestQ = Double.NEGATIVE_INFINITY;
        int confirmed = 0;
        boolean anyNear = false;
        // A recently matched, non-attached track with at least two hits inside a hint circle can
        // switch selection into hint mode.
        for (Track t : tracks)
            if (t.misses == 0 && t.hits >= 2 && !t.mostlyAttached() && nearHint(t)) anyNear = true;
        boolean ballOff = ball != null && ball.misses == 0 && !nearHint(ball);
        offHintFrames = (anyNear && ballOff) ? offHintFrames + 1 : 0;
        // Hint mode is cancelled while the current ball is matched, unless it has been off-hint
        // for 3 frames in a row. Example: offHintFrames reaches 3 on the third such frame, and
        // only then does anyNear stay true.
        if (ball != null && ball.misses == 0 && (!ballOff || offHintFrames < 3)) anyNear = false;
        for (Track t : tracks) {
            if (anyNear) {
                if (t.misses == 0 && t.hits >= 2 && !t.mostlyAttached() && nearHint(t)) {
                    // In hint mode only near-hint tracks compete, and the flat +30 keeps their
                    // scores above the normal-mode scale.
                    double q = Math.min(t.hits, 50) + t.ballScore * 20 + (t == ball ? 10 : 0) + 30;
                    if (q > bestQ) {
                        bestQ = q;
                        best = t;
                    }
                }
                if (t.confirmed) confirmed++;
                continue;
            }
            // Outside hint mode a track must be confirmed or already followed to be counted or
            // chosen.
            if (!t.confirmed && !t.followed) continue;
            if (t.confirmed) confirmed++;
            // While hints exist and the ball is missing or unmatched, only tracks inside a hint
            // may take over.
            if (hints != null && t != ball && (ball == null || ball.misses > 0) && !nearHint(t)) continue;
            if (t.released && t.misses > 0) continue;
            // Unfollowed tracks need enough fast updates or a ballScore at the mark, and a
            // low-scoring one that is mostly attached is skipped.
            if (!t.followed && t.fastUpdates < minFastUpdates && t.ballScore < markScore) continue;
            if (!t.followed && t.ballScore < markScore && t.mostlyAttached()) continue;
            // The hit count is capped at 50, so history cannot outweigh more than 2.5 points of
            // ballScore; each miss costs 3 and the current ball gets +10.
            double q = Math.min(t.hits, 50) - t.misses * 3 + t.ballScore * 20;
            if (t == ball) q += 10;
            if (q > bestQ) {
                bestQ = q;
                best = t;
            }
        }

        if (anyNear && best != null) {
            best.followed = true;
            // Releasing the old ball makes it ineligible while it keeps missing.
            if (ball != null && ball != best) ball.released = true;
        }

        // Handover runs when the ball is coasting, or is gone but was seen less than 0.6 s ago.
        if (!anyNear && (ball != null && ball.misses > 0
                || ball == null && !Double.isNaN(lastBallX) && (timestampNs - lastBallTs) / 1e9 < 0.6)) {
            Track take = null;
            double takeDist = Double.MAX_VALUE;
            for (Track t : tracks) {
                if (t == ball) continue;
                if (t.misses > 0 || t.hits < 2 || t.hn < 2) continue;
                // The candidate's oldest history entry must be no more than 30 ms before the last
                // ball sighting, so the track appeared around or after the loss.
                if (t.ht[0] < lastBallTs - 30_000_000L) continue;
                int att = 0;
                for (int i = 0; i < t.hn; i++) if (t.hatt[i]) att++;
                // Rejects tracks attached in more than half their history or in their latest
                // sample.
                if (att * 2 > t.hn || t.hatt[t.hn - 1]) continue;
                if (Math.hypot(t.x.v, t.y.v) < handoverMinSpeedFraction * Math.min(width, 4096)) continue;
                double dtS = Math.max(0, (t.ht[0] - lastBallTs) / 1e9);
                // Example: lastBallDiam 6 and dtS 0.1 give reach 6 × (4 + 60 × 0.1) = 60 px from
                // the last ball position to the track's first sample.
                double reach = lastBallDiam * (handoverDiameters + handoverDiametersPerSecond * dtS);
                double d = Math.hypot(t.hx[0] - lastBallX, t.hy[0] - lastBallY);
                double size = t.hd[t.hn - 1];
                double longSide = Math.max(t.hw[t.hn - 1], t.hh[t.hn - 1]);
                // Example: with lastBallDiam 6, the short side must be between 1.4 and 14 px and
                // the long side at most 21 px.
                boolean ballSized = size <= lastBallDiam * 2 + 2 && size >= lastBallDiam * 0.4 - 1
                        && longSide <= lastBallDiam * 3 + 3;
                if (d <= reach && ballSized && d < takeDist) {
                    take = t;
                    takeDist = d;
                }
            }
            if (take != null) {
                if (ball != null && ball != take) ball.released = true;
                best = take;
                best.followed = true;
            }
        }
        // A coasting choice is dropped once it has been unseen longer than maxBallCoastSeconds.
        if (best != null && best.misses > 0 && (timestampNs - best.lastSeenTs) / 1e9 > maxBallCoastSeconds)
            best = null;
        ball = best;
        // Last-ball memory is refreshed only on matched frames; the diameter is the short box
        // side, floored at 1.5.
        if (ball != null && ball.misses == 0 && ball.hn > 0) {
            lastBallX = ball.x.p;
            lastBallY = ball.y.p;
            lastBallTs = timestampNs;
            lastBallDiam = Math.max(1.5, ball.hd[ball.hn - 1]);
            if (ball.followed && ball.matched != null) {
                ball.matched.ballScore = Math.max(ball.matched.ballScore, markScore);
            }
        }

        Output out = new Output();
        out.tracks = tracks.size();
        out.confirmedTracks = confirmed;
        if (ball == null) return out;
        out.hasBall = true;
        out.trackId = ball.id;
        out.hits = ball.hits;
        out.misses = ball.misses;
        out.predicted = ball.misses > 0;
        out.followed = ball.followed;
        out.coastSeconds = (timestampNs - ball.lastSeenTs) / 1e9;
        out.matched = ball.matched;
        out.x = ball.x.p;
        out.y = ball.y.p;
        out.vx = ball.x.v;
        out.vy = ball.y.v;
        out.ax = ball.x.a;
        out.ay = ball.y.a;

        // Forecasts one frame ahead using the last gap, or 0.02 s before a gap is known, on copies
        // so the track's own filter is untouched.
        double dt = lastGapNs > 0 ? lastGapNs / 1e9 : 0.02;
        Axis nx = ball.x.copy(), ny = ball.y.copy();
        nx.predict(dt, jerkDensity);
        ny.predict(dt, jerkDensity);
        out.nextDtSeconds = dt;
        out.nextX = nx.p;
        out.nextY = ny.p;
        double r2 = measurementSigmaMin * measurementSigmaMin;
        // Gate radius uses the larger positional variance plus the floor measurement variance,
        // clamped to the gate pixel limits.
        double radius = Math.sqrt(gateChi2 * Math.max(nx.P[0][0], ny.P[0][0]) + r2);
        out.nextGateRadius = Math.min(maxGatePx, Math.max(minGatePx, radius));
        return out;
    }

    /**
     * Per-frame result; when hasBall is false only the track counts are filled.
     */
    static final class Output {
        boolean hasBall, predicted, followed;
        int trackId, hits, misses, tracks, confirmedTracks;
        double x, y, vx, vy, ax, ay, coastSeconds;
        double nextDtSeconds, nextX, nextY, nextGateRadius;
        MotionDetector.Candidate matched;
    }


    /**
     * Scores how ball-like a track is, from 0 to 1, using history within scoreWindowSeconds, and
     * needs at least 12 samples. Because history times rise, the recent samples are the last n. It
     * fits x and y as quadratics in time relative to now via normal equations, so coefficient 1 is
     * the current velocity and coefficient 2 is half the acceleration.
     */
    double ballLikeness(Track t, long nowNs) {
        int n = 0;
        for (int i = 0; i < t.hn; i++)
            if ((nowNs - t.ht[i]) / 1e9 <= scoreWindowSeconds) n++;
        if (n < 12) return 0;
        double[][] A = new double[3][3];
        double[] bx = new double[3], by = new double[3];
        int first = t.hn - n;
        for (int i = first; i < t.hn; i++) {
            double s = (t.ht[i] - nowNs) / 1e9;
            double[] f = {1, s, s * s};
            for (int r = 0; r < 3; r++) {
                for (int k = 0; k < 3; k++) A[r][k] += f[r] * f[k];
                bx[r] += f[r] * t.hx[i];
                by[r] += f[r] * t.hy[i];
            }
        }
        double[] cx = solve3(A, bx), cy = solve3(A, by);
        if (cx == null || cy == null) return 0;
        double res = 0;
        for (int i = first; i < t.hn; i++) {
            double s = (t.ht[i] - nowNs) / 1e9;
            double ex = cx[0] + cx[1] * s + cx[2] * s * s - t.hx[i];
            double ey = cy[0] + cy[1] * s + cy[2] * s * s - t.hy[i];
            res += ex * ex + ey * ey;
        }
        // Residual RMS of the quadratic fit in pixels, used for smoothness and for the uncertainty
        // of the bend.
        double rms = Math.sqrt(res / n);
        double sl = 0, st = 0, stt = 0, stl = 0;
        for (int i = first; i < t.hn; i++) {
            double s = (t.ht[i] - nowNs) / 1e9, l = Math.log(Math.max(1, t.hd[i]));
            sl += l;
            st += s;
            stt += s * s;
            stl += s * l;
        }
        double den = n * stt - st * st;
        // Least-squares slope of log diameter over time, which is the relative growth rate per
        // second; it is 0 when the times are all equal.
        double grow = den > 1e-12 ? (n * stl - st * sl) / den : 0;
        double l0 = (sl - grow * st) / n, spread = 0;
        for (int i = first; i < t.hn; i++) {
            double s = (t.ht[i] - nowNs) / 1e9;
            double e = Math.log(Math.max(1, t.hd[i])) - (l0 + grow * s);
            spread += e * e;
        }
        double diam = Math.max(1.0, Math.exp(l0));
        double sizeCv = Math.sqrt(spread / n);
        double sigma = Math.max(measurementSigmaMin, diam * 0.15);
        // Equals 1 when the residual is at most the expected noise sigma and 0 at three sigma.
        double smooth = clamp01(1 - (rms / sigma - 1) / 2);
        // Combines image-plane speed and scaled growth into diameters per second: 0 at 3 and 1 at
        // 10 or more.
        double speedScore = clamp01((Math.hypot(Math.hypot(cx[1], cy[1]) / diam,
                Math.min(width, 4096) * (0.66 * grow) / diam) - 3) / 7);
        double accel = Math.hypot(cx[2], cy[2]) * 2 / diam;
        // The (2,2) entry of the inverse normal matrix, taken as cofactor over determinant, scales
        // the variance of the quadratic coefficient.
        double inv22 = (A[0][0] * A[1][1] - A[0][1] * A[1][0]) / det3(A);
        double bendSe = rms / Math.sqrt(2) * 2 * Math.sqrt(Math.max(inv22, 0)) / diam;
        double bendZ = accel / Math.max(bendSe, 1e-9);
        // Up to 120 diameters/s², full credit needs a bend at least 4 standard errors from zero
        // and an acceleration of at least 25. Above 120 the score falls linearly to 0 at 240.
        double accelScore = accel <= 120
                ? clamp01((bendZ - 2) / 2) * clamp01((accel - 15) / 10)
                : clamp01(1 - (accel - 120) / 120);
        // Equals 1 for a log-size spread of at most 0.25 and 0 at 0.60 or more.
        double sizeScore = clamp01(1 - (sizeCv - 0.25) / 0.35);
        int across = 0;
        double vx = cx[1], vy = cy[1];
        for (int i = first; i < t.hn; i++) {
            double w = t.hw[i], h = t.hh[i];
            // Only clearly elongated boxes, with a side ratio of at least 1.8, are checked; one
            // whose long side runs across the velocity counts against the track.
            if (Math.max(w, h) < Math.min(w, h) * 1.8) continue;
            double along = (w > h) ? Math.abs(vx) : Math.abs(vy);
            if (along < Math.hypot(vx, vy) * 0.5) across++;
        }
        double shapeScore = clamp01(1 - 2.0 * across / n);
        // Since n is at least 12 here, this factor is at least 0.8.
        double lengthScore = Math.min(1.0, n / 15.0);
        return smooth * speedScore * accelScore * sizeScore * shapeScore * lengthScore
                * appearance(t, first);
    }

    /**
     * Multiplies three factors over the same window: an attachment penalty, the mean sizeFit, and
     * colour closeness to ballLook.
     */
    double appearance(Track t, int first) {
        int n = t.hn - first, att = 0, colourN = 0;
        double fit = 0, colour = 0;
        double[] look = ballLook;
        for (int i = first; i < t.hn; i++) {
            if (t.hatt[i]) att++;
            fit += t.hfit[i];
            if (look != null && t.hu[i] >= 0 && t.hv[i] >= 0) {
                double du = (t.hu[i] - look[0]) / Math.max(look[2], 4.0);
                double dv = (t.hv[i] - look[1]) / Math.max(look[3], 4.0);
                colour += Math.exp(-(du * du + dv * dv) / (2.0 * 2.0));
                colourN++;
            }
        }
        // Equals 1 when at most 30% of samples are attached and falls linearly to 0.25 at 70% or
        // more.
        double bodyScore = 1.0 - 0.75 * clamp01(((double) att / Math.max(1, n) - 0.30) / 0.40);
        double sizeScore = fit / Math.max(1, n);
        // Colour counts only when at least 4 samples have non-negative u and v; the Gaussian mean
        // with sigma 2 spread units maps onto 0.35 to 1.
        double colourScore = colourN >= 4 ? 0.35 + 0.65 * (colour / colourN) : 1.0;
        return bodyScore * sizeScore * colourScore;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Solves the 3×3 system by Cramer's rule, returning null when the determinant is nearly zero,
     * such as when all times coincide.
     */
    private static double[] solve3(double[][] m, double[] b) {
        double det = det3(m);
        if (Math.abs(det) < 1e-18) return null;
        double[] out = new double[3];
        for (int c = 0; c < 3; c++) {
            double[][] k = new double[3][3];
            for (int r = 0; r < 3; r++)
                for (int j = 0; j < 3; j++) k[r][j] = (j == c) ? b[r] : m[r][j];
            out[c] = det3(k) / det;
        }
        return out;
    }

    private static double det3(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /**
     * Returns 0 until bounds are set, so every confirmed match counts as fast before then.
     */
    private double minBallSpeed() {
        return width == Integer.MAX_VALUE ? 0 : minBallSpeedFraction * width;
    }

    /**
     * Standard deviation grows with the long box side. Example: a 20×10 box gives max(0.7, 2.0) =
     * 2, so the variance is 4.
     */
    private double measurementVariance(MotionDetector.Candidate c) {
        double diameter = Math.max(c.boxWidth(), c.boxHeight());
        double s = Math.max(measurementSigmaMin, measurementSigmaPerDiameter * diameter);
        return s * s;
    }

    /**
     * One-dimensional state of position, velocity and acceleration, with its 3×3 covariance P.
     */
    static final class Axis {
        double p, v, a;
        final double[][] P = new double[3][3];

        /**
         * Starts at rest with the measurement variance on position and independent prior variances
         * on velocity and acceleration.
         */
        void init(double z, double r2, double velocitySigma, double accelerationSigma) {
            p = z;
            v = 0;
            a = 0;
            for (double[] row : P) Arrays.fill(row, 0);
            P[0][0] = r2;
            P[1][1] = velocitySigma * velocitySigma;
            P[2][2] = accelerationSigma * accelerationSigma;
        }

        Axis copy() {
            Axis c = new Axis();
            c.p = p;
            c.v = v;
            c.a = a;
            for (int i = 0; i < 3; i++) System.arraycopy(P[i], 0, c.P[i], 0, 3);
            return c;
        }

        /**
         * Propagates the state with the constant-acceleration transition F and sets P = F P Fᵀ + q
         * Q, where Q is the white-jerk process noise for interval dt.
         */
        void predict(double dt, double q) {
            double dt2 = dt * dt, dt3 = dt2 * dt, dt4 = dt3 * dt, dt5 = dt4 * dt;
            p += v * dt + a * 0.5 * dt2;
            v += a * dt;
            double[][] F = {{1, dt, 0.5 * dt2}, {0, 1, dt}, {0, 0, 1}};

            double[][] FP = new double[3][3];
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) {
                    double s = 0;
                    for (int k = 0; k < 3; k++) s += F[i][k] * P[k][j];
                    FP[i][j] = s;
                }

            double[][] Q = {
                    {dt5 / 20, dt4 / 8, dt3 / 6},
                    {dt4 / 8, dt3 / 3, dt2 / 2},
                    {dt3 / 6, dt2 / 2, dt}
            };

            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) {
                    double s = 0;
                    for (int k = 0; k < 3; k++) s += FP[i][k] * F[j][k];
                    P[i][j] = s + Q[i][j] * q;
                }
        }

        /**
         * Scalar position measurement: the gain is column 0 of P divided by the innovation
         * variance. Row 0 is copied first because the loop changes P[0][*] before the other rows
         * use it. The final pass averages off-diagonal pairs so P stays symmetric.
         */
        void update(double z, double r2) {
            double s = P[0][0] + r2;
            double k0 = P[0][0] / s, k1 = P[1][0] / s, k2 = P[2][0] / s;
            double innovation = z - p;
            p += k0 * innovation;
            v += k1 * innovation;
            a += k2 * innovation;
            double[] row0 = {P[0][0], P[0][1], P[0][2]};
            for (int j = 0; j < 3; j++) {
                P[0][j] -= row0[j] * k0;
                P[1][j] -= row0[j] * k1;
                P[2][j] -= row0[j] * k2;
            }
            for (int i = 0; i < 3; i++)
                for (int j = i + 1; j < 3; j++) P[i][j] = P[j][i] = (P[i][j] + P[j][i]) * 0.5;
        }
    }

    /**
     * Holds two Axis filters, counters and a short measurement history used for scoring and
     * handover.
     */
    private static final class Track {
        final Axis x = new Axis(), y = new Axis();
        final int id;
        long ts, lastSeenTs;
        /**
         * hits starts at 1 because each track is created from a matched candidate.
         */
        int hits = 1, misses = 0, fastUpdates = 0;
        boolean confirmed = false, followed, released;
        MotionDetector.Candidate matched;

        /**
         * Parallel history arrays with 16 slots; entries at 0 to hn-1 are ordered oldest to
         * newest.
         */
        final long[] ht = new long[16];
        final double[] hx = new double[16], hy = new double[16], hd = new double[16];
        final double[] hw = new double[16], hh = new double[16];
        final double[] hu = new double[16], hv = new double[16], hfit = new double[16];
        final boolean[] hatt = new boolean[16];
        int hn = 0;
        double ballScore;

        Track(int id, long ts) { this.id = id; this.ts = ts; lastSeenTs = ts; }

        /**
         * True only when more than half of the stored samples were attached; an empty history
         * gives false.
         */
        boolean mostlyAttached() {
            int att = 0;
            for (int i = 0; i < hn; i++) if (hatt[i]) att++;
            return hn > 0 && att * 2 > hn;
        }

        /**
         * When the history holds min(keep, 16) entries, every array shifts left by one to drop the
         * oldest before the new sample is appended.
         */
        void remember(long ts, MotionDetector.Candidate c, int keep) {
            int max = Math.min(keep, ht.length);
            if (hn == max) {
                System.arraycopy(ht, 1, ht, 0, hn - 1);
                System.arraycopy(hx, 1, hx, 0, hn - 1);
                System.arraycopy(hy, 1, hy, 0, hn - 1);
                System.arraycopy(hd, 1, hd, 0, hn - 1);
                System.arraycopy(hw, 1, hw, 0, hn - 1);
                System.arraycopy(hh, 1, hh, 0, hn - 1);
                System.arraycopy(hu, 1, hu, 0, hn - 1);
                System.arraycopy(hv, 1, hv, 0, hn - 1);
                System.arraycopy(hfit, 1, hfit, 0, hn - 1);
                System.arraycopy(hatt, 1, hatt, 0, hn - 1);
                hn--;
            }
            ht[hn] = ts; hx[hn] = c.x; hy[hn] = c.y;
            // The stored diameter is the shorter box side, unlike measurementVariance, which uses
            // the longer side.
            hd[hn] = Math.min(c.boxWidth(), c.boxHeight());
            hw[hn] = c.boxWidth(); hh[hn] = c.boxHeight();
            hu[hn] = c.u; hv[hn] = c.v; hfit[hn] = c.sizeFit; hatt[hn] = c.attached; hn++;
        }

        /**
         * Non-positive gaps skip prediction but still move ts, so the next gap is measured from
         * this timestamp.
         */
        void predictTo(long timestampNs, double q) {
            double dt = (timestampNs - ts) / 1e9;
            if (dt > 0) {
                x.predict(dt, q);
                y.predict(dt, q);
            }
            ts = timestampNs;
        }
    }
}
