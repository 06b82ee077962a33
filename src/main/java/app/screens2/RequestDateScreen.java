package app.screens2;

import app.base.BaseScreen;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

/**
 * supports schedule_delay and mode values
 * configure - get "request_date" as datepicker and set time interval from hiddenFields "schedule_delay" if available
 * buildSubmitData - set mode based on datepicker text and copy "request_date" value into "request_dt"
 */
public final class RequestDateScreen extends BaseScreen
{
    // Date picker used to set dates
    private FormFieldView datePicker;

    /**
     * Screen::configure - pull request date picker and set delay if available
     * @param screen Screen to configure UI with
     */
    @Override
    public void bindScreen(final Screen screen)
    {
        super.bindScreen(screen);

        // find date picker in fields
        final FormField requestDate = FormField.getFieldByName(screen.fields, "request_date");
        // Only a FormFieldView flagged as a date picker is used. Without one, datePicker stays
        // null and the rest of configure, and the extra submit fields, are skipped.
        if (requestDate != null && requestDate.view != null && requestDate.view instanceof FormFieldView
                && requestDate.params.contains("JalriRaOptionDatePicker"))
        {
            this.datePicker = (FormFieldView) requestDate.view;
        }

        if (this.datePicker == null)
        {
            return;
        }

        // get hidden field for "schedule_delay" to read delay param
        final FormField scheduleDelay = FormField.getFieldByName(screen.hiddenFields, "schedule_delay");
        if (scheduleDelay != null)
        {
            final String scheduleDelayValue = scheduleDelay.text;
            // A schedule_delay that is not a number is ignored and leaves the picker's interval
            // unchanged.
            try
            {
                // convert the schedule_delay parameter value to a float and set on the date picker
                this.datePicker.setTimeInterval(Float.parseFloat(scheduleDelayValue));
            }
            catch (Exception ex)
            {
            }

            // clear the datepicker value
            this.datePicker.clearDatePicker();
        }
    }

    /**
     * Screen::buildSubmitData - build FormParams for submit
     * @return FormParams form params for submit
     */
    @Override
    public FormParams buildRequestParams()
    {
        // get values from base class
        final FormParams formParams = super.buildRequestParams();

        // Without a date picker, the base params are returned without mode or request_dt.
        if (this.datePicker == null)
        {
            return formParams;
        }

        // The comparison is against the localized label, so the text must match the picker's
        // current language exactly.
        final String asap = SdkTracker.appTheme.localize("As soon as possible");
        // check if As soon as possible is set in date picker
        if (this.datePicker.getText().equals(asap))
        {
            // if datepicker is  As soon as possible set mode to "OND", otherwise set mode to "SCH"
            formParams.params.put("mode", "OND");
        }
        else
        {
            // Any other picker text, including empty text, counts as scheduled.
            formParams.params.put("mode", "SCH");
        }

        // check if request_date has a value
        if (formParams.params.containsKey("request_date"))
        {
            // mirror request_date value to request_dt
            formParams.params.put("request_dt", formParams.params.get("request_date"));
        }

        return formParams;
    }
}
