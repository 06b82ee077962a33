package net.jalvovia;

import rules.MetricType;
import rules.Rule;

/**
 * One network request recorded as a metric: its URL, the domain it went to, and its time span.
 */
public class NetworkTransaction extends Rule {
    private final String url;
    /**
     * Not final: it is set after construction and is null until then.
     */
    private String domain;

    public NetworkTransaction(String url, long startTime, long endTime) {
        super(MetricType.Network);
        this.url = url;
        // The URL is the metric's name as well.
        setName(url);
        setStartTime(startTime);
        setEndTime(endTime);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The host the request went to, read from the URL when the transaction is recorded.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }
}
