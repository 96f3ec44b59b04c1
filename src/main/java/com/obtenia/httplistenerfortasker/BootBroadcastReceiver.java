/*
 * Starts the listener service when a broadcast arrives, but only if the start-at-boot preference
 * set from the main screen's menu is on; otherwise it only logs.
 */
package com.obtenia.httplistenerfortasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	public BootBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		HttpListenerUtil.logVerbose("_BootBroadcastReceiver", "boot received");
		if (HttpListenerUtil.isStartAtBoot()) HttpListenerUtil.startListenerService();
	}
}
