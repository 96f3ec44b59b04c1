/*
 * Reacts to network changes for MainActivity. Both hooks record the state in networkAvailable. A
 * loss installs a NetworkLostDelayThread as the activity's worker, which later refreshes the
 * interface and clears the worker.
 */
package com.obtenia.httplistenerfortasker;

final class ActivityNetworkCallback extends NetworkCallback {
    final MainActivity activity;

    ActivityNetworkCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNetworkAvailable() {
        HttpListenerUtil.logVerbose("_Main", "network reported available - updating UI");
        this.activity.networkAvailable = true;
        // While a loss worker is still pending, that worker will refresh the interface itself, so
        // no second refresh is posted here.
        if (this.activity.worker == null) {
            this.activity.runOnUiThread(new NetworkAvailableRunnable(this));
        }
    }

    @Override
    public final void onNetworkLost() {
        HttpListenerUtil.logVerbose("_Main", "network reported lost - updating UI");
        this.activity.networkAvailable = false;
        this.activity.worker = new NetworkLostDelayThread(this);
        this.activity.runOnUiThread(this.activity.worker);
    }
}
