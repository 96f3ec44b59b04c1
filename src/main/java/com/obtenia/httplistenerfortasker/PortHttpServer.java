package com.obtenia.httplistenerfortasker;

import a.a.a.a_2;
import a.a.a.m;
import a.a.a.n;
import a.a.a.o;
import a.a.a.s;

import java.nio.charset.Charset;
import java.util.List;

public final class PortHttpServer extends a_2 {
    private PortListener portListener = null;

    public PortHttpServer(PortListener portListener) {
        super(portListener.getPort());
        this.portListener = portListener;
    }

    @Override
    public final o a(m request) {
        String uri = request.g();
        HttpListenerUtil.logVerbose("_HttpListener", "Got request to: ".concat(String.valueOf(uri)));
        String query = request.f();
        HttpListenerUtil.logVerbose("_HttpListener", "query parameters is: ".concat(String.valueOf(query)));
        n method = request.d();
        String remoteIp = request.h();
        String remoteHost = request.i();
        String jsonBody = null;
        String contentLength = (String) request.b().get("content-length");
        if (contentLength != null) {
            int length = Integer.parseInt(contentLength);
            byte[] buf = new byte[length];
            try {
                request.c().read(buf, 0, length);
            } catch (Exception ex) {
                HttpListenerUtil.logVerbose("_HttpListener", "exception trying to read body: " + ex.getLocalizedMessage());
            }
            jsonBody = new String(buf, Charset.defaultCharset());
            HttpListenerUtil.logVerbose("_HttpListener", "body is: ".concat(String.valueOf(jsonBody)));
        }
        if (this.portListener.hasFilters()) {
            HttpListenerUtil.logVerbose("_HttpListener", "we are filtering");
            List filters = this.portListener.getFilters();
            // only the first matching filter triggers a broadcast
            for (int i = 0; i < filters.size(); i++) {
                RequestFilter filter = (RequestFilter) filters.get(i);
                boolean passed = HttpListenerUtil.matchesFilters(filter, remoteIp, remoteHost, uri, method.toString(), query, jsonBody);
                if (passed) {
                    HttpListenerUtil.logVerbose("_HttpListener", "passed filter. name: " + filter.getName());
                    HttpListenerUtil.sendHttpBroadcast(this.portListener.getPort(), remoteIp, remoteHost, uri, method.toString(), query, jsonBody, this.portListener.isActive(), filter.getName());
                    return a_2.a(s.OK, "text/html", "");
                }
                HttpListenerUtil.logVerbose("_HttpListener", "did not pass filter. name: " + filter.getName());
            }
        } else {
            HttpListenerUtil.logVerbose("_HttpListener", "we are not filtering at all");
            HttpListenerUtil.sendHttpBroadcast(this.portListener.getPort(), remoteIp, remoteHost, request.g(), request.d().toString(), request.f(), jsonBody, this.portListener.isActive(), null);
        }
        return a_2.a(s.OK, "text/html", "");
    }
}
