/*
 * Exposes the connection wrapper in the default package with the same four constructor forms, each
 * passing host, port and mode or router flag unchanged, so mode resolution and port defaulting
 * stay in the parent.
 */
import com.belmenix.tigerconnect.TigerMode;

public class BelmeNixConnect extends com.belmenix.tigerconnect.BelmeNixConnect {
    public BelmeNixConnect(String host, int port) {
        super(host, port);
    }

    public BelmeNixConnect(String host, int port, String mode) {
        super(host, port, mode);
    }

    public BelmeNixConnect(String host, int port, boolean router) {
        super(host, port, router);
    }

    public BelmeNixConnect(String host, int port, TigerMode mode) {
        super(host, port, mode);
    }
}
