/*
 * Callbacks for a counted stream finishing normally or with an error.
 */
package io.counting;

public interface ByteCountListener {
    void onSuccess(ByteCountEvent event);

    void onError(ByteCountEvent event);
}
