package com.obtenia.httplistenerfortasker;

final class RequestFilter {
    private int id = -1;
    private String name = null;
    private String hostFilter = null;
    private String uriFilter = null;
    private boolean hostFilterEnabled = false;
    private String methodFilter = null;
    private String bodyFilter = null;
    private boolean uriFilterEnabled = false;
    private String queryFilter = null;
    private boolean queryFilterEnabled = false;


    RequestFilter(int id, String name, String hostFilter, String uriFilter, int hostFilterEnabled, String methodFilter, String bodyFilter, int uriFilterEnabled, String queryFilter, int queryFilterEnabled) {
        this(id, name, hostFilter, uriFilter, hostFilterEnabled == 1, methodFilter, bodyFilter, uriFilterEnabled == 1, queryFilter, queryFilterEnabled == 1);
    }

    RequestFilter(int id, String name, String hostFilter, String uriFilter, boolean hostFilterEnabled, String methodFilter, String bodyFilter, boolean uriFilterEnabled, String queryFilter, boolean queryFilterEnabled) {
        this.id = id;
        this.name = name;
        this.hostFilter = hostFilter;
        this.uriFilter = uriFilter;
        this.hostFilterEnabled = hostFilterEnabled;
        this.methodFilter = methodFilter;
        this.bodyFilter = bodyFilter;
        this.uriFilterEnabled = uriFilterEnabled;
        this.queryFilter = queryFilter;
        this.queryFilterEnabled = queryFilterEnabled;
    }

    final void setId(int id) {
        this.id = id;
    }

    final boolean isHostFilterEnabled() {
        return this.hostFilterEnabled;
    }

    final boolean isUriFilterEnabled() {
        return this.uriFilterEnabled;
    }

    final boolean isQueryFilterEnabled() {
        return this.queryFilterEnabled;
    }

    final int getId() {
        return this.id;
    }

    final String getName() {
        return this.name;
    }

    final String getHostFilter() {
        return this.hostFilter;
    }

    final String getUriFilter() {
        return this.uriFilter;
    }

    final String getMethodFilter() {
        return this.methodFilter;
    }

    final String getBodyFilter() {
        return this.bodyFilter;
    }

    final String getQueryFilter() {
        return this.queryFilter;
    }
}
