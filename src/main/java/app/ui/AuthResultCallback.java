/*
 * Callback reporting whether a login succeeded and whether another attempt should follow.
 */
package app.ui;

@FunctionalInterface
public interface AuthResultCallback {
    void onResult(boolean loginSuccess, boolean anotherAttempt);
}
