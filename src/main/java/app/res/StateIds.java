package app.res;

/**
 * The drawable states that the views set on their backgrounds by hand.
 */
public final class StateIds {
  /** The pressed state of a view's background. */
  public static final int PRESSED = android.R.attr.state_pressed;

  /**
   * Only holds constants, so it is never instantiated.
   */
  private StateIds() {
  }
}
