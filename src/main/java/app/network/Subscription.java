package app.network;

/**
 * A presence subscription between this user and another chat user: who it is with and how far it
 * has gone.
 */
public class Subscription {

    /** The state of a subscription request. */
    public enum Type {
        /**
         * Lower-case names; Type.valueOf needs exactly this case.
         */
        subscribe, subscribed, unsubscribe, unsubscribed
    }

    private final Integer userId;
    private final Type type;

    public Subscription(Integer userId, Type type) {
        this.userId = userId;
        this.type = type;
    }

    public Integer getUserId() {
        return userId;
    }

    public Type getType() {
        return type;
    }
}
