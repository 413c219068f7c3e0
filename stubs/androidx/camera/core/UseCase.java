/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import java.util.Map;

/** What a bound use case carries to the replaying camera: its request options and callback. */
public abstract class UseCase {
    final int targetRotation;
    final Map<CaptureRequest.Key<?>, Object> options;
    final CameraCaptureSession.CaptureCallback callback;

    UseCase(int targetRotation, Map<CaptureRequest.Key<?>, Object> options,
            CameraCaptureSession.CaptureCallback callback) {
        this.targetRotation = targetRotation;
        this.options = options;
        this.callback = callback;
    }

    /** The options and callback an interop extender adds to a builder. */
    public interface Extendable {
        Map<CaptureRequest.Key<?>, Object> options();
        void setCallback(CameraCaptureSession.CaptureCallback callback);
    }
}
