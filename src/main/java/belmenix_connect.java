/**
 * Non-instantiable holder of two identical static factories, each returning a new default-package
 * BelmeNixConnect whose mode is inferred from the port.
 */
public final class belmenix_connect {
    private belmenix_connect() {
    }

    public static BelmeNixConnect belmenix_connect(String host, int port) {
        return new BelmeNixConnect(host, port);
    }

    public static BelmeNixConnect connect(String host, int port) {
        return new BelmeNixConnect(host, port);
    }
}
