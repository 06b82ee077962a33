/*
 * Callback that receives progress as a single int.
 */
package core;

public interface ProgressListener {
    public void onProgressUpdate(int progress);
}
