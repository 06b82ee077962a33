/*
 * Persists a campaign as an ActiveAndroid row in the campaigns table, with a name, radius, update
 * and fetch timestamps and a raw data blob, and links it to the geofence and notification rows
 * that point back at it.
 */
package geofence;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "campaigns")
public final class Campaign extends Model {
    @Column(name = "name")
    public String name = "";

    @Column(name = "radius")
    public double radius;

    @Column(name = "updated")
    public long updatedDate;

    @Column(name = "last_fetched")
    public long lastFetchedDate;

    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not a column, so it is never saved; setData swaps the reference instead of copying, so the
     * caller's map and this one are the same object.
     */
    private HashMap<String,Object> data = new HashMap<>();

    /**
     * The geofences and notifications in memory, which DataStore fills from an answer or from the
     * rows that dbGeofences and dbNotifications read.
     */
    public List<Geofence> geofences = new ArrayList<>();
    public List<Notification2> notifications = new ArrayList<>();

    /**
     * Queries the Geofence rows whose campaign column refers to this campaign; the result is
     * separate from the geofences list, which this does not update.
     */
    public List<Geofence> dbGeofences() {
        return getMany(Geofence.class, "campaign");
    }

    public List<Notification2> dbNotifications() {
        return getMany(Notification2.class, "campaign");
    }

    public HashMap<String,Object> getData() {
        return this.data;
    }

    public void setData(HashMap<String,Object> data) {
        this.data = data;
    }
}
