/*
 * Shows one message thread as a list. Action rows built from the "messageHeaderView" field come
 * first, followed by one disabled, non-ellipsized cell per message. A header row for that field is
 * inserted at the top of the container after binding, and again after a pull-to-refresh. Clicking
 * a row with an action clears the shared `SdkTracker.trackingEnabled` flag for URL actions and
 * shows a loading state on the row. The flag is set back when the action completes. The loading
 * state is also cleared on API failure, activity events, release and stop. The "printData" custom
 * action draws the container onto one letter-size PDF page and opens the file.
 */
package app.screens2;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.message.CellModel;
import app.res.ItemIds;
import app.ui.AppUtils;
import app.util.DebugLog;
import app.ui.rows.DetailRow;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FieldData2;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageDetailScreen extends MessageCenterScreen {

    /**
     * The header row's title view, kept so an activity event can move voice-assistant focus back
     * to it.
     */
    private TDTextView headerView2;

    private CellModel addMessageCell(JSONObject json) {
        String subheading = json.optString("sender_name");
        String bodyString = json.optString("body");
        // An empty body, or the text "null", becomes a single space so the cell never gets an
        // empty body string.
        SpannableString body = new SpannableString(bodyString.isEmpty() || bodyString.equals("null") ? " " : bodyString);

        final String updatedAt = json.optString("updated_at", "");

        String messageTimeDate = formatUpdatedAt(updatedAt);
        SpannableString labelString = new SpannableString(messageTimeDate);

        // The long time text is the cell label and the short date goes to the right label; both
        // come from the same "updated_at" value.
        CellModel cell = new CellModel(subheading, labelString, body, json, true, this);
        cell.showCarrot = false;
        cell.enabled = false;
        cell.viewed = true;
        cell.disableEllipsize = true;
        cell.rightLabel = formatShortDate(updatedAt);
        // Message cells cannot be clicked, so `onRowClicked` only ever acts on header action rows.
        cell.useHTMLBody = json.optBoolean("html", false);

        rows.add(cell);
        return cell;
    }

    private static String formatUpdatedAt(String updatedAt) {
        if (updatedAt == null || updatedAt.isEmpty()) {
            return "";
        }
        return formatDate(updatedAt, false);
    }

    private static String formatDate(String date, boolean shorten) {
        try {
            // Parses ISO-like timestamps with a numeric offset and converts them to the device
            // time zone. If parsing fails, the input string is returned unchanged.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ");
            formatter = formatter.withZoneUTC();
            DateTime dateTime = formatter.parseDateTime(date);
            dateTime = dateTime.withZone(DateTimeZone.getDefault());

            if (shorten) {
                date = DateTimeFormat.shortDate().print(dateTime);
            } else {
                date = DateTimeFormat.shortTime().print(dateTime);
                // The long form is short time, the zone name key, localized "on", and then the
                // medium date, e.g. "<time> <zone> on <date>".
                date += " " + DateTimeZone.getDefault().getNameKey(
                        dateTime.getMillis()) + " " + SdkTracker.appTheme.localize("on") + " ";
                date += DateTimeFormat.mediumDate().print(dateTime);
            }
        } catch (Exception ex) {
            DebugLog.logError(MessageDetailScreen.class, "Failed to parse MCV2 date.");
        }

        return date;
    }

    /**
     * Called from `buildRows` right after `rows.clear()`, so these action rows always sit above
     * the message rows. They are skipped when the field or its JSON data is missing.
     */
    private void addHeaderActions() {
        FormField messageHeaderField = FormField.getFieldByName(screenData.fields, "messageHeaderView");
        if (messageHeaderField == null)
            return;

        Object data = messageHeaderField.data.get("field_data");
        if (data == null || !(data instanceof JSONObject))
            return;

        FieldData2 fieldData = new FieldData2((JSONObject) data, messageHeaderField);

        if (fieldData.actions != null && fieldData.actions.size() > 0) {
            for (FieldData2.ConsultationAction action : fieldData.actions) {
                String title = action.getTitle();

                CellModel cell = new CellModel(title, "", action.getJsonObject(), this);
                cell.showCarrot = true;
                cell.enabled = true;
                cell.useMessageHeaderExtraCell = true;
                // Action rows are flagged to stay out of printing and use the message header cell
                // layout.
                cell.hideFromPrinting = true;

                if (action.getLeftImage() != null && !action.getLeftImage().isEmpty()) {
                    // An image name such as "Chat-Icon" becomes "chat_icon" for the drawable
                    // lookup; `getIdentifier` returns 0 when no drawable has that name.
                    String resourceName = action.getLeftImage().toLowerCase().replace("-", "_");
                    Resources resources = activity.getResources();
                    cell.storedImageID = resources.getIdentifier(resourceName, "drawable", activity.getPackageName());
                }

                cell.cellAction = action.getAction();
                rows.add(cell);
            }
        }
    }

    /**
     * `PrintedPdfDocument` needs API 19, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void exportPdf() {
        try {
            File outputFolder = AppUtils.getSharedDir(activity);
            final File pdfFile = new File(outputFolder, "consult_details.pdf");
            // Any previous export with the same file name is removed first, so each print writes a
            // new file.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            OutputStream outstream = new FileOutputStream(pdfFile);

            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
                    .setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
                    .build();

            int numPages = 1;

            int numRows = container.getChildCount();
            PrintedPdfDocument document = new PrintedPdfDocument(activity, attributes);
            ArrayList<View> printedViews = new ArrayList<>();
            for (int i = 0; i < numRows; i++) {
                View v = container.getChildAt(i);
                // A view is collected only when its printable tag is present and true; untagged
                // views count as not printable.
                boolean shouldPrint = v.getTag(ItemIds.printable) != null && (boolean) v.getTag(ItemIds.printable);
                if (shouldPrint) {
                    printedViews.add(v);
                }
            }

            for (int i = 0; i < numPages; i++) {
                PdfDocument.Page page = document.startPage(i);

                // Render at a higher density for better print quality
                page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);

                View content = container;
                float scaleHeight = (float) page.getCanvas().getHeight() / (float) content.getHeight();
                float scaleWidth = (float) page.getCanvas().getWidth() / (float) content.getWidth();
                // Takes the smaller ratio so the whole container fits the page. Example: a 612×792
                // page and a 1080×3000 container give 0.567 and 0.264, so 0.264 is used.
                float scale = scaleHeight > scaleWidth ? scaleWidth : scaleHeight;
                Canvas canvas = page.getCanvas();
                canvas.scale(scale, scale);
                content.draw(canvas);

                document.finishPage(page);
            }

            document.writeTo(outstream);
            document.close();

            AppUtils.openFile(activity, pdfFile, "application/pdf", null);
        } catch (Exception e) {
            // Any failure is only logged and no file is opened.
            DebugLog.logError(this, "Error creating message PDF");
        }
    }

    private void addMessageHeader(final Screen screen) {
        FormField field = FormField.getFieldByName(screen.fields, "messageHeaderView");
        if (field != null) {
            DetailRow headerRow = new DetailRow(activity, field, this);
            // Each view is inserted at index 0, so the final top order is separator, header row,
            // then divider.
            container.addView(createDivider(false, true), 0);
            container.addView(headerRow, 0);
            View seperator = createDivider(false, true);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) seperator.getLayoutParams();
            // The top margin is four times the base font size.
            params.topMargin = Math.round(SdkTracker.baseFontSize * 4.0F);
            container.addView(seperator, 0);

            headerView2 = headerRow.titleView;
        }
    }

    private static String formatShortDate(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        return formatDate(date, true);
    }

    @Override
    public void releaseRow() {
        if (lastClickedRow != null) {
            // Clears the loading indicator on the last clicked row before the base release.
            ResultListScreen.hideRowLoading(lastClickedRow);
        }
        super.releaseRow();
    }

    @Override
    public void onActivityEvent(ActivityType activityType, HashMap<ActivityExtra, Object> activityExtras) {
        super.onActivityEvent(activityType, activityExtras);
        if (refreshLayout != null) {
            // Re-enables pull-to-refresh after every activity event.
            refreshLayout.setRefreshEnabled(true);
        }

        if (lastClickedRow != null) {
            ResultListScreen.hideRowLoading(lastClickedRow);
        }


        // Refocusing the header for the voice assistant is skipped in debug mode.
        if (!SdkTracker.debugMode) {
            if (SdkTracker.isVoiceAssistantEnabled() && headerView2 != null) {
                headerView2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /**
     * Opens the thread details of the consult.
     */
    @Override
    public void openConsultDetails(boolean openDI) {
        Action action = new Action();
        action.type = "url";
        // The thread-details URL is run as a normal action with no field.
        action.value = "/screens/message_center/thread_details_for_consult";

        performAction(action, null);

        if (openDI)
            openDetailView();
    }

    @Override
    public void onRowClicked(TableRow row) {
        // While a URL action is pending the flag is false and every click is ignored.
        if (!SdkTracker.trackingEnabled)
            return;

        // Any earlier row state is reset before the new row is remembered for later hiding of its
        // loading state.
        resetRows();
        lastClickedRow = row;

        CellModel cell = (CellModel) row.getTag(ItemIds.row_model);

        if (cell.rawData != null) {
            if (cell.cellAction != null) {
                // Only URL actions block further clicks and show loading; other actions run
                // without it.
                if (ResultListScreen.isUrlAction(cell.cellAction)) {
                    SdkTracker.trackingEnabled = false;
                    ResultListScreen.showRowLoading(row);
                }

                onItemAction(cell.cellAction, null, null);
            } else {
                // Rows with raw data but no action fall back to the base click handling; rows
                // without raw data do nothing.
                super.onRowClicked(row);
            }
        }
    }

    @Override
    public void buildRows() {
        rows.clear();

        JSONArray list = getListData();

        addHeaderActions();

        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.optJSONObject(i);
                // Each array entry becomes a message cell in array order, after the header
                // actions.
                addMessageCell(json);
            }
        }
    }

    @Override
    public void onItemAction(final Action action, final FormField field, final Runnable onComplete) {
        // The completion given to the base class re-enables clicks and hides the last row's
        // loading.
        super.onItemAction(action, field, new Runnable() {
            @Override
            public void run() {
                SdkTracker.trackingEnabled = true;
                if (lastClickedRow != null) {
                    ResultListScreen.hideRowLoading(lastClickedRow);
                }
            }
        });
    }

    @Override
    public void onApiFailure(ApiCallback apiCallback) {
        // Loading is cleared before the base failure handling runs.
        if (lastClickedRow != null) {
            ResultListScreen.hideRowLoading(lastClickedRow);
        }

        super.onApiFailure(apiCallback);
    }

    /**
     * Builds the screen with all messages on one page and adds the message header.
     *
     * @param screen the screen data
     */
    @Override
    public void bindScreen(Screen screen) {
        // Show all messages on a single page
        pageSize = 9999;

        // The header is added after this call, which lets it be inserted above the rows the base
        // class put in the container.
        super.bindScreen(screen);

        addMessageHeader(screen);

        if (refreshLayout != null)
            refreshLayout.setRefreshEnabled(true);
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        // Only a response arriving during a pull-to-refresh is handled here; others go to the base
        // class.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {

            for (final Screen cServer : apiResponse.screens) {
                if (cServer.name.equals("MessageCenterDetail")) {
                    // If several screens share this name, the last one in the response is used.
                    screenData = cServer;
                }
            }

            finishRefresh();

            // Support header refresh by calling addMessageHeader
            addMessageHeader(screenData);
        } else {
            super.onResponse(apiResponse);
        }
    }

    @Override
    public void onStop() {
        if (lastClickedRow != null) {
            ResultListScreen.hideRowLoading(lastClickedRow);
        }

        super.onStop();
    }

    @Override
    public void onCustomAction(String action) {
        // Only "printData" is handled here; every other custom action goes to the base class.
        if (action.equals("printData")) {
            exportPdf();
        } else {
            super.onCustomAction(action);
        }
    }
}
