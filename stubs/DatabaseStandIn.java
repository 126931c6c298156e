/*
 * Stand-in for the BelmeNix Database Server, for the tests and for trying the library; it is not
 * that server. One H2 in-memory database (MySQL mode) runs the SQL, and a database is an H2 schema.
 * Start: DatabaseStandIn [port], 9191 by default.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class DatabaseStandIn implements AutoCloseable {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern CREATE_PROCEDURE = Pattern.compile("(?is)CREATE PROCEDURE\\s+(\\w+)\\s*\\((.*?)\\)\\s+AS\\s+(.+)");
    private static final Pattern SHOW_PROCEDURES = Pattern.compile("(?is)SHOW PROCEDURES(?:\\s+LIKE\\s+'(.*)')?");
    private static final Pattern DROP_PROCEDURE = Pattern.compile("(?is)DROP PROCEDURE\\s+(\\w+)\\s*(\\(.*\\))?");
    private static final Pattern CALL = Pattern.compile("(?is)CALL\\s+(\\w+)\\s*\\((.*)\\)");

    record Procedure(String name, String parameters, List<String> inputs, String body) {
    }

    private final ServerSocket server;
    private final String url;
    private final Connection keeper;
    private final Thread acceptor;
    private final Set<String> mustChangePassword = ConcurrentHashMap.newKeySet();
    private final Map<String, Procedure> procedures = new ConcurrentSkipListMap<>();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();

    public DatabaseStandIn(int port) throws IOException, SQLException {
        server = new ServerSocket(port);
        url = "jdbc:h2:mem:belmenix" + server.getLocalPort() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
        // The first connection creates the database, and its user admin/admin becomes H2's admin.
        keeper = DriverManager.getConnection(url, "admin", "admin");
        keeper.createStatement().execute("CREATE SCHEMA IF NOT EXISTS `default`");
        mustChangePassword.add("admin");
        acceptor = daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sessions.add(socket);
                    daemon(() -> serve(socket));
                } catch (IOException closed) {
                    // the stand-in was closed
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        DatabaseStandIn standIn = new DatabaseStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9191);
        System.out.println("Database stand-in on port " + standIn.port());
        Thread.currentThread().join();
    }

    static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    static Writer writer(Socket socket) throws IOException {
        return new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public int port() {
        return server.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        Connection conn = null;
        String user = "";
        try (socket; BufferedReader in = reader(socket); Writer out = writer(socket)) {
            for (String line; (line = in.readLine()) != null; ) {
                requests.incrementAndGet();
                Map<String, Object> request = GSON.fromJson(line, Map.class);
                String action = String.valueOf(request.get("action"));
                Map<String, Object> reply;
                try {
                    if (action.equals("login")) {
                        Connection next = DriverManager.getConnection(url, (String) request.get("username"), (String) request.get("password"));
                        next.setSchema("default");
                        if (conn != null) {
                            conn.close();
                        }
                        conn = next;
                        user = (String) request.get("username");
                        reply = reply(true, "logged in as " + user, null);
                    } else if (conn == null) {
                        reply = reply(false, "log in first", null);
                    } else if (action.equals("change_password")) {
                        run(conn, "SET PASSWORD ?", request.get("password"));
                        mustChangePassword.remove(user.toLowerCase());
                        reply = reply(true, "password changed", null);
                    } else if (action.equals("show_stats")) {
                        reply = reply(true, "live counts", List.of(row("sessions", sessions.size(), "requests", requests.get(),
                                "procedures", procedures.size())));
                    } else if (action.equals("execute")) {
                        reply = execute(conn, ((String) request.get("sql")).trim().replaceAll(";\\s*$", ""));
                    } else {
                        reply = reply(false, "unknown action " + action, null);
                    }
                } catch (SQLException e) {
                    reply = reply(false, e.getMessage(), null);
                }
                reply.put("user", user);
                reply.put("database", conn == null ? "default" : conn.getSchema());
                reply.put("must_change_password", mustChangePassword.contains(user.toLowerCase()));
                out.write(GSON.toJson(reply) + "\n");
                out.flush();
            }
        } catch (IOException | SQLException e) {
            // the client went away
        } finally {
            sessions.remove(socket);
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ignored) {
                // the database may be shut down already
            }
        }
    }

    /**
     * Answers what H2 lacks (CREATE DATABASE, SHOW TABLES, SHOW LICENSE, procedures) and hands the
     * rest to H2. A procedure body sees its arguments as the H2 variables @name.
     */
    private Map<String, Object> execute(Connection conn, String sql) throws SQLException {
        Matcher m;
        if (sql.equalsIgnoreCase("SHOW TABLES")) {
            return run(conn, "SELECT TABLE_NAME AS `table` FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
                    + " AND TABLE_TYPE = 'BASE TABLE' ORDER BY 1", conn.getSchema());
        }
        if (sql.equalsIgnoreCase("SHOW LICENSE")) {
            return reply(true, "This stand-in holds no licence", null);
        }
        if ((m = CREATE_PROCEDURE.matcher(sql)).matches()) {
            List<String> inputs = new ArrayList<>();
            for (String part : m.group(2).split(",(?![^(]*\\))")) {
                if (!part.isBlank()) {
                    inputs.add(part.trim().replaceFirst("(?i)^(IN|OUT|INOUT)\\s+", "").split("\\s+")[0]);
                }
            }
            Procedure procedure = new Procedure(m.group(1), m.group(2).trim(), inputs, m.group(3));
            procedures.put(m.group(1).toLowerCase(), procedure);
            return reply(true, "procedure " + m.group(1) + " created", null);
        }
        if ((m = SHOW_PROCEDURES.matcher(sql)).matches()) {
            String like = m.group(1) == null ? "%" : m.group(1).replace("''", "'");
            Pattern pattern = Pattern.compile(("\\Q" + like + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                    Pattern.CASE_INSENSITIVE);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Procedure p : procedures.values()) {
                if (pattern.matcher(p.name()).matches()) {
                    rows.add(row("name", p.name(), "parameters", p.parameters(), "body", p.body()));
                }
            }
            return reply(true, rows.size() + " procedures", rows);
        }
        if ((m = DROP_PROCEDURE.matcher(sql)).matches()) {
            return procedures.remove(m.group(1).toLowerCase()) != null
                    ? reply(true, "procedure " + m.group(1) + " dropped", null)
                    : reply(false, "no procedure " + m.group(1), null);
        }
        Procedure procedure;
        if ((m = CALL.matcher(sql)).matches() && (procedure = procedures.get(m.group(1).toLowerCase())) != null) {
            // The client sends the arguments as SQL literals; H2 reads them back as values.
            List<Object> args = new ArrayList<>();
            if (!m.group(2).isBlank()) {
                try (PreparedStatement statement = conn.prepareStatement("SELECT " + m.group(2));
                        ResultSet values = statement.executeQuery()) {
                    values.next();
                    for (int i = 1; i <= values.getMetaData().getColumnCount(); i++) {
                        args.add(values.getObject(i));
                    }
                }
            }
            if (args.size() != procedure.inputs().size()) {
                return reply(false, procedure.name() + " takes " + procedure.inputs().size() + " arguments", null);
            }
            for (int i = 0; i < args.size(); i++) {
                run(conn, "SET @" + procedure.inputs().get(i) + " = ?", args.get(i));
            }
            return run(conn, procedure.body());
        }
        return run(conn, sql.replaceFirst("(?i)^CREATE DATABASE\\b", "CREATE SCHEMA"));
    }

    private static Map<String, Object> run(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            if (statement.execute()) {
                List<Map<String, Object>> rows = rows(statement.getResultSet());
                return reply(true, rows.size() + " rows", rows);
            }
            return reply(true, statement.getUpdateCount() + " rows affected", null);
        }
    }

    private static List<Map<String, Object>> rows(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = resultSet.getObject(i);
                row.put(meta.getColumnLabel(i), value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
            }
            rows.add(row);
        }
        return rows;
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    static Map<String, Object> reply(boolean ok, String message, List<Map<String, Object>> rows) {
        return row("ok", ok, "message", message, "rows", rows == null ? List.of() : rows);
    }

    @Override
    public void close() throws IOException, SQLException, InterruptedException {
        server.close();
        acceptor.join();
        for (Socket socket : sessions) {
            socket.close();
        }
        keeper.createStatement().execute("SHUTDOWN");
    }
}
