/*
 * Base for network-change listeners; both hooks do nothing unless overridden.
 */
package com.obtenia.httplistenerfortasker;

public abstract class NetworkCallback {
    public void onNetworkAvailable() {
    }

    public void onNetworkLost() {
    }
}
