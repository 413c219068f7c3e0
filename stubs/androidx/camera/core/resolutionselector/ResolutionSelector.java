/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionSelector {
    /** The size asked for, read by the stand-in's Preview. */
    public final Size preferred;

    private ResolutionSelector(Size preferred) { this.preferred = preferred; }

    public static final class Builder {
        private Size preferred;
        public Builder setAspectRatioStrategy(AspectRatioStrategy s) { return this; }
        public Builder setResolutionStrategy(ResolutionStrategy s) { preferred = s.getBoundSize(); return this; }
        public ResolutionSelector build() { return new ResolutionSelector(preferred); }
    }
}
