/*
 * Storage operations for monitored ports, with removal keyed by the port number alone.
 */
package com.obtenia.httplistenerfortasker;

import java.util.List;

interface PortRepository {
    void addPort(PortListener portListener);

    List getPorts();

    void replacePort(PortListener portListener);

    void removePort(int port);
}
