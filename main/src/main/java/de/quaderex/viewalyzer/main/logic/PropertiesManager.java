package de.quaderex.viewalyzer.main.logic;

import de.quaderex.viewalyzer.main.gui.MainFrame;
import de.quaderex.viewalyzer.main.gui.MessageDialog;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * File to load the basics informations for connection the database.
 */
public class PropertiesManager {
    //~ Static fields/initializers ---------------------------------------------

    public static final String SETTINGS_INI = "settings.ini";
    public static final String VIEWALYZER_INI = "viewalyzer.ini";
    public static final String ALWAYS_SHOW_CONNECT_DIALOG = "isAlwaysShowConnectDialog";
    public static final String USE_COUNT = "useCount";

    private static final Logger log = Logger.getLogger(PropertiesManager.class);

    /**
     * These are static and shared by all instances; loading through any instance replaces them for
     * every caller.
     */
    private static Properties viewalyzerProperties;
    private static Properties settingsProperties;

    //~ Instance fields --------------------------------------------------------

    // ---------- Other ---------------------------
    private String folder;
    private String fileName = "";
    private String name = "Viewalyzer";

    // ---------  Hold Data -------------------------
    private String ip;

    private String port;

    private String user;
    private String password;
    private String database;
    private String alias;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a Object: <code>PropertiesManager</code> for default-connection.<br/>
     * Automatically calls <code>loadPropFile()</code>.
     */
    public PropertiesManager() {
        // loadPropFile reads folder + fileName, not its argument, so both must be set before it
        // runs.
        folder = getUserHome();
        fileName = VIEWALYZER_INI;
        loadPropFile(VIEWALYZER_INI);

        // The manager is registered with MainFrame before MainFrame.getInstance() is called.
        MainFrame.setPropManager(this);
        MainFrame.getInstance();
    }

    /**
     * Creates a object: <code>PropertiesManager</code> for a customized connection or viewalyzer
     * configuration file.
     *
     * @param  iniFileName name of the ini file
     */
    public PropertiesManager(String iniFileName) {
        folder = getViewalyzerAppFolder();

        if (iniFileName.equals(SETTINGS_INI)) {
            fileName = iniFileName;
        }

        // Only settings.ini is loaded here; any other name leaves fileName empty and loads
        // nothing.
        if (!iniFileName.equals("") && iniFileName.equals(SETTINGS_INI)) {
            loadPropFile(SETTINGS_INI);
        }

        MainFrame.setPropManager(this);
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Returns the Connection-Info object read from the viewalyzer properties
     *
     * @param   prop Properties
     *
     * @return  ConnectionInfo
     */
    public ConnectionInfo getConnectionInfo(Properties prop) {
        ConnectionInfo conn = new ConnectionInfo();
        conn.setIp(prop.getProperty("ServerIPAddress"));

        String port = prop.getProperty("Port");

        // A missing Port becomes -1, which isConsistent() treats as unset. A non-numeric Port
        // throws NumberFormatException.
        if (port == null) {
            conn.setPort(-1);
        } else {
            conn.setPort(Integer.parseInt(port));
        }

        conn.setUser(prop.getProperty("Username"));
        conn.setDbName(prop.getProperty("Database"));
        conn.setAlias(prop.getProperty("Alias"));
        conn.setPassword(prop.getProperty("Password"));

        return conn;
    }

    /**
     * Returns the Connection-Info object for the values of the map
     *
     * @param   props connection values
     *
     * @return  ConnectionInfo
     */
    public ConnectionInfo getConnectionInfo(HashMap<String, String> props) {
        ConnectionInfo conn = new ConnectionInfo();
        conn.setIp(props.get("ServerIPAddress"));

        String port = props.get("Port");

        if (port == null) {
            conn.setPort(-1);
        } else {
            conn.setPort(Integer.parseInt(port));
        }

        conn.setUser(props.get("Username"));
        conn.setDbName(props.get("Database"));
        conn.setAlias(props.get("Alias"));
        conn.setPassword(props.get("Password"));

        return conn;
    }

    /**
     * @return  returns the path to the homefolder of java (try to return the path to C:\Documents and
     *          Settings\USER)
     */
    public static String getUserHome() {
        // The trailing separator lets callers append a file name directly.
        return System.getProperty("user.home") + File.separator;
    }

    /**
     * Loads settings.ini on first use and changes this instance's folder and fileName. Values are
     * null for missing keys, and any other file name returns null.
     */
    public HashMap<String, String> getPropertiesMap(String iniFileName) {
        if (iniFileName.equals(SETTINGS_INI)) {
            if (settingsProperties == null) {
                folder = getViewalyzerAppFolder();
                fileName = iniFileName;
                loadPropFile(SETTINGS_INI);
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put(ALWAYS_SHOW_CONNECT_DIALOG, settingsProperties.getProperty(ALWAYS_SHOW_CONNECT_DIALOG));
            map.put(USE_COUNT, settingsProperties.getProperty(USE_COUNT));

            return map;
        }

        return null;
    }

    /**
     * Returns the application data folder and creates it if it does not exist.
     *
     * @return  path of the application data folder
     */
    public static String getViewalyzerAppFolder() {
        String appFolder = getUserHome() + "viewalyzerAppData" + File.separator;

        if (!new File(appFolder).exists()) {
            // mkdir creates only the last level, and its result is not checked.
            new File(appFolder).mkdir();
        }

        return appFolder;
    }

    /**
     * Update the properties file with the data from the map.
     *
     * @param  iniFileName name of the ini file
     * @param  propertiesMap values to store
     */
    public void updateProperties(String iniFileName, HashMap propertiesMap) {
        Collection     c = propertiesMap.keySet();
        Iterator       i = c.iterator();
        Properties     properties = null;
        String iniDescription = "";

        // prepare data for the desired ini-file
        if (iniFileName.equals(VIEWALYZER_INI)) {
            // Any name other than viewalyzer.ini is written to settings.ini in the app folder.
            fileName = iniFileName;
            folder = getUserHome();
            iniDescription = "Connectionfile";
            properties = viewalyzerProperties;
        } else {
            fileName = iniFileName;
            folder = getViewalyzerAppFolder();
            iniDescription = "configfile";
            properties = settingsProperties;
        }

        // Map entries are merged into the loaded Properties, and keys absent from the map are
        // kept. The target file must already be loaded, and values must not be null because
        // Properties rejects null.
        while (i.hasNext()) {
            String element = (String)i.next();
            properties.put(element, propertiesMap.get(element));
        }

        try (FileOutputStream out = new FileOutputStream(folder + fileName)) {
            // The header comment becomes e.g. "ViewalyzerConnectionfile". Write errors are only
            // logged.
            properties.store(out, name + iniDescription);
        } catch (FileNotFoundException e1) {
            log.error(e1.toString(), e1);
            e1.printStackTrace();
        } catch (IOException e2) {
            log.error(e2.toString(), e2);
            e2.printStackTrace();
        }
    }

    /**
     * Method for loading the ressource-file.<br/>
     * If file not exists automatically create file, the settings file with default-values.
     */
    private void loadPropFile(String iniFileName) {
        Properties properties = new Properties();

        // The static field is set before loading so that writeSettings, through updateProperties,
        // finds settingsProperties when a new file is created.
        if (iniFileName.equals(VIEWALYZER_INI)) {
            viewalyzerProperties = properties;
        } else {
            settingsProperties = properties;
        }

        try (FileInputStream in = new FileInputStream(folder + fileName)) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            File newFile = new File(folder + fileName);

            try {
                // A missing file is created empty; only settings.ini receives defaults before it
                // is read back.
                newFile.createNewFile();

                if (fileName.equals(SETTINGS_INI)) {
                    writeSettings();
                }

                try (FileInputStream created = new FileInputStream(folder + fileName)) {
                    properties.load(created);
                }
            } catch (IOException e2) {
                log.error(e2.toString(), e);
                new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "Can not create property file" + "\nProbably there is no right/read permission for directory " +
                    folder, e2, null);

                // Failing on viewalyzer.ini ends the program, while settings.ini continues with
                // empty properties.
                if (fileName.equals(VIEWALYZER_INI)) {
                    System.exit(0);
                }
            }
        } catch (IOException e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                "Can not load property file" + "\nProbably there is no right/read permission for directory " + folder,
                e, null);

            if (fileName.equals(VIEWALYZER_INI)) {
                System.exit(0);
            }
        }
    }

    /**
     * Writes the default settings.
     */
    private void writeSettings() {
        HashMap<String, String> props = new HashMap<String, String>();
        // USE_COUNT is not written, so it reads as null until stored.
        props.put(ALWAYS_SHOW_CONNECT_DIALOG, "0");
        updateProperties(SETTINGS_INI, props);
    }

    /**
     * Returns the loaded properties of the given ini file.
     *
     * @param   iniFileName name of the ini file
     *
     * @return  the properties
     */
    public static Properties getProperties(String iniFileName) {
        // Any other name returns the settings properties, which are null until loaded.
        if (iniFileName.equals(VIEWALYZER_INI)) {
            return viewalyzerProperties;
        } else {
            return settingsProperties;
        }
    }
}
