/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.UseCase;

public final class Camera2Interop {
    private Camera2Interop() {}

    public static final class Extender<T> {
        private final UseCase.Extendable builder;

        public Extender(UseCase.Extendable builder) { this.builder = builder; }

        public <V> Extender<T> setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            builder.options().put(key, value);
            return this;
        }

        public Extender<T> setSessionCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
            builder.setCallback(callback);
            return this;
        }
    }
}
