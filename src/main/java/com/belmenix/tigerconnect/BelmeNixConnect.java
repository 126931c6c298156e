/*
 * Wraps one client behind a single API of camelCase methods and snake_case aliases that delegate
 * to them; the constructor picks whether that client is a router or a direct database client.
 * Every operation forwards to that client. Calls that can change session state (login, password
 * change, database creation or selection, execute, query, queryResult, call, close) then refresh
 * three public fields from the client through syncState, so those fields are only as current as
 * the last such call. Router-only operations first check the client's type and throw for a
 * database connection.
 */
package com.belmenix.tigerconnect;

import com.belmenix.tigerconnect.core.TigerClientBase;
import com.belmenix.tigerconnect.core.TigerResult;
import com.belmenix.tigerconnect.database.BelmeNix;
import com.belmenix.tigerconnect.router.TigerRouter;

import java.util.List;
import java.util.Map;

public class BelmeNixConnect implements AutoCloseable {
    /**
     * Assigned once in the constructor and never replaced; its runtime type decides whether the
     * router methods below work.
     */
    protected final TigerClientBase conn;
    /**
     * syncState overwrites these three mirror fields before the constructor returns, so these
     * initializers are never what callers see; writing to the fields does not change anything on
     * the client.
     */
    public String username = "";
    public String current_database = "default";
    public boolean must_change_password;

    public BelmeNixConnect(String host, int port) {
        // The mode comes from the port: 9292 selects router, and any other value, including 0,
        // selects database.
        this(host, port, TigerMode.inferFromPort(port));
    }

    public BelmeNixConnect(String host, int port, String mode) {
        // A null or blank mode string means database here, not port inference, so a null string
        // with port 9292 opens a database client on 9292; unrecognised strings throw
        // IllegalArgumentException.
        this(host, port, TigerMode.fromString(mode));
    }

    public BelmeNixConnect(String host, int port, boolean router) {
        this(host, port, router ? TigerMode.ROUTER : TigerMode.DATABASE);
    }

    public BelmeNixConnect(String host, int port, TigerMode mode) {
        // A null mode falls back to port inference. Example: port 0 with a null mode infers
        // DATABASE because 0 is not 9292, and the next step then replaces port 0 with
        // BelmeNix.DEFAULT_PORT.
        TigerMode resolved = mode == null ? TigerMode.inferFromPort(port) : mode;
        if (resolved == TigerMode.ROUTER) {
            // A non-positive port is replaced by the DEFAULT_PORT of the client class just chosen;
            // positive ports pass through unchanged.
            this.conn = new TigerRouter(host, port <= 0 ? TigerRouter.DEFAULT_PORT : port);
        } else {
            this.conn = new BelmeNix(host, port <= 0 ? BelmeNix.DEFAULT_PORT : port);
        }
        // Fills the mirror fields straight away, so they match the new client before any login.
        syncState();
    }

    /**
     * Returns the same object as connection(); calls made directly on it skip syncState, leaving
     * the mirror fields stale until the next synced call here.
     */
    public TigerClientBase rawConnection() {
        return conn;
    }

    public TigerClientBase connection() {
        return conn;
    }

    public boolean connected() {
        return conn.connected();
    }

    public String database() {
        return conn.database();
    }

    public TigerResult login(String username, String password) {
        TigerResult result = conn.login(username, password);
        syncState();
        return result;
    }

    public TigerResult changePassword(String newPassword) {
        TigerResult result = conn.changePassword(newPassword);
        syncState();
        return result;
    }

    public TigerResult change_password(String newPassword) {
        return changePassword(newPassword);
    }

    public TigerResult createDatabase(String name) {
        TigerResult result = conn.createDatabase(name);
        syncState();
        return result;
    }

    public TigerResult create_database(String name) {
        return createDatabase(name);
    }

    public TigerResult useDatabase(String name) {
        TigerResult result = conn.useDatabase(name);
        syncState();
        return result;
    }

    public TigerResult use_database(String name) {
        return useDatabase(name);
    }

    public TigerResult execute(String sql) {
        TigerResult result = conn.execute(sql);
        syncState();
        return result;
    }

    public TigerResult execute(String sql, Object... params) {
        TigerResult result = conn.execute(sql, params);
        syncState();
        return result;
    }

    public List<Map<String, Object>> query(String sql) {
        List<Map<String, Object>> result = conn.query(sql);
        syncState();
        return result;
    }

    public List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> result = conn.query(sql, params);
        syncState();
        return result;
    }

    public TigerResult queryResult(String sql) {
        TigerResult result = conn.queryResult(sql);
        syncState();
        return result;
    }

    public TigerResult query_result(String sql) {
        return queryResult(sql);
    }

    /**
     * Table, index, insert, show, procedure-definition and callRows calls do not run syncState, so
     * they leave username, current_database and must_change_password as they were.
     */
    public TigerResult createTable(String table, String definition) {
        return conn.createTable(table, definition);
    }

    public TigerResult create_table(String table, String definition) {
        return createTable(table, definition);
    }

    public TigerResult createIndex(String index, String table, String columns) {
        return conn.createIndex(index, table, columns);
    }

    public TigerResult create_index(String index, String table, String columns) {
        return createIndex(index, table, columns);
    }

    public TigerResult insert(String table, Object... values) {
        return conn.insert(table, values);
    }

    public TigerResult showTables() {
        return conn.showTables();
    }

    public TigerResult show_tables() {
        return showTables();
    }

    public TigerResult showDatabases() {
        return conn.showDatabases();
    }

    public TigerResult show_databases() {
        return showDatabases();
    }

    public TigerResult showLicense() {
        return conn.showLicense();
    }

    public TigerResult show_license() {
        return showLicense();
    }

    public TigerResult createProcedure(String name, String parameters, String body,
            com.belmenix.tigerconnect.core.TigerParameter... inputParams) {
        return conn.createProcedure(name, parameters, body, inputParams);
    }

    public TigerResult create_procedure(String name, String parameters, String body,
            com.belmenix.tigerconnect.core.TigerParameter... inputParams) {
        return createProcedure(name, parameters, body, inputParams);
    }

    public TigerResult showProcedures() {
        return conn.showProcedures();
    }

    public TigerResult show_procedures() {
        return showProcedures();
    }

    public TigerResult showProcedures(String pattern) {
        return conn.showProcedures(pattern);
    }

    public TigerResult show_procedures(String pattern) {
        return showProcedures(pattern);
    }

    public TigerResult dropProcedure(String name) {
        return conn.dropProcedure(name);
    }

    public TigerResult dropProcedure(String name, String parameters) {
        return conn.dropProcedure(name, parameters);
    }

    public TigerResult drop_procedure(String name) {
        return dropProcedure(name);
    }

    public TigerResult drop_procedure(String name, String parameters) {
        return dropProcedure(name, parameters);
    }

    public TigerResult call(String name, Object... params) {
        // Unlike callRows, call refreshes the mirror fields after the procedure runs.
        TigerResult result = conn.call(name, params);
        syncState();
        return result;
    }

    public List<Map<String, Object>> callRows(String name, Object... params) {
        return conn.callRows(name, params);
    }

    public List<Map<String, Object>> call_rows(String name, Object... params) {
        return callRows(name, params);
    }

    private TigerRouter requireRouter() {
        // Router operations need the concrete router type; with a database client, every router
        // method throws IllegalStateException before any router call is made.
        if (conn instanceof TigerRouter) {
            return (TigerRouter) conn;
        }
        throw new IllegalStateException("Router methods require a router connection");
    }

    public TigerResult routerStatus() {
        return requireRouter().status();
    }

    public TigerResult router_status() {
        return routerStatus();
    }

    public TigerResult routerBackends() {
        return requireRouter().backends();
    }

    public TigerResult router_backends() {
        return routerBackends();
    }

    public TigerResult routerDatabases() {
        return requireRouter().databases();
    }

    public TigerResult router_databases() {
        return routerDatabases();
    }

    public TigerResult routerPools() {
        return requireRouter().pools();
    }

    public TigerResult router_pools() {
        return routerPools();
    }

    public TigerResult routerHealth() {
        return requireRouter().health();
    }

    public TigerResult router_health() {
        return routerHealth();
    }

    public TigerResult routerHealthStatus() {
        return requireRouter().healthStatus();
    }

    public TigerResult router_health_status() {
        return routerHealthStatus();
    }

    public TigerResult routerClients() {
        return requireRouter().clients();
    }

    public TigerResult router_clients() {
        return routerClients();
    }

    public TigerResult routerSessions() {
        return requireRouter().sessions();
    }

    public TigerResult router_sessions() {
        return routerSessions();
    }

    public TigerResult routerReload() {
        return requireRouter().reload();
    }

    public TigerResult router_reload() {
        return routerReload();
    }

    private void syncState() {
        // Each value is read fresh from the client, so an exception thrown here after an otherwise
        // successful operation reaches the caller of that operation.
        this.must_change_password = conn.mustChangePassword();
        this.username = conn.username();
        this.current_database = conn.database();
    }

    @Override
    public void close() {
        // Closing first lets syncState record the client's username, database and password flag as
        // they are after the close.
        conn.close();
        syncState();
    }
}
