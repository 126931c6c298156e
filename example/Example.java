/**
 * Uses the library against the two stand-ins; its arguments are admin's password and a new one.
 */
public class Example {
    public static void main(String[] args) {
        String password = args[0];
        // 9191 is the port DatabaseStandIn.main listens on when it is given no argument.
        BelmeNixConnect db = belmenix_connect.connect("127.0.0.1", 9191);
        System.out.println(db.login("admin", password));
        // args[1] is read only when the server asks for a new password; password then holds that
        // new value, and the router login below uses it, otherwise it sends args[0].
        if (db.must_change_password) {
            password = args[1];
            System.out.println(db.changePassword(password));
        }
        System.out.println(db.createDatabase("shop"));
        System.out.println(db.useDatabase("shop"));
        System.out.println(db.createTable("items", "id INT PRIMARY KEY, name VARCHAR(40)"));
        System.out.println(db.insert("items", 1, "pen"));
        System.out.println(db.insert("items", 2, "ink"));
        System.out.println(db.query("SELECT * FROM items ORDER BY id"));
        db.close();

        // 9292 is the port that TigerMode.inferFromPort maps to ROUTER in RulesTest.
        TigerRouter router = belmenix_router_connect.connect("127.0.0.1", 9292);
        System.out.println(router.login("admin", password));
        System.out.println(router.routerStatus());
        System.out.println(router.routerSessions());
        router.close();
    }
}
