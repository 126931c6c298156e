/*
 * Subclass of TigerRouter that adds nothing: its four constructors pass straight to the matching
 * TigerRouter ones, so defaults and the port rule are unchanged.
 */
package com.belmenix.tigerconnect.router;

public class TigerRouterConnection extends TigerRouter {
    public TigerRouterConnection() { super(); }
    public TigerRouterConnection(String host) { super(host); }
    public TigerRouterConnection(String host, int port) { super(host, port); }
    public TigerRouterConnection(String host, int port, int timeout) { super(host, port, timeout); }
}
