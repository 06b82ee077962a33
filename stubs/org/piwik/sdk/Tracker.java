// Stand-in for the Piwik Android SDK (org.piwik.sdk.Tracker), which no registry here serves.
// It sends nothing: hits handed to it are dropped, as no analytics server is reachable here.
package org.piwik.sdk;

import java.util.Map;
import java.util.UUID;

/**
 * A tracker of one site. The real one queues hits and sends them to apiUrl; this one drops them.
 */
public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private final String name;
    /** Identifies this install's visits, made once per tracker. */
    private final String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    Tracker(String apiUrl, int siteId, String name) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.name = name;
    }

    /**
     * Takes one hit (its query parameters); dropped here.
     */
    public void track(Map<String, String> hit) {
    }

    /**
     * Sends the queued hits; there are none here.
     */
    public void dispatch() {
    }

    public String getVisitorId() {
        return visitorId;
    }
}
