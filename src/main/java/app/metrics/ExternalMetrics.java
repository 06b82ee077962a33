/*
 * Records custom metrics under names built from category, action and optional tags. Each call to
 * recordExternal adds one CustomMetric carrying the count, total and exclusive values.
 */
package app.metrics;

import rules.CustomMetric;
import rules.MetricType;

import tags.MetricTag;

public class ExternalMetrics extends MetricCollector {

    /**
     * The characters / [ ] | * are stripped from category and action, then joined with "/". Tags
     * go in brackets as name|scope. Example: category "a/b", action "c*d", name "n" and scope "s"
     * give "ab/cd[n|s]"; with only scope "s" the name is "ab/cd[|s]". Tag values are not stripped.
     */
    private String buildName(String action, String category, MetricTag v3scope, MetricTag v3name) {
        StringBuffer metricName = new StringBuffer();
        metricName.append(category.replaceAll("[/\\[\\]|*]", ""));
        metricName.append("/");
        metricName.append(action.replaceAll("[/\\[\\]|*]", ""));
        if (v3scope != null || v3name != null) {
            metricName.append("[");
            if (v3name != null) {
                metricName.append(v3name.getValue());
            }
            if (v3scope != null) {
                metricName.append("|");
                metricName.append(v3scope.getValue());
            }
            metricName.append("]");
        }

        return metricName.toString();
    }

    public void recordExternal(String action, String category, int count, double total, double exclusive, MetricTag v3scope, MetricTag v3name) {

        String actionName = buildName(action, category, v3scope, v3name);
        addMetric(new CustomMetric(actionName, count, total, exclusive));
    }

    public ExternalMetrics() {
        super(MetricType.Custom);
    }
}
