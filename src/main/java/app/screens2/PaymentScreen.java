/*
 * Before the base binding runs, rewrites the screen's fields from the stored form parameters. It
 * masks the card number, toggles card and PayPal icons through a hidden option, localizes two
 * choice fields, and blanks the card title when the hidden "cost" is zero or less. When the
 * request is built, it drops "request_date" in on-demand mode and drops a "Next Available"
 * provider.
 */
package app.screens2;

import app.base.BaseScreen;
import app.ui.FormFieldUtils;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * Payment screen that shows the stored card or the PayPal selection.
 */
public final class PaymentScreen extends BaseScreen
{
	/**
	 * Keeps the tail of the stored masked number. A 16-character value keeps characters from index
	 * 14 on, for example "…78" becomes "**** **** **** **78". Shorter values keep characters from
	 * index 6 on and need at least six characters.
	 */
	private void maskCardNumber(FormField field)
	{
		String s = (String)formParams.params.get("cc_info.masked_card_number");
		setFieldVisible(field, !isPaypalSelected());
		if (s != null)
		{
			s = s.length() >= 16 ? s.substring(14) : s.substring(6);
			field.text = "**** **** **** **" + s;
		}
	}
	
	// Visibility is controlled through the "JalriRaOptionHidden" option of the field.
	private void setFieldVisible(FormField field, boolean visible)
	{
		if (visible)
			field.params.remove("JalriRaOptionHidden");
		else
		{
			if (!field.params.contains("JalriRaOptionHidden"))
				field.params.add("JalriRaOptionHidden");
		}
	}

	/**
	 * Only the three listed names get a rule; any other field is left unchanged.
	 */
	private void applyFieldRule(FormField field)
	{
		String fieldName = field.name;
		switch (fieldName)
		{
		case "credit_card_value":
			
			maskCardNumber(field);
			break;
		case "paypal_hidden_icon":
			updatePaypalIcon(field);
			break;
		case "credit_card_icon":
			updateCreditCardIcon(field);
			break;
		}
	}
	
	@Override public void bindScreen(Screen screen)
	{
		
		// Cost stays 0 when the hidden field is missing, empty or not a number.
		float cost = 0.0f;
		FormField hiddenFields = FormField.getFieldByName(screen.hiddenFields, "cost");
		
		if(hiddenFields != null)
		{
			if(!hiddenFields.text.isEmpty())
			{
				try
				{
					cost = Float.parseFloat(hiddenFields.text);
				}
				catch (Exception e)
				{
					cost = 0.0f;
				}
			}
		}
		
		for (FormField field : screen.fields)
		{
			// Restores the real key for a field renamed to tmp_card_number by an earlier bind, so
			// it reads the stored number again.
			if (field.name.equals("tmp_card_number"))
				field.name = "cc_info.masked_card_number";
			
			Object o = formParams.params.get(field.name);
			
			
			if(field.name.equals("consultation_details_container"))
			{
				if(field.fieldLayouts.size() > 0)
				{
					
					// Only the first layout's container fields get the card and PayPal rules.
					for(FormField layouts : field.fieldLayouts.get(0).containerFields)
					{
						applyFieldRule(layouts);
					}
				}
			}
			
			if (field.name.contains("masked_card_number"))
			{
				if (isPaypalSelected())
					o = "Paypal";
				else
				{
					// A raw number such as "4111111111111111" becomes "XXXX1111" and the field is
					// renamed. Values already containing "XX", or four characters or shorter, are
					// kept as they are.
					if (o != null
							&& !o.toString().contains("XX")
							&& o.toString().length() > 4)
					{
						field.name = "tmp_card_number";
						int l = o.toString().length();
						o = "XXXX" + o.toString().substring(l - 4, l);
					}
				}
				
				if(cost <= 0) {
					field.title = "";
				}
				
			}
			
			JSONObject json = FormFieldUtils.getFieldData(field);
			// Fields marked "use_text_field" keep their own text and skip the value copy.
			if (json != null && json.optBoolean("use_text_field"))
				continue;
			if (o != null
					&& (field.name.equals("health_category") || field.name.equals("communication_method")))
			{
				o = SdkTracker.appTheme.localize((String)o);
			}
			if (o instanceof String)
				field.text = (String)o;
		}
		// The base binding runs last, so it sees the edited names, texts and options.
		super.bindScreen(screen);
	}

	@Override public FormParams buildRequestParams()
	{
		FormParams params = super.buildRequestParams();
		if (params.params.containsKey("request_date") && isOnDemandMode())
			params.params.remove("request_date");
		if (params.params.containsKey("provider_id"))
		{
			if (params.params.get("provider_id").toString().equals("Next Available"))
				params.params.remove("provider_id");
		}
		return params;
	}
	
	private boolean isPaypalSelected()
	{
		// PayPal counts as selected only when "paypal_token" exists and is non-empty.
		return formParams.params.containsKey("paypal_token") && !formParams.params.get("paypal_token").toString().isEmpty();
	}
	
	private void updateCreditCardIcon(FormField field)
	{
		setFieldVisible(field, !isPaypalSelected());
	}
	
	private void updatePaypalIcon(FormField field)
	{
		setFieldVisible(field, isPaypalSelected());
	}

	public Boolean isOnDemandMode()
	{
		return formParams.params.containsKey("mode") && formParams.params.get("mode").equals("OND");
	}
}
