/*
 * A Runnable whose run method does nothing.
 */
package app.network;

class NoOpTask implements Runnable {
    @Override
    public void run() {

    }
}
