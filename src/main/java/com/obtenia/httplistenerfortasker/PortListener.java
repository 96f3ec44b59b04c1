package com.obtenia.httplistenerfortasker;

import java.util.ArrayList;
import java.util.List;

final class PortListener {
    private int port = -1;
    private boolean enabled = false;
    private PortHttpServer server = null;
    private boolean filtering = false;
    private boolean active = false;
    private List filters = null;


    PortListener() {
        this.filters = new ArrayList();
    }

    PortListener(int port, int httpEnabled, int filterEnabled, int globalEnabled, List filters) {
        this(port, httpEnabled == 1, filterEnabled == 1, globalEnabled == 1, filters);
    }

    private PortListener(int port, boolean httpEnabled, boolean filterEnabled, boolean globalEnabled, List filters) {
        HttpListenerUtil.logVerbose("_PortListener", "port listener created for port: ".concat(String.valueOf(port)));
        this.port = port;
        this.enabled = httpEnabled;
        this.filtering = filterEnabled;
        this.active = globalEnabled;
        this.filters = filters;
        if (this.filters == null) {
            this.filters = new ArrayList();
        }
    }

    final List getFilters() {
        return this.filters;
    }


    final void setPort(int port) {
        this.port = port;
    }

    final void setServer(PortHttpServer server) {
        this.server = server;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    final boolean hasFilters() {
        return this.filters != null && this.filters.size() > 0;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    final boolean isActive() {
        return this.active;
    }

    final boolean isFiltering() {
        return this.filtering;
    }

    final boolean isEnabled() {
        return this.enabled;
    }

    final int getPort() {
        return this.port;
    }

    final PortHttpServer getServer() {
        return this.server;
    }
}
