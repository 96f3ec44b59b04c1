package com.obtenia.httplistenerfortasker;

import java.util.List;

interface PortRepository {
    void addPort(PortListener portListener);

    List getPorts();

    void removePort(PortListener portListener);

    void removePortAt(int i);
}
