// Stand-in for the Piwik Android SDK (org.piwik.sdk.TrackerBuilder), which no registry here serves.
package org.piwik.sdk;

/**
 * The settings of a tracker: the piwik.php address, the site id and the tracker's name.
 */
public class TrackerBuilder {
    private final String apiUrl;
    private final int siteId;
    private final String trackerName;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }

    public Tracker build(Piwik piwik) {
        // The piwik argument is ignored here.
        return new Tracker(apiUrl, siteId, trackerName);
    }
}
