/*
 * A BelmeNixConnect fixed to router mode, so the port never decides the mode; the one-argument
 * form uses the router's default port, as does any non-positive port.
 */
package com.belmenix.tigerconnect;

import com.belmenix.tigerconnect.router.TigerRouter;

public class TigerRouterConnect extends BelmeNixConnect {
    public TigerRouterConnect(String host) {
        this(host, TigerRouter.DEFAULT_PORT);
    }

    public TigerRouterConnect(String host, int port) {
        super(host, port <= 0 ? TigerRouter.DEFAULT_PORT : port, TigerMode.ROUTER);
    }
}
