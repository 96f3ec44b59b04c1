/*
 * Implements PortRepository by passing each call to a static ListenerDatabase method, with the
 * wrapped store and a null second argument. Every method is synchronized on the adapter, so calls
 * through one instance never overlap.
 */
package com.obtenia.httplistenerfortasker;

import java.util.List;

final class PortRepositoryAdapter implements PortRepository {
    private ListenerDatabase store;

    PortRepositoryAdapter(ListenerDatabase store) {
        this.store = store;
    }

    @Override
    public final synchronized List getPorts() {
        return ListenerDatabase.loadListeners(this.store, null);
    }

    @Override
    public final synchronized void removePort(int port) {
        ListenerDatabase.removeListener(this.store, null, port);
    }

    @Override
    public final synchronized void addPort(PortListener listener) {
        ListenerDatabase.addListener(this.store, null, listener);
    }

    @Override
    public final synchronized void replacePort(PortListener listener) {
        ListenerDatabase.replaceListener(this.store, null, listener);
    }
}
