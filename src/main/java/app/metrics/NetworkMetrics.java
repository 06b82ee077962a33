/*
 * Records network transactions as metrics. Each transaction is tagged with the domain parsed from
 * its URL, and one whose URL yields no domain is dropped without being recorded.
 */
package app.metrics;

import rules.MetricType;

import util.UrlUtil;

import net.jalvovia.NetworkTransaction;

public class NetworkMetrics extends MetricCollector {

    public void recordTransaction(NetworkTransaction transactionState) {
        String domain = UrlUtil.getDomain(transactionState.getUrl());
        if (domain == null) {
            return;
        }
        transactionState.setDomain(domain);
        super.addMetric(transactionState);
    }

    public NetworkMetrics() {
        super(MetricType.Network);
    }
}
