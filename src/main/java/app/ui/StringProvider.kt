package app.ui

/**
 * Interface for objects that can provide a string representation.
 */
public interface StringProvider {
    /**
     * Returns a string representation of this object.
     */
    public val string: String
}
