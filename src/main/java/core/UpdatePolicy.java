package core;

/**
 * An enumeration of update policies
 */
public enum UpdatePolicy {
    /**
     * Update policy values.
     */
    ALWAYS,

    NEVER,

    MANUAL,
}
