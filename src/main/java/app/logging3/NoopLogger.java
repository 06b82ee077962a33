/*
 * Logger that discards every message and ignores setLevel; DelegatingLogger uses it as its
 * starting delegate.
 */
package app.logging3;

public class NoopLogger implements Logger {
    @Override
    public void verbose(String msg) {
    }

    @Override
    public void setLevel(int level) {
    }

    @Override
    public void error(String msg) {
    }

    @Override
    public void audit(String msg) {
    }

    @Override
    public void debug(String msg) {
    }

    @Override
    public void warn(String msg) {
    }

    @Override
    public void info(String msg) {
    }

    @Override
    public void error(String msg, Throwable throwable) {
    }

    @Override
    public int getLevel() {
        // Always 5, whatever setLevel was given.
        return 5;
    }
}
