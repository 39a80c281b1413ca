/*
 * Shows a dialog, built from a form resource, where the user enters database connection details,
 * then validates them, tests a connection and stores the result. The no-argument constructor adds
 * a new entry through DataBaseServer and refreshes the main frame's connection list. The
 * constructor that takes a ConnectionInfo fills the fields in advance and writes viewalyzer.ini
 * instead. With that constructor, Cancel or a failed dialog build ends the program. Saving flows
 * from actBtnSaveConnection through saveNewConnection into one of the two save methods, all
 * sharing creator, dialog and newConn.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.CVFHandler;
import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.viewalyzer.main.logic.DataBaseConnector;
import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.logic.Encryptor;
import de.quaderex.viewalyzer.main.logic.PropertiesManager;
import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.UserErrorMessage;

import java.awt.event.FocusEvent;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class NewConnection {
    
    /**
     * The log object to log *
     */
    private static final Logger log = Logger.getLogger(NewConnection.class);
    
    /**
     * The JFD url to the resource file
     */
    private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/newConnection.jfd";
    
    
    /**
     * Set in initComponents and holds the form's named fields that every later step reads, so it
     * stays null until the form has loaded.
     */
    private FormCreator creator = null;
    private JDialog dialog;
    private String title = "New Connection";
    /**
     * Built by saveNewConnection and read afterwards by saveIniProperties or
     * saveDataBaseConnection.
     */
    private ConnectionInfo newConn;
    
    /**
     * Constructs and shows the dialog for a new connection.
     */
    public NewConnection() {
        try {
            initComponents();
        } catch (Exception e) {
            log.error(e.toString(), e);
            MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Init method for this dialog
     * (1) registers this dialog at the main frame. </br>
     */
    private void init() {
        MainFrame.setDialog(dialog);
    }
    
    
    /**
     * Non-null only after the second constructor; it turns on pre-filling, the ini save path and
     * exiting on cancel.
     */
    private ConnectionInfo connInfo = null;
    
    public NewConnection(ConnectionInfo connection) {
        connInfo = connection;
        title = "Viewalyzer Connection";
        try {
            initComponents();
        } catch (Exception e) {
            log.error(e.toString(), e);
            MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error",
                JOptionPane.ERROR_MESSAGE);
            // With a given connection, a dialog build failure ends the program just as Cancel
            // does.
            if (connInfo != null) {
                System.exit(0);
            }
        }
    }

    public void actBtnCancelConnection() {
        // With a given connection, cancelling ends the program; otherwise the dialog is only
        // unregistered and closed.
        if (connInfo != null) {
            System.exit(0);
        } else {
            MainFrame.setDialog(null);
            dialog.dispose();
        }
    }
    
    public void focusGained(FocusEvent fe) {
        // Selects the whole text when a field gains focus; the cast assumes the event source is a
        // JTextField.
        JComponent comp = (JComponent) fe.getComponent();
        ((JTextField) comp).selectAll();
    }
    
    
    /**
     * Gets the Formcreator for this dialog
     *
     * @return The Formcreator
     */
    public FormCreator getCreator() {
        return creator;
    }
    
    /**
     * the action method of 'Save Connection' Button
     * <p/>
     * checks the textfields, encrypts password, saves data
     */
    public void actBtnSaveConnection() {

        ClassLoader classLoader = NewConnection.class.getClassLoader();
        Resourcehandler resHandler = new Resourcehandler(classLoader);
        CVFResult result = null;

        try {
            URL xml = resHandler.getResource("de/quaderex/viewalyzer/validate/newConnection.xml");
            // Checks the form against the rule group gruppe1 from the XML file; only TYPE_OKAY
            // goes on to saving.
            result = CVFHandler.validateGroup(creator, xml, "gruppe1");
            if (result.getType() == CVFResult.TYPE_OKAY) {
                saveNewConnection();
            } else {
                String msg = "";
                Iterator iter = result.getMessagesMap().keySet().iterator();
                while (iter.hasNext()) {
                    for (String message : result.getMessagesMap().get(iter.next())) {
                        msg += message + "\n";
                    }
                }
            }
        } catch (CVFValidationException e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.INFORMATION_MESSAGE, "Info", "Please check your data", e, dialog);
        } catch (SQLException e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Error while connecting", e, dialog);
        } catch (Exception e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Can not validate input", e, dialog);
        }
    }


    /**
     * initalize the connection dialog
     *
     * @throws Exception possible exception
     */
    private void initComponents() throws Exception {
        creator = JFDHandler.getFormCreator(jfdURL);
        // setTarget makes this object receive the form's event handlers, such as the actBtn
        // methods and focusGained.
        creator.setTarget(this);
        dialog = creator.createDialog(null);
        
        // Registers the dialog at the main frame before it is shown.
        init();
        if (connInfo != null) {
            // A port of -1 is shown as an empty field rather than as the number.
            if (connInfo.getPort() != -1) {
                creator.getTextField("tfPort").setText(connInfo.getPort() + "");
            } else {
                creator.getTextField("tfPort").setText("");
            }
            creator.getTextField("tfHost").setText(connInfo.getIp());
            creator.getTextField("tfUser").setText(connInfo.getUser());
            creator.getTextField("tfAlias").setText(connInfo.getAlias());
            creator.getTextField("tfDataBaseName").setText(connInfo.getDbName());
            creator.getPasswordField("pfPassword").setText(connInfo.getPassword());
        }
        dialog.setTitle(title);
        // Shown last, so the fields and title are set before the dialog appears.
        dialog.setVisible(true);
    }

    private void saveNewConnection() throws SQLException {
        newConn = new ConnectionInfo();
        newConn.setId(-1);
        newConn.setIp(creator.getTextField("tfHost").getText());
        // An empty or non-numeric port throws NumberFormatException, which the general handler in
        // actBtnSaveConnection reports as invalid input.
        newConn.setPort(Integer.parseInt(creator.getTextField("tfPort").getText()));
        newConn.setUser(creator.getTextField("tfUser").getText());
        newConn.setAlias(creator.getTextField("tfAlias").getText());
        newConn.setDbName(creator.getTextField("tfDataBaseName").getText());
        newConn.setPassword(creator.getTextField("pfPassword").getText());

        // Opens a test connection with the plain password before anything is stored; any
        // SQLException reaches the 'Error while connecting' handler of the caller.
        DataBaseConnector.getConnection(newConn);
        String password = new String(newConn.getPassword());

        try {
            String hash = Encryptor.getMd5Hash(newConn.getIp() + newConn.getPort() + newConn.getDbName());
            hash = hash.substring(0, 10);
            newConn.setPassword(Encryptor.encode(password, hash));

        } catch (Exception e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Error", e, dialog);
            return;
        }
        // Without a given connection the entry goes to the database server; otherwise it goes to
        // viewalyzer.ini.
        if (connInfo == null) {
            saveDataBaseConnection();
        } else {
            saveIniProperties();
        }
    }

    /**
     * set new properties or update old properties viewalyzer.ini-file
     */
    private void saveIniProperties() {
        HashMap<String, String> props = new HashMap<String, String>();

        props.put("ServerIPAddress", newConn.getIp());
        props.put("Port", "" + newConn.getPort());
        props.put("Username", newConn.getUser());
        // This is the encoded password set in saveNewConnection, not the typed one.
        props.put("Password", newConn.getPassword());
        props.put("Database", newConn.getDbName());
        props.put("Alias", newConn.getAlias());

        PropertiesManager prop = MainFrame.getPropManager();
        prop.updateProperties("viewalyzer.ini", props);

        // Reads the saved values back as a ConnectionInfo and decodes the password with a key
        // derived the same way as in saveNewConnection.
        ConnectionInfo conn = prop.getConnectionInfo(props);
        String hash;
        try {
            hash = Encryptor.getMd5Hash(conn.getIp() + conn.getPort() + conn.getDbName());
            hash = hash.substring(0, 10);
            conn.setPassword(Encryptor.decode(conn.getPassword(), hash));
            DataBaseConnector.setViewalyzerConnection(conn);
        } catch (Exception e) {
            log.warn("can not decode");
            conn.setPassword("");
        }
        // Runs whether or not decoding succeeded, so after a failure the connection is set with an
        // empty password.
        DataBaseConnector.setViewalyzerConnection(conn);
        MainFrame.setDialog(null);
        dialog.dispose();
    }

    /**
     * save Connection with view.alyzer database
     */
    private void saveDataBaseConnection() {
        try {
            DataBaseServer.actBtnSaveConnection(newConn);
            // The connection list is refreshed and the dialog closed only when the save succeeds;
            // on SQLException the dialog stays open.
            MainFrameManager.getInstance().setConnections();
            MainFrame.setDialog(null);
            dialog.dispose();

        } catch (SQLException e) {
            log.error(e.toString(), e);
            UserErrorMessage uem = MainFrameManager.getInstance().getUserErrorMessage(e);
            // Shows a user-facing message when one is found for the error, and otherwise a generic
            // dialog with the exception.
            if (connInfo == null && uem != null) {
                MainFrameManager.showMessageDialog(dialog, uem, "Error");
            } else {
                new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Could not connect to database", e, dialog);
            }
        }
    }
}
