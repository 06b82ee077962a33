/*
 * Builds a repeatable UUID string from build properties, so the same build values always give the
 * same id.
 */
package app.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdGenerator {

    public static String generateDeviceId() {
        String deviceId = "";
        String deviceInfo = "";
        String boardInfo = "";
        try {
            boardInfo = boardInfo + Build.BOARD;
            deviceInfo = deviceInfo + Build.DEVICE;
            // The hash of ID, manufacturer, model and product fills the high 64 bits; the device
            // and board hashes are combined below into the low 64.
            deviceId = Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        } catch (Exception err) {
            // If reading the properties fails, a message is logged and the hashes use whatever
            // strings were filled in so far.
            String error = !TextUtils.isEmpty(err.getMessage()) ? err.getMessage() : "Error generating device id";
            DebugLog.logDebug(error);
        }
        UUID uuid = new UUID(deviceId.hashCode(), ((long) deviceInfo.hashCode() << 32) | boardInfo.hashCode());
        DebugLog.logDebug("DEVICE_ID = " + uuid);
        return uuid.toString();
    }

}
