/*
 * Keeps calibration marks in camera-buffer pixels and converts between buffer and screen through a
 * pair of matrices that updateMatrix rebuilds before every draw and touch. Because of this, the
 * marks stay put when the view is resized or the frame is rotated. A caller supplies the frame
 * with setStill and later posts fitted guide lines and per-point residuals with setResult. Each
 * touch-down either grabs a nearby mark or places the selected one, moves then shift that mark,
 * and release may advance the selection. The listener hears about changes on touch-down and on
 * release, but never during moves.
 */
package se.jalnelia.bolltest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a still camera frame on which the calibration points are marked.
 * A tap places the selected point; a drag near an existing mark fine-tunes it
 * at reduced gain with a magnifier.
 */
final class CalibrationView extends View {
    /** Point ids and their descriptions, in marking order. */
    static final String[][] POINTS = {
            {"c_ln", "Hörn vänster, nära sekretariatet"},
            {"c_lf", "Hörn vänster, bortre"},
            {"c_rn", "Hörn höger, nära sekretariatet"},
            {"c_rf", "Hörn höger, bortre"},
            {"m_n", "Mittlinjen, nära sidlinje"},
            {"m_f", "Mittlinjen, bortre sidlinje"},
            {"a_ln", "3-meterslinjen vänster, nära"},
            {"a_lf", "3-meterslinjen vänster, bortre"},
            {"a_rn", "3-meterslinjen höger, nära"},
            {"a_rf", "3-meterslinjen höger, bortre"},
            {"n_n", "Nätets överkant ovanför sidlinjen, nära"},
            {"n_f", "Nätets överkant ovanför sidlinjen, bortre"},
            {"t_n", "Antennens topp, nära (behövs inte)"},
            {"t_f", "Antennens topp, bortre (behövs inte)"},
    };

    /**
     * Fired on touch-down and again when a drag ends; moves alone do not trigger it.
     */
    interface Listener {
        void onMarksChanged();
    }

    private final Listener listener;
    /**
     * Keys are ids from POINTS and values are {u, v} arrays. A drag edits those arrays in place.
     */
    final LinkedHashMap<String, double[]> marks = new LinkedHashMap<>(); // buffer coordinates
    /**
     * The id that the next tap places; the labels follow POINTS order.
     */
    String selected = POINTS[0][0];

    private Bitmap still;
    private int bufferWidth, bufferHeight, rotation;
    private List<float[]> overlay; // guide lines, buffer coordinates
    /**
     * Residual in pixels per point id, filled only by setResult and used to colour and label
     * marks.
     */
    private final Map<String, Double> residuals = new HashMap<>();
    private final Matrix toView = new Matrix();
    private final Matrix toBuffer = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smooth = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint sharp = new Paint(); // loupe: pixel-exact magnifying
    private final float density;

    CalibrationView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(0xff05090b);
    }

    /**
     * Width and height bound where marks may be placed or dragged; the rotation goes to
     * FrameGeometry on each matrix rebuild.
     */
    void setStill(Bitmap bitmap, int width, int height, int rotationDegrees) {
        still = bitmap;
        bufferWidth = width;
        bufferHeight = height;
        rotation = rotationDegrees;
        invalidate();
    }

    boolean hasStill() {
        return still != null;
    }

    int bufferWidth() {
        return bufferWidth;
    }

    int bufferHeight() {
        return bufferHeight;
    }

    /**
     * Passing nulls removes the overlay and clears all residuals, which is how a touch discards a
     * stale fit.
     */
    void setResult(List<float[]> lines, Map<String, Double> residualPx) {
        overlay = lines;
        residuals.clear();
        if (residualPx != null) residuals.putAll(residualPx);
        invalidate();
    }

    /**
     * Linear scan over POINTS; an unknown id gives -1, so its drawn label becomes 0.
     */
    static int indexOf(String id) {
        for (int i = 0; i < POINTS.length; i++)
            if (POINTS[i][0].equals(id)) return i;
        return -1;
    }

    /**
     * Scans forward from the selected point and wraps, checking the selected point itself last.
     * With c_rf selected and m_f unmarked, m_f is returned; with an unknown selection the scan
     * starts after index 0. Returns null once all fourteen ids are marked.
     */
    String nextUnmarked() {
        int start = Math.max(0, indexOf(selected));
        for (int k = 1; k <= POINTS.length; k++) {
            String id = POINTS[(start + k) % POINTS.length][0];
            if (!marks.containsKey(id)) return id;
        }
        return null;
    }

    /** Buffer -> view: FrameGeometry's rotation, then scaled to fit and
     *  centred in the view; toBuffer is its inverse. */
    private boolean updateMatrix() {
        // False before layout or before a still arrives; onDraw then shows a waiting text and
        // touches are swallowed.
        if (still == null || getWidth() == 0 || getHeight() == 0) return false;
        int[] dims = FrameGeometry.dimensions(bufferWidth, bufferHeight,
                Math.max(bufferWidth, bufferHeight), rotation);
        toView.setValues(FrameGeometry.matrix(bufferWidth, bufferHeight, dims[0], dims[1], rotation));
        // Uniform fit. A 1920x1080 frame in a 1080x1920 view gives scale min(0.5625, 1.78) =
        // 0.5625, an image height of 607.5 and a top offset of 656.25.
        float scale = Math.min((float) getWidth() / dims[0], (float) getHeight() / dims[1]);
        toView.postScale(scale, scale);
        toView.postTranslate((getWidth() - dims[0] * scale) / 2f,
                (getHeight() - dims[1] * scale) / 2f);
        // The inverse turns touch positions and drag deltas back into buffer pixels.
        toView.invert(toBuffer);
        return true;
    }

    /**
     * Relies on toView having been rebuilt by updateMatrix during the same draw or touch.
     */
    private float[] view(double u, double v) {
        float[] p = {(float) u, (float) v};
        toView.mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateMatrix()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff93a5ad);
            paint.setTextSize(15 * density);
            canvas.drawText("Hämtar en stillbild från kameran…", 20 * density,
                    getHeight() / 2f, paint);
            return;
        }
        // The bitmap's own pixel grid is treated as buffer coordinates, so the same matrix places
        // both the image and the marks.
        canvas.drawBitmap(still, toView, smooth);
        if (overlay != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(0xe63fd07a);
            for (float[] line : overlay) {
                // mapPoints overwrites its array, so a copy keeps the overlay in buffer
                // coordinates for the next draw.
                float[] p = line.clone();
                toView.mapPoints(p);
                Path path = new Path();
                path.moveTo(p[0], p[1]);
                // Each line is a flat x,y polyline; a trailing unpaired value is ignored.
                for (int k = 2; k + 1 < p.length; k += 2) path.lineTo(p[k], p[k + 1]);
                canvas.drawPath(path, paint);
            }
        }
        paint.setTextSize(12f * density);
        for (Map.Entry<String, double[]> e : marks.entrySet()) {
            float[] p = view(e.getValue()[0], e.getValue()[1]);
            Double r = residuals.get(e.getKey());
            boolean sel = e.getKey().equals(selected);
            // Selected is yellow, a residual above 4 px is red, everything else is blue.
            int color = sel ? 0xfff2c443 : r != null && r > 4 ? 0xffff5d5d : 0xff56a8ff;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            canvas.drawCircle(p[0], p[1], 8f * density, paint);
            canvas.drawLine(p[0] - 4 * density, p[1], p[0] + 4 * density, p[1], paint);
            canvas.drawLine(p[0], p[1] - 4 * density, p[0], p[1] + 4 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            // Labels are 1-based positions in POINTS, with the residual appended only from 1.5 px
            // up.
            canvas.drawText((indexOf(e.getKey()) + 1)
                            + (r != null && r >= 1.5 ? String.format(Locale.US, " (%.1f px)", r) : ""),
                    p[0] + 10 * density, p[1] - 8 * density, paint);
        }
        // Magnifier over the point being dragged.
        if (dragId != null && marks.containsKey(dragId)) drawLoupe(canvas, marks.get(dragId));
    }

    private void drawLoupe(Canvas canvas, double[] m) {
        float[] p = view(m[0], m[1]);
        float radius = 70 * density;
        // The loupe goes above the point when its whole circle plus the margin clears the top
        // edge, otherwise below. At density 2 a point at y=400 gives 400-280-60=60 ≥ 0, so cy =
        // 200.
        float cy = p[1] - 2 * radius - 30 * density >= 0 ? p[1] - radius - 30 * density
                : p[1] + radius + 30 * density;
        canvas.save();
        Path clip = new Path();
        clip.addCircle(p[0], cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(0xff000000);
        Matrix zoomed = new Matrix(toView);
        // Scaling 4x about the point keeps it fixed; the translation then moves it to the loupe
        // centre.
        zoomed.postScale(4f, 4f, p[0], p[1]);
        zoomed.postTranslate(0, cy - p[1]);
        canvas.drawBitmap(still, zoomed, sharp);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(0xfff2c443);
        canvas.drawCircle(p[0], cy, radius, paint);
        float gap = 3 * density, arm = 14 * density;
        canvas.drawLine(p[0] - arm, cy, p[0] - gap, cy, paint);
        canvas.drawLine(p[0] + gap, cy, p[0] + arm, cy, paint);
        canvas.drawLine(p[0], cy - arm, p[0], cy - gap, paint);
        canvas.drawLine(p[0], cy + gap, p[0], cy + arm, paint);
    }

    /**
     * State of the current gesture. dragId is the mark being moved and lastX/lastY is the previous
     * touch in view pixels. fine selects quarter gain, and placed records whether this gesture
     * created a new mark.
     */
    private String dragId;
    private float lastX, lastY;
    private boolean fine, placed;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!updateMatrix()) return true;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps a scrolling parent from stealing the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // When the selected point is marked, grab the nearest mark
                // within 22 dp for fine adjustment at quarter gain.
                String near = null;
                // Grabbing is tried only when the selected point already has a mark. While it is
                // unmarked, a tap right on another mark still places the selected point there.
                if (marks.containsKey(selected)) {
                    float best = 22 * density;
                    for (Map.Entry<String, double[]> m : marks.entrySet()) {
                        float[] p = view(m.getValue()[0], m.getValue()[1]);
                        float d = (float) Math.hypot(p[0] - x, p[1] - y);
                        if (d < best) {
                            best = d;
                            near = m.getKey();
                        }
                    }
                }
                if (near != null) {
                    selected = near;
                    dragId = near;
                    fine = true;
                    placed = false;
                } else {
                    // Otherwise place the selected point at the touch, if it
                    // lies inside the frame.
                    float[] b = {x, y};
                    toBuffer.mapPoints(b);
                    // A tap outside the frame is consumed without starting a drag.
                    if (selected == null || b[0] < 0 || b[1] < 0
                            || b[0] > bufferWidth || b[1] > bufferHeight) return true;
                    // Tapping away from all marks while the selected point is marked moves that
                    // mark. In that case placed is false and the selection stays put on release.
                    placed = !marks.containsKey(selected);
                    marks.put(selected, new double[]{b[0], b[1]});
                    dragId = selected;
                    fine = false;
                }
                lastX = x;
                lastY = y;
                setResult(null, null); // marks changed; old fit is stale
                listener.onMarksChanged();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragId == null) return true;
                float gain = fine ? 0.25f : 1f;
                // Deltas rather than absolute positions let fine mode move the mark a quarter of
                // the finger's travel. At scale 0.5625, 40 px of finger motion becomes 10 view px,
                // about 17.8 buffer px. mapVectors ignores the translation part.
                float[] v = {(x - lastX) * gain, (y - lastY) * gain}; // view delta
                lastX = x;
                lastY = y;
                toBuffer.mapVectors(v);
                double[] m = marks.get(dragId);
                // Clamped to the buffer bounds, the same range a placing tap accepts.
                m[0] = Math.max(0, Math.min(bufferWidth, m[0] + v[0]));
                m[1] = Math.max(0, Math.min(bufferHeight, m[1] + v[1]));
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragId != null) {
                    // A newly placed mark moves the selection to the next
                    // unmarked point; fine adjustment keeps it.
                    if (placed) {
                        String next = nextUnmarked();
                        if (next != null) selected = next;
                    }
                    dragId = null;
                    // Notifies again because moves changed the mark without notifying.
                    listener.onMarksChanged();
                    invalidate();
                }
                return true;
            }
        }
        return true;
    }
}
