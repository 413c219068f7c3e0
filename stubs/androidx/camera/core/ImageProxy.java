/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        int getRowStride();
        int getPixelStride();
        ByteBuffer getBuffer();
    }

    PlaneProxy[] getPlanes();
    int getWidth();
    int getHeight();
    ImageInfo getImageInfo();
    @Override void close();
}
