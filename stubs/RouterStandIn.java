/*
 * Stand-in for the BelmeNix Router, for the tests and for trying the library; it is not that router.
 * Each client gets its own connection to the first reachable database stand-in; the nine ROUTER
 * statements are answered here from live state, and every other request passes through unchanged.
 * Start: RouterStandIn [port [host:port ...]], 9292 and 127.0.0.1:9191 by default.
 */
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public class RouterStandIn implements AutoCloseable {
    static final class Client {
        String address;
        String backend;
        Map<String, Object> state = DatabaseStandIn.row("user", "", "database", "default", "must_change_password", false);
    }

    private final ServerSocket server;
    private final List<String> backends;
    private final Thread acceptor;
    private final Map<String, Boolean> reachable = new ConcurrentHashMap<>();
    private final Map<Integer, Client> clients = new ConcurrentSkipListMap<>();

    public RouterStandIn(int port, List<String> backends) throws IOException {
        this.server = new ServerSocket(port);
        this.backends = backends;
        acceptor = DatabaseStandIn.daemon(() -> {
            for (int id = 1; !server.isClosed(); id++) {
                try {
                    Socket socket = server.accept();
                    int client = id;
                    DatabaseStandIn.daemon(() -> serve(socket, client));
                } catch (IOException closed) {
                    // the stand-in was closed
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        RouterStandIn standIn = new RouterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9292,
                args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("127.0.0.1:9191"));
        System.out.println("Router stand-in on port " + standIn.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Connects to the first reachable of the candidates, noting the reachability of each one tried.
     */
    private Socket connect(Client client, List<String> candidates) throws IOException {
        for (String backend : candidates) {
            int colon = backend.lastIndexOf(':');
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(backend.substring(0, colon), Integer.parseInt(backend.substring(colon + 1))), 1000);
                reachable.put(backend, true);
                client.backend = backend;
                return socket;
            } catch (IOException e) {
                socket.close();
                reachable.put(backend, false);
            }
        }
        throw new IOException("no backend reachable");
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket, int id) {
        Client client = new Client();
        client.address = socket.getRemoteSocketAddress().toString();
        clients.put(id, client);
        try (socket; Socket db = connect(client, backends); BufferedReader in = DatabaseStandIn.reader(socket);
                Writer out = DatabaseStandIn.writer(socket); BufferedReader dbIn = DatabaseStandIn.reader(db);
                Writer dbOut = DatabaseStandIn.writer(db)) {
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> request = DatabaseStandIn.GSON.fromJson(line, Map.class);
                String sql = String.valueOf(request.get("sql")).trim().replaceAll(";\\s*$", "").replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
                if ("execute".equals(request.get("action")) && (sql + " ").startsWith("ROUTER ")) {
                    if (!sql.equals("ROUTER DATABASES")) {
                        Map<String, Object> reply = answer(sql);
                        reply.putAll(client.state);
                        out.write(DatabaseStandIn.GSON.toJson(reply) + "\n");
                        out.flush();
                        continue;
                    }
                    line = DatabaseStandIn.GSON.toJson(DatabaseStandIn.row("action", "execute", "sql", "SHOW DATABASES;"));
                }
                dbOut.write(line + "\n");
                dbOut.flush();
                String reply = dbIn.readLine();
                if (reply == null) {
                    reachable.put(client.backend, false);
                    break;
                }
                Map<String, Object> state = DatabaseStandIn.GSON.fromJson(reply, Map.class);
                client.state.replaceAll((key, old) -> state.get(key));
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the client went away, or no backend was reachable
        } finally {
            clients.remove(id);
        }
    }

    private Map<String, Object> answer(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String backend : backends) {
            if (sql.equals("ROUTER RELOAD")) {
                try {
                    connect(new Client(), List.of(backend)).close();
                } catch (IOException unreachable) {
                    // connect has noted it
                }
            }
            boolean up = reachable.getOrDefault(backend, false);
            switch (sql) {
                case "ROUTER BACKENDS", "ROUTER RELOAD" -> rows.add(DatabaseStandIn.row("backend", backend, "reachable", up));
                case "ROUTER HEALTH STATUS" -> rows.add(DatabaseStandIn.row("backend", backend, "status", up ? "up" : "down"));
                case "ROUTER POOLS" -> rows.add(DatabaseStandIn.row("backend", backend, "connections",
                        clients.values().stream().filter(c -> backend.equals(c.backend)).count()));
                default -> {
                }
            }
        }
        long up = backends.stream().filter(b -> reachable.getOrDefault(b, false)).count();
        switch (sql) {
            case "ROUTER STATUS" -> rows.add(DatabaseStandIn.row("backends", backends.size(), "reachable", up, "clients", clients.size()));
            case "ROUTER HEALTH" -> rows.add(DatabaseStandIn.row("status", up == backends.size() ? "healthy" : up > 0 ? "degraded" : "down"));
            case "ROUTER CLIENTS" -> clients.forEach((id, c) -> rows.add(DatabaseStandIn.row("client", id, "address", c.address, "backend", c.backend)));
            case "ROUTER SESSIONS" -> clients.forEach((id, c) -> rows.add(DatabaseStandIn.row("client", id, "user", c.state.get("user"),
                    "database", c.state.get("database"))));
            case "ROUTER BACKENDS", "ROUTER RELOAD", "ROUTER HEALTH STATUS", "ROUTER POOLS" -> {
            }
            default -> {
                return DatabaseStandIn.reply(false, "unknown router statement " + sql, null);
            }
        }
        return DatabaseStandIn.reply(true, rows.size() + " rows", rows);
    }

    @Override
    public void close() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
    }
}
