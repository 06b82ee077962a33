/*
 * Passes each biometric result, with its success flag and error code, straight to the screen's
 * onAuthenticationResult.
 */
package app.base;

import biometric.BiometricProvider;

public final /* synthetic */ class ScreenStateBridge implements BiometricProvider.ResultListener {
    public final BaseScreen screen;

    public ScreenStateBridge(BaseScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onResult(boolean success, int errorCode) {
        this.screen.onAuthenticationResult(success, errorCode);
    }
}
