/*
 * Logger that forwards every call to a replaceable delegate. It starts with a NoopLogger, so
 * output is dropped until setDelegate installs another logger. Each forwarded call and the swap
 * lock this object, so a call runs wholly against either the old or the new delegate and never
 * overlaps a swap.
 */
package app.logging3;

public class DelegatingLogger implements Logger {
    private Logger delegate = new NoopLogger();

    @Override
    public void verbose(String msg) {
        synchronized (this) {
            this.delegate.verbose(msg);
        }
    }

    @Override
    public void setLevel(int level) {
        synchronized (this) {
            this.delegate.setLevel(level);
        }
    }

    @Override
    public void error(String msg) {
        synchronized (this) {
            this.delegate.error(msg);
        }
    }

    @Override
    public void audit(String msg) {
        synchronized (this) {
            this.delegate.audit(msg);
        }
    }

    @Override
    public void debug(String msg) {
        synchronized (this) {
            this.delegate.debug(msg);
        }
    }

    @Override
    public void warn(String msg) {
        synchronized (this) {
            this.delegate.warn(msg);
        }
    }

    @Override
    public void info(String msg) {
        synchronized (this) {
            this.delegate.info(msg);
        }
    }

    @Override
    public void error(String msg, Throwable throwable) {
        synchronized (this) {
            this.delegate.error(msg, throwable);
        }
    }

    @Override
    public int getLevel() {
        int level;
        synchronized (this) {
            level = this.delegate.getLevel();
        }
        return level;
    }

    /**
     * Passing null makes every later forwarded call throw NullPointerException. setLevel is
     * forwarded rather than kept here, so a new delegate keeps its own level.
     */
    public void setDelegate(Logger delegate) {
        synchronized (this) {
            this.delegate = delegate;
        }
    }
}
