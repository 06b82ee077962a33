/*
 * Single-method callback that receives an integer count.
 */
package app.chat;

public interface CountListener {
    void onCount(int num);
}
