// Stand-in for QuickBlox's request performer (com.quickblox.core.server.Performer): one request to the service, run by an executor.
package com.quickblox.core.server;

/**
 * A request that yields a result of type T when performed.
 */
public interface Performer<T> {
    T perform() throws Exception;
}
