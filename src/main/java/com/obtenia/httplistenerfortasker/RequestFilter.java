/*
 * A RequestFilter carries one named set of match rules: host, URI, method, query and body
 * patterns, with regex flags for URI, query and body. Only its id can change after construction.
 * PortHttpServer passes each filter to HttpListenerUtil.matchesFilters and uses getName to tag the
 * broadcast it triggers.
 */
package com.obtenia.httplistenerfortasker;

final class RequestFilter {
    /**
     * Stays -1 until a constructor or setId assigns one.
     */
    private int id = -1;
    private String name = null;
    private String hostFilter = null;
    private String uriFilter = null;
    private boolean uriRegex = false;
    private String methodFilter = null;
    private String queryFilter = null;
    private boolean queryRegex = false;
    private String bodyFilter = null;
    private boolean bodyRegex = false;


    /**
     * Integer form for flags stored as numbers. Only exactly 1 turns a flag on, so a stored 2
     * reads as false.
     */
    RequestFilter(int id, String name, String hostFilter, String uriFilter, int uriRegex, String methodFilter, String queryFilter, int queryRegex, String bodyFilter, int bodyRegex) {
        this(id, name, hostFilter, uriFilter, uriRegex == 1, methodFilter, queryFilter, queryRegex == 1, bodyFilter, bodyRegex == 1);
    }

    RequestFilter(int id, String name, String hostFilter, String uriFilter, boolean uriRegex, String methodFilter, String queryFilter, boolean queryRegex, String bodyFilter, boolean bodyRegex) {
        this.id = id;
        this.name = name;
        this.hostFilter = hostFilter;
        this.uriFilter = uriFilter;
        this.uriRegex = uriRegex;
        this.methodFilter = methodFilter;
        this.queryFilter = queryFilter;
        this.queryRegex = queryRegex;
        this.bodyFilter = bodyFilter;
        this.bodyRegex = bodyRegex;
    }

    /**
     * This is the only mutator, so the id can be filled in after the filter exists while every
     * pattern stays fixed.
     */
    final void setId(int id) {
        this.id = id;
    }

    final boolean isUriRegex() {
        return this.uriRegex;
    }

    final boolean isQueryRegex() {
        return this.queryRegex;
    }

    final boolean isBodyRegex() {
        return this.bodyRegex;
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

    final String getQueryFilter() {
        return this.queryFilter;
    }

    final String getBodyFilter() {
        return this.bodyFilter;
    }
}
