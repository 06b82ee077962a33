/*
 * Delays enabling a view, changing its background color, or both, until a timestamp read from a
 * JSON config, and disables the view first when enabling is part of the trigger. The constructor
 * does all the work. It picks the trigger type, resolves the color, and converts the timestamp
 * into seconds from now. It then either schedules the change or, if the time has already been
 * reached, applies the color at once. The change runs on a java.util.Timer thread but is posted
 * through a Handler, so the view is touched on the thread that built this object.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CtaFieldView;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import app.util.DebugLog;

public class DelayedEnabler {

    private View view;
    private TriggerType triggerType = TriggerType.ENABLE;
    /**
     * Created during construction, so it is bound to the constructing thread's Looper; the
     * constructor must run on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Stays 0 unless the trigger type involves a color.
     */
    private int color;

    public DelayedEnabler(View view, JSONObject json){
        this.view = view;
        var triggerTypeInput = json.optString("trigger_type");
        if (!triggerTypeInput.isEmpty()) setTriggerType(triggerTypeInput);
        if (triggerType == TriggerType.COLOR || triggerType == TriggerType.ENABLE_WITH_COLOR){
            color = PulseColors.resolveColor(view.getContext(), json.optString("color"));
        }
        var secondsDiff = parseSecondsUntilEnable(json);
        // A missing or unparsable enable_timestamp leaves the view untouched and schedules
        // nothing.
        if (secondsDiff == null) return;

        DebugLog.logInfo(this,"secondsDiff: " + secondsDiff);

        if (secondsDiff > 0){
            if (triggerType == TriggerType.ENABLE || triggerType == TriggerType.ENABLE_WITH_COLOR){
                view.setEnabled(false);
            }
            scheduleEnable(secondsDiff);
        } else {
            // A time already reached applies the color at once; for ENABLE the view stays as it is.
            if (triggerType != TriggerType.ENABLE) applyColor();
        }
    }

    private Integer parseSecondsUntilEnable(JSONObject json){
        var enableTimestampInput = json.optString("enable_timestamp");
        var now = new DateTime(System.currentTimeMillis());
        Integer secondsDiff = null;
        try{
            var enableTime = DateTimeFormat
                    .forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                    .parseDateTime(enableTimestampInput);
            // Positive while the enable time is still ahead: now 12:00:00 and enable time 12:00:30
            // gives 30. Zero or negative once it has passed.
            secondsDiff = Seconds.secondsBetween(now, enableTime).getSeconds();

        } catch (Exception e){
            DebugLog.logError(this, "error parsing input values: "+ e.getMessage());
        }
        return secondsDiff;
    }

    private void applyColor(){
        if (view instanceof CtaFieldView){
            ((CtaFieldView) view).updateBackgroundColor(color);
        } else{
            view.setBackgroundColor(color);
        }
    }

    private void scheduleEnable(int secondsUntilEnable){
        // Delays longer than an hour are not scheduled
        final var timerMaxSeconds = 3600;
        if (secondsUntilEnable > timerMaxSeconds) return;

        DebugLog.logInfo(this,"setting enable timer for " + secondsUntilEnable + " seconds");
        var self = this;

        TimerTask task = new TimerTask() {
            private void applyEnableTrigger(){
                if (self.triggerType == TriggerType.ENABLE){
                    view.setEnabled(true);
                } else if (self.triggerType == TriggerType.COLOR){
                    applyColor();
                } else if (self.triggerType == TriggerType.ENABLE_WITH_COLOR){
                    view.setEnabled(true);
                    applyColor();
                }
            }
            @Override
            public void run() {
                handler.post(() -> applyEnableTrigger());
            }
        };

        var timer = new java.util.Timer();
        // Only delays of 3600 seconds or less reach here, so the millisecond delay of at most
        // 3,600,000 fits in an int.
        timer.schedule(task, secondsUntilEnable * 1000);
    }

    private void setTriggerType(String stringInput){
        if (stringInput.equals("enable_with_color_change")){
            this.triggerType = TriggerType.ENABLE_WITH_COLOR;
        } else if (stringInput.equals("color_change")){
            this.triggerType = TriggerType.COLOR;
        } else {
            // Any other value, including an unknown one, falls back to ENABLE.
            this.triggerType = TriggerType.ENABLE;
        }
    }

    enum TriggerType{
        COLOR,
        ENABLE,
        ENABLE_WITH_COLOR
    }
}
