/*
 * Routes custom actions on the activation screens. The toggle action swaps between the call-type
 * activation screen and the login authorization screen by pushing whichever one is not current.
 * The scan action pushes the health-card scan screen, and any other action falls through to the
 * base screen.
 */
package app.screens;

import com.gardafen.members.sdk.data.Screen;

import app.base.BaseScreen;

public class ActivationScreen extends BaseScreen {
	@Override
	public void onCustomAction(String objectAction) {
		switch (objectAction){
			case "toggleLoginActivate":
				toggleActivationType();
				break;
			case "didPressScanHealthIDCardButton":
				openHealthCardScan();
				break;
			default:
				super.onCustomAction(objectAction);
		}
	}

	private void openHealthCardScan(){
		BaseScreen screen = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
		if ( screen != null ){
			navigator.pushScreen( screen, true, null, null );
		}
	}

	private void toggleActivationType() {
		// The current screen's name picks the target, so on any screen other than these two the
		// toggle action does nothing.
		if ( screenData.name.equals("ActivationCallType")) {
			BaseScreen screen = Screen.loadScreenByName(activity, "AuthorizationLogin");
			navigator.pushScreen( screen, true, null, null );
		}
		else if ( screenData.name.equals("AuthorizationLogin") ) {
			BaseScreen screen = Screen.loadScreenByName(activity, "ActivationCallType");
			navigator.pushScreen( screen, true, null, null );
		}
	}
}
