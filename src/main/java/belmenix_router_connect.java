/**
 * Non-instantiable holder of two identical static factories, each building a new default-package
 * TigerRouter on the given host and port.
 */
public final class belmenix_router_connect {
    private belmenix_router_connect() {
    }

    public static TigerRouter belmenix_router_connect(String host, int port) {
        return new TigerRouter(host, port);
    }

    public static TigerRouter connect(String host, int port) {
        return new TigerRouter(host, port);
    }
}
