/*
 * JUnit tests that run the client against a fresh DatabaseStandIn in each test and check session
 * tracking, the password change, the database and table helpers, placeholder rendering, procedures
 * and reconnection. start binds the server to a free port and logs admin in with the starting
 * password; stop closes the client before the server. Several entry points create the client:
 * BelmeNixConnect with a mode string or TigerMode, TigerConnect.database, and BelmeNix.
 */
import com.belmenix.tigerconnect.TigerConnect;
import com.belmenix.tigerconnect.TigerMode;
import com.belmenix.tigerconnect.TigerParameter;
import com.belmenix.tigerconnect.core.TigerResult;
import com.belmenix.tigerconnect.database.BelmeNix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseJobsTest {
    private DatabaseStandIn server;
    private BelmeNixConnect admin;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; DatabaseStandIn puts the port into its H2
        // URL, so each test gets its own in-memory database.
        server = new DatabaseStandIn(0);
        admin = new BelmeNixConnect("127.0.0.1", server.port(), "database");
        admin.login("admin", "admin");
    }

    @AfterEach
    void stop() throws Exception {
        admin.close();
        server.close();
    }

    @Test
    void connectsAndCloses() {
        BelmeNix db = TigerConnect.database("127.0.0.1", server.port());
        assertTrue(db.connected());
        db.login("admin", "admin");
        assertEquals("admin", db.username());
        db.close();
        // After close the test expects the same values that TigerClientBase.close restores.
        assertFalse(db.connected());
        assertEquals("", db.username());
        assertEquals("default", db.database());
    }

    @Test
    void logsInAndChangesPassword() {
        // DatabaseStandIn marks admin as needing a password change when it starts, so the flag is
        // already true right after login.
        assertTrue(admin.must_change_password);
        assertEquals("admin", admin.username);
        assertTrue(admin.changePassword("s3cret").ok());
        assertFalse(admin.must_change_password);
        BelmeNixConnect other = new BelmeNixConnect("127.0.0.1", server.port(), TigerMode.DATABASE);
        TigerResult refused = other.login("admin", "admin");
        assertFalse(refused.ok());
        // The refused login's reply still carries an empty user, so the client's username is "".
        assertEquals("", other.username);
        assertTrue(other.login("admin", "s3cret").ok());
    }

    @Test
    void createsUsesAndShowsDatabases() {
        assertTrue(admin.createDatabase("shop").ok());
        admin.useDatabase("shop");
        assertEquals("shop", admin.current_database);
        // A raw USE changes current_database as well, because that value comes from the server's
        // reply and not from useDatabase.
        admin.execute("USE `default`;");
        assertEquals("default", admin.current_database);
        assertTrue(admin.showDatabases().rows().contains(Map.of("schema_name", "shop")));
    }

    @Test
    void runsSqlWithParameters() {
        admin.execute("CREATE TABLE notes (id INT, text VARCHAR(40))");
        // The ? and quotes inside the argument become part of the literal 'it''s ''?''' and are
        // not rescanned as placeholders.
        assertTrue(admin.execute("INSERT INTO notes VALUES (?, ?)", 1, "it's '?'").ok());
        // The id is compared as 1L because the client's Gson reads whole numbers as Long.
        assertEquals(List.of(Map.of("id", 1L, "text", "it's '?'")), admin.query("SELECT * FROM notes WHERE id = ?", 1));
        assertEquals(1, admin.queryResult("SELECT text FROM notes").rows().size());
        TigerResult bad = admin.execute("SELEC 1");
        assertFalse(bad.ok());
        assertTrue(bad.message().contains("Syntax error"));
        // query turns the error reply into an exception, whereas execute above returned ok false.
        assertThrows(IllegalStateException.class, () -> admin.query("SELECT * FROM missing"));
    }

    @Test
    void createsTablesIndexesAndRows() {
        assertTrue(admin.createTable("items", "id INT PRIMARY KEY, name VARCHAR(20)").ok());
        assertTrue(admin.createIndex("items_name", "items", "name").ok());
        admin.insert("items", 1, "pen");
        // null is sent as the literal NULL, which is why IS NULL matches the second row.
        admin.insert("items", 2, null);
        assertEquals(List.of(Map.of("table", "items")), admin.showTables().rows());
        assertEquals(2, admin.query("SELECT * FROM items WHERE name = 'pen' OR name IS NULL").size());
    }

    @Test
    void createsCallsAndDropsProcedures() {
        admin.createTable("items", "id INT, price INT");
        admin.insert("items", 1, 5);
        admin.insert("items", 2, 7);
        assertTrue(admin.createProcedure("dearer", "", "SELECT id FROM items WHERE price > @floor",
                TigerParameter.in("floor", "INT")).ok());
        // The empty raw parameter list is dropped, so the stored parameter text is just "IN floor
        // INT".
        assertEquals("IN floor INT", admin.showProcedures("dear%").rows().get(0).get("parameters"));
        assertTrue(admin.showProcedures("x%").rows().isEmpty());
        // CALL dearer(6) sets @floor to 6, and only the row with price 7 (id 2) is above it.
        assertEquals(List.of(Map.of("id", 2L)), admin.callRows("dearer", 6));
        // Zero arguments against one declared input gives an error reply.
        assertFalse(admin.call("dearer").ok());
        assertTrue(admin.dropProcedure("dearer", "IN floor INT").ok());
        assertTrue(admin.showProcedures().rows().isEmpty());
    }

    @Test
    void showsLicenseAndStats() {
        assertTrue(admin.showLicense().message().contains("no licence"));
        // At this point only admin's connection is open, so one session is expected.
        assertEquals(1L, ((BelmeNix) admin.rawConnection()).showStats().rows().get(0).get("sessions"));
    }

    @Test
    void resendsAfterBrokenConnection() throws Exception {
        int port = server.port();
        BelmeNix resend = new BelmeNix("127.0.0.1", port);
        // The test expects noFallback, built with timeout 1000 and two false flags, not to retry a
        // broken connection.
        BelmeNix noFallback = new BelmeNix("127.0.0.1", port, 1000, false, false);
        resend.login("admin", "admin");
        server.close();
        // Restarting on the same port drops every session and starts a new in-memory database
        // whose admin password is again admin.
        server = new DatabaseStandIn(port);
        // The retry logs in again with the stored credentials, and the username comes back from
        // that login's reply.
        assertEquals(List.of(Map.of("1", 1L)), resend.query("SELECT 1"));
        assertEquals("admin", resend.username());
        // noFallback's socket was broken by the restart, so it throws.
        assertThrows(IllegalStateException.class, () -> noFallback.execute("SELECT 1"));
        server.close();
        // With nothing listening on the port, the constructor's eager connect throws.
        assertThrows(IllegalStateException.class, () -> new BelmeNix("127.0.0.1", port));
        // A new server is started so that stop has something to close.
        server = new DatabaseStandIn(0);
    }
}
