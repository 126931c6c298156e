/*
 * Defines two connection modes, each carrying a default port, plus parsing of mode strings and a
 * port-based guess used when no mode is given.
 */
package com.belmenix.tigerconnect;

import java.util.Locale;

public enum TigerMode {
    DATABASE(9191),
    ROUTER(9292);

    private final int defaultPort;

    TigerMode(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int defaultPort() {
        return defaultPort;
    }

    public static TigerMode fromString(String value) {
        // Null or whitespace-only input defaults to DATABASE instead of failing.
        if (value == null || value.trim().isEmpty()) {
            return DATABASE;
        }
        // Trimming and root-locale lowercasing make " Router " and "RT" both parse as ROUTER.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("router") || normalized.equals("rt")) {
            return ROUTER;
        }
        if (normalized.equals("database") || normalized.equals("db") || normalized.equals("direct") || normalized.equals("server")) {
            return DATABASE;
        }
        throw new IllegalArgumentException("mode must be database or router");
    }

    public static TigerMode inferFromPort(int port) {
        // Only an exact match with ROUTER's port (9292) yields ROUTER; 9191, 0 and negative ports
        // all give DATABASE.
        return port == ROUTER.defaultPort ? ROUTER : DATABASE;
    }
}
