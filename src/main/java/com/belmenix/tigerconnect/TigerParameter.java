/*
 * Forwards to the core parameter factory, letting code in this package build the parameter objects
 * that createProcedure accepts.
 */
package com.belmenix.tigerconnect;

public final class TigerParameter {
    private TigerParameter() {
    }

    public static com.belmenix.tigerconnect.core.TigerParameter in(String name, String type) {
        return com.belmenix.tigerconnect.core.TigerParameter.in(name, type);
    }
}
