/*
 * Refreshes MainActivity's interface two seconds after a network loss, then clears the activity's
 * worker so that later availability reports refresh it directly again.
 */
package com.obtenia.httplistenerfortasker;

final class NetworkLostDelayThread extends Thread {
    private ActivityNetworkCallback callback;

    NetworkLostDelayThread(ActivityNetworkCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // short delay before refreshing the interface
        try {
            sleep(2000L);
        } catch (InterruptedException e) {
        }
        this.callback.activity.updateInterface();
        this.callback.activity.worker = null;
    }
}
