/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
    CameraInfo getCameraInfo();
}
