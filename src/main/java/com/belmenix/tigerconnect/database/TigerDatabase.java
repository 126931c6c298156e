package com.belmenix.tigerconnect.database;

/**
 * Adds nothing to BelmeNix; it only exposes the shorter constructor forms under another name.
 */
public class TigerDatabase extends BelmeNix {
    public TigerDatabase() { super(); }
    public TigerDatabase(String host) { super(host); }
    public TigerDatabase(String host, int port) { super(host, port); }
    public TigerDatabase(String host, int port, int timeout) { super(host, port, timeout); }
}
