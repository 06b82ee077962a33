package app.res;

/**
 * These are inlined compile-time constants, so callers must be recompiled after a change.
 */
public final class AnimIds {
  public static final int animLa = 0x7f0b0037;
  public static final int animLb = 0x7f0b0038;
  /** The site id of the app in the analytics (Piwik) server (integer resource). */
  public static final int piwikSiteId = R.integer.piwik_site_id;
}
