/*
 * Keeps one socket to a server and exchanges newline-delimited JSON over it: each public operation
 * builds a request map with map, request sends it through exchange, and exchange reads one reply
 * line and turns it into a TigerResult. Any reply that carries a user key overwrites the cached
 * username, database and password-change flag, so the getters show the server's last answer rather
 * than local bookkeeping. The SQL helpers build statement text with TigerSql before sending it as
 * an execute action. Successful login and changePassword calls store the credentials, which
 * request uses to log in again after it reconnects.
 */
package com.belmenix.tigerconnect.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One TCP connection to the server or the router: a JSON object a line each way. The session
 * state (user, database, must-change-password) is taken over from every reply.
 */
public class TigerClientBase implements AutoCloseable {
    /**
     * serializeNulls keeps null-valued keys in outgoing requests; LONG_OR_DOUBLE makes whole
     * numbers in replies arrive as Long instead of Gson's default Double, which is why callers
     * compare ids with 1L.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final String host;
    private final int port;
    private final String serverName;
    /**
     * Used in milliseconds both as the connect timeout and as the read timeout, so a value of 0
     * waits without limit for either.
     */
    private final int timeout;
    /**
     * fallback decides whether a failed exchange is tried once more on a new socket; sendAuth
     * decides whether that retry logs in and restores the database first.
     */
    private final boolean fallback;
    private final boolean sendAuth;
    private Socket socket;
    private BufferedReader reader;
    private Writer writer;
    /**
     * These three fields only mirror the latest reply that had a user key; close puts back these
     * same starting values.
     */
    private String username = "";
    private String database = "default";
    private boolean mustChangePassword;
    /**
     * These stay null until the first successful login, so a reconnect before that point sends the
     * request without logging in.
     */
    private String loginUser;
    private String loginPassword;

    public TigerClientBase(String host, int port, String serverName, int timeout, boolean fallback, boolean sendAuth) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.timeout = timeout;
        this.fallback = fallback;
        this.sendAuth = sendAuth;
        // Connects eagerly, so an unreachable host makes the constructor itself throw
        // IllegalStateException.
        open();
    }

    private void open() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            // A reply slower than timeout raises SocketTimeoutException, an IOException, so
            // request handles it the same way as a broken connection.
            socket.setSoTimeout(timeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw failure("cannot connect", e);
        }
    }

    private IllegalStateException failure(String what, IOException cause) {
        return new IllegalStateException(serverName + " at " + host + ":" + port + ": " + what + ": " + cause.getMessage(), cause);
    }

    @SuppressWarnings("unchecked")
    private TigerResult exchange(Map<String, Object> request) throws IOException {
        // The newline ends the frame; compact Gson output escapes newlines inside strings, so one
        // request is always one line.
        writer.write(GSON.toJson(request) + "\n");
        writer.flush();
        String line = reader.readLine();
        // readLine returns null when the peer has closed the stream; turning that into an
        // IOException sends it down the retry path in request.
        if (line == null) {
            throw new IOException("connection closed");
        }
        // Malformed JSON throws Gson's unchecked JsonSyntaxException, which the IOException
        // handlers in request do not catch, so it is not retried.
        Map<String, Object> reply = GSON.fromJson(line, Map.class);
        if (reply.containsKey("user")) {
            username = String.valueOf(reply.get("user"));
            database = String.valueOf(reply.get("database"));
            // Boolean.TRUE.equals reads a missing or non-boolean value as false; the ok flag below
            // is read the same way.
            mustChangePassword = Boolean.TRUE.equals(reply.get("must_change_password"));
        }
        return new TigerResult(Boolean.TRUE.equals(reply.get("ok")), (String) reply.get("message"),
                (List<Map<String, Object>>) reply.get("rows"));
    }

    /**
     * Sends one request; with fallback a broken connection is replaced and the request sent once
     * more, after logging in again and returning to the current database when sendAuth is on.
     */
    protected synchronized TigerResult request(Map<String, Object> request) {
        try {
            return exchange(request);
        } catch (IOException e) {
            if (!fallback) {
                throw failure("request failed", e);
            }
        }
        // The old socket is closed before open replaces socket, reader and writer; if open fails
        // it throws its own cannot-connect IllegalStateException.
        closeSocket();
        open();
        try {
            if (sendAuth && loginUser != null) {
                // The database is copied first because the login reply overwrites it; for example,
                // if the user was in shop, the login reply sets database to whatever the server
                // reports and the USE below returns to shop.
                String current = database;
                // The ok flags of these two replies are not checked; only an IOException stops the
                // retry.
                exchange(map("action", "login", "username", loginUser, "password", loginPassword));
                exchange(map("action", "execute", "sql", "USE " + TigerSql.quoteIdentifier(current) + ";"));
            }
            // The original request is sent at most twice in total.
            return exchange(request);
        } catch (IOException e) {
            // A second IOException, including one raised during the re-login, ends the call; there
            // is no third attempt.
            throw failure("request failed again", e);
        }
    }

    /**
     * Takes alternating keys and values, and each key must be a String; an odd count throws
     * ArrayIndexOutOfBoundsException. LinkedHashMap keeps the keys in argument order, so
     * map("action", "login", "username", u) serialises with action first.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public boolean connected() {
        // Socket.isClosed reports only a close made on this side, so a peer that has gone away
        // still counts as connected until close is called.
        return !socket.isClosed();
    }

    public String username() {
        return username;
    }

    public String database() {
        return database;
    }

    public boolean mustChangePassword() {
        return mustChangePassword;
    }

    public TigerResult login(String username, String password) {
        TigerResult result = request(map("action", "login", "username", username, "password", password));
        // Credentials are stored only on success, so a failed login leaves the earlier ones in
        // place for reconnects.
        if (result.ok()) {
            loginUser = username;
            loginPassword = password;
        }
        return result;
    }

    public TigerResult changePassword(String newPassword) {
        TigerResult result = request(map("action", "change_password", "password", newPassword));
        if (result.ok()) {
            // Storing the new password lets a later reconnect log in with it instead of the old
            // one.
            loginPassword = newPassword;
        }
        return result;
    }

    public TigerResult execute(String sql) {
        return request(map("action", "execute", "sql", sql));
    }

    public TigerResult execute(String sql, Object... params) {
        // Placeholders are filled on the client, and the server receives plain SQL; for example,
        // ("... WHERE id = ?", 1) is sent as "... WHERE id = 1".
        return execute(TigerSql.renderSql(sql, params));
    }

    public List<Map<String, Object>> query(String sql) {
        // Unlike execute, an error reply becomes an IllegalStateException carrying the server's
        // message.
        return rows(execute(sql));
    }

    public List<Map<String, Object>> query(String sql, Object... params) {
        return rows(execute(sql, params));
    }

    public TigerResult queryResult(String sql) {
        return execute(sql);
    }

    private static List<Map<String, Object>> rows(TigerResult result) {
        // An ok reply with no rows gives an empty list, because TigerResult replaces a null rows
        // value with an empty list.
        if (!result.ok()) {
            throw new IllegalStateException(result.message());
        }
        return result.rows();
    }

    public TigerResult createDatabase(String name) {
        return execute("CREATE DATABASE " + TigerSql.quoteIdentifier(name) + ";");
    }

    public TigerResult useDatabase(String name) {
        return execute("USE " + TigerSql.quoteIdentifier(name) + ";");
    }

    public TigerResult showDatabases() {
        return execute("SHOW DATABASES;");
    }

    public TigerResult createTable(String table, String definition) {
        // Only the table name is quoted; the definition is inserted as given, so ("items", "id
        // INT") gives "CREATE TABLE `items` (id INT);".
        return execute("CREATE TABLE " + TigerSql.quoteIdentifier(table) + " (" + definition + ");");
    }

    public TigerResult createIndex(String index, String table, String columns) {
        // The column list is inserted as given, without quoting.
        return execute("CREATE INDEX " + TigerSql.quoteIdentifier(index) + " ON " + TigerSql.quoteIdentifier(table)
                + " (" + columns + ");");
    }

    public TigerResult insert(String table, Object... values) {
        // Writes one ? per value and lets renderSql fill them in; ("items", 1, "pen") becomes
        // "INSERT INTO `items` VALUES (1, 'pen');", and a null value becomes NULL.
        return execute("INSERT INTO " + TigerSql.quoteIdentifier(table) + " VALUES ("
                + String.join(", ", Collections.nCopies(values.length, "?")) + ");", values);
    }

    public TigerResult showTables() {
        return execute("SHOW TABLES;");
    }

    public TigerResult showLicense() {
        return execute("SHOW LICENSE;");
    }

    public TigerResult createProcedure(String name, String parameters, String body, TigerParameter... inputParams) {
        List<String> list = new ArrayList<>();
        // A null or blank raw list is dropped so that no leading comma appears; each
        // TigerParameter then adds "IN name type". For example, ("dearer", "", body, in("floor",
        // "INT")) gives "CREATE PROCEDURE dearer(IN floor INT) AS body;". The name and body are
        // not quoted.
        if (parameters != null && !parameters.isBlank()) {
            list.add(parameters.trim());
        }
        for (TigerParameter parameter : inputParams) {
            list.add(parameter.toString());
        }
        return execute("CREATE PROCEDURE " + name + "(" + String.join(", ", list) + ") AS " + body + ";");
    }

    public TigerResult showProcedures() {
        return execute("SHOW PROCEDURES;");
    }

    public TigerResult showProcedures(String pattern) {
        // The pattern goes out as a string literal, so "dear%" is sent as SHOW PROCEDURES LIKE
        // 'dear%';.
        return execute("SHOW PROCEDURES LIKE " + TigerSql.sqlLiteral(pattern) + ";");
    }

    public TigerResult dropProcedure(String name) {
        return execute("DROP PROCEDURE " + name + ";");
    }

    public TigerResult dropProcedure(String name, String parameters) {
        // The parameters text is placed between parentheses exactly as given, for example "IN
        // floor INT".
        return execute("DROP PROCEDURE " + name + "(" + parameters + ");");
    }

    public TigerResult call(String name, Object... params) {
        // The arguments become SQL literals; ("p", 1, "x") gives "CALL p(1, 'x');".
        return execute(TigerSql.callSql(name, params));
    }

    public List<Map<String, Object>> callRows(String name, Object... params) {
        return rows(call(name, params));
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // the connection is given up either way
        }
    }

    @Override
    public void close() {
        // The stored login credentials are not cleared, so with fallback a later request can
        // reopen the connection and log in again.
        closeSocket();
        username = "";
        database = "default";
        mustChangePassword = false;
    }
}
