/*
 * Holds one monitored port's settings: port number, active and SSL flags, whether to append the
 * port, and its RequestFilter list. It also holds the PortHttpServer serving that port.
 * PortHttpServer reads the port, the filters and the appendPort flag on every request, and the
 * filter list is never null after construction.
 */
package com.obtenia.httplistenerfortasker;

import java.util.ArrayList;
import java.util.List;

final class PortListener {
    /**
     * Stays -1 until a constructor or setPort supplies a port.
     */
    private int port = -1;
    private boolean active = false;
    private PortHttpServer server = null;
    private boolean ssl = false;
    private boolean appendPort = false;
    private List filters = null;


    PortListener() {
        this.filters = new ArrayList();
    }

    /**
     * Integer flags count as true only when exactly 1; any other value, such as 2 or -1, gives
     * false.
     */
    PortListener(int port, int active, int ssl, int appendPort, List filters) {
        this(port, active == 1, ssl == 1, appendPort == 1, filters);
    }

    private PortListener(int port, boolean active, boolean ssl, boolean appendPort, List filters) {
        HttpListenerUtil.logVerbose("_PortListener", "port listener created for port: " + port);
        this.port = port;
        this.active = active;
        this.ssl = ssl;
        this.appendPort = appendPort;
        this.filters = filters;
        // A null list is replaced with an empty one, so hasFilters returns false and the server
        // broadcasts every request unfiltered.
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

    final void setActive(boolean active) {
        this.active = active;
    }

    final void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    final boolean hasFilters() {
        return this.filters != null && this.filters.size() > 0;
    }

    final void setAppendPort(boolean appendPort) {
        this.appendPort = appendPort;
    }

    final boolean isAppendPort() {
        return this.appendPort;
    }

    final boolean isSsl() {
        return this.ssl;
    }

    final boolean isActive() {
        return this.active;
    }

    final int getPort() {
        return this.port;
    }

    final PortHttpServer getServer() {
        return this.server;
    }
}
