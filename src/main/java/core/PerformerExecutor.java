/*
 * Runs a Performer of any result type and returns a value of the executor's own type R.
 */
package core;

import com.quickblox.core.server.Performer;

public interface PerformerExecutor<R> {
    public <T> R execute(Performer<T> performer);
}
