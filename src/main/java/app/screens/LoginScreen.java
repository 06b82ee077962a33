/*
 * Login screen that edits its field definitions before the base class binds them. It prefills a
 * remembered username and hides the biometric action when it can't be used, then looks up the
 * resulting views by field name after super.bindScreen. Those captured views feed later layout
 * sizing, software-layer setup and the prefilled-username watcher, so bindScreen must run before
 * the layout and event callbacks do any work. After a successful login response, the username is
 * stored if the remember checkbox is checked, and the member download is started. Request
 * parameters gain the most recent stored two-factor token.
 */
package app.screens;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.CredentialsRecord;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckboxFieldGroupView;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.HashMap;
import java.util.List;

import app.res.BoolResources;
import app.ui.AppUtils;
import app.action.DebugViews;
import app.screens2.KinsaDataScreen;

import app.activity.ActivityExtra;
import app.activity.ActivityType;

public final class LoginScreen extends ActivationScreen {

	private CheckboxFieldGroupView 			rememberUserView;
	private View 							biometricView;
	private CtaFieldView 					nextButton;
	private CtaFieldView 					livongoButton;
	private CallToActionButton 				signUpButton;
	private FormFieldView 					usernameField;
	private FormFieldView 					passwordField;
	private FormTextLabelTextView 			legalLabel;
	private ImageView 						logoView;
	private TDTextView 							titleView;


	////////////////////////////////////////////////////////////////////
	// Private Members
	////////////////////////////////////////////////////////////////////

	private LoginScreen currentScreen;
	/**
	 * Name of the field whose action is showBiometricPrompt. It is set in bindScreen only when
	 * biometrics can be used; otherwise it stays null.
	 */
	private String 						biometricFieldName; 

	/**
	 * Key in screenData.data holding the remembered username. Its presence drives the field
	 * prefill, the checkbox state and the removal when the box is unchecked.
	 */
	private final String  				usernameKey 		= "login_username";

	////////////////////////////////////////////////////////////////////
	// Private Instance Methods
	////////////////////////////////////////////////////////////////////

	/**
	 * Centres the view horizontally and sets its layout params width.
	 * @param field The view to set the params for.
	 * @param layoutWidth The width in pixels to set for the field.
	 */
	private void setFieldWidth( View field, int layoutWidth ){
		// Views that bindScreen did not find stay null, so callers can pass every field without
		// checking.
		if ( field == null ){
			return;
		}
		// The cast requires the view's parent to supply LinearLayout params; any other params type
		// throws ClassCastException here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) field.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.width = layoutWidth;
		field.setLayoutParams( params );
	}

	/**
	 * Initializes the title if in debug mode.
	 */
	private void initTitle(){
		if ( SdkTracker.debugMode ){
			DebugViews.addTitleRow( this, 0 );
			DebugViews.addDetailRow( this, 1 );
			DebugViews.addSpacerRow( this, 2 );

			// The three debug rows were inserted at indices 0 to 2, so child 0 is the title row
			// that updateTitle later fills with the base API URL.
			titleView = (TDTextView) container.getChildAt( 0 );

		}
	}

	/**
	 * Updates the title if in debug mode with the base API url.
	 */
	private void updateTitle(){
		if ( SdkTracker.debugMode ){
			if ( titleView != null ){
				titleView.setText( ApiClient.baseUrl );
			}
		}
	}

	/**
	 * Sets a software layerType for the call-to-action buttons.
	 */
	private void setSoftwareLayers(){
		if ( nextButton != null ){
			nextButton.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
		if ( livongoButton != null ){
			livongoButton.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
	}

	/**
	 * When the username is prefilled, the first edit replaces the whole text with the typed
	 * character (or clears it) and the watcher then removes itself.
	 */
	private void attachUsernameWatcher(){
		if ( this.usernameField == null || this.usernameField.getFieldValue().isEmpty() ){
			return;
		}
		final FormFieldView field = this.usernameField;
		final EditText editText = field.getEditText();
		// Only a field that already holds text gets the watcher, so an empty field is typed into
		// normally.
		if ( editText == null || editText.getText().length() <= 0 ) {
			return;
		}
		editText.addTextChangedListener(new TextWatcher() {
			// Filled by beforeTextChanged with the text as it was before each edit, so
			// onTextChanged can tell an insertion from a deletion.
			String previousText = "";

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Example: prefilled "abcd" plus a typed "x" gives "abcdx", which is longer than
				// before, so the text becomes "x". Deleting one character gives "abc", which is
				// shorter, so the field is cleared. The watcher removes itself before setText so
				// that its own change does not re-enter it.
				if ( s.length() > 1 ) {
					EditText eField = editText;
					eField.removeTextChangedListener(this);
					if ( s.length() > previousText.length() ) {
						eField.setText(s.toString().substring(s.length() - 1));
					}
					else if ( s.length() != previousText.length() ){
						eField.setText("");
					}
					// The field's input type is reset to plain text, dropping whatever type the
					// prefilled field was given. Suggestions are turned off when the field carries
					// the no-autocorrect option.
					eField.setInputType(InputType.TYPE_CLASS_TEXT);
					if ( field.getField().params.contains("JalriRaOptionAutoCorrectNone") ) {
						eField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
					else {
						eField.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					// This moves the cursor to the end of the new text; an out-of-range index is
					// ignored.
					try {
						Selection.setSelection(eField.getText(), eField.length());
					}
					catch ( IndexOutOfBoundsException ex ){
					}
				}
				else {
					// When the text is one character or shorter, only the input type is restored
					// before the watcher detaches.
					EditText eField = editText;
					eField.removeTextChangedListener(this);
					if ( field.getField().params.contains("JalriRaOptionAutoCorrectNone") ) {
						eField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
					else {
						eField.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				// Runs before each change, so previousText always holds the text prior to the edit
				// seen by onTextChanged.
				previousText = s.toString();
			}
		});
	}

	/**
	 * On the login screen, gives the fields a fixed width of 300 scaled units.
	 */
	@Override
	public void onLayoutChanged( int width, int height ){
		// Sizing applies only when this screen is the one the activity names as its login screen.
		if ( !screenData.name.equals( activity.getLoginScreenName() ) ){
			return;
		}
		// The width scales with the base font size, for example 2.0 × 300 = 600 px or 1.5 × 300 =
		// 450 px.
		int layoutWidth = Math.round( SdkTracker.baseFontSize * 300.0F );

		setFieldWidth( usernameField,				layoutWidth );
		setFieldWidth( passwordField,				layoutWidth );
		setFieldWidth( rememberUserView, 			layoutWidth );
		setFieldWidth( nextButton, 					layoutWidth );
		setFieldWidth( livongoButton, 				layoutWidth );
		setFieldWidth( biometricView, 				layoutWidth );
		setFieldWidth( legalLabel, 					layoutWidth );
		// Uses the same condition under which bindScreen captured the sign-up button.
		if ( SdkTracker.loadDimensionPx() ){
			setFieldWidth( signUpButton, 				layoutWidth );
		}

		// The new layout params take effect only after the container is laid out again.
		relayout();

	}

	/**
	 * Activate the login screen.
	 */
	@Override
	public void onActivityEvent( ActivityType type, HashMap<ActivityExtra, Object> extraData ){
		// Every activity event reapplies the button layers, relayouts the screen and refreshes the
		// debug title.
		setSoftwareLayers();
		relayout();
		updateTitle();
	}

	/**
	 * Upon API call failure report the error.
	 */
	@Override
	public void onApiFailure( ApiCallback callback ){
		super.onApiFailure( callback );
		// The base class handles the failure first; the callback's string form is then logged as
		// an exception.
		SdkTracker.appTheme.logException(new Exception("Login Error: " + callback.toString()));
	}

	/**
	 * Loads the screen, prefilling a stored username.
	 */
	@Override
	public void bindScreen( Screen screen ){
		// The edits to field text and params below must happen before super.bindScreen so that the
		// base binding sees them.
		screenData = screen;
		currentScreen = this;
		// The remembered username goes into every field named username or email, and each such
		// field is tagged with the password option.
		if ( screen.data.containsKey( usernameKey ) ){
			for( FormField field : screenData.fields ){
				if( field.name.equals( "username" ) || field.name.equals( "email" ) ){
					field.text = ( String ) screenData.data.get( usernameKey );
					field.params.add( "JalriRaOptionPassword" );
				}
			}
		}

		// Show the biometric button only when biometrics can be used
		for( FormField field : screenData.fields ) {
			if (field.action == null) continue;
			if (field.action.type.equals("showBiometricPrompt")) {
				// The biometric field is shown by removing the ignore option, or hidden by adding
				// it, depending on whether biometrics can be used right now.
				if( canUseBiometrics() ) {
					biometricFieldName = field.name;
					field.params.remove( "JalriRaOptionIgnore" );
				} else {
					field.params.add( "JalriRaOptionIgnore" );
				}
			}
		}

		super.bindScreen( screen );

		// fieldViews is read only after the base binding, so each lookup returns the view built
		// for that field name or null.
		biometricView = fieldViews.get( biometricFieldName );
		View usernameField = fieldViews.get( "username" );
		View emailField = fieldViews.get( "email" );

		// A username field takes precedence over an email field when both exist.
		if( usernameField instanceof FormFieldView ) {
			this.usernameField = (FormFieldView) usernameField;
		} else if( emailField instanceof FormFieldView ) {
			this.usernameField = (FormFieldView) emailField;
		}
		View passwordField = fieldViews.get( "password" );
		if( passwordField != null && passwordField instanceof FormFieldView ) {
			this.passwordField = (FormFieldView) passwordField;

		}

		View nextButtonView = fieldViews.get( "nextButton" );
		if ( nextButtonView instanceof CtaFieldView ){
			this.nextButton = (CtaFieldView) nextButtonView;
			// Layers are applied as soon as each button is found, then again on later events and
			// next actions.
			setSoftwareLayers();
		}

		View livongoButtonView = fieldViews.get( "loginWithLivongo" );
		if ( livongoButtonView instanceof CtaFieldView ){
			this.livongoButton = (CtaFieldView) livongoButtonView;
			setSoftwareLayers();
		}

		View livongoLabel = fieldViews.get( "livongoLegalMessage" );
		if ( livongoLabel instanceof FormTextLabelTextView ){
			legalLabel = (FormTextLabelTextView) livongoLabel;
		}

		if ( SdkTracker.loadDimensionPx() ){
			View signUpButtonView = fieldViews.get( "signUpButton" );
			if ( signUpButtonView instanceof CallToActionButton ) {
				signUpButton = (CallToActionButton) signUpButtonView;
			}
		}

		View gardafenLogoView = fieldViews.get( "gardafenLogo" );
		if( gardafenLogoView != null && gardafenLogoView instanceof ImageView ){
			logoView = (ImageView) gardafenLogoView;
			// Logo touches are handled except in live builds and ".inhouse.wcag" packages
			boolean isWcagApp = activity.getPackageName().endsWith(".inhouse.wcag");
			boolean isLiveApp = activity.getResources().getBoolean( BoolResources.liveBuild );
			if ( !isLiveApp && !isWcagApp ) {
				logoView.setOnTouchListener( new View.OnTouchListener(){
					public boolean onTouch( View v, MotionEvent event ){
						onLogoTouch( event );
						return true;
					}
				});
			}
		}

		View rememberUserView = fieldViews.get( "remember_user" );
		if( rememberUserView != null && rememberUserView instanceof CheckboxFieldGroupView ){
			this.rememberUserView = (CheckboxFieldGroupView) rememberUserView;
			this.rememberUserView.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ){
					// Unchecking the box erases the stored username and saves the screen with
					// dbData cleared. Checking it stores nothing until a login succeeds.
					if ( !isChecked ){
						if ( screenData.data.containsKey( usernameKey ) ){
							screenData.data.remove( usernameKey );
							Screen current = screenData;
							current.dbData = null;
							SdkTracker.screenManager.saveScreen( current );
						}
					}
				}
			});
		}

		// This must follow the lookup above, because the watcher reads this.usernameField.
		attachUsernameWatcher();

		if ( screenData.data.containsKey( usernameKey ) ){
			// Checking the box here does not erase anything, because the listener acts only when
			// the box becomes unchecked.
			this.rememberUserView.getCheckbox().setChecked( true );
		}
		initTitle();
	}

	/**
	 * After a successful API login, store the username when the remember checkbox is checked.
	 */
	@Override
	public void onResponse( ApiResponse response ){
		// The base class processes the response first; a non-null session user afterwards is taken
		// as a successful login.
		super.onResponse( response );
		User sessionUser = SdkTracker.screenManager.getUser();
		if ( sessionUser != null ){
			if(  MainActivity.instance.getResources().getBoolean( BoolResources.trackLogin ) ){
				SdkTracker.appTheme.onLogin();
			}
			// Clears the statically cached JSON so that data from an earlier session is not
			// reused.
			KinsaDataScreen.kinsaJson = null;
			// The member's own screens are downloaded now: this member's never were.
			SdkConfig.Companion.getInstance().setLastBackgroundTime(-1);
			SdkTracker.fieldRegistry.startMemberDownload(activity);
			if ( rememberUserView != null && rememberUserView.getCheckbox().isChecked() ){
				// Stores the username in the map and in its encoded dbData form, the reverse of
				// the uncheck path, which removes the key and nulls dbData.
				screenData.data.put( usernameKey, sessionUser.getUsername() );
				screenData.dbData = SdkTracker.screenManager.encodeBundle( screenData.data );
				SdkTracker.screenManager.saveScreen(screenData);
			}
		}
	}

	/**
	 * A successful result on a device that supports biometrics completes the biometric login.
	 */
	@Override
	public void onAuthenticationResult( boolean success, Integer errorCode ){
		// A failure, or a device without biometric support, is handled by the base class instead.
		if ( success && supportsBiometrics() ){
			activity.biometricLogin.complete();
		} else {
			super.onAuthenticationResult( success, errorCode );
		}
	}

	/**
	 * Adds the last stored two-factor token to the form parameters.
	 */
	@Override
	public FormParams buildRequestParams(){
		FormParams params = super.buildRequestParams();

		// Stub builds return the base parameters without querying stored credentials.
		if(AppUtils.isStubBuild()) {
			return params;
		}

		List credentials = new Select().from( CredentialsRecord.class ).execute();
		// Only the last record returned by the query is used, and an empty token is not sent.
		if (credentials != null && credentials.size() > 0 && credentials.get(credentials.size() - 1) != null ) {
			CredentialsRecord credential = (CredentialsRecord) credentials.get(credentials.size() - 1);
			if ( credential != null ){

				if ( credential.twoFactorToken != null && !credential.twoFactorToken.isEmpty() ){
					params.params.put( "two_factor_token", credential.twoFactorToken );
				}
			}
		}
		return params;
	}

	/**
	 * @return True if biometric login is available.
	 */
	private boolean canUseBiometrics(){
		// Both device support and the biometric manager's availability are required, and this
		// decides whether the biometric field is shown.
		return supportsBiometrics() && activity.biometricManager.isAvailable();
	}

	/**
	 * Re-applies the software layer type to the buttons.
	 */
	public void onNextAction(){
		// Reapplies software layers to the two call-to-action buttons when a next action occurs.
		setSoftwareLayers();
	}
}
