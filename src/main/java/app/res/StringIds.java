package app.res;

/**
 * The app's fixed texts and settings (string resources).
 */
public final class StringIds {
    /** The app's name. */
    public static final int app_name = R.string.app_name;
    /** The API server (base URL) used unless the EU region or a server is chosen. */
    public static final int api_base_us_prod = R.string.api_base_us_prod;
    /** The API server of the US region. */
    public static final int api_base_us = R.string.api_base_us;
    /** The API server of the EU region. */
    public static final int api_base_eu = R.string.api_base_eu;
    /** The member support line shown in error messages. */
    public static final int support_phone_number = R.string.support_phone_number;
    /** Where problem reports go when the screen names no recipient. */
    public static final int support_email = R.string.support_email;
    /** The title of the visit status notifications. */
    public static final int notificationTitle = R.string.notificationTitle;
    /** The folder, under Pictures, that taken photos are saved in. */
    public static final int photoDirectoryName = R.string.photoDirectoryName;
    /** The package of the partner app whose presence the screens report. */
    public static final int partner_app_package = R.string.partner_app_package;
    /** The package of the thermometer app that the Kinsa screen opens. */
    public static final int kinsa_package_name = R.string.kinsa_package_name;
    /** The intent action that starts the thermometer app's reading. */
    public static final int kinsa_intent_action = R.string.kinsa_intent_action;
    /** Content description of the title in debug mode, for UI tests. */
    public static final int title = R.string.title;
    /** Content description of the nav bar in debug mode, for UI tests. */
    public static final int nav_bar_description = R.string.nav_bar_description;
    /** Content description of the nav bar container in debug mode. */
    public static final int nav_bar_container_description = R.string.nav_bar_container_description;
    /** Content description of a screen in debug mode, for UI tests. */
    public static final int screen_description = R.string.screen_description;
    /** Content description of a child screen in debug mode, for UI tests. */
    public static final int childScreen_description = R.string.childScreen_description;
}
