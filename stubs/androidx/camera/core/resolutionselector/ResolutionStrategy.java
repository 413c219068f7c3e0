/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 1;
    private final Size bound;

    public ResolutionStrategy(Size boundSize, int fallbackRule) { bound = boundSize; }

    public Size getBoundSize() { return bound; }
}
