/*
 * Holds two fixed integer constants, inlined wherever they are used.
 */
package app.res;

public final class StringIds2 {
  public static final int stringLa = 0x7f130273;
  public static final int stringLb = 0x7f13048f;
}
