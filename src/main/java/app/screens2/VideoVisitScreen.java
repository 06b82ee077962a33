package app.screens2;

import android.view.View;

import app.base.BaseScreen;
import app.util.DebugLog;
import app.ui.SdkUtils;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormTextLabelView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

/**
 * Video visit screen that sets "Join Waiting Room" button state and caption text
 * BaseScreen::configure - set initial button state during configure
 * startButton - button form field that handles join consult
 * consultId -  consultId from the screen parsed per screen definition
 * videoAuthDetails - dictionary used to data for video visit
 * showPendingState - enters pending state for consult start call
 * showJoinState - enters join state for consult start call
 * findConsultId - extract consult_id from screen
 * loadVideoAuth - used to load video auth details for join consult call
 * updateCountdown - choose pending or join state from the consult time
 * getPatientFirstName - get first name associated with the consult
 */
public class VideoVisitScreen extends BaseScreen
{
    // CtaFieldView that lets user navigate into consult
    private CtaFieldView startButton;

    // stores the consultId for the screen, -1 if none can't be set
    public long consultId;

    // stores the video details from the screen that are used to connect the user to a consult
    public JSONObject videoAuthDetails;

    /**
     *
     * disable join button and set title/caption text for current patient
     */
    private void showPendingState()
    {
        if(this.startButton != null )
        {
            // The button is disabled even if the title is hidden.
            this.startButton.setEnabled(false);

            // check if we should set title
            if (!this.screenData.params.contains("TDScreenOptionHideTitle"))
            {
                this.startButton.setText(SdkTracker.appTheme.localize("Pending video visit"));
            }
        }

        // get caption view and update caption
        final FormField startVideoCaption = FormField.getFieldByName(this.screenData.fields, "startVideoCaption" );
        if( startVideoCaption != null && startVideoCaption.view != null)
        {
            // This is null when the consult is for the current user, which selects the "your
            // visit" wording.
            final String patientName = this.getPatientFirstName();
            String caption;
            if(patientName != null)
            {
                caption = SdkTracker.appTheme.localize("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", patientName);
            }
            else
            {
                caption = SdkTracker.appTheme.localize("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
            }
            if(startVideoCaption.view instanceof FormTextLabelView)
            {
                ((FormTextLabelView) startVideoCaption.view).setText(caption);
            }
            else if( startVideoCaption.view instanceof FormTextLabelTextView)
            {
                ((FormTextLabelTextView) startVideoCaption.view).setText(caption);
            }
        }
    }

    /**
     * enable join button and set "Join Waiting Room" text
     * update startVideoCaption text
     */
    private void showJoinState()
    {
        if(this.startButton != null )
        {
            this.startButton.setEnabled(true);
            this.startButton.setText(SdkTracker.appTheme.localize("Join Waiting Room"));
        }

        // get caption field named "startVideoCaption" and set caption
        final FormField startVideoCaption = FormField.getFieldByName(this.screenData.fields, "startVideoCaption");
        if (startVideoCaption != null && startVideoCaption.view != null)
        {
            final String patientName = this.getPatientFirstName();
            String caption;
            if(patientName != null)
            {
                // The name is lowercased with a fixed English locale, so the result does not
                // depend on the device locale.
                caption = SdkTracker.appTheme.localize("%s's consult is scheduled to begin in 10 minutes.", patientName.toLowerCase(Locale.ENGLISH));
            }
            else
            {
                caption = SdkTracker.appTheme.localize("Your consult is scheduled to begin in 10 minutes.");
            }

            if(startVideoCaption.view instanceof FormTextLabelView)
            {
                ((FormTextLabelView) startVideoCaption.view).setText(caption);
            }
            else if(startVideoCaption.view instanceof FormTextLabelTextView)
            {
                ((FormTextLabelTextView) startVideoCaption.view).setText(caption);
            }
        }
    }

    /**
     * get member id and first name from hidden fields
     * return the first name if the consult's member is not the current user
     * return null if there is no member id or the consult is for the current user
     * @return String to display in text UI
     */
    private String getPatientFirstName()
    {
        // get values from hidden fields
        final FormField firstName = FormField.getFieldByName(this.screenData.hiddenFields,"first_name");
        final String consultFirstName = firstName != null ? firstName.text : null;
        final FormField memberId =FormField.getFieldByName(this.screenData.hiddenFields, "member_id");
        if( memberId != null )
        {
            // check if member in consult is the current user
            final User currentUser = SdkTracker.currentUser;
            // A different member, no signed-in user, or a missing name returns consultFirstName,
            // which may be null.
            if( currentUser == null || !currentUser.getMemberID().equals(memberId.text) || consultFirstName == null )
            {
                return consultFirstName;
            }
        }
        return null;
    }

    /**
     * updateCountdown - check if join button should be enabled
     */
    private void updateCountdown()
    {
        // get consult time object and compare to current use time
        DateTime consultTime = null;
        final FormField when = FormField.getFieldByName(this.screenData.fields, "when");
        if( when == null )
        {
            return;
        }

        try
        {
            // parsePlusRawDate is tried first. The AMOS fields are used only when it yields null.
            consultTime = SdkUtils.parsePlusRawDate(when.text);

            // fall back to AMOS date and timezone
            if( consultTime == null )
            {
                final FormField amos = FormField.getFieldByName(this.screenData.hiddenFields, "amos_date_time");
                final FormField timezone = FormField.getFieldByName(this.screenData.fields, "timezone");

                if( amos != null && timezone != null )
                {
                    consultTime = SdkUtils.parseAmosDate(amos.text, timezone.text);
                }
            }

        }
        catch( Exception ex )
        {
            // Any parse failure leaves the button in its current state.
            return;
        }

        // check if we have a valid time and a consult id
        if( consultTime != null && this.consultId != -1)
        {
            // minutes from now until the consult time
            final Minutes numberOfMinutes = Minutes.minutesBetween(new DateTime(System.currentTimeMillis()), consultTime);

            // minutes before the consult time when joining is enabled, from hidden field, default to 10
            int preTime = 10;
            FormField enable_delay_minutes = FormField.getFieldByName(this.screenData.hiddenFields, "enable_delay_minutes");
            if( enable_delay_minutes != null )
            {
                // A negative or unparseable delay keeps the default of 10 minutes.
                int delay = SdkUtils.parseIntOrDefault(enable_delay_minutes.text);
                if( delay >= 0)
                {
                    preTime = delay;
                }
            }

            // check if number of minutes offset by preTime before time
            if (numberOfMinutes.getMinutes() - preTime > 0)
            {
                // enable button is false
                this.showPendingState();

                // check again in a minute while the screen shows the pending state
                if (this.startButton != null)
                {
                    this.startButton.postDelayed(this::updateCountdown, 60_000);
                }
            }
            else if (numberOfMinutes.getMinutes() > 0)
            {
                // enable button if time is within interval preTime of time
                this.showJoinState();
            }
            else if( numberOfMinutes.getMinutes() <= 0)
            {
                // if time passed, enable button
                this.showJoinState();
            }
        }
        else
        {
            // A consult without a usable time can be joined immediately.
            if(consultTime == null && this.consultId != -1)
            {
                // show join state if no time was available but consult availble
                this.showJoinState();
            }
        }
    }

    /**
     * findConsultId - extract consult_id from screen
     * @return int -1 if consult not available
     */
    protected int findConsultId()
    {
        int consultId = -1;
        // If consult_id appears more than once, the last entry wins.
        for(FormField hidden: this.screenData.hiddenFields)
        {
            if (hidden.name.equals("consult_id"))
            {
                // A value that is not a number becomes whatever default parseIntOrDefault returns.
                consultId = SdkUtils.parseIntOrDefault(hidden.text);
            }
        }

        return consultId;
    }

    /**
     * loadVideoAuth - used to load video auth details for join consult call
     * @param consultId - long id of consult to extract auth details
     * @return JSON video auth info or null if no auth information available for consult
     */
    protected JSONObject loadVideoAuth( long consultId)
    {
        this.videoAuthDetails = null;

        // extract video auth details for the consult id from "screen_data" "video_auth_details"
        Object objectScreenData = screenData.data.get("screen_data");
        if (objectScreenData != null)
        {
            if( objectScreenData instanceof JSONObject)
            {
                final JSONObject screenData = (JSONObject)objectScreenData;
                JSONObject client_config = screenData.optJSONObject("video_auth_details");
                if( client_config != null )
                {
                    // The details are keyed by the consult id as a string, for example "123".
                    this.videoAuthDetails = client_config.optJSONObject("" + consultId);
                }
            }
        }

        return this.videoAuthDetails;
    }

    /**
     * configure - find the start button, show the pending state and load consult data
     * @param screen Screen data that configures this screen
     */
    @Override
    public void bindScreen(final Screen screen)
    {
        super.bindScreen(screen);

        // find the start button
        final View imgItem = this.fieldViews.get("start_video");
        if( imgItem instanceof CtaFieldView )
        {
            this.startButton = (CtaFieldView) imgItem;
        }

        // enter pending state
        if( this.startButton != null )
        {
            // The pending state is the default until updateCountdown decides otherwise.
            this.showPendingState();
        }

        // setup screen if consult information has loaded
        this.consultId = this.findConsultId();
        DebugLog.logInfo(this, "consult_id: " + this.consultId);
        // -1 means there is no consult, so the button stays pending and videoAuthDetails keeps its
        // previous value.
        if( this.consultId != -1)
        {
            // only update text if consult_id exists
            this.updateCountdown();
            this.videoAuthDetails = this.loadVideoAuth(this.consultId);
        }
    }
}
