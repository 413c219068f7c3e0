package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small-ball candidate detector: frame differencing, region growing from seed
 * pixels, and shape filters that keep tiny round blobs and discard players and
 * stationary clutter.
 *
 * <p>Pixels that changed against <i>both</i> of the two previous luma frames
 * are flood-filled into seed components. Each small enough seed component is
 * then grown against a slowly adapting background inside a window around it,
 * and only small, compact, contrasty regions are kept. Large components are
 * kept as bodies, which are split into bright parts and motion parts. Optional
 * hints trigger a low-threshold search around a given position.
 */
final class MotionDetector {

	/** Keep-rank factor for candidates next to a large body. */
	static final double ATTACHED = 0.15;
	/** Keep-rank factor for parts split from a body. */
	static final double PART = 0.5;

	/** Floor on the per-pixel noise-derived threshold (luma units, 0-255). */
	int minThreshold = 10;
	/** Keep pixels changing by this many robust-sigmas above the scene median. */
	double sigmaMultiplier = 4d;
	/** Reject components smaller than this many pixels. */
	int minArea = 3;
	/** Largest allowed component bounding-box side as a fraction of min(w, h). */
	double maxDiameterFraction = 0.12;
	/** Minimum fill ratio (area / bbox area); a ball fills ~0.785 of its box. */
	double minFill = 0.35;
	/** Maximum bbox side ratio; players and smears are far more elongated. */
	double maxAspect = 4d;

	/** Maximum candidates per frame, best first. */
	int maxCandidates = 24;
	/** Bright parts kept per body; 0 disables. */
	int bodyParts = 3;
	/** Cap on bright body parts kept per frame. */
	int maxParts = 12;
	/** Motion split: most parts kept per body; 0 disables. */
	int motionParts = 3;
	/** Motion split level is mean + k*sigma of the body's motion strength... */
	double motionK = 2.5;
	/** ...and at least this many times the threshold. */
	double motionMin = 2.5;
	/** Cap on motion parts kept per frame. */
	int maxMotionParts = 12;
	/** Hinted search threshold factor. */
	double hintFactor = 0.6;
	/**
	 * The most clusters kept per hint.
	 */
	int hintFinds = 3;

	/** Frames with more than this fraction of changed pixels are global events (camera motion). */
	double maxChangedFraction = 0.25;
	/** Safety cap on region-growing seeds per frame. */
	int maxSeeds = 4000;

	/** Background adaptation; each is a right shift on the 8.8 fixed-point accumulator. */
	int backgroundShiftStatic = 3;   // unchanged pixel: background converges in ~8 frames
	int backgroundShiftSettled = 1;  // still but uncertain: converges in ~2 frames
	int backgroundShiftMoving = 6;   // in motion: background ignores the object

	/**
	 * -1 forces buffer allocation on the first frame.
	 */
	private int width = -1;
	private int height = -1;

	private byte[] prev1;
	private byte[] prev2;
	/** 8.8 fixed point background luma. */
	private int[] background;
	/**
	 * Per pixel: 0 unlabelled, -1 unconsumed seed, otherwise a component id from this frame.
	 */
	private int[] labels;
	/**
	 * Sized to the frame: pixels are marked before they are pushed, so a fill pushes each pixel at
	 * most once.
	 */
	private int[] stack;
	private int[] seedPixels;
	private int[] moving;
	private int movingCount;

	private int framesSeen;

	// body-part flood buffers, stamped with partCounter
	private int[] partStamp;
	private int[] partStack;
	private int partCounter = 1;

	// motion-split and hinted-search flood buffers, stamped with mCounter
	private int[] mStamp;
	private int[] mStack;
	private int mCounter = 1;

	// per-pixel region claims, compared against regionCounter
	private int[] claim;
	private int regionCounter = 1;

	// search hints: {x, y, radius} in px per entry
	volatile double[][] hints;

	private final int[] histogram = new int[256];

	// ground size prior: per-cell {min,max} ball diameter in px (rows)
	private volatile int mapCols, mapRows;
	private volatile double mapCellW, mapCellH;
	private volatile float[] mapMax;
	private volatile float[] mapMin;

	/** Install the ground size prior: cols*rows min/max diameters in px, cell size in px. */
	void setSizeMap(int cols, int rows, double cellPxW, double cellPxH,
	                float[] min, float[] max) {
		// Null or mismatched arrays disable the prior instead of throwing; hasSizeMap() then
		// reports false.
		if (min == null || max == null || min.length != cols * rows ||
				max.length != cols * rows) {
			mapMin = mapMax = null;
			return;
		}
		mapCols = cols;
		mapRows = rows;
		mapCellW = cellPxW;
		mapCellH = cellPxH;
		mapMin = min;
		// mapMax is written last because its volatile write publishes cols, rows, cell sizes and
		// mapMin. Readers load mapMax first and so see all of them.
		mapMax = max;
	}

	boolean hasSizeMap() { return mapMax != null; }

	/** Forget the frame history (call when the camera may have moved). */
	void reset() {
		// The next frame re-seeds the background and clears the mask, as on the first call.
		framesSeen = 0;
	}

	/** The parameters in effect, for the capture metadata. */
	Map<String, Object> settings() {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("method", "three-frame difference seeds, region grown against slow background, adaptive threshold");
		s.put("min_threshold", minThreshold);
		s.put("sigma_multiplier", sigmaMultiplier);
		s.put("min_area_px", minArea);
		s.put("min_contrast", "threshold * (1 + 1/sqrt(area))");
		s.put("max_diameter_fraction", maxDiameterFraction);
		s.put("min_fill", minFill);
		s.put("max_aspect", maxAspect);
		s.put("max_candidates", maxCandidates);
		s.put("motion_parts", motionParts);
		s.put("motion_k", motionK);
		s.put("motion_min", motionMin);
		s.put("hint_factor", hintFactor);
		s.put("hint_finds", hintFinds);
		s.put("max_changed_fraction", maxChangedFraction);
		// Each shift is reported as its rate; shift 3 gives 0.125.
		s.put("background_rate_static", 1d / (1 << backgroundShiftStatic));
		s.put("background_rate_settled", 1d / (1 << backgroundShiftSettled));
		s.put("background_rate_moving", 1d / (1 << backgroundShiftMoving));
		return s;
	}

	/** The component labels of the last processed frame (0 = unlabelled), for the UI. */
	int[] lastMask() {
		return labels;
	}

	static final class Candidate {
		/** Centroid of the region's pixels, in frame pixels. */
		double x;
		double y;
		/**
		 * -1 when no chroma was sampled.
		 */
		int u = -1;
		int v = -1;
		/** Ground-size prior fit: 1.0 normal, lower when the size map doubts the candidate. */
		double sizeFit = 1.0;
		int area;
		int seedArea;
		double fill;
		double aspect;
		/** Mean luma delta vs background (mean motion strength for motion parts). */
		double contrast;
		double score;
		double look = Double.NaN;
		int left;
		int top;
		int right;
		int bottom;
		/** Next to a far larger body's box, or split out of one. */
		boolean attached;
		/** Split out of a body rather than found as a component. */
		boolean part;
		long sensorTs;
		boolean blurAlong;
		boolean searched;
		boolean hidden;
		/** Found by a hinted search rather than from the frame's components. */
		boolean hinted;
		boolean windowed;
		double ballScore;
		double busy;
		/**
		 * Bit values: 1 attached, 2 size doubt, 4 blurAlong, 16 searched, 32 hinted, 64 windowed.
		 */
		int flags() {
			return (attached ? 1 : 0) | (sizeFit < 1.0 ? 2 : 0) |
					(blurAlong ? 4 : 0) | (searched ? 16 : 0) |
					(hinted ? 32 : 0) | (windowed ? 64 : 0);
		}
		/**
		 * Bounds are inclusive, so a one-pixel box is 1 wide.
		 */
		int boxWidth() {
			return right - left + 1;
		}

		int boxHeight() {
			return bottom - top + 1;
		}
	}

	static final class Result {
		int threshold;
		/** Robust pixel-change sigma (MAD-based), luma units 0-255. */
		double noiseSigma;
		int changedPixels;
		double changedFraction;
		/** Seed components grown. */
		int seedCount;
		int rejectedLarge;
		int rejectedShape;
		int rejectedWeak;
		/** Seed components with no pixel distinct from the background. */
		int rejectedGhost;
		int rejectedSize;
		int bodyParts;
		boolean globalChange;
		boolean warmingUp;
		final List<Candidate> candidates = new ArrayList<>();

		final List<Candidate> parts = new ArrayList<>();
		final List<Candidate> hinted = new ArrayList<>();
		final List<Candidate> windowed = new ArrayList<>();
		/**
		 * Boxes are {left, top, right, bottom}, inclusive.
		 */
		final List<int[]> bodies = new ArrayList<>();
	}

	Result detect(YuvGrid grid) {
		return detect(grid.y, grid.width, grid.height,
				grid.u, grid.v, grid.chromaWidth);
	}

	/**
	 * Runs one frame. It returns warm-up or global-change results without candidates, and
	 * otherwise keeps at most maxCandidates by keepRank.
	 */
	Result detect(byte[] luma, int w, int h, byte[] u, byte[] v, int chromaWidth) {
		Result result = new Result();
		final int total = w * h;
		// Any size change reallocates every buffer and restarts warm-up. A luma array longer than
		// w·h is accepted.
		if (w != width || h != height || luma.length < total) {
			if (luma.length < total) {
				throw new IllegalArgumentException("Luma buffer too small");
			}
			width = w;
			height = h;
			prev1 = new byte[total];
			prev2 = new byte[total];
			background = new int[total];
			labels = new int[total];
			stack = new int[total];
			claim = new int[total];
			seedPixels = new int[total];
			moving = new int[total];
			movingCount = 0;
			framesSeen = 0;
		}

		// Warm-up: two differences needed.
		if (framesSeen < 2) {
			// The first frame seeds the background directly. The second only adapts it, since
			// detection needs two previous frames.
			if (framesSeen == 0) {
				for (int i = 0; i < total; i++) {
					background[i] = (luma[i] & 0xff) << 8;
				}
			} else {
				updateBackground(luma, minThreshold);
			}
			shiftFrames(luma);
			framesSeen++;
			result.warmingUp = true;
			// Warm-up frames report an empty mask and leave no moving pixels to clear.
			Arrays.fill(labels, 0);
			movingCount = 0;
			return result;
		}

		// Scene noise: MAD-based robust sigma from sampled deltas against the previous frame.
		Arrays.fill(histogram, 0);
		int samples = 0;
		// Sampling one pixel in seven bounds the cost. Deltas are 0-255, so every sample lands in
		// the histogram.
		for (int i = 0; i < total; i += 7) {
			int d = Math.abs((luma[i] & 0xff) - (prev1[i] & 0xff));
			histogram[d]++;
			samples++;
		}
		int median = 0;
		int count = 0;
		int half = samples / 2;
		// The median is the first bin where the cumulative count exceeds half the samples, capped
		// at 255.
		for (; median < 255; median++) {
			count += histogram[median];
			if (count > half) {
				break;
			}
		}
		// Median absolute frame delta, taken at its bin centre and scaled by 1.4826 (MAD to
		// Gaussian sigma). Example: median 2 gives sigma 3.7, and the threshold is max(10,
		// round(4·3.7)) = 15.
		result.noiseSigma = (median + 0.5) * 1.4826;
		int threshold = Math.max(minThreshold, (int) Math.round(sigmaMultiplier * result.noiseSigma));
		result.threshold = threshold;

		// Seed set: pixels moving against BOTH previous frames.
		for (int n = 0; n < movingCount; n++) {
			// Labels are only ever set on pixels in the moving list, because flood fills only take
			// -1 seeds. Clearing those pixels therefore empties the whole array without a full
			// fill.
			labels[moving[n]] = 0;
		}
		movingCount = 0;
		int[] mov = moving;
		int[] lab = labels;
		byte[] p1 = prev1;
		byte[] p2 = prev2;
		for (int i = 0; i < total; i++) {
			int c = luma[i] & 0xff;
			if (Math.abs(c - (p1[i] & 0xff)) > threshold && Math.abs(c - (p2[i] & 0xff)) > threshold) {
				// -1 marks an unconsumed seed. Phase 1 replaces it with a component id starting at
				// 1, so 0 stays "unlabelled".
				lab[i] = -1; // seed marker; region growing assigns component labels
				mov[movingCount++] = i;
			}
		}
		result.changedPixels = movingCount;
		result.changedFraction = (double) movingCount / total;

		// Global changes (camera motion, light) are not balls.
		if (result.changedFraction > maxChangedFraction) {
			result.globalChange = true;
			// Camera motion or a light change makes the old background useless, so it restarts
			// from this frame.
			for (int i = 0; i < total; i++) {
				background[i] = (luma[i] & 0xff) << 8;
			}
			shiftFrames(luma);
			return result;
		}

		// The bound is never below 2 px.
		int maxDiameter = Math.max(2,
				(int) Math.round(Math.min(w, h) * maxDiameterFraction));
		// Area of a disc of the largest allowed diameter: bigger seed components
		// are treated as bodies without growing them.
		int seedCap = (int) Math.ceil((double) maxDiameter * maxDiameter * Math.PI / 4);

		List<Candidate> scored = new ArrayList<>();
		int components = 0;
		int currentRegion = regionCounter;

		for (int n = 0; n < movingCount && components < maxSeeds; n++) {
			int seed = moving[n];
			if (labels[seed] != -1) {
				continue; // consumed by a previous component
			}
			components++;
			// Phase 1: find and mark the seed cluster.
			int sp = 0;
			int seedArea = 0;
			int minX = w;
			int minY = h;
			int maxX = -1;
			int maxY = -1;
			stack[sp++] = seed;
			labels[seed] = components;
			while (sp > 0) {
				int p = stack[--sp];
				int px = p % w;
				int py = p / w;
				seedPixels[seedArea++] = p;
				if (px < minX) minX = px;
				if (px > maxX) maxX = px;
				if (py < minY) minY = py;
				if (py > maxY) maxY = py;
				for (int dy = -1; dy <= 1; dy++) {
					int ny = py + dy;
					if (ny < 0 || ny >= h) continue;
					for (int dx = -1; dx <= 1; dx++) {
						int nx = px + dx;
						if (nx < 0 || nx >= w || (dx == 0 && dy == 0)) continue;
						int q = ny * w + nx;
						if (labels[q] != -1) continue;
						labels[q] = components;
						stack[sp++] = q;
					}
				}
			}

				// Example: a 1280x720 frame gives maxDiameter round(720·0.12) = 86 and seedCap
				// ceil(86²·π/4) = 5809.
				if (seedArea > seedCap) {
					result.rejectedLarge++;
					// still a body: the part stage splits it into bright clusters
					result.bodies.add(new int[]{minX, minY, maxX, maxY});
					continue;
				}
			// Phase 2: grow the region against the background within a window.
			int winPad = Math.max(2, Math.max(maxX - minX + 1, maxY - minY + 1));
			// The window extends the seed box by its larger side (at least 2 px) in every
			// direction. A region that reaches an inner window edge was cut short.
			int winX0 = Math.max(0, minX - winPad);
			int winX1 = Math.min(w - 1, maxX + winPad);
			int winY0 = Math.max(0, minY - winPad);
			int winY1 = Math.min(h - 1, maxY + winPad);
			int bgMinDelta = threshold << 8;
			// The region id is used only if some seed pixel is claimed, since regionCounter
			// advances only then.
			int region = regionCounter;
			int head = 0;
			boolean anyUnclaimed = false;
			for (int i = 0; i < seedArea; i++) {
				int p = seedPixels[i];
				// regionCounter only grows and is never reset, so claims from earlier frames are
				// below currentRegion and count as free. This avoids clearing claim[] each frame.
				if (claim[p] >= currentRegion) {
					continue; // swallowed by an earlier component
				}
				anyUnclaimed = true;
				if (Math.abs(((luma[p] & 0xff) << 8) - background[p]) > bgMinDelta) {
					claim[p] = region;
					stack[head++] = p;
				}
			}
			if (head == 0) {
				if (anyUnclaimed) {
					// Seeds without a background-distinct start: residual smear of an
					// object that has already moved on, or a stationary object.
					result.rejectedGhost++;
				}
				continue;
			}
			regionCounter++;
			int area = 0;
			int left = w;
			int top = h;
			int right = -1;
			int bottom = -1;
			long sumX = 0;
			long sumY = 0;
			long sumDelta = 0;
			long sumU = 0;
			long sumV = 0;
			int chromaSamples = 0;
			boolean clipped = false;

			while (head > 0) {
				int p = stack[--head];
				int px = p % w;
				int py = p / w;
				area++;
				sumX += px;
				sumY += py;
				if (px < left) left = px;
				if (px > right) right = px;
				if (py < top) top = py;
				if (py > bottom) bottom = py;
				sumDelta += Math.abs(((luma[p] & 0xff) << 8) - background[p]) >> 8;
				// A window edge that coincides with the frame border does not count as clipping.
				if ((px == winX0 && winX0 > 0) || (px == winX1 && winX1 < w - 1) ||
						(py == winY0 && winY0 > 0) || (py == winY1 && winY1 < h - 1)) {
					clipped = true;
				}
				if (u != null && v != null && chromaWidth > 0) {
					// Chroma is read at half resolution in both axes; indices past either plane
					// are skipped, and u and v stay -1 when nothing was sampled.
					int ci = (py / 2) * chromaWidth + (px / 2);
					if (ci < u.length && ci < v.length) {
						sumU += u[ci] & 0xff;
						sumV += v[ci] & 0xff;
						chromaSamples++;
					}
				}

				for (int dy = -1; dy <= 1; dy++) {
					int ny = py + dy;
					if (ny < winY0 || ny > winY1) continue;
					for (int dx = -1; dx <= 1; dx++) {
						int nx = px + dx;
						if (nx < winX0 || nx > winX1 || (dx == 0 && dy == 0)) continue;
						int q = ny * w + nx;
						if (claim[q] >= currentRegion) continue;
						if (Math.abs(((luma[q] & 0xff) << 8) - background[q]) <= bgMinDelta) continue;
						claim[q] = region;
						stack[head++] = q;
					}
				}
			}

			// Reject regions that touch the growth window edge: clipped by the
			// search window, hence not a ball and probably large.
			if (clipped || area > seedCap) {
				result.rejectedLarge++;
				result.bodies.add(new int[]{left, top, right, bottom});
				continue;
			}
			if (area < minArea) {
				continue;
			}
			// The mean delta must exceed threshold·(1 + 1/√area). Example: threshold 15 needs a
			// mean of 20 at area 9, but only 16.5 at area 100.
			if (sumDelta < threshold * (1.0 / Math.sqrt(area) + 1.0) * area) {
				result.rejectedWeak++;
				continue;
			}

			Candidate c = new Candidate();
			c.left = left;
			c.top = top;
			c.right = right;
			c.bottom = bottom;
			c.area = area;
			c.seedArea = seedArea;
			int boxWidth = c.boxWidth();
			int boxHeight = c.boxHeight();
			c.fill = (double) area / (boxWidth * boxHeight);
			c.aspect = (double) Math.max(boxWidth, boxHeight) / Math.min(boxWidth, boxHeight);
			if (Math.max(boxWidth, boxHeight) > maxDiameter || c.fill < minFill || c.aspect > maxAspect) {
				result.rejectedShape++;
				if (Math.max(boxWidth, boxHeight) > maxDiameter) {
					result.bodies.add(new int[]{left, top, right, bottom});
				}
				continue;
			}
			// Ground size map: a ball can't be far over this cell's max diameter;
			// one far under its min is kept with a lower size fit.
			float[] mxMap = mapMax;
			float[] mnMap = mapMin;
			if (mxMap != null) {
				// The cell is taken from the box centre and clamped to the grid, so boxes past the
				// mapped area use the edge cell.
				int ccol = Math.min(mapCols - 1, Math.max(0,
						(int) ((left + right) / 2.0 / mapCellW)));
				int crow = Math.min(mapRows - 1, Math.max(0,
						(int) ((top + bottom) / 2.0 / mapCellH)));
				double mx = mxMap[crow * mapCols + ccol];
				double mn = mnMap[crow * mapCols + ccol];
				// mx ≤ 0 means the cell has no size. Otherwise the region is rejected when its
				// longest side exceeds 2·mx + 2 or its shortest exceeds 1.4·mx + 2 (mx 10: 22 and
				// 16 px). A region under half the minimum is kept at fit 0.5.
				if (mx <= 0) {
					// no size known for this cell
					c.sizeFit = 0.3;
				} else if (Math.max(boxWidth, boxHeight) > mx * 2 + 2 ||
						Math.min(boxWidth, boxHeight) > mx * 1.4 + 2) {
					result.rejectedSize++;
					result.bodies.add(new int[]{left, top, right, bottom});
					continue;
				} else if (Math.max(boxWidth, boxHeight) < mn * 0.5 - 1) {
					c.sizeFit = 0.5;
				}
			}
			c.x = (double) sumX / area;
			c.y = (double) sumY / area;
			c.contrast = (double) sumDelta / area;
			if (chromaSamples > 0) {
				c.u = (int) Math.round((double) sumU / chromaSamples);
				c.v = (int) Math.round((double) sumV / chromaSamples);
			}
			// fill of a disc in its box is pi/4
			double circularity = 1.0 - Math.min(1.0,
					Math.abs(c.fill - Math.PI / 4) / (Math.PI / 4));
			// Circularity is 1 at fill π/4 and falls to 0 at fill 0 or π/2. Example: contrast 30,
			// fill 0.785, aspect 1 scores 45.
			c.score = c.contrast * (circularity + 0.5) / c.aspect;
			scored.add(c);
		}

		// Seed cap hit: release the seeds no component consumed.
		if (components >= maxSeeds) {
			// After the seed cap, unconsumed seeds would still read -1 in lastMask(); they are
			// reset to 0.
			for (int n = 0; n < movingCount; n++) {
				if (labels[moving[n]] == -1) {
					labels[moving[n]] = 0;
				}
			}
		}
		result.seedCount = components;

		// Split bodies into bright parts and motion parts.
		if (bodyParts > 0) {
			// Body boxes may overlap, since seed-stage and grown-region rejects are both added.
			bodyParts(result, result.parts, luma, w, h, threshold, u, v, chromaWidth, maxDiameter);
		}
		if (motionParts > 0) {
			motionParts(result, luma, w, h, threshold, maxDiameter);
		}
		// Low-threshold search around each hinted position.
		double[][] hs = hints;
		// hints is read once so a concurrent replacement cannot change the list mid-loop.
		if (hs != null) {
			for (double[] hc : hs) {
				if (hc != null && hc.length >= 3) {
					hintFind(result, hc, luma, w, h, threshold, maxDiameter);
				}
			}
		}
		// A candidate close to a body at least four times its box area is attached.
		for (Candidate c : scored) {
			int bw = c.boxWidth();
			int bh = c.boxHeight();
			// Example: a 5x5 candidate gets gap 3 and only counts bodies whose box covers at least
			// 100 px.
			int gap = Math.max(2, (int) Math.round(Math.min(bw, bh) * 0.6));
			for (int[] body : result.bodies) {
				if ((body[2] - body[0] + 1) * (body[3] - body[1] + 1) < 4 * bw * bh) {
					continue;
				}
				if (c.left <= body[2] + gap && c.right >= body[0] - gap &&
						c.top <= body[3] + gap && c.bottom >= body[1] - gap) {
					c.attached = true;
					break;
				}
			}
		}
		// Best keepRank first.
		scored.sort((b1, b2) -> Double.compare(keepRank(b2), keepRank(b1)));
		for (int i = 0; i < scored.size() && i < maxCandidates; i++) {
			result.candidates.add(scored.get(i));
		}
		// The background is updated only after all stages have compared this frame against the
		// older background. The update still sees the previous frames, because shiftFrames comes
		// after it.
		updateBackground(luma, threshold);
		shiftFrames(luma);
		return result;
	}

	/**
	 * Ranking key: score boosted by elongation and weighted by size fit, docked
	 * for parts and for candidates attached to a body.
	 */
	static double keepRank(Candidate c) {
		// The √aspect boost partly undoes the 1/aspect in score, so the net penalty is 1/√aspect.
		// part is checked first, so split parts get PART even though they are also marked
		// attached.
		double score = c.score * Math.sqrt(Math.max(1, c.aspect)) * c.sizeFit;
		return c.part ? score * PART : (c.attached ? score * ATTACHED : score);
	}

	private void bodyParts(Result r, List<Candidate> found,
			byte[] luma, int w, int h, int threshold, byte[] u, byte[] v,
			int chromaWidth, int maxDiameter) {
		int total = w * h;
		if (partStamp == null || partStamp.length != total) {
			partStamp = new int[total];
			partStack = new int[total];
			partCounter = 1;
		}
		int[] bg = background;
		int bgMinDelta = threshold << 8;
		// Body boxes larger than 8x8 maximum ball diameters are not split.
		int maxBox = maxDiameter * 64 * maxDiameter;
		int bodyIdx = 0;
		List<Candidate> mine = new ArrayList<>();
		for (int[] body : r.bodies) {
			int x0 = Math.max(0, body[0]);
			int y0 = Math.max(0, body[1]);
			int x1 = Math.min(w - 1, body[2]);
			int y1 = Math.min(h - 1, body[3]);
			if (x1 < x0 || y1 < y0) {
				continue;
			}
			int bw = x1 - x0 + 1;
			int bh = y1 - y0 + 1;
				if (bw * bh > maxBox) {
					continue;
				}
				bodyIdx++;
				// Only boxes that passed the size check count toward the limit of 40.
				if (bodyIdx > 40) {
					// at most 40 bodies are split per frame
					break;
				}
				if (found.size() >= maxParts) {
					return;
				}
				// Parts are bright clusters: per-body bar of mean + 1.2sd of the
				// foreground luma, at least 25 above the mean.
				long s1 = 0;
				long s2 = 0;
				int nf = 0;
				for (int y = y0; y <= y1; y++) {
					for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
						int lv = luma[p] & 0xff;
						if (Math.abs((lv << 8) - bg[p]) > bgMinDelta) {
							s1 += lv;
							s2 += lv * lv;
							nf++;
						}
					}
				}
				if (nf < 20) {
					continue;
				}
				double mean = (double) s1 / nf;
				double sd = Math.sqrt(Math.max(0, (double) s2 / nf - mean * mean));
				// Example: foreground mean 120 and sd 30 give max(156, 145) = 156. Bars above 250
				// leave almost nothing to grow, so the body is skipped.
				int min = (int) Math.ceil(Math.max(mean + 1.2 * sd, mean + 25));
				if (min > 250) {
					continue;
				}
				mine.clear();
				for (int y = y0; y <= y1; y++) {
					for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
						if (partStamp[p] == partCounter || (luma[p] & 0xff) < min ||
								Math.abs(((luma[p] & 0xff) << 8) - bg[p]) <= bgMinDelta) {
							continue;
						}
						int sp = 0;
						int area = 0;
						int minX = x;
						int minY = y;
						int maxX = x;
						int maxY = y;
						long sx = 0;
						long sy = 0;
						long sd2 = 0;
						long su = 0;
						long sv = 0;
						int chromaSamples = 0;
						partStamp[p] = partCounter;
						partStack[sp++] = p;
						while (sp > 0) {
							int q = partStack[--sp];
							int qx = q % w;
							int qy = q / w;
							area++;
							sx += qx;
							sy += qy;
							sd2 += Math.abs(((luma[q] & 0xff) << 8) - bg[q]) >> 8;
							if (qx < minX) minX = qx;
							if (qx > maxX) maxX = qx;
							if (qy < minY) minY = qy;
							if (qy > maxY) maxY = qy;
							if (u != null && v != null && chromaWidth > 0) {
								int ci = (qy / 2) * chromaWidth + (qx / 2);
								if (ci < u.length && ci < v.length) {
									su += u[ci] & 0xff;
									sv += v[ci] & 0xff;
									chromaSamples++;
								}
							}
							// A flood stopped here leaves stamped pixels on the stack that are
							// never restarted. Its area exceeds 4·maxDiameter², which cannot fit
							// in a maxDiameter-square box, so the size check below always rejects
							// it.
							if (area > maxDiameter * 4 * maxDiameter) {
								break; // not a tight part
							}
							// Bright parts are grown 4-connected and kept inside the body box.
							for (int z : new int[]{q - 1, q + 1, q - w, q + w}) {
								if (z < 0 || z >= total) continue;
								int zx = z % w;
								int zy = z / w;
								if (zx < x0 || zx > x1 || zy < y0 || zy > y1 ||
										partStamp[z] == partCounter || (luma[z] & 0xff) < min ||
										Math.abs(((luma[z] & 0xff) << 8) - bg[z]) <= bgMinDelta) {
									continue;
								}
								partStamp[z] = partCounter;
								partStack[sp++] = z;
							}
						}
						int partW = maxX - minX + 1;
						int partH = maxY - minY + 1;
						if (area < Math.max(minArea, 4) || Math.max(partW, partH) > maxDiameter) {
							continue;
						}
						double fill = (double) area / (partW * partH);
						double aspect = (double) Math.max(partW, partH) / Math.min(partW, partH);
						// These bounds are tighter than those for components: fill at least 0.45,
						// aspect at most 2.2.
						if (fill < 0.45 || aspect > 2.2) {
							continue;
						}
						Candidate part = new Candidate();
						part.left = minX;
						part.top = minY;
						part.right = maxX;
						part.bottom = maxY;
						part.area = area;
						part.seedArea = area;
						part.fill = fill;
						part.aspect = aspect;
						part.x = (double) sx / area;
						part.y = (double) sy / area;
						part.contrast = (double) sd2 / area;
						if (chromaSamples > 0) {
							part.u = (int) Math.round((double) su / chromaSamples);
							part.v = (int) Math.round((double) sv / chromaSamples);
						}
						float[] mxMap = mapMax;
						float[] mnMap = mapMin;
						if (mxMap != null) {
							int ccol = Math.min(mapCols - 1, Math.max(0,
									(int) ((minX + maxX) / 2.0 / mapCellW)));
							int crow = Math.min(mapRows - 1, Math.max(0,
									(int) ((minY + maxY) / 2.0 / mapCellH)));
							double mx = mxMap[crow * mapCols + ccol];
							double mn = mnMap[crow * mapCols + ccol];
							// Bright parts require a known cell size, between 0.6·min - 1 and
							// 1.6·max + 1.
							if (mx <= 0 || Math.max(partW, partH) > mx * 1.6 + 1 ||
									Math.max(partW, partH) < mn * 0.6 - 1) {
								continue;
							}
						}
						double circularity = 1.0 - Math.min(1.0,
								Math.abs(fill - Math.PI / 4) / (Math.PI / 4));
						part.score = part.contrast * (circularity + 0.5) / aspect;
						part.attached = true;
						part.part = true;
						mine.add(part);
					}
				}
			// One stamp value per body: pixels visited for an earlier body are free again without
			// clearing partStamp.
			partCounter++;
			// highest contrast first
			mine.sort((b1, b2) -> Double.compare(b2.contrast, b1.contrast));
			// found accumulates across bodies, so a part within 2 px of any earlier kept part is
			// dropped.
			for (int i = 0; i < mine.size() && i < bodyParts && found.size() < maxParts; i++) {
				Candidate part = mine.get(i);
				boolean dup = false;
				for (Candidate o : found) {
					// same part, slightly different bar
					if (Math.abs(o.x - part.x) < 2 && Math.abs(o.y - part.y) < 2) {
						dup = true;
					}
				}
				if (!dup) {
					found.add(part);
				}
			}
			r.bodyParts = found.size();
		}
	}

	/** Motion strength of a pixel: the smaller of its changes against the two previous frames. */
	private int strength(byte[] luma, int p) {
		int lv = luma[p] & 0xff;
		return Math.min(Math.abs(lv - (prev1[p] & 0xff)), Math.abs(lv - (prev2[p] & 0xff)));
	}

	private void motionParts(Result r, byte[] luma, int w, int h, int threshold, int maxDiameter) {
		int total = w * h;
		if (mStamp == null || mStamp.length != total) {
			mStamp = new int[total];
			mStack = new int[total];
		}
		int maxBox = maxDiameter * 64 * maxDiameter;
		int bodyIdx = 0;
		int added = 0;
		List<Candidate> mine = new ArrayList<>();
		for (int[] body : r.bodies) {
			int x0 = Math.max(0, body[0]);
			int y0 = Math.max(0, body[1]);
			int x1 = Math.min(w - 1, body[2]);
			int y1 = Math.min(h - 1, body[3]);
			// Short-circuit evaluation means bodyIdx counts only boxes that are non-empty and
			// within maxBox.
			if (x1 < x0 || y1 < y0 || (x1 - x0 + 1) * (y1 - y0 + 1) > maxBox || ++bodyIdx > 40) {
				// empty or oversized boxes are skipped; at most 40 bodies are split
				continue;
			}
			if (added >= maxMotionParts) {
				break;
			}
			// adaptive level over the blob's strength distribution
			long s1 = 0;
			long s2 = 0;
			int nf = 0;
			for (int y = y0; y <= y1; y++) {
				for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
					int lv = strength(luma, p);
					if (lv > threshold) {
						s1 += lv;
						s2 += lv * lv;
						nf++;
					}
				}
			}
			if (nf < 20) {
				continue;
			}
			double mean = (double) s1 / nf;
			double sd = Math.sqrt(Math.max(0, (double) s2 / nf - mean * mean));
			// Example: threshold 15 gives a split level of at least ceil(2.5·15) = 38.
			int grow = (int) Math.ceil(Math.max(motionMin * threshold, mean + motionK * sd));
			// A fresh stamp value per body; grow() reads mCounter, so it must be bumped before
			// growing.
			int counter = ++mCounter;
			mine.clear();
			for (int y = y0; y <= y1; y++) {
				for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
					if (mStamp[p] == counter || strength(luma, p) < grow) {
						continue;
					}
					Candidate partc = grow(luma, w, p, x0, y0, x1, y1, grow, maxDiameter);
					if (partc != null) {
						mine.add(partc);
					}
				}
			}
			// Ranked by total strength, contrast·area.
			mine.sort((b1, b2) -> Double.compare(b2.contrast * b2.area, b1.contrast * b1.area));
			for (int i = 0; i < mine.size() && i < motionParts && added < maxMotionParts; i++) {
				Candidate partc = mine.get(i);
				boolean dup = false;
				// Checking against r.parts also drops motion parts that sit on a bright part
				// already kept.
				for (Candidate o : r.parts) {
					if (Math.abs(o.x - partc.x) < 2 && Math.abs(o.y - partc.y) < 2) {
						dup = true;
					}
				}
				if (!dup) {
					partc.attached = true;
					partc.part = true;
					r.parts.add(partc);
					added++;
				}
			}
		}
	}

	/** Grow one strength cluster (global coordinates); null if out of band. */
	private Candidate grow(byte[] luma, int w, int start, int x0, int y0, int x1, int y1,
			int grow, int maxDiameter) {
		int counter = mCounter;
		int sp = 0;
		int area = 0;
		int minX = w;
		int maxX = -1;
		int minY = Integer.MAX_VALUE;
		int maxY = -1;
		long sx = 0;
		long sy = 0;
		long ss = 0;
		// Unlike the bright-part flood, this one runs to completion even when too big, so the
		// whole cluster is stamped and no later scan pixel restarts inside it.
		boolean big = false;
		mStamp[start] = counter;
		mStack[sp++] = start;
		while (sp > 0) {
			int q = mStack[--sp];
			int qx = q % w;
			int qy = q / w;
			area++;
			sx += qx;
			sy += qy;
			ss += strength(luma, q);
			if (qx < minX) minX = qx;
			if (qx > maxX) maxX = qx;
			if (qy < minY) minY = qy;
			if (qy > maxY) maxY = qy;
			if (area > maxDiameter * 4 * maxDiameter) {
				big = true;
			}
			for (int dir = 0; dir < 4; dir++) {
				int zx = qx + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
				int zy = qy + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
				if (zx < x0 || zx > x1 || zy < y0 || zy > y1) {
					continue;
				}
				int z = zy * w + zx;
				if (mStamp[z] == counter || strength(luma, z) < grow) {
					continue;
				}
				mStamp[z] = counter;
				mStack[sp++] = z;
			}
		}
		if (big) {
			return null;
		}
		int partW = maxX - minX + 1;
		int partH = maxY - minY + 1;
		if (area < Math.max(minArea, 4) || Math.max(partW, partH) > maxDiameter) {
			return null;
		}
		double fill = (double) area / (partW * partH);
		double aspect = (double) Math.max(partW, partH) / Math.min(partW, partH);
		if (fill < 0.4 || aspect > 3.0) {
			return null;
		}
		float[] mxMap = mapMax;
		float[] mnMap = mapMin;
		if (mxMap != null) {
			int ccol = Math.min(mapCols - 1, Math.max(0, (int) ((minX + maxX) / 2.0 / mapCellW)));
			int crow = Math.min(mapRows - 1, Math.max(0, (int) ((minY + maxY) / 2.0 / mapCellH)));
			double mx = mxMap[crow * mapCols + ccol];
			double mn = mnMap[crow * mapCols + ccol];
			if (mx <= 0 || Math.max(partW, partH) > mx * 2 + 2 || Math.max(partW, partH) < mn * 0.5 - 1) {
				return null;
			}
		}
		Candidate partc = new Candidate();
		partc.left = minX;
		partc.top = minY;
		partc.right = maxX;
		partc.bottom = maxY;
		partc.area = area;
		partc.seedArea = area;
		partc.fill = fill;
		partc.aspect = aspect;
		partc.x = (double) sx / area;
		partc.y = (double) sy / area;
		partc.contrast = (double) ss / area;
		double circularity = 1.0 - Math.min(1.0,
				Math.abs(fill - Math.PI / 4) / (Math.PI / 4));
		partc.score = partc.contrast * (circularity + 0.5) / aspect;
		return partc;
	}

	/**
	 * Merge body boxes that lie within {@code gap} of each other until none do,
	 * then keep the {@code max} largest.
	 */
	static List<int[]> clumps(List<int[]> bodies, int gap, int max) {
		// The input boxes are copied, so merging never changes them.
		List<int[]> out = new ArrayList<>();
		for (int[] b : bodies) {
			out.add(new int[]{b[0], b[1], b[2], b[3]});
		}
		boolean merged = true;
		while (merged) {
			merged = false;
			outer:
			for (int i = 0; i < out.size(); i++) {
				for (int j = i + 1; j < out.size(); j++) {
					int[] A = out.get(i);
					int[] B = out.get(j);
					// Boxes merge when they overlap after widening by gap. Example: gap 5 merges
					// [0,0,10,10] with [15,0,20,10].
					if (A[0] - gap > B[2] || B[0] - gap > A[2] ||
							A[1] - gap > B[3] || B[1] - gap > A[3]) {
						continue;
					}
					A[0] = Math.min(A[0], B[0]);
					A[1] = Math.min(A[1], B[1]);
					A[2] = Math.max(A[2], B[2]);
					A[3] = Math.max(A[3], B[3]);
					// The scan restarts after each merge, because the grown box may now reach
					// boxes already passed.
					out.remove(j);
					merged = true;
					break outer;
				}
			}
		}
		// Largest box area first, so trimming drops the smallest.
		out.sort((b1, b2) -> Integer.compare((b2[2] - b2[0] + 1) * (b2[3] - b2[1] + 1),
				(b1[2] - b1[0] + 1) * (b1[3] - b1[1] + 1)));
		while (out.size() > max) {
			out.remove(out.size() - 1);
		}
		return out;
	}

	/**
	 * Motion-strength search in the square around a hinted position {x, y, radius}.
	 * Two levels: a low floor, and an adaptive level of mean + sd of the strength
	 * above that floor when enough pixels exceed it. Clusters score by area,
	 * contrast and closeness to the hinted centre.
	 */
	private void hintFind(Result r, double[] hc, byte[] luma, int w, int h, int threshold, int maxDiameter) {
		int total = w * h;
		if (mStamp == null || mStamp.length != total) {
			mStamp = new int[total];
			mStack = new int[total];
		}
		double cx = hc[0];
		double cy = hc[1];
		double rad = hc[2];
		// The search area is the square of half-side rad, clamped to the frame.
		int x0 = Math.max(0, (int) (cx - rad));
		int x1 = Math.min(w - 1, (int) (cx + rad));
		int y0 = Math.max(0, (int) (cy - rad));
		int y1 = Math.min(h - 1, (int) (cy + rad));
		if (x1 < x0 || y1 < y0 || rad <= 0) {
			return;
		}
			// Example: threshold 15 gives floor max(4, 9) = 9.
			int floor = Math.max(4, (int) Math.round(hintFactor * threshold));
			long s1 = 0;
			long s2 = 0;
			int nf = 0;
			for (int y = y0; y <= y1; y++) {
				for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
					int lv = strength(luma, p);
					if (lv > floor) {
						s1 += lv;
						s2 += lv * lv;
						nf++;
					}
				}
			}
			double mean = nf > 0 ? (double) s1 / nf : 0;
			double sd = nf > 0 ? Math.sqrt(Math.max(0, (double) s2 / nf - mean * mean)) : 0;
			// low floor always; adaptive level only with enough samples
			int[] levels = nf > 20 ? new int[]{floor, (int) Math.ceil(Math.max(floor, mean + sd))} : new int[]{floor};
			List<Candidate> mine = new ArrayList<>();
			for (int grow : levels) {
				// Each level gets a new stamp value, so the second level floods pixels again.
				// Clusters found at both levels collapse in the de-duplication below.
				mCounter++;
				for (int y = y0; y <= y1; y++) {
					for (int x = x0, p = y * w + x0; x <= x1; x++, p++) {
						if (mStamp[p] == mCounter || strength(luma, p) < grow) {
							continue;
						}
						Candidate c2 = grow(luma, w, p, x0, y0, x1, y1, grow, maxDiameter);
						if (c2 != null) {
							// dist is in radii. The factor is 1.2 at the centre and 0.2 at or
							// beyond the radius.
							double dist = Math.hypot(c2.x - cx, c2.y - cy) / rad;
							c2.score = c2.area * c2.contrast * (1.2 - Math.min(1.0, dist));
							mine.add(c2);
						}
					}
				}
			}

		mine.sort((b1, b2) -> Double.compare(b2.score, b1.score));
		int added = 0;
		for (Candidate m : mine) {
			if (added >= hintFinds) {
				break;
			}
			boolean dup = false;
			for (Candidate o : r.hinted) {
				// r.hinted gains this hint's own picks, so the same cluster found at both levels
				// is kept once.
				if (Math.abs(o.x - m.x) < 2 && Math.abs(o.y - m.y) < 2) {
					dup = true;
				}
			}
			if (!dup) {
				m.hinted = true;
				r.hinted.add(m);
				added++;
			}
		}
	}

	private void updateBackground(byte[] luma, int threshold) {
		// Called with minThreshold during warm-up and with the frame threshold afterwards.
		int keepMinDelta = threshold << 8;
		int[] bg = background;
		byte[] p1 = prev1;
		byte[] p2 = prev2;
		int sStill = backgroundShiftStatic;
		int sMaybe = backgroundShiftSettled;
		int sMove = backgroundShiftMoving;
		int n = bg.length;
		for (int i = 0; i < n; i++) {
			int lv = luma[i] & 0xff;
			int b = bg[i];
			int d = (lv << 8) - b;
			int shift;
			// Three rates: within threshold of the background (1/8), off the background but
			// unchanged against both previous frames (1/2), or moving (1/64).
			if (Math.abs(d) <= keepMinDelta) {
				shift = sStill; // consistent with background: steady tracking
			} else if (Math.abs(lv - (p1[i] & 0xff)) <= threshold &&
					Math.abs(lv - (p2[i] & 0xff)) <= threshold) {
				shift = sMaybe; // off background but still: adopt the new value quickly
			} else {
				shift = sMove; // on the move: object passing through, barely adapt
			}
			// 8.8 fixed point keeps fractional progress that whole-luma steps would lose. Example:
			// bg 100<<8, luma 108, static shift 3 gives d = 2048 and a step of 256, one luma unit.
			// A negative d shifts arithmetically and rounds toward minus infinity.
			bg[i] = b + (d >> shift);
		}
	}

	private void shiftFrames(byte[] luma) {
		// The order matters: prev2 must take the old prev1 before prev1 is overwritten. strength()
		// and the seed test read both, so every detection stage runs before this.
		byte[] t = prev2;
		prev2 = prev1;
		prev1 = t;
		// Copy rather than keep a reference, so the caller may refill its luma buffer; the oldest
		// array is recycled as the new prev1 and nothing is allocated.
		System.arraycopy(luma, 0, prev1, 0, prev1.length);
	}
}
