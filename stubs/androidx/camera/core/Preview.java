/* CameraX stand-in (stubs/): only the members this project calls. The surface a provider
 * gives is taken and released; nothing is drawn into it. */
package androidx.camera.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    final Size size;
    SurfaceProvider provider;

    private Preview(Builder b) {
        super(b.rotation, b.options, b.callback);
        size = b.size;
    }

    public void setSurfaceProvider(SurfaceProvider p) { provider = p; }

    public static final class Builder implements Extendable {
        int rotation = Surface.ROTATION_0;
        Size size = new Size(1280, 720);
        final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();
        CameraCaptureSession.CaptureCallback callback;

        public Builder setTargetRotation(int rotation) { this.rotation = rotation; return this; }
        public Builder setResolutionSelector(ResolutionSelector s) {
            // The bound size is used as is; CameraX instead picks a supported size near it.
            if (s.preferred != null) size = s.preferred;
            return this;
        }
        public Preview build() { return new Preview(this); }
        @Override public Map<CaptureRequest.Key<?>, Object> options() { return options; }
        @Override public void setCallback(CameraCaptureSession.CaptureCallback c) { callback = c; }
    }
}
