package com.obtenia.httplistenerfortasker;

import java.util.List;

final class PortRepositoryAdapter implements PortRepository {
    private ListenerDatabase store;

    PortRepositoryAdapter(ListenerDatabase store) {
        this.store = store;
    }

    @Override
    public final synchronized List getPorts() {
        List allPorts;
        allPorts = ListenerDatabase.access$000(this.store, null);
        return allPorts;
    }

    @Override
    public final synchronized void removePortAt(int index) {
        ListenerDatabase.access$100(this.store, null, index);
    }

    @Override
    public final synchronized void addPort(PortListener listener) {
        ListenerDatabase.access$200(this.store, null, listener);
    }

    @Override
    public final synchronized void removePort(PortListener listener) {
        ListenerDatabase.access$300(this.store, null, listener);
    }
}
