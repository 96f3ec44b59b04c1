/*
 * On each connectivity broadcast it forwards to the live MainActivity's stored network callback.
 * It reports available or lost according to the activity's current networkAvailable flag and casts
 * the callback by API level the same way registerNetworkListener created it. With no main screen
 * present it does nothing.
 */
package com.obtenia.httplistenerfortasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

public class NetworkConnectionBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		HttpListenerUtil.logVerbose("_NetworkConnectionBroadcastReceiver","network connectivity change");

		// if there is an activity running
		MainActivity act = MainActivity.getInstance();
		if(act != null){
			if(act.isNetworkAvailable()){
				// Passing null as the Network is enough because the wrapper built in
				// registerNetworkListener ignores its argument.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ((ConnectivityManager.NetworkCallback)act.networkCallback).onAvailable(null);
				else ((NetworkCallback)act.networkCallback).onNetworkAvailable();
			}
			else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ((ConnectivityManager.NetworkCallback)act.networkCallback).onLost(null);
				else ((NetworkCallback)act.networkCallback).onNetworkLost();
			}
		}
	}
}
