/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
    long getTimestamp();
}
