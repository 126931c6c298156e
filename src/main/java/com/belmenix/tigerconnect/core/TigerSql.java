/*
 * Static helpers that turn Java names and values into SQL text: identifiers go in backticks,
 * values become literals, and renderSql and callSql splice those literals into the statement, so
 * the server receives finished SQL with no separate parameters.
 */
package com.belmenix.tigerconnect.core;

public final class TigerSql {
    private TigerSql() {
    }

    public static String quoteIdentifier(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("identifier must not be blank");
        }
        // Backticks inside the name are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    public static String sqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        if (value instanceof Number) {
            // Numbers use toString, so 2.5 stays 2.5; any other non-Boolean value is quoted with
            // its single quotes doubled, so it's becomes 'it''s'.
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Puts the literal of the next argument in place of each ? outside quoted text; a doubled
     * quote inside quoted text leaves and re-enters it, so it needs no case of its own.
     */
    public static String renderSql(String sql, Object... args) {
        StringBuilder out = new StringBuilder();
        // quote holds the character that opened the current quoted run, or 0 when outside quotes;
        // the three quote kinds never close each other.
        char quote = 0;
        int used = 0;
        for (char c : sql.toCharArray()) {
            if (quote == 0 && c == '?') {
                if (used == args.length) {
                    throw new IllegalArgumentException("too few arguments for " + sql);
                }
                // Rendered literals are appended and never rescanned, so a ? inside an argument's
                // text is not taken as a placeholder.
                out.append(sqlLiteral(args[used++]));
                continue;
            }
            if (quote == 0 && (c == '\'' || c == '"' || c == '`')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
            out.append(c);
        }
        // ("SELECT ?, ?", 1) fails at the second ?, and ("SELECT ?", 1, 2) fails here with one
        // argument left over.
        if (used != args.length) {
            throw new IllegalArgumentException("too many arguments for " + sql);
        }
        return out.toString();
    }

    public static String callSql(String name, Object... args) {
        // The procedure name goes in unquoted.
        StringBuilder out = new StringBuilder("CALL " + name + "(");
        for (int i = 0; i < args.length; i++) {
            out.append(i == 0 ? "" : ", ").append(sqlLiteral(args[i]));
        }
        return out.append(");").toString();
    }
}
