// Stand-in for CameraX (androidx.camera.core.CameraXConfig), which no registry here serves.
package androidx.camera.core;

/**
 * How CameraX is set up for the process: which camera backend it drives.
 */
public final class CameraXConfig {
    private final String backend;

    /** A configuration for the named camera backend. */
    public CameraXConfig(String backend) {
        this.backend = backend;
    }

    /**
     * Builds a configuration, starting from another one.
     */
    public static final class Builder {
        private final String backend;

        private Builder(String backend) {
            this.backend = backend;
        }

        /** Starts from the given configuration's settings. */
        public static Builder fromConfig(CameraXConfig config) {
            // Copies only the backend name, whereas CameraX's fromConfig carries over every option
            // of the given configuration.
            return new Builder(config.backend);
        }

        public CameraXConfig build() {
            return new CameraXConfig(backend);
        }
    }
}
