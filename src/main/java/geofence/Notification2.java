/*
 * Persists one notification of a campaign: fixed and dynamic title and message text, a type, an
 * Action, delay and repeat limits and a raw data blob, with an unsaved map beside it. The text
 * fields start as empty strings, so a row made with the empty constructor has no null text, but
 * the full constructor stores whatever it is given, nulls included.
 */
package geofence;

import com.activeandroid.Model;
import com.gardafen.members.sdk.data.Action;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.HashMap;

@Table(name = "notifications")
public final class Notification2 extends Model {
    public static final String TRIGGERED_NOTIFICATIONS = "triggered_notifications";

    @Column(name = "name")
    public String name = "";

    @Column(name = "campaign")
    public Campaign campaign;

    @Column(name = "title")
    public String title = "";

    @Column(name = "title_dynamic")
    public String titleDynamic = "";

    @Column(name = "message")
    public String message = "";

    @Column(name = "message_dynamic")
    public String messageDynamic = "";

    @Column(name = "type")
    public String type = "";

    @Column(name = "action")
    public Action action;

    @Column(name = "delay")
    public int delay;

    @Column(name = "min_repeat_delay")
    public int minimumRepeatDelay;

    @Column(name = "week_limit")
    public int weekLimit;

    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not a column; getData returns this same map, so changes made to the result change this
     * notification's data.
     */
    private HashMap<String,Object> data = new HashMap<>();

    public HashMap<String,Object> getData() {
        return this.data;
    }

    public void setData(HashMap<String,Object> data) {
        this.data = data;
    }

    public Notification2(){
    }

    /**
     * The parameters run in a different order from the fields, with weekLimit before
     * minimumRepeatDelay, so callers must match positions; action and dbData are left unset.
     */
    public Notification2(Campaign campaign, String name, String title, String message, String type, int delay, int weekLimit, int minimumRepeatDelay, String titleDynamic, String messageDynamic) {
        this.name = name;
        this.title = title;
        this.message = message;
        this.type = type;
        this.delay = delay;
        this.campaign = campaign;
        this.weekLimit = weekLimit;
        this.minimumRepeatDelay = minimumRepeatDelay;
        this.titleDynamic = titleDynamic;
        this.messageDynamic = messageDynamic;
    }
}
