/*
 * Watches connectivity broadcasts on the application context and, on each one, reads the active
 * network state from ConnectivityManager and passes the resulting boolean to every registered
 * NetworkListener. The receiver is registered in the constructor, so events flow from construction
 * until destroy clears the listeners and unregisters it. The registered flag keeps repeated
 * register or unregister calls harmless.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.DebugLog;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkConnectionChecker {

    private String tag = NetworkConnectionChecker.class.getCanonicalName();

    private final Context appContext;
    private final ConnectivityManager connectivityManager;

    private final ConnectivityReceiver receiver;
    private final Set<NetworkListener> listeners;

    private boolean registered;

    public NetworkConnectionChecker(Context context) {
        // The application context is used for both registering and unregistering, so both calls
        // always go to the same context object.
        appContext = context.getApplicationContext();
        // Iteration in onReceive walks a snapshot, so a listener may add or remove listeners
        // during its callback without a ConcurrentModificationException; adding the same listener
        // twice keeps one entry.
        listeners = new CopyOnWriteArraySet<>();
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        receiver = new ConnectivityReceiver();
        registerReceiver(receiver);
    }

    private void registerReceiver(ConnectivityReceiver receiver) {
        if(!registered) {
            appContext.registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    private void unregisterReceiver(ConnectivityReceiver receiver) {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so calling destroy twice relies on this guard.
        if(registered) {
            appContext.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean hasListener(NetworkListener networkListener) {
        return listeners.contains(networkListener);
    }

    public void destroy() {
        DebugLog.logDebug("NetworkConnectionChecker destroy");

        listeners.clear();
        unregisterReceiver(receiver);
    }

    public interface NetworkListener {
        void onConnectivityChanged(boolean isConnected);
    }

    public void addListener(NetworkListener networkListener) {
        DebugLog.logDebug("register network listener");
        listeners.add(networkListener);
    }

    public void removeListener(NetworkListener networkListener) {
        DebugLog.logDebug("unregister network listener");
        listeners.remove(networkListener);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read from ConnectivityManager rather than from the intent, so every
            // listener in one broadcast gets the same value.
            boolean isConnected = isNetworkConnected();

            for (NetworkListener listener : listeners) {
                listener.onConnectivityChanged(isConnected);
            }
        }
    }
}
