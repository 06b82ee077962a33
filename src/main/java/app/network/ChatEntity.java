package app.network;

/**
 * Something chat messages belong to, such as a room; listeners of messages, typing and delivery
 * are typed by it.
 */
public interface ChatEntity {
}
