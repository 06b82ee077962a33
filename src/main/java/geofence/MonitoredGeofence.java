/*
 * Records one request id per row in the monitored_geofences table; the empty constructor leaves
 * requestId null.
 */
package geofence;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {
    @Column(name = "request_id")
    public String requestId;

    public MonitoredGeofence() {
    }

    public MonitoredGeofence(String requestId) {
        this.requestId = requestId;
    }
}
