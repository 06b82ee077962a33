/*
 * Listener for tagged asynchronous requests: success or failure returns the tag with a string,
 * followed by completion.
 */
package app.ui;

public interface CallbackListener {
    void onSuccess(long tag,String response);
    void onFailure(long tag,String error);
    void onComplete();
}
