/*
 * A broadcast receiver registered once on the application context; on each connectivity broadcast
 * it reads the active network and calls every listener in the static list with onConnected or
 * onDisconnected.
 */
package com.quanovel.lib.core.newapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the device loses or regains its network.
 */
@SuppressWarnings("deprecation")
public class ConnectionStateWatcher extends BroadcastReceiver {

	public interface IConnectivityListener {
		void onConnected();

		void onDisconnected();
	}

	private static final List<IConnectivityListener> sListeners = new CopyOnWriteArrayList<IConnectivityListener>();
	/**
	 * Compared by identity with the application context, so repeated calls from any context of the
	 * same app register only one receiver.
	 */
	private static Context sRegisteredContext;

	/**
	 * Registers for connectivity broadcasts, once per application.
	 */
	public static synchronized void initRquestManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (sRegisteredContext != appContext) {
			appContext.registerReceiver(new ConnectionStateWatcher(),
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			sRegisteredContext = appContext;
		}
	}

	public static void addConnectionListener(IConnectivityListener listener) {
		sListeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network counts as disconnected, as does one that exists but is not connected.
		boolean connected = network != null && network.isConnected();
		// Listeners hear the current state on every broadcast, not only on a change, so two
		// broadcasts while online call onConnected twice; the copy-on-write list lets listeners be
		// added while this loop runs.
		for (IConnectivityListener listener : sListeners) {
			if (connected) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
	}
}
