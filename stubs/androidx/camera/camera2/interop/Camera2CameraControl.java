/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraControl;
import androidx.camera.core.Done;
import androidx.camera.core.ReplayCamera;

import com.google.common.util.concurrent.ListenableFuture;

public final class Camera2CameraControl {
    private final ReplayCamera camera;

    private Camera2CameraControl(ReplayCamera camera) { this.camera = camera; }

    public static Camera2CameraControl from(CameraControl control) { return new Camera2CameraControl((ReplayCamera) control); }

    public ListenableFuture<Void> setCaptureRequestOptions(CaptureRequestOptions options) {
        camera.setOptions(options.options);
        // The future is already done here; CameraX completes it once the options are applied.
        return new Done<>(null);
    }
}
