/*
 * Static factories that build a database client or a router client directly, without the
 * BelmeNixConnect wrapper; the connect-prefixed names are plain aliases for database and router.
 * The mode-based connect chooses between the two in the same way as the BelmeNixConnect
 * constructor.
 */
package com.belmenix.tigerconnect;

import com.belmenix.tigerconnect.database.BelmeNix;
import com.belmenix.tigerconnect.router.TigerRouter;

public final class TigerConnect {
    private TigerConnect() {
    }

    public static BelmeNix database(String host) {
        return new BelmeNix(host);
    }

    public static BelmeNix database(String host, int port) {
        return new BelmeNix(host, port);
    }

    public static BelmeNix connectDatabase(String host) {
        return database(host);
    }

    public static BelmeNix connectDatabase(String host, int port) {
        return database(host, port);
    }

    public static TigerRouter router(String host) {
        return new TigerRouter(host);
    }

    public static TigerRouter router(String host, int port) {
        return new TigerRouter(host, port);
    }

    public static TigerRouter connectRouter(String host) {
        return router(host);
    }

    public static TigerRouter connectRouter(String host, int port) {
        return router(host, port);
    }

    /**
     * Returns Object because the result is either a BelmeNix or a TigerRouter; callers must check
     * the type.
     */
    public static Object connect(String host, int port, TigerMode mode) {
        // A null mode means port inference, so 9292 gives a router and anything else a database; a
        // non-positive port then becomes the chosen class's DEFAULT_PORT, whereas the named
        // factories pass the port through unchanged.
        TigerMode resolved = mode == null ? TigerMode.inferFromPort(port) : mode;
        if (resolved == TigerMode.ROUTER) {
            return router(host, port <= 0 ? TigerRouter.DEFAULT_PORT : port);
        }
        return database(host, port <= 0 ? BelmeNix.DEFAULT_PORT : port);
    }
}
