/**
 * Default-package alias for the router client; each constructor forwards its arguments unchanged
 * to the parent.
 */
public class TigerRouter extends com.belmenix.tigerconnect.router.TigerRouter {
    public TigerRouter() {
        super();
    }

    public TigerRouter(String host) {
        super(host);
    }

    public TigerRouter(String host, int port) {
        super(host, port);
    }
}
