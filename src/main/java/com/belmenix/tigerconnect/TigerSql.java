/*
 * Static pass-throughs to the core TigerSql helpers of the same names, exposing them from this
 * package; each forwards its arguments unchanged and returns the core result without adding logic
 * of its own.
 */
package com.belmenix.tigerconnect;

public final class TigerSql {
    private TigerSql() {
    }

    public static String quoteIdentifier(String value) {
        return com.belmenix.tigerconnect.core.TigerSql.quoteIdentifier(value);
    }

    public static String sqlLiteral(Object value) {
        return com.belmenix.tigerconnect.core.TigerSql.sqlLiteral(value);
    }

    public static String callSql(String name, Object... args) {
        return com.belmenix.tigerconnect.core.TigerSql.callSql(name, args);
    }

    public static String renderSql(String sql, Object... args) {
        return com.belmenix.tigerconnect.core.TigerSql.renderSql(sql, args);
    }
}
