/*
 * Stores one circular geofence row: its centre, radius, owning campaign and data blob, plus
 * unpersisted distance, delay and transition type fields used at run time. The full constructor
 * gives each new geofence a random UUID string as id, while the empty one leaves id null.
 * Instances sort by distMiles.
 */
package geofence;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.HashMap;
import java.util.UUID;

@Table(name = "geofences")
public final class Geofence extends Model implements Comparable {
    @Column(name = "geofence_id")
    public String id;

    @Column(name = "name")
    public String name;

    @Column(name = "notification")
    public String notificationName;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "radius")
    public double radius;

    @Column(name = "campaign")
    public Campaign campaign;

    @Column(name = "data")
    public byte[] dbData;

    private HashMap<String,Object> data = new HashMap<>();

    // not persisted
    public float distMiles;
    public int delay;
    public int transitionType;

    public Geofence(){
    }

    public Geofence(Campaign campaign, String name, double latitude, double longitude, double radius) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.campaign = campaign;

        // Each call draws a new random id, so two geofences built from the same arguments still
        // have different ids.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Keeps the given map by reference, so later edits through either reference show in both.
     */
    public void setDataDirect(HashMap<String,Object> data) {
        this.data = data;
    }

    /**
     * The argument is cast, so comparing with anything but a Geofence throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        // Orders by distance; equal distances compare as 0, so ties keep their order in a
        // stable sort.
        return Float.compare(distMiles, ((Geofence)another).distMiles);
    }

    @Override
    public String toString() {
        // Gives only the centre, such as 40.5:-73.25; name, id and radius are left out.
        return latitude + ":" + longitude;
    }

}
