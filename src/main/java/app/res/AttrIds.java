package app.res;

/**
 * These are inlined compile-time constants, so callers must be recompiled after a change.
 */
public final class AttrIds {
  public static final int attrLa = 0x7f010024;
  public static final int attrLb = 0x7f010028;
  public static final int attrLc = 0x7f010029;
  /** An animation that changes nothing, for transitions that must not show. */
  public static final int no_animation = R.anim.no_animation;
}
