/*
 * Guides the user through putting a scheduled visit on the device calendar. start() stores the
 * screen, action and activity, then does one of three things: shows an explanatory prompt, runs
 * the caller's callback, or requests the two calendar permissions. Accepting the prompt sets a
 * persistent flag that stops later prompts and leads into the permission request, whose listener
 * posts the callback on the activity's handler once both permissions are granted.
 * addVisitToCalendar() inserts the event into the primary calendar, with a reminder when the visit
 * time parsed, and reports the outcome through dialogs. Each step is tracked as a
 * CalendarFlowEvent against the stored action and screen, so start() must run before any other
 * instance method.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;

import app.base.BaseScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkDialogs;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;
import app.util.DebugLog;

public final class CalendarHelper {
    /**
     * Set by start() and read by tracking, dialogs and permission handling, so they stay null
     * until start() runs.
     */
    private BaseScreen screen;
    private Action action;
    private String timeZoneId;
    MainActivity activity;

    /**
     * Handles the prompt's OK button. It records acceptance so shouldPromptCalendar() returns
     * false from now on, and unblocks the UI that showCalendarPrompt() blocked. It then either
     * requests permissions, whose listener runs r on grant, or posts r to the handler if both
     * permissions are already held.
     */
    private void onCalendarPromptAccepted(Runnable r) {
        SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_INFO_PROMPT_ACCEPTED, screen);
        SdkConfig.Companion.getInstance().setCalendarPromptAccepted(true);
        activity.setInteractionEnabled(true);

        if (!hasCalendarPermissions(activity)) {
            requestCalendarPermission(r);
        } else if (r != null) {
            activity.getHandler().post(r);
        }
    }

    /**
     * Copies the DateTime's year, month, day, hour and minute into a Calendar in the device's
     * default zone. It then moves the instant forward by the zone's raw offset, plus its DST
     * savings when that time falls in daylight time. Example: in a UTC+1 zone with one hour of
     * DST, a summer 10:00 becomes 12:00. A null input means the current time.
     */
    private Calendar toLocalCalendar(DateTime dt) {
        if (dt == null) {
            dt = new DateTime(java.util.Calendar.getInstance().getTimeInMillis());
        }

        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Joda months run 1 to 12 and Calendar months run 0 to 11, hence the -1.
        cal.set(dt.getYear(), dt.getMonthOfYear()-1, dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour());

        // correct for daylight savings
        if(cal.getTimeZone().inDaylightTime(cal.getTime())) {
            long dstOffset = cal.getTimeZone().getDSTSavings();
            long rawOffset = (long)cal.getTimeZone().getRawOffset();

            cal.setTime(new Date(cal.getTime().getTime() + rawOffset + dstOffset));
        } else {
            long rawOffset = (long)cal.getTimeZone().getRawOffset();
            cal.setTime(new Date(cal.getTime().getTime() + rawOffset));
        }

        return cal;
    }

    /**
     * Scans every row of the Calendars table for one flagged primary; if several are flagged, the
     * last row read wins. Returns -1 and an empty name when no row is primary or an exception
     * comes before a match; an exception after a match keeps that match.
     */
    @SuppressLint("MissingPermission")
    public static Pair<Integer, String> queryCalendarId(MainActivity activity) {
        String id = "";
        int toReturn = -1;
        ContentResolver cr = activity.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        try {
            final Cursor cursor = cr.query(uri, CALENDAR_PROJECTION, null, null, null);
            while (cursor.moveToNext()) {
                long toReturnPoss = cursor.getLong(0);
                // Indexes follow CALENDAR_PROJECTION: 0 is _id and 4 is isPrimary, which is
                // compared as the text 1.
                String primary = cursor.getString(4);
                if (primary.equals("1")) {
                    toReturn = (int) toReturnPoss;
                    id = cursor.getString(cursor.getColumnIndex("calendar_displayName"));
                }

            }
            cursor.close();
        } catch (Exception e) {
            // fall back to the defaults
        }
        return new Pair<>(toReturn, id);
    }

    /**
     * queryCalendarId reads columns 0 and 4 by position, so reordering this array changes what it
     * reads.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
        "_id",
        "account_name",
        "calendar_displayName",
        "ownerAccount",
        "isPrimary"
    };

    /**
     * Shows nothing while interaction is blocked or the top screen is closing. A null detail
     * becomes Success, and the OK button re-enables interaction.
     */
    private void showSuccessDialog(String title, String detailMessage, String calendarId) {
        if (!activity.isInteractionBlocked() && !activity.navigationController.getTopScreen().isClosing) {
            if (detailMessage == null) {
                detailMessage = "Success";
            }

            ArrayList<FormField> formFields = new ArrayList<>();

            FormField okField = new FormField();
            okField.title = SdkTracker.appTheme.localize("Okay");
            okField.color = "purple";
            okField.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    activity.setInteractionEnabled(true);
                }
            };

            formFields.add(okField);

            activity.showDialog(title, SdkTracker.appTheme.localize(
                "Calendar: \"%s\"", calendarId), detailMessage, null, formFields, false, null
            );
        }

    }

    /**
     * Does nothing if both permissions are already held. Otherwise the listener is registered
     * before the system request, so it receives the answer. externalActivityOpen is true while the
     * system dialog is up and is cleared on any result.
     */
    @SuppressLint({"NewApi"})
    private void requestCalendarPermission(final Runnable callback) {
        if (!hasCalendarPermissions(activity)) {
            activity.setPermissionResultListener(new PermissionResultListener() {
                @Override
                public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    activity.externalActivityOpen = false;

                    // Any other request code, or a result that does not cover both permissions,
                    // counts as a denial and is not tracked.
                    if (requestCode != 908123 || grantResults.length != 2) {
                        showFailureDialog(getPermissionDeniedMessage());
                        return;
                    }

                    // 0 is PackageManager.PERMISSION_GRANTED. The order follows the array
                    // requested below, write then read, and both must be granted.
                    if (grantResults[0] == 0 && grantResults[1] == 0) {
                        SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_PERMISSION_GRANTED, screen);
                        if (callback != null) {
                            activity.getHandler().post(callback);
                        }
                    } else {
                        SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_PERMISSION_DENIED, screen);
                        showFailureDialog(getPermissionDeniedMessage());
                    }

                }
            });
            activity.externalActivityOpen = true;
            // This request code must equal the one the listener above checks.
            activity.requestPermissions(new String[]{"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"}, 908123);

        }
    }

    /**
     * Blocks interaction and shows the explanatory dialog. OK goes to onCalendarPromptAccepted
     * with the callback. Dismissing the dialog only tracks the rejection, so the callback does not
     * run. The accept path uses the activity field set by start(), not this argument.
     */
    public void showCalendarPrompt(MainActivity activity, final Runnable callback) {
        activity.setInteractionEnabled(false);

        ArrayList<FormField> formFields = new ArrayList<>();

        FormField okField = new FormField();
        okField.title = SdkTracker.appTheme.localize("Okay");
        okField.color = "purple";
        okField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                onCalendarPromptAccepted(callback);
            }
        };
        formFields.add(okField);

        activity.showDialog(SdkTracker.appTheme.localize("Put this on your calendar"), SdkTracker.appTheme.localize(
            "Don't Forget"), SdkTracker.appTheme.localize(
            "Enable calendar access to remind you of your visit"), SdkTracker.appTheme
            .localize("Not now"), formFields, false, new SdkDialogs.DismissListener() {
            @Override
            public void onDismiss() {
                onCalendarPromptRejected();
            }
        });

    }

    /**
     * Builds a 30-minute event from the consult JSON; missing fields read as 0 or empty. The event
     * _ID is the consult id with a fixed suffix, and the duplicate check uses the same string, so
     * an already saved consult gets a failure dialog instead. Writes only when canWriteCalendar()
     * holds and a primary calendar exists; otherwise it tracks a rejection and shows no dialog.
     */
    public void addVisitToCalendar(JSONObject consult) {
        int consultId = consult.optInt("consult_id");
        String title = consult.optString("consult_type");
        String patient = consult.optString("patient_name");

        String displayTitle = SdkTracker.appTheme.getUserName() + " " + title + " Visit";
        String displayDesc = SdkTracker.appTheme.getUserName() + " Visit #" + consultId;

        String scheduledDtString = consult.optString("scheduled_dt");

        java.util.Calendar beginTime = null;
        boolean shouldSetReminder = false;

        // A missing or unparsable scheduled_dt falls back to now and leaves shouldSetReminder
        // false, so no reminder is inserted.
        DateTime dt = SdkUtils.parsePlusRawDate(scheduledDtString);
        if (dt == null) {
            dt = new DateTime(java.util.Calendar.getInstance().getTimeInMillis());
        } else {
            shouldSetReminder = true;
        }

        beginTime = toLocalCalendar(dt);

        java.util.Calendar endTime = java.util.Calendar.getInstance();
        // 30 * 60 * 1000 = 1,800,000 ms, so a 14:00 start ends at 14:30.
        endTime.setTimeInMillis(beginTime.getTimeInMillis() + 30 * 60 * 1000);

        // This fuller text appears only in the success dialog; the event itself stores
        // displayDesc.
        String description = title + "\n" + "for " + patient + "\n" +
            SdkUtils.formatDateTimeDefault(timeZoneId, scheduledDtString);

        if(eventExists(activity, consultId + "8362")) {
            SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_EVENT_ALREADY_EXISTS, screen);
            // Interaction is re-enabled first because showFailureDialog shows nothing while
            // interaction is blocked.
            activity.setInteractionEnabled(true);
            showFailureDialog(SdkTracker.appTheme.localize("Visit already saved to calendar"));
        } else {
            Pair pair = queryCalendarId(activity);

            if (!canWriteCalendar(activity) || ((Integer) pair.first).intValue() == -1) {
                onCalendarPromptRejected();
            } else {
                try {
                    ContentResolver cr = activity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
                    values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                    values.put(CalendarContract.Events.TITLE, displayTitle);
                    values.put(CalendarContract.Events._ID, consultId + "8362");
                    values.put(CalendarContract.Events.DESCRIPTION, displayDesc);
                    values.put(CalendarContract.Events.CALENDAR_ID, (Integer) pair.first);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.Calendar.getInstance().getTimeZone().getID());
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                    long eventId = -1;

                    // The insert returns a URI that ends in the new row id. A null URI or a
                    // missing segment leaves eventId at -1, which leads to the failure dialog.
                    if (uri != null && uri.getLastPathSegment() != null) {
                        eventId = Long.parseLong(uri.getLastPathSegment());
                    }

                    if (eventId != -1) {
                        if (shouldSetReminder) {
                            values = new ContentValues();
                            // The reminder fires 15 minutes before the start; 1 is the value of
                            // Reminders.METHOD_ALERT.
                            values.put(CalendarContract.Reminders.MINUTES, 15);
                            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                            values.put(CalendarContract.Reminders.METHOD, 1);
                            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                        }

                        SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_EVENT_ADDED, screen);
                        this.showSuccessDialog(
                            SdkTracker.appTheme.localize("Visit event was added"), description,
                            (String) pair.second);
                    } else {
                        this.showFailureDialog(SdkTracker.appTheme.localize("Visit could not be saved to calendar"));
                    }
                } catch (Exception e) {
                    DebugLog.logError(this, e.getMessage());
                    this.showFailureDialog(SdkTracker.appTheme.localize("Visit could not be saved to calendar"));
                }
            }
        }
    }

    /**
     * Stores the context every other instance method needs, then picks one path. It shows the
     * prompt if it still applies, posts the callback at once if both permissions are held, or
     * otherwise requests permission. With no callback and no permissions, nothing happens.
     */
    public void start(BaseScreen screen, Action action, Runnable callback) {
        this.screen = screen;
        timeZoneId = screen.getTimeZone();
        activity = (MainActivity) screen.activity;
        this.action = action;
        if (shouldPromptCalendar()) {
            showCalendarPrompt(activity, callback);
        } else if (hasCalendarPermissions(activity)) {
            activity.getHandler().post(callback);
        } else if (callback != null) {
            requestCalendarPermission(callback);
        }

    }

    /**
     * Queries the events provider for one _id and returns true only if a row comes back. A null
     * cursor or any exception, such as a SecurityException without read permission, gives false.
     */
    public boolean eventExists(Context ctx, String id) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri uri = Uri.parse("content://com.android.calendar/events");
            String[] mProjection = new String[] {"_id"
            };

            String where = " _id = ? ";
            String selectionArgs[] = {id};
            Cursor cursor = cr.query(uri, mProjection, where, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } catch(Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Uses the same guard as showSuccessDialog, so this can silently show nothing; OK re-enables
     * interaction.
     */
    public void showFailureDialog(String detailMessage) {
        if (!activity.isInteractionBlocked() && !activity.navigationController.getTopScreen().isClosing) {
            ArrayList<FormField> formFields = new ArrayList<>();

            FormField okField = new FormField();
            okField.title = SdkTracker.appTheme.localize("Okay");
            okField.color = "gray";
            okField.image = "icn-close-white";
            okField.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    activity.setInteractionEnabled(true);
                }
            };
            formFields.add(okField);

            activity.showDialog(detailMessage, SdkTracker.appTheme.localize(
                "Failure"), null, null, formFields, false, null);

        }
    }

    /**
     * True only when the prompt no longer applies and both calendar permissions are held.
     */
    @SuppressLint({"NewApi"})
    public static boolean canWriteCalendar(MainActivity activity) {
        return !shouldPromptCalendar() && hasCalendarPermissions(activity);
    }

    /**
     * Both must be granted; 0 is PackageManager.PERMISSION_GRANTED.
     */
    @SuppressLint({"NewApi"})
    private static boolean hasCalendarPermissions(Context ctx) {
        return ctx.checkSelfPermission("android.permission.WRITE_CALENDAR") == 0 &&
               ctx.checkSelfPermission("android.permission.READ_CALENDAR") == 0;
    }

    private String getPermissionDeniedMessage() {
        return SdkTracker.appTheme
            .localize("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
    }

    /**
     * The prompt applies unless this is a stub build or the acceptance flag that
     * onCalendarPromptAccepted stores in SdkConfig is already set.
     */
    private static boolean shouldPromptCalendar() {
        return !SdkUtils.isStubBuild() && !isPromptSuppressed();
    }

    private static boolean isPromptSuppressed() {
        return SdkConfig.Companion.getInstance().isCalendarPromptAccepted();
    }

    /**
     * Only tracks the event; when addVisitToCalendar reaches it, no dialog is shown.
     */
    public void onCalendarPromptRejected() {
        SdkTracker.trackAction(action, CalendarFlowEvent.CALENDAR_INFO_PROMPT_REJECTED, screen);
    }

}
