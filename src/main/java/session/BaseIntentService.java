package session;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Base of the session timer services: before a subclass handles its intent, the notification
 * channel that the session notifications are posted on exists.
 */
public abstract class BaseIntentService extends IntentService {

    /**
     * The channel of the session warning and logout notifications.
     */
    public static final String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_USER_SESSION";

    /**
     * IntentService names its worker thread after this name.
     */
    public BaseIntentService(String name) {
        super(name);
    }

    /**
     * Creates the session channel on Android 8 and later; creating an existing channel changes
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Notification channels exist only from API 26 on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null, and then no channel is created.
            if (manager != null) {
                manager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Session", NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }
}
