package settings;

/**
 * Values used where nothing more specific was set.
 */
public final class Defaults {
    private Defaults() {
    }

    /**
     * The platform's own HTTP user agent (the http.agent property), or "Android" when it has none.
     */
    public static String userAgent() {
        String agent = System.getProperty("http.agent");
        // An empty property is treated like a missing one, so the agent is never empty.
        return agent == null || agent.isEmpty() ? "Android" : agent;
    }
}
