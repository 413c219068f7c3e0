/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    volatile Executor executor;
    volatile Analyzer analyzer;
    /** An image is out and not yet closed: keep-only-latest drops frames meanwhile. */
    volatile boolean busy;

    private ImageAnalysis(Builder b) {
        super(b.rotation, b.options, b.callback);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder implements Extendable {
        int rotation = Surface.ROTATION_0;
        final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();
        CameraCaptureSession.CaptureCallback callback;

        /**
         * Selector, format and backpressure are all ignored: frames keep the recording's size,
         * come as I420 planes, and are dropped while one is unclosed.
         */
        public Builder setResolutionSelector(ResolutionSelector s) { return this; }
        public Builder setTargetRotation(int rotation) { this.rotation = rotation; return this; }
        public Builder setOutputImageFormat(int format) { return this; }
        public Builder setBackpressureStrategy(int strategy) { return this; }
        public ImageAnalysis build() { return new ImageAnalysis(this); }
        @Override public Map<CaptureRequest.Key<?>, Object> options() { return options; }
        @Override public void setCallback(CameraCaptureSession.CaptureCallback c) { callback = c; }
    }
}
