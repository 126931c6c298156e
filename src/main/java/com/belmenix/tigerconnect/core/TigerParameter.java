package com.belmenix.tigerconnect.core;

/**
 * An input parameter of a procedure; it stands in a parameter list as IN name type.
 */
public final class TigerParameter {
    private final String name;
    private final String type;

    private TigerParameter(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static TigerParameter in(String name, String type) {
        return new TigerParameter(name, type);
    }

    @Override
    public String toString() {
        // Name and type are joined as given, unquoted: in("floor", "INT") gives IN floor INT.
        return "IN " + name + " " + type;
    }
}
