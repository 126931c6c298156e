/*
 * Builds clients for the server labelled BelmeNix Database Server; every constructor chains into
 * the five-argument one, which settles the port and passes the rest to TigerClientBase, and
 * showStats hands a show_stats action to the inherited request.
 */
package com.belmenix.tigerconnect.database;

import com.belmenix.tigerconnect.core.TigerClientBase;
import com.belmenix.tigerconnect.core.TigerResult;

public class BelmeNix extends TigerClientBase {
    public static final int DEFAULT_PORT = 9191;

    public BelmeNix() {
        this("127.0.0.1", DEFAULT_PORT);
    }

    public BelmeNix(String host) {
        this(host, DEFAULT_PORT);
    }

    public BelmeNix(String host, int port) {
        this(host, port, 30000, true, true);
    }

    public BelmeNix(String host, int port, int timeout) {
        this(host, port, timeout, true, true);
    }

    public BelmeNix(String host, int port, int timeout, boolean fallback, boolean sendAuth) {
        // A port of zero or below is replaced by DEFAULT_PORT, so new BelmeNix("db", 0) uses 9191.
        super(host, port > 0 ? port : DEFAULT_PORT, "BelmeNix Database Server", timeout, fallback, sendAuth);
    }

    public static BelmeNix connect(String host) {
        return new BelmeNix(host, DEFAULT_PORT);
    }

    public static BelmeNix connect(String host, int port) {
        return new BelmeNix(host, port);
    }

    public TigerResult showStats() {
        return request(map("action", "show_stats"));
    }

    public TigerResult show_stats() {
        return showStats();
    }
}
