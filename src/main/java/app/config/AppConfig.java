package app.config;

import core.LogLevel;

/**
 * The app's run-time settings that the whole code base reads; one instance per process.
 */
public class AppConfig {

    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    /**
     * How much the app logs; DEBUG writes the debug log, NOTHING silences it.
     */
    private volatile LogLevel logLevel = LogLevel.DEBUG;

    private AppConfig() {
    }

    /**
     * @return the one instance of this process
     */
    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets how much the app logs; a null level silences it.
     */
    public void setLogLevel(LogLevel logLevel) {
        // Null is stored as NOTHING, so getLogLevel never returns null.
        this.logLevel = logLevel == null ? LogLevel.NOTHING : logLevel;
    }
}
