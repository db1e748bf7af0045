/*
 * Reports whether the device has a connected network, using the application's static context to
 * reach the system connectivity service.
 */
package com.zaldanor.bhojpurigana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	/**
	 * True when the active network is connected.
	 */
	static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		return info != null && info.isConnected();
	}
}
