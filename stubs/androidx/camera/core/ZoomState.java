/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

public interface ZoomState {
    float getMinZoomRatio();
    float getMaxZoomRatio();
}
