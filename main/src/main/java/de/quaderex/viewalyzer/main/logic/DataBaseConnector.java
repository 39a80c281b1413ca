package de.quaderex.viewalyzer.main.logic;

import de.quaderex.viewalyzer.main.gui.MainDataBaseTree;
import de.quaderex.viewalyzer.main.gui.MainFrame;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * connection-pool
 *
 * Intended to manage database-connections..
 *
 * Currently Viewalyzer uses two types of connections:
 *
 * - <em>viewalyzerConnection:</em>
 * -- used by default (e.g. to receive a list of databases)
 * - <em>customizedConnection:</em>
 * -- Used to connect some special database/server inside the browser-tree
 */
public class DataBaseConnector {
    //~ Static fields/initializers ---------------------------------------------

    private static final Logger log = Logger.getLogger(MainFrame.class);
    /**
     * Login data shared with connect(). Every path sets these fields before it calls connect().
     */
    private static String ipAddress;
    private static int port;
    private static String user;
    private static String passWd;
    private static String dbName;
    private static String url;
    private static ConnectionInfo viewalyzerConnection;

    // connectionMap
    private static ConnectionInfo currConnectionInfo;
    /**
     * Open connections by connection id. Id 0 holds the default connection.
     */
    private static HashMap<Integer, Connection> connectionMap = new HashMap<Integer, Connection>();

    //~ Methods ----------------------------------------------------------------

    /**
     * Closes the connection of the given connection info and removes it from the map.
     *
     * @param   conn the connection info
     *
     * @throws  SQLException if the connection can not be closed
     */
    public static void closeConnection(ConnectionInfo conn) throws SQLException {
        // An unknown id is not closed, but it is still removed from the map.
        if (connectionMap.containsKey(conn.getId())) {
            connectionMap.get(conn.getId()).close();
        }

        removeConnectionFromMap(conn);
    }

    /**
     * Method for the connection to the default database.
     *
     * @return   the default connection to the Database
     *
     * @throws   SQLException
     */
    public static Connection getConnection() throws SQLException {
        // currConnectionInfo is the connection that connect() offers a reconnect for.
        currConnectionInfo = viewalyzerConnection;
        Connection conn = null;

        // A stored connection is first checked with a query and may be replaced by a reconnect.
        if (connectionMap.containsKey(0)) {
            conn = connectionMap.get(0);
            conn = validateConnection(viewalyzerConnection, conn);
        } else {
            conn = getViewalyzerConnection();
        }

        return conn;
    }

    /**
     * Returns the stored connection for the given connection info or creates and stores a new one.
     *
     * @param   connection the connection info
     *
     * @return  returns a connection-instance
     *
     * @throws  SQLException
     */
    public static Connection getConnection(ConnectionInfo connection) throws SQLException {
        currConnectionInfo = connection;

        // Id -1 never reuses a stored connection. It always opens a new one.
        if ((connection.getId() != -1) && connectionMap.containsKey(connection.getId())) {
            Connection conn = connectionMap.get(connection.getId());
            conn = validateConnection(connection, conn);
            return conn;
        } else {
            dbName = connection.getDbName();
            passWd = connection.getPassword();
            user = connection.getUser();
            ipAddress = connection.getIp();
            port = connection.getPort();

            Connection conn = connect();
            // Closes a connection stored earlier under the same id before the new one replaces it
            // in the map.
            closeConnection(connection);
            connectionMap.put(connection.getId(), conn);
            return conn;
        }
    }

    /**
     * Get the Connection-Info Object for the default/viewalyzer-database
     *
     * @return   the default connection info
     */
    public static ConnectionInfo getViewalyzerConnectionInfo() {
        return viewalyzerConnection;
    }

    /**
     * Set a Connection-Info object for the default connection
     *
     * @param  conn the default connection info
     */
    public static void setViewalyzerConnection(ConnectionInfo conn) {
        viewalyzerConnection = conn;
    }

    /**
     * Connect to database with the currently set connection data.
     *
     * @return  A connection to the database
     *
     * @throws  SQLException if no connection can be established
     */
    private static synchronized Connection connect() throws SQLException {
        String userName = System.getProperty("user.name");

        try {
            Class.forName("org.postgresql.Driver");
            url = "jdbc:postgresql://" + ipAddress + ":" + port + "/" + dbName;
            Properties login = new Properties();
            // String.valueOf turns a null user or password into the text "null", because
            // Properties rejects null values.
            login.setProperty("user", String.valueOf(user));
            login.setProperty("password", String.valueOf(passWd));

            Connection conn = DriverManager.getConnection(url, login);
            conn = validateConnection(currConnectionInfo, conn);
            return conn;
        } catch (ClassNotFoundException e) {
            log.error(e.toString(), e);
            throw new SQLException("Database driver not found: \n" + e.toString());
        } catch (SQLException e) {
            log.error(e.toString(), e);

            // if connection can not be established
            if (
                (e.getMessage().indexOf(
                        "Eingabe/Ausgabe-Fehler {0} beim Senden an das Backend.") >= 0)
                    || (e.getMessage().indexOf("Verbindung verweigert. Überprüfen Sie") >= 0)) {
                Connection temp = showReconnectOptionPane(currConnectionInfo);

                // temp is null when the user declines the reconnect.
                if (temp == null) {
                    throw new SQLException("Error occured while trying connect to \"" + currConnectionInfo.getAlias() +
                        "\" database");
                } else {
                    return temp;
                }
            } else {
                throw e;
            }
        }
    }

    private static Connection getViewalyzerConnection() throws SQLException {
        dbName = viewalyzerConnection.getDbName();
        passWd = viewalyzerConnection.getPassword();
        user = viewalyzerConnection.getUser();
        ipAddress = viewalyzerConnection.getIp();
        port = viewalyzerConnection.getPort();

        Connection conn = connect();
        connectionMap.put(0, conn);
        return conn;
    }

    private static void removeConnectionFromMap(ConnectionInfo conn) {
        connectionMap.remove(conn.getId());
    }

    /**
     * YES closes the stored connection and opens a new one for currConnectionInfo. If that fails
     * again, the prompt can repeat. NO resets the tree to databases only and returns null.
     */
    private static Connection showReconnectOptionPane(ConnectionInfo ci) throws SQLException {
        int n = JOptionPane.showConfirmDialog(null,
                "An error occur while connecting to  database \"" + ci.getAlias() + "\"\n" +
                "Do you want to try a reconnect?", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        if (n == JOptionPane.YES_OPTION) {
            closeConnection(ci);

            return getConnection(currConnectionInfo);
        } else {
            MainDataBaseTree.getInstance().removeActiveDefaultConnection();
            MainDataBaseTree.getInstance().setDataBaseOnly();
            MainDataBaseTree.getInstance().selectionListenerTreeDatabase();
        }

        return null;
    }

    /**
     * Checks the connection with a simple query and offers a reconnect if it is lost.
     *
     * @param   ci the connection info
     * @param   conn the connection to check
     *
     * @return  a working connection
     *
     * @throws  SQLException if the connection is not usable
     */
    private static Connection validateConnection(ConnectionInfo ci, Connection conn) throws SQLException {
        try {
            // A trivial query that fails when the connection is no longer usable.
            PreparedStatement ps = conn.prepareStatement("SELECT 1;");
            ps.execute();
            ps.close();
            return conn;
        } catch (SQLException e) {
            // if connection can not be established
            if (
                (e.getMessage().indexOf(
                        "Eingabe/Ausgabe-Fehler {0} beim Senden an das Backend.") >= 0)
                    || (e.getMessage().indexOf("Verbindung verweigert. Überprüfen Sie") >= 0)
                    || "08006".equals(e.getSQLState())) { // the I/O error above in any language
                Connection temp = showReconnectOptionPane(ci);

                if (temp == null) {
                    throw new SQLException("Error occured while trying connect to \"" + ci.getAlias() + "\" database");
                } else {
                    return temp;
                }
            } else {
                // Any other error also resets the tree to databases only before it is rethrown.
                MainDataBaseTree.getInstance().removeActiveDefaultConnection();
                MainDataBaseTree.getInstance().setDataBaseOnly();
                MainDataBaseTree.getInstance().selectionListenerTreeDatabase();
                throw e;
            }
        }
    }
}
