/*
 * Embedded NanoHTTPD server bound to one PortListener's port. Every request is logged, its body is
 * read in full when a content-length header is present, and the request details are handed to
 * HttpListenerUtil.sendHttpBroadcast. With filters, only the first filter that matchesFilters
 * accepts produces a broadcast, tagged with that filter's name. Without filters, every request is
 * broadcast with no filter name. The client always gets an empty 200 text/html reply, whether or
 * not anything was broadcast.
 */
package com.obtenia.httplistenerfortasker;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.Charset;
import java.util.List;

public final class PortHttpServer extends NanoHTTPD {
    private PortListener portListener = null;

    /**
     * The port is read once here, so a later setPort on the listener does not change the port this
     * server was built with.
     */
    public PortHttpServer(PortListener portListener) {
        super(portListener.getPort());
        this.portListener = portListener;
    }

    @Override
    public final Response serve(IHTTPSession request) {
        String uri = request.getUri();
        HttpListenerUtil.logVerbose("_HttpListener", "Got request to: " + uri);
        String query = request.getQueryParameterString();
        HttpListenerUtil.logVerbose("_HttpListener", "query parameters is: " + query);
        Method method = request.getMethod();
        String remoteIp = request.getRemoteIpAddress();
        String remoteHost = request.getRemoteHostName();
        String jsonBody = null;
        String contentLength = request.getHeaders().get("content-length");
        if (contentLength != null) {
            int length = Integer.parseInt(contentLength);
            byte[] buf = new byte[length];
            try {
                // a body may arrive in several chunks: read until all of it is in
                int read = 0, n;
                while (read < length && (n = request.getInputStream().read(buf, read, length - read)) > 0) read += n;
            } catch (Exception ex) {
                // On an exception the body is still built from whatever part of the buffer was
                // filled.
                HttpListenerUtil.logVerbose("_HttpListener", "exception trying to read body: " + ex.getLocalizedMessage());
            }
            // Bytes are decoded with the platform default charset, whatever charset the request
            // declares.
            jsonBody = new String(buf, Charset.defaultCharset());
            HttpListenerUtil.logVerbose("_HttpListener", "body is: " + jsonBody);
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
                    HttpListenerUtil.sendHttpBroadcast(this.portListener.getPort(), remoteIp, remoteHost, uri, method.toString(), query, jsonBody, this.portListener.isAppendPort(), filter.getName());
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "");
                }
                HttpListenerUtil.logVerbose("_HttpListener", "did not pass filter. name: " + filter.getName());
            }
        } else {
            HttpListenerUtil.logVerbose("_HttpListener", "we are not filtering at all");
            HttpListenerUtil.sendHttpBroadcast(this.portListener.getPort(), remoteIp, remoteHost, request.getUri(), request.getMethod().toString(), request.getQueryParameterString(), jsonBody, this.portListener.isAppendPort(), null);
        }
        // Reached when no filter matched, and also after an unfiltered broadcast.
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "");
    }
}
