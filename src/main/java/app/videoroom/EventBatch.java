package app.videoroom;

import java.util.HashMap;
import java.util.List;

/**
 * A source of video room events that are sent together.
 */
interface EventBatch {

    /** The events, in the order they are to be sent. */
    List<HashMap<String, Object>> getEvents();
}
