/*
 * Refreshes MainActivity's interface when run. ActivityNetworkCallback posts it to the UI thread
 * once the network is reported available.
 */
package com.obtenia.httplistenerfortasker;

final class NetworkAvailableRunnable implements Runnable {
    private ActivityNetworkCallback callback;

    NetworkAvailableRunnable(ActivityNetworkCallback activityNetworkCallback) {
        this.callback = activityNetworkCallback;
    }

    @Override
    public final void run() {
        this.callback.activity.updateInterface();
    }
}
