package com.belmenix.tigerconnect;

public class TigerRouterConnect extends BelmeNixConnect {
    public TigerRouterConnect(String host) {
        // Delegates so the router default port is set in one place.
        this(host, 9292);
    }

    public TigerRouterConnect(String host, int port) {
        // Mode is always ROUTER here, whatever the port, and a port of zero or below becomes 9292.
        super(host, port <= 0 ? 9292 : port, TigerMode.ROUTER);
    }
}
