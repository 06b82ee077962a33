/*
 * Forwards a location settings result from the service callback stub to a ResultSink, and checks
 * at construction that a sink was given.
 */
package location.client;

import callback.ResultSink;
import common.Checks;
import locationapi.SettingsResult;

final class SettingsResultAdapter extends SettingsCallbackStub {
    private final ResultSink listener;

    public SettingsResultAdapter(ResultSink listener) {
        Checks.checkArgument(listener != null, "listener can't be null.");
        this.listener = listener;
    }

    @Override
    public final void onSettingsResult(SettingsResult result) {
        this.listener.setResult(result);
    }
}
