/*
 * Logging contract: severity methods, an error variant with a throwable, and a settable numeric
 * level.
 */
package app.logging3;

public interface Logger {
    void audit(String str);

    void debug(String str);

    void error(String str);

    void error(String str, Throwable th);

    int getLevel();

    void info(String str);

    void setLevel(int i);

    void verbose(String str);

    void warn(String str);
}
