/*
 * Two-valued marker for whether a connection is secured.
 */
package core;

public enum ConnectionSecurity {
    SECURED,

    UNSECURED
}
