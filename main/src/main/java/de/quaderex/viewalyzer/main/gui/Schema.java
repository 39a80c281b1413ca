/*
 * Builds a schema-creation dialog from a JFormDesigner form and handles its confirm action for one
 * database. The constructor stores the title prefix and target database, then initComponents loads
 * the form, registers this object as its event target, and shows the dialog. actBtnSchema
 * validates the form fields against a rule file, creates the schema through MainFrameManager,
 * refreshes and reselects the database tree, and closes the dialog. Every failure path leaves the
 * dialog open.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.CVFHandler;
import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;

import java.sql.SQLException;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * View (GUI) for editing schema information
 */
public class Schema {
    //~ Static fields/initializers ---------------------------------------------

    private static final Logger log = Logger.getLogger(Schema.class);

    // ----------- Resource -----------------
    private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/schema.jfd"; // always need to be in the classpath

    //~ Instance fields --------------------------------------------------------

    // ----------- UI-Components -----------------
    // - accessed by jfd-file
    private FormCreator creator = null;

    // Main dialog
    private JDialog dialog;

    // ---------- Other ---------------------------
    // object information
    private DataBaseInfo dbInfo;
    private String dialogName;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new Schema object.
     */
    public Schema(String dialogName, DataBaseInfo dbi) {
        // Both fields must be set before initComponents, which uses them for the dialog title.
        this.dialogName = dialogName;
        this.dbInfo = dbi;

        try {
            initComponents();
        } catch (Exception e) {
            // Any failure while building the form, including a null dbi reaching the title line,
            // is logged and reported here rather than thrown to the caller.
            log.error(e.toString(), e);
            // The parent is null because the dialog may not exist when construction fails.
            MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Validates the input and creates the schema in the selected database.
     */
    public void actBtnSchema() {
        ClassLoader classLoader = Schema.class.getClassLoader();
        Resourcehandler resHandler = new Resourcehandler(classLoader);

        // Validate data
        try {
            CVFResult res = CVFHandler.validateAll(creator, resHandler.getResource("de/quaderex/viewalyzer/" +
                        "validate/schema.xml"));

            // On a validation error the messages are only logged per component, and the early
            // return keeps the dialog open so the user can correct the input.
            if (res.getType() == CVFResult.TYPE_ERROR) {
                Iterator iter = res.getMessagesMap().keySet().iterator();

                while (iter.hasNext()) {
                    JComponent component = (JComponent)iter.next();

                    for (String message : res.getMessagesMap().get(component)) {
                        log.info("Message: " + message);
                    }
                }

                return;
            }

            String name = creator.getTextField("tfSchemaName").getText();
            try {
                // The returned schema id is not used; the call is made for its side effect of
                // creating the schema named in the text field.
                MainFrameManager.getInstance().getCreatedSchemaId(dbInfo, name);
                // The tree is reloaded before the database is selected again below, so the
                // selection applies to the refreshed tree.
                MainDataBaseTree.getInstance().initTreeDatabase();
            } catch (SQLException e) {
                log.error(e.toString(), e);
                new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Error while connection to database", e, dialog);
                return;
            }

            MainDataBaseTree.getInstance().setSelectedTreeDataBaseInfo(dbInfo);
            // The dialog is disposed only after creation and reselection succeed.
            dialog.dispose();
        } catch (CVFValidationException e) {
            // Validation exceptions are shown as information, and any other exception is shown as
            // an error.
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.INFORMATION_MESSAGE, "Error", "Please check your data", e, dialog);
        } catch (Exception e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Can not validate data", e, dialog);
        }
    }

    /**
     * Method for initialize GUI components created with JFormDesigner
     *
     * @throws Exception if the form can not be created
     */
    private void initComponents() throws Exception {
        creator = JFDHandler.getFormCreator(jfdURL);

        // Setting the event listener
        creator.setTarget(this);

        // Show dialog
        dialog = creator.createDialog(MainFrame.getInstance().getFrame());
        // Requires a non-null dbInfo; a null value throws here and is reported by the constructor.
        dialog.setTitle(dialogName + " for " + dbInfo.getName());
        dialog.setVisible(true);
    }
}
