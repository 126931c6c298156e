/*
 * Builds clients for the server labelled BelmeNix Router, using the same constructor chain and
 * port rule as BelmeNix but with DEFAULT_PORT 9292. Each query method passes a fixed ROUTER
 * statement, ending in a semicolon, to the inherited execute and returns its TigerResult
 * unchanged. The camelCase and snake_case methods only forward to the short form, so changing the
 * statement in a short method changes every alias of it.
 */
package com.belmenix.tigerconnect.router;

import com.belmenix.tigerconnect.core.TigerClientBase;
import com.belmenix.tigerconnect.core.TigerResult;

public class TigerRouter extends TigerClientBase {
    public static final int DEFAULT_PORT = 9292;

    public TigerRouter() {
        this("127.0.0.1", DEFAULT_PORT);
    }

    public TigerRouter(String host) {
        this(host, DEFAULT_PORT);
    }

    public TigerRouter(String host, int port) {
        // Defaults match BelmeNix: a 30000 timeout, fallback on, sendAuth on.
        this(host, port, 30000, true, true);
    }

    public TigerRouter(String host, int port, int timeout) {
        this(host, port, timeout, true, true);
    }

    public TigerRouter(String host, int port, int timeout, boolean fallback, boolean sendAuth) {
        // A port of zero or below becomes DEFAULT_PORT, so new TigerRouter("r", -1) uses 9292;
        // only the label passed up differs from BelmeNix.
        super(host, port > 0 ? port : DEFAULT_PORT, "BelmeNix Router", timeout, fallback, sendAuth);
    }

    public static TigerRouter connect(String host) {
        return new TigerRouter(host, DEFAULT_PORT);
    }

    public static TigerRouter connect(String host, int port) {
        return new TigerRouter(host, port);
    }

    /**
     * Every public query method, aliases included, ends in one of the execute calls in this class,
     * and none of them takes arguments.
     */
    public TigerResult status() {
        return execute("ROUTER STATUS;");
    }

    public TigerResult routerStatus() {
        return status();
    }

    public TigerResult router_status() {
        return status();
    }

    public TigerResult backends() {
        return execute("ROUTER BACKENDS;");
    }

    public TigerResult routerBackends() {
        return backends();
    }

    public TigerResult router_backends() {
        return backends();
    }

    public TigerResult databases() {
        return execute("ROUTER DATABASES;");
    }

    public TigerResult routerDatabases() {
        return databases();
    }

    public TigerResult router_databases() {
        return databases();
    }

    public TigerResult pools() {
        return execute("ROUTER POOLS;");
    }

    public TigerResult routerPools() {
        return pools();
    }

    public TigerResult router_pools() {
        return pools();
    }

    public TigerResult health() {
        return execute("ROUTER HEALTH;");
    }

    public TigerResult routerHealth() {
        return health();
    }

    public TigerResult router_health() {
        return health();
    }

    /**
     * healthCheck and routerHealthCheck issue ROUTER HEALTH through health, not the separate
     * ROUTER HEALTH STATUS that healthStatus sends.
     */
    public TigerResult healthCheck() {
        return health();
    }

    public TigerResult routerHealthCheck() {
        return health();
    }

    public TigerResult healthStatus() {
        return execute("ROUTER HEALTH STATUS;");
    }

    public TigerResult routerHealthStatus() {
        return healthStatus();
    }

    public TigerResult health_status() {
        return healthStatus();
    }

    public TigerResult router_health_status() {
        return healthStatus();
    }

    public TigerResult clients() {
        return execute("ROUTER CLIENTS;");
    }

    public TigerResult routerClients() {
        return clients();
    }

    public TigerResult router_clients() {
        return clients();
    }

    public TigerResult sessions() {
        return execute("ROUTER SESSIONS;");
    }

    public TigerResult routerSessions() {
        return sessions();
    }

    public TigerResult router_sessions() {
        return sessions();
    }

    /**
     * routerReload and router_reload forward here, so all three names issue one ROUTER RELOAD
     * statement per call.
     */
    public TigerResult reload() {
        return execute("ROUTER RELOAD;");
    }

    public TigerResult routerReload() {
        return reload();
    }

    public TigerResult router_reload() {
        return reload();
    }
}
