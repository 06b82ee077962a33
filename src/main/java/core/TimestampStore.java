/*
 * Stores and retrieves one Date per TimestampKey.
 */
package core;

import timestamps.TimestampKey;

import java.util.Date;

public interface TimestampStore {

    public void setTimestamp(TimestampKey key, Date date);
    public Date getTimestamp(TimestampKey key);

}
