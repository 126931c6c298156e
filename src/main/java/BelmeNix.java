/**
 * Exposes the database client under a default-package name; every constructor passes its arguments
 * unchanged to the parent class.
 */
public class BelmeNix extends com.belmenix.tigerconnect.database.BelmeNix {
    public BelmeNix() {
        super();
    }

    public BelmeNix(String host) {
        super(host);
    }

    public BelmeNix(String host, int port) {
        super(host, port);
    }
}
