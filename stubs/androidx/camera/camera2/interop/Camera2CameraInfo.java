/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.ReplayCamera;

public final class Camera2CameraInfo {
    private final ReplayCamera camera;

    private Camera2CameraInfo(ReplayCamera camera) { this.camera = camera; }

    public static Camera2CameraInfo from(CameraInfo info) { return new Camera2CameraInfo((ReplayCamera) info); }

    public String getCameraId() { return camera.id(); }

    /**
     * Only the replay camera's five fixed keys exist; other keys give null.
     */
    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) { return camera.characteristic(key); }
}
