/*
 * Holds the screen, action, HUD flag and field for a response step. When run, it does no work
 * itself and posts a ResponseTask to the activity handler.
 */
package app.base;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;

class ResponseRunnable implements Runnable {
    final BaseScreen screen;
    final Action action;
    final boolean showHud;
    final FormField field;

    ResponseRunnable(BaseScreen screen, Action action, boolean showHud, FormField field) {
        this.screen = screen;
        this.action = action;
        this.showHud = showHud;
        this.field = field;
    }

    public void run() {
        final ResponseTask t = new ResponseTask(this);
        screen.activity.getHandler().post(t);
    }
}
