/*
 * Reads connectivity from the active network reported by ConnectivityManager.
 */
package com.solravik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

	/** True when there is no connected network. */
	public static boolean noNetworking(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network and one that is not yet connected both count as no networking.
		return !(info != null && info.isConnected());
	}
}
