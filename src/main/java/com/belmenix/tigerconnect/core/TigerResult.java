package com.belmenix.tigerconnect.core;

import java.util.List;
import java.util.Map;

/**
 * One reply of the server; rows keep the server's column order and are empty when there are none.
 */
public final class TigerResult {
    private final boolean ok;
    private final String message;
    private final List<Map<String, Object>> rows;

    public TigerResult(boolean ok, String message, List<Map<String, Object>> rows) {
        this.ok = ok;
        // Null message and rows become "" and an empty list, so callers need no null checks. The
        // rows list is stored as given, not copied.
        this.message = message == null ? "" : message;
        this.rows = rows == null ? List.of() : rows;
    }

    public boolean ok() {
        return ok;
    }

    public String message() {
        return message;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public String toString() {
        return (ok ? "OK " : "ERROR ") + message + (rows.isEmpty() ? "" : " " + rows);
    }
}
