package app.res;

/**
 * These are inlined compile-time constants, so callers must be recompiled after a change.
 */
public final class AnimIds {
  public static final int animLa = 0x7f0b0037;
  public static final int animLb = 0x7f0b0038;
}
