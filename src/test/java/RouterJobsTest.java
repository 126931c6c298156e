/*
 * Tests of router mode: a RouterStandIn is started in front of a DatabaseStandIn that is listed as
 * its only backend. The tests check which client type each entry point returns and what the router
 * reports about sessions, clients, pools, backends and health, including after its backend is
 * gone.
 */
import com.belmenix.tigerconnect.TigerConnect;
import com.belmenix.tigerconnect.TigerMode;
import com.belmenix.tigerconnect.TigerRouterConnect;
import com.belmenix.tigerconnect.database.BelmeNix;
import com.belmenix.tigerconnect.router.TigerRouter;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RouterJobsTest {
    @Test
    void connectsByMode() throws Exception {
        // try-with-resources closes both servers even when an assertion fails.
        try (DatabaseStandIn db = new DatabaseStandIn(0); RouterStandIn router = new RouterStandIn(0, List.of("127.0.0.1:" + db.port()))) {
            assertInstanceOf(TigerRouter.class, belmenix_router_connect.connect("127.0.0.1", router.port()));
            assertInstanceOf(TigerRouter.class, TigerConnect.connect("127.0.0.1", router.port(), TigerMode.ROUTER));
            assertInstanceOf(BelmeNix.class, belmenix_connect.connect("127.0.0.1", db.port()).rawConnection());
            // A null mode is expected to mean a direct database connection, which matches
            // TigerMode.fromString(null) in RulesTest.
            assertInstanceOf(BelmeNix.class, TigerConnect.connect("127.0.0.1", db.port(), null));
            assertTrue(new TigerRouterConnect("127.0.0.1", router.port()).routerStatus().ok());
            // Router commands on a connection opened in database mode are expected to throw.
            assertThrows(IllegalStateException.class, () -> new BelmeNixConnect("127.0.0.1", db.port(), "db").routerStatus());
        }
    }

    @Test
    void routesSqlAndAnswersFromItsState() throws Exception {
        // The database is kept out of the try block because the test closes it partway through to
        // simulate losing the backend.
        DatabaseStandIn db = new DatabaseStandIn(0);
        try (RouterStandIn router = new RouterStandIn(0, List.of("127.0.0.1:" + db.port()));
                BelmeNixConnect client = new BelmeNixConnect("127.0.0.1", router.port(), "router")) {
            String backend = "127.0.0.1:" + db.port();
            assertTrue(client.login("admin", "admin").ok());
            assertEquals(List.of(Map.of("1", 1L)), client.query("SELECT 1"));
            // Whole numbers arrive as Long, so client 1 is written as 1L.
            assertEquals(List.of(Map.of("client", 1L, "user", "admin", "database", "default")), client.routerSessions().rows());
            assertEquals(backend, client.routerClients().rows().get(0).get("backend"));
            assertEquals(List.of(Map.of("backend", backend, "reachable", true)), client.routerBackends().rows());
            assertEquals(1L, client.routerPools().rows().get(0).get("connections"));
            assertEquals(1L, client.routerStatus().rows().get(0).get("clients"));
            assertTrue(client.routerDatabases().rows().contains(Map.of("schema_name", "default")));
            // With the backend closed, reload reports it unreachable and both health calls report
            // down, yet the client is still logged in on the router.
            db.close();
            assertEquals(false, client.routerReload().rows().get(0).get("reachable"));
            assertEquals("down", client.routerHealth().rows().get(0).get("status"));
            assertEquals("down", client.routerHealthStatus().rows().get(0).get("status"));
            assertEquals("admin", client.username);
            // ROUTER FLUSH is expected to be rejected.
            assertFalse(client.execute("ROUTER FLUSH;").ok());
        }
    }
}
