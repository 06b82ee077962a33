package app.res;

/**
 * The app's boolean settings (bool resources), read with Resources.getBoolean.
 * Values are in res/values/core_bools.xml; the screen-size ones change with the configuration.
 */
public final class BoolResources {
    /** True on screens at least 600dp wide (values-sw600dp). */
    public static final int isTablet = R.bool.isTablet;
    /** True on large screens (values-large). */
    public static final int isLargeScreen = R.bool.isLargeScreen;
    /** Hides the build details that the demo mode screen shows. */
    public static final int hideDebugInfo = R.bool.hideDebugInfo;
    /** Sends an analytics event for each completed login. */
    public static final int trackLogin = R.bool.trackLogin;
    /** Runs the rooted-device check of the session timer. */
    public static final int rootCheckEnabled = R.bool.rootCheckEnabled;
    /** Registers the device for push notifications after a refresh. */
    public static final int pushRegistrationEnabled = R.bool.pushRegistrationEnabled;
    /** True in the build that members get; debug helpers are off in it. */
    public static final int liveBuild = R.bool.liveBuild;
    /** Shorter API timeouts: 60 s instead of 120 s. */
    public static final int is_use_http_client = R.bool.is_use_http_client;
    /** Pins the API server's certificates (CertificatePins). */
    public static final int enable_ssl_certificate_pinning = R.bool.enable_ssl_certificate_pinning;
    /** Never sends demo_mode_enabled, whatever the demo mode setting says. */
    public static final int disableDemoMode = R.bool.disableDemoMode;
    /** Turns off the logo's touch on the blocking screen. */
    public static final int DISABLE_LOGO_TOUCH = R.bool.DISABLE_LOGO_TOUCH;
}
