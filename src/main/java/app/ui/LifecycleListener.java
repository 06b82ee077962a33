/*
 * Callback pair notified on start and on stop.
 */
package app.ui;

public interface LifecycleListener {
   void onStart();

   void onStop();
}
