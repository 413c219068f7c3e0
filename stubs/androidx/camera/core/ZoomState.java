/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();
    float getMinZoomRatio();
    float getMaxZoomRatio();
}
