package librarymanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Connections to the database set in db.properties (a -D system property of
 * the same name overrides a key). A borrowed connection goes back to the free
 * list; a new one is opened when none is free.
 */
public class DBConnection {

    private static final List<Connection> free = new ArrayList<>();
    private static final List<Connection> opened = new ArrayList<>();

    public static synchronized Connection borrowConnection() {
        if (!free.isEmpty()) {
            return free.remove(free.size() - 1);
        }
        Properties settings = new Properties();
        try (InputStream in = DBConnection.class.getClassLoader().getResourceAsStream("db.properties")) {
            settings.load(in);
            settings.putAll(System.getProperties());
            Connection conn = DriverManager.getConnection(settings.getProperty("db.url"),
                    settings.getProperty("db.user"), settings.getProperty("db.password"));
            opened.add(conn);
            return conn;
        } catch (IOException | SQLException ex) {
            throw new IllegalStateException("Cannot connect to the database: " + ex.getMessage(), ex);
        }
    }

    public static synchronized void returnConnection(Connection conn) {
        free.add(conn);
    }

    public static synchronized void closeConnections() {
        for (Connection conn : opened) {
            try {
                conn.close();
            } catch (SQLException ex) {
                Log.error("Error while closing a connection: " + ex.getMessage());
            }
        }
        opened.clear();
        free.clear();
    }
}
