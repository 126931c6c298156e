/*
 * Unit tests of the SQL text helpers and of mode parsing; none of them needs a server.
 */
import com.belmenix.tigerconnect.TigerMode;
import com.belmenix.tigerconnect.TigerSql;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RulesTest {
    @Test
    void quotesIdentifiersAndLiterals() {
        assertEquals("`a``b`", TigerSql.quoteIdentifier("a`b"));
        assertThrows(IllegalArgumentException.class, () -> TigerSql.quoteIdentifier(" "));
        assertEquals("NULL", TigerSql.sqlLiteral(null));
        assertEquals("TRUE", TigerSql.sqlLiteral(true));
        assertEquals("2.5", TigerSql.sqlLiteral(2.5));
        assertEquals("'it''s'", TigerSql.sqlLiteral("it's"));
        assertEquals("CALL p(1, 'x');", TigerSql.callSql("p", 1, "x"));
    }

    @Test
    void rendersOnlyPlaceholdersOutsideQuotes() {
        // The quoted '?', the `a?` identifier and 'it''s ?' are left alone; the first bare ?
        // becomes 1 and the second becomes 'x'.
        assertEquals("SELECT '?', `a?`, 'it''s ?', 1 WHERE b = 'x'",
                TigerSql.renderSql("SELECT '?', `a?`, 'it''s ?', ? WHERE b = ?", 1, "x"));
        assertThrows(IllegalArgumentException.class, () -> TigerSql.renderSql("SELECT ?, ?", 1));
        assertThrows(IllegalArgumentException.class, () -> TigerSql.renderSql("SELECT ?", 1, 2));
    }

    @Test
    void readsModesAndInfersThemFromPorts() {
        // Mode names are expected to be matched after trimming and regardless of case, with direct
        // and null both meaning DATABASE and an unknown name throwing.
        assertEquals(TigerMode.ROUTER, TigerMode.fromString(" RT "));
        assertEquals(TigerMode.DATABASE, TigerMode.fromString("direct"));
        assertEquals(TigerMode.DATABASE, TigerMode.fromString(null));
        assertThrows(IllegalArgumentException.class, () -> TigerMode.fromString("proxy"));
        // Port 9292 is expected to mean ROUTER, and other ports such as 0 to mean DATABASE.
        assertEquals(TigerMode.ROUTER, TigerMode.inferFromPort(9292));
        assertEquals(TigerMode.DATABASE, TigerMode.inferFromPort(0));
    }
}
