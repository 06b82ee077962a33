package timestamps;

/**
 * Names one timestamp that a {@link core.TimestampStore} keeps.
 */
public interface TimestampKey {
}
