package de.quaderex.viewalyzer.main.gui;

import com.Ostermiller.Syntax.HighlightedDocument;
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
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.NoDefaultConnectionException;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.UserErrorMessage;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.undo.UndoManager;

import org.apache.log4j.Logger;

/**
 * MainFrame controls the logic of the gui components and sends information to
 * the business logic.
 */
public final class MainFrame implements ActionListener, KeyListener {

    /**
     * self pointer for the singleton.
     */
    private static MainFrame self = null;
    /**
     * logger for this class.
     */
    private static final Logger log = Logger.getLogger(MainFrame.class);
    /**
     * URL to initialize the components from the main jfd file.
     */
    private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/main.jfd";
    /**
     * undo is enabled just for the JTextPane viewDDL This is the undoManager.
     */
    private static final UndoManager undoManager = new UndoManager();
    /**
     * console for all kind of messages, errors, outputs.
     */
    private static JTextPaneHScroll jtextPaneConsole;
    /**
     * this is the jTextPane for the view DDL, it has an undoManager.
     */
    private static JTextPaneHScroll jTextPaneViewDdl;
    /**
     * This paneshows the view DDL after recompile.
     */
    private static JTextPaneHScroll jTextPaneDdlAfterRecompile;
    /**
     * this paneshows all grants for the current view.
     */
    private static JTextPaneHScroll jTextPaneGrants;
    /**
     * this paneis for the execution of sql statements on one or more databases.
     */
    private static JTextPaneHScroll jTextPaneExecuteSQL;
    /**
     * in case of it is a JDialog this static field will be used.
     */
    private static JDialog dialog = null;
    /**
     * version number of Viewalyzer.
     */
    public static final String VERSION_NUMBER = "1.0.3";
    /**
     * author of Viewalyzer.
     */
    public static final String AUTHOR = "Alex Example";
    /**
     * creator is the central point to access any jfd element.
     */
    private FormCreator creator = null;
    /**
     * main frame.
     */
    private static JFrame frame;
    /**
     * This is the Main manager for delegation.
     */
    private MainFrameManager mainManager;
    /**
     * Resourcehandler to get resources.
     */
    private Resourcehandler resHandler;
    /**
     * glass pane of the main frame.
     */
    private DisabledGlassPane glassPaneBar;
    /**
     * This is the counte for how many times viewalyzer was started.
     */
    private int useCount = 0;
    /**
     * instance of properties manager.
     */
    private static PropertiesManager propManager;

    /**
     * This is the private constructor for the singleton pattern. It
     * initializes the components from the jfd file, checks the connection to
     * the viewalyzer database and initializes the main manager. On any error
     * viewalyzer exits.
     */
    private MainFrame() {
        // get classloader
        ClassLoader classLoader = MainFrame.class.getClassLoader();
        // get Resourcehandler
        resHandler = new Resourcehandler(classLoader);
        // Order matters. initComponents creates mainManager and the panes, and checkIniConnection
        // needs the connection data before mainManager.initMainFrame. Any failure shows a dialog
        // and ends the JVM with status 0.
        try {
            // init components from jfd
            initComponents();
            // check consistence of viewalyzer
            checkIniConnection();
            // initialize here all resources which are dependent to the logic
            // not to the gui
            mainManager.initMainFrame();
        } catch (Exception e) {
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "An Error occured while initialization", e, frame);
            log.error(e.toString(), e);
            System.exit(0);
        }
    }

    /**
     * get instance for singleton.
     * 
     * @return mainFrame instance.
     */
    public static synchronized MainFrame getInstance() {
        // Lazy singleton. The first call builds the whole window and may end the process.
        if (self == null) {
            self = new MainFrame();
        }
        return self;
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnClearConsole.
     */
    public void actBtnClearConsole() {
        jtextPaneConsole.setText("");
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnConnect.
     */
    public void actBtnConnect() {

        // Null when nothing is selected. In that case only the final expand step runs.
        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();

        if (dbi != null) {

            if (dbi.getStandardConnection() != null) {

                // Marked active before synchronizing. On SQLException it is removed again, through
                // the selection that still points at this database.
                MainDataBaseTree.getInstance().addActiveDefaultConnection(dbi);

                try {
                    creator.getFrame("mainFrame").setCursor(
                            new Cursor(Cursor.WAIT_CURSOR));

                    mainManager.synchronize(dbi);

                    mainManager.setStyledConsoleText("Default connection \""
                            + dbi.getStandardConnection().getAlias()
                            + "\" connected", true, "black");

                } catch (SQLException e) {

                    MainDataBaseTree.getInstance().removeActiveDefaultConnection();
                    mainManager.setStyledConsoleText(
                            "Error while synchronizing: " + e.toString(), true,
                            "red");
                    log.error(e.toString(), e);
                } finally {
                    // The cursor is reset in finally, so it also comes back after a failed
                    // synchronize.
                    creator.getFrame("mainFrame").setCursor(null);
                }

            } else {
                mainManager.setStyledConsoleText("The database \""
                        + dbi.getName() + "\" have no default Connection. "
                        + "Please choose default connection", true, "red");

            }

        }
        // Runs whatever the outcome. Without a selection the path is null and expandPath does
        // nothing.
        MainDataBaseTree.getInstance().expandSingleNode(
                MainDataBaseTree.getInstance().getTree().getSelectionPath());

    }

    /**
     * Shows the data result.
     */
    public void actBtnDataResult() {
        mainManager.setDataResult();
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnDisconnect.
     */
    public void actBtnDisconnect() {

        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
        if (dbi != null) {
            MainDataBaseTree.getInstance().removeActiveDefaultConnection();
        }
        try {
            // Rebuilding the tree drops the selection, so the database is reselected by its id
            // afterwards.
            MainDataBaseTree.getInstance().initTreeDatabase();
            MainDataBaseTree.getInstance().setSelectedTreeDataBaseInfo(dbi);

        } catch (SQLException e) {
            UserErrorMessage uem = mainManager.getUserErrorMessage(e);
            mainManager.setConsoleText(uem, e, true);
            log.error(e.toString(), e);
        }

    }

    /**
     * This method is a listener for the state changes of the tabbedPane in
     * console / ddl.
     * 
     * @param ce
     *            ChangeEvent changeEvent from the state changed.
     */
    public void stateChangedTabbedPane(ChangeEvent ce) {

        JTabbedPane tp = (JTabbedPane) ce.getSource();
        int i = tp.getSelectedIndex();

        // Tab indexes are fixed by the form layout. Here 4 is the error log; elsewhere 2 is the
        // DDL after recompile, 3 the grants and 5 the SQL execution pane.
        if (i == 4) {
            mainManager.setErrorLogTable();
        }

    }

    /**
     * show the errorlog for a selected viewInfo.
     */
    public void actBtnErrorLog() {
        mainManager.setErrorLogTable();

    }

    /**
     * open connection preferences for execute sql mode.
     */
    public void actBtnExecuteSQL() {
        // The selected database may be null and is passed on as it is.
        new ConnectionPreferences("Connection Preferences - SQL",
                MainDataBaseTree.getInstance().getDbiFromTree(),
                ConnectionPreferences.SQL_STATEMENT);
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnRecompile.
     */
    public void actBtnRecompile() {
        new ConnectionPreferences("Connection Preferences - Recompile",
                MainDataBaseTree.getInstance().getDbiFromTree(),
                ConnectionPreferences.RECOMPILE);
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnSaveDdl.
     */
    public void actBtnSaveDdl() {
        // File chooser
        final JFileChooser fc = new JFileChooser();
        int returnVal = fc.showSaveDialog(frame);

        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File f = fc.getSelectedFile();

            PrintWriter out;
            try {
                out = new PrintWriter(new FileWriter(f));
                // Saves the recompiled DDL pane, not the editable view DDL pane.
                String write = getTextPaneDdlAfterRecompile().getText();
                out.println(write);
                out.flush();
                out.close();
            } catch (Exception e) {
                log.error(e.toString(), e);
                mainManager.setStyledConsoleText("DDL could not be saved", true,
                        "red");
                return;
            }
            mainManager.setStyledConsoleText("DDL successfully saved", true,
                    "green");
        } else {
            // A cancelled save dialog reports the same message as a failed write.
            mainManager.setStyledConsoleText("DDL could not be saved", true,
                    "red");

        }

    }

    /**
     * Saves the view by letting the main manager check the view DDL.
     */
    public void actBtnSaveView() {
        try {

            creator.getFrame("mainFrame").setCursor(
                    new Cursor(Cursor.WAIT_CURSOR));

            mainManager.isViewDDLOK();
            mainManager.getView(true);
        } catch (NoDefaultConnectionException e) {
            log.warn(e.toString(), e);
            mainManager.setStyledConsoleText(e.toString(), true, "red");
            return;
        } catch (SQLException e) {
            log.error(e.toString(), e);
            mainManager.setStyledConsoleText(
                    "View could not be saved: " + e.toString(), true, "red");
            return;
        } finally {
            // Resets the cursor on both early returns as well as on success.
            creator.getFrame("mainFrame").setCursor(null);
        }
    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnSearchView.
     */
    public void actBtnSearchView() {

        CVFResult result = null;
        try {
            // get classloader
            ClassLoader classLoader = MainFrame.class.getClassLoader();
            // get Resourcehandler
            Resourcehandler resHandler = new Resourcehandler(classLoader);

            URL mainXml = resHandler
                    .getResource("de/quaderex/viewalyzer/validate/mainframe.xml");
            // Validates the form group "gruppe2" described in mainframe.xml. The search only runs
            // when the result is TYPE_OKAY.
            result = CVFHandler.validateGroup(creator, mainXml, "gruppe2");
            if (result.getType() == CVFResult.TYPE_OKAY) {
                DataBaseInfo dbi = mainManager.getDbTree().getDbiFromTree();
                if (dbi != null) {
                    SchemaInfo si = (SchemaInfo) creator.getComboBox(
                            "cbSchema").getSelectedItem();
                    String view = creator.getTextField("tfView")
                            .getText();
                    int id = DataBaseServer.actBtnSearchView(si, view);

                    // -1 from the search means no view matched.
                    if (id != -1) {
                        mainManager.getDbTree().setViewPath(id);
                        mainManager.setStyledConsoleText("View found", true,
                                "green");
                    } else {
                        mainManager.setStyledConsoleText("NO view found", true,
                                "red");
                    }
                }
            }
        } catch (CVFValidationException e1) {
            log.error(e1.toString(), e1);
            mainManager.setStyledConsoleText("CVFValidationException: "
                    + e1.getMessage(), true, "red");
        } catch (Exception e1) {
            log.error(e1.toString(), e1);
            mainManager.setStyledConsoleText("Exception: " + e1.getMessage(),
                    true, "red");
        }
    }

    /**
     * This method will be called when the ActionEvent is generated by the text
     * field named tfView.
     */
    public void actBtnSearchViewFocusLost() {

    }

    /**
     * This method will be called when the ActionEvent is generated by the
     * button named btnSynchronize.
     */
    public void actBtnSynchronize() {

        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();

        creator.getFrame("mainFrame").setCursor(
                new Cursor(Cursor.WAIT_CURSOR));

        try {
            mainManager.synchronize(dbi);
        } catch (SQLException e) {
            mainManager.setStyledConsoleText("Synchronization aborted: "
                    + e.toString(), true, "red");
            log.error(e.toString(), e);
            return;
        } finally {
            creator.getFrame("mainFrame").setCursor(null);
        }

    }

    /**
     * This method is a listener for changes in the input of the view.
     */
    public void actListenerViewInput() {
        // Reached from key release and from loading a DDL file, but acts only while a new view is
        // being created.
        if (mainManager.isCreateNewView()) {
            mainManager.readyForRecompileAndSave();
        }
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miAbout.
     */
    public void actMiAbout() {
        new About();

    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miConnect.
     */
    public void actMiConnect() {

        DataBaseInfo dbi = mainManager.getDbTree().getDbiFromTree();
        new ConnectionPreferences("Connection Preferences", dbi);

    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miDeleteView.
     */
    public void actMiDeleteView() {

        ViewInfo view = mainManager.getCurrentViewInfo();
        int yesNo = JOptionPane.showConfirmDialog(frame, "Should view \""
                + view.getName() + "\" be deleted?", "Are you sure?",
                JOptionPane.YES_NO_OPTION);
        if (yesNo == JOptionPane.YES_OPTION) {
            if (view != null) {
                try {
                    DataBaseServer.deleteView(view);
                    // The tree is rebuilt without the dropped view. The old nodes are gone, so the
                    // view's former schema is found again by id.
                    MainDataBaseTree.getInstance().initTreeDatabase();
                    MainDataBaseTree.getInstance().setSchemaPath(
                            view.getSchemaInfo().getId());
                    mainManager.setStyledConsoleText("View \""
                            + view.getName() + "\" successfully dropped", true,
                            "green");
                } catch (SQLException e) {
                    log.error(e.toString(), e);
                    mainManager.setStyledConsoleText("View \""
                            + view.getName() + "\" could not be deleted: "
                            + e.toString(), true, "red");
                }

            }
        }
    }

    /**
     * opens the donate dialog.
     */
    public void actMiDonate() {
        new Donate(useCount);
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miEditConnections.
     */
    public void actMiEditConnections() {
        new EditConnections();
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miEditDataBase.
     */
    public void actMiEditDataBase() {
        DataBaseInfo dbi = mainManager.getDbTree().getDbiFromTree();
        new DataBase("Edit Database", mainManager.getConnectionList(), dbi);
    }

    /**
     * show a help JFrame with the viewalyzer help.
     */
    public void actMiHelp() {
        // find the help set
        ClassLoader classLoader = MainFrame.class.getClassLoader();
        URL url = HelpSet.findHelpSet(classLoader, "helpset.hs");
        JHelp helpViewer = null;
        try {
            helpViewer = new JHelp(new HelpSet(classLoader, url));
        } catch (HelpSetException e) {
            log.error(e.toString(), e);
            mainManager.setStyledConsoleText("Can not open Help: "
                    + e.toString(), true, "red");
            return;
        }
        // A separate frame with DISPOSE_ON_CLOSE, so closing help leaves the main frame, which
        // uses EXIT_ON_CLOSE, running.
        JFrame frame = new JFrame();
        frame.setTitle("Viewalyzer Help");
        frame.setSize(1024, 900);
        frame.getContentPane().add(helpViewer);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * opens a dialog for a new database.
     */
    public void actMiNewDataBase() {
        new DataBase("New Database", mainManager.getConnectionList());

    }

    /**
     * this method start to open a ddl from a file and insert it into the
     * textpaneviewddl.
     */
    public void actMiLoadDdl() {

        JFileChooser fc = new JFileChooser();

        fc.setDialogTitle("Choose file");
        fc.showOpenDialog(creator.getFrame("mainFrame"));

        try {
            if (fc.getSelectedFile() != null) {

                FileReader file;

                // FileReader decodes with the platform default charset.
                file = new FileReader(fc.getSelectedFile().getPath());

                String ddl = "";
                // try-with-resources closes the reader, and with it the FileReader.
                try (BufferedReader br = new BufferedReader(file)) {
                    String line = br.readLine();

                    while (line != null) {
                        // Every line gets "\n", so CRLF endings become LF and a trailing newline
                        // is always added. An empty file gives "".
                        ddl += line + "\n";
                        line = br.readLine();
                    }
                }

                getTextPaneViewDdl().setText(ddl);
            }

        } catch (FileNotFoundException e) {
            mainManager.setStyledConsoleText("Could not load from file", true,
                    "red");
            log.error(e.toString(), e);
        } catch (IOException e) {
            mainManager
                    .setStyledConsoleText("Could not read from file", true,
                            "red");
            log.error(e.toString(), e);
        }
        // Runs even after a failed or cancelled load.
        actListenerViewInput();
    }

    /**
     * shutdown viewalyzer.
     */
    public void actMiExitOnClose() {
        System.exit(0);
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miNewConnection.
     */
    public void actMiNewConnection() {
        new NewConnection();
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miNewSchema.
     */
    public void actMiNewSchema() {
        new Schema("New Schema", mainManager.getDbTree().getDbiFromTree());
    }

    /**
     * This method will be called when the ActionEvent is generated by the menu
     * item named miPreferences.
     */
    public void actMiPreferences() {
        new Preferences();
    }

    /**
     * Clears the view input fields and sets the status to create a new view.
     */
    public void actMiView() {

        mainManager.getDbTree().getDbiFromTree();
        DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) creator
                .getTree("treeDatabase").getLastSelectedPathComponent();
        Object obj = dmt.getUserObject();

        // With a view selected, the selection moves up to its schema.
        if (obj instanceof ViewInfo) {
            mainManager.getDbTree().setSelectionPath();
        }
        getTextPaneViewDdl().setText(null);
        creator.getTextField("tfView").setText(null);
        // Both combo boxes must hold at least one item, because setSelectedIndex(0) on an empty
        // combo box throws IllegalArgumentException.
        creator.getComboBox("cbSchema").setSelectedIndex(0);
        creator.getComboBox("cbRole").setSelectedIndex(0);

        mainManager.setCreateNewView(true);
        mainManager.readyForRecompileAndSave();

    }

    /**
     * This method controls the mouse click event of the tree.
     * 
     * @param e
     *            MouseEvent event of the mouse.
     */
    public void actMouseClickedTreeDataBase(MouseEvent e) {
        // Fires on the second click of a double click, and connects only when the database is not
        // already active.
        if (e.getClickCount() == 2) {

            DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();

            if ((dbi != null) && !dbi.isActiveDefaultConnection()) {
                actBtnConnect();
            }

        }

    }

    /**
     * This method controls the mouse released event for the tree.
     * 
     * @param e
     *            MouseEvent
     */
    public void actMouseReleasedTreeDataBase(MouseEvent e) {

        mainManager.getDbTree().actMouseReleased(e);

    }

    /**
     * This method controls the mouse released event for the tree.
     * 
     * @param e
     *            MouseEvent
     */
    public void actMouseReleasedTreeView(MouseEvent e) {

        mainManager.getViewTree().actMouseReleased(e);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    public void actionPerformed(ActionEvent act) {
        // Dispatches the action commands handed to this listener.
        if (act.getActionCommand().equals("connect")) {
            actMiConnect();
        } else if (act.getActionCommand().equals("newDataBase")) {
            actMiNewDataBase();
        } else if (act.getActionCommand().equals("editDataBase")) {
            actMiEditDataBase();
        } else if (act.getActionCommand().equals("newSchema")) {
            actMiNewSchema();
        } else if (act.getActionCommand().equals("newView")) {
            actMiView();
        } else if (act.getActionCommand().equals("deleteView")) {
            actMiDeleteView();
        } else if (act.getActionCommand().equals("copy")) {
            mainManager.copyViewToViewalyzer();
        } else if (act.getActionCommand().equals("loadDdl")) {
            actMiLoadDdl();
        } else if (act.getActionCommand().equals("restoreBackup")) {
            mainManager.restoreBackup();
        } else if (act.getActionCommand().equals("refreshDataBase")) {
            final char keyChar = KeyEvent.VK_F;
            // Refresh builds a synthetic F5 key press so it follows the same path as the keyboard
            // refresh. Only the key code is read there.
            KeyEvent ke = new KeyEvent(MainDataBaseTree.getInstance()
                    .getTree(), KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_F5, KeyEvent.VK_F5, keyChar);
            keyPressedListenerTreeDataBase(ke);
        }

    }

    /**
     * This method returns the static dialog.
     * 
     * @return component returns the dialog.
     */
    public static Component getDialog() {
        // Returns the main frame when no dialog is set. Callers use the result as the parent for
        // message windows.
        if (dialog == null) {
            return frame;
        }
        return dialog;
    }

    /**
     * This method returns the glassPaneBar.
     * 
     * @return glassPaneBar.
     */
    public DisabledGlassPane getDisabledGlassPaneBar() {
        return glassPaneBar;
    }

    /**
     * Returns a new SQLDocument. A SQLDocument is a special Document for the
     * SQL syntax highlighting.
     * 
     * @return hdoc HighlightedDocument
     */
    public HighlightedDocument getSQLDocument() {

        // A new document on every call, so each pane has its own. The undo listener is therefore
        // attached to the view DDL pane only.
        HighlightedDocument doc = new HighlightedDocument();
        doc.setHighlightStyle(HighlightedDocument.SQL_STYLE);
        return doc;
    }

    /**
     * This method returns the textpane of the jfd Dialog.
     * 
     * @return the textpane of the jfd Dialog
     */
    public static JTextPaneHScroll getTextPaneDdlAfterRecompile() {
        return jTextPaneDdlAfterRecompile;
    }

    /**
     * This method returns the console of the jfd Dialog.
     * 
     * @return the console of the jfd Dialog
     */
    public static JTextPaneHScroll getTextPaneConsole() {
        return jtextPaneConsole;
    }

    /**
     * This method returns the jTextPaneViewGrants.
     * 
     * @return grantJtextPane.
     */
    public static JTextPaneHScroll getTextPaneGrants() {
        return jTextPaneGrants;
    }

    /**
     * This method returns the execute SQL textpane of the jfd Dialog.
     * 
     * @return the execute SQL textpane of the jfd Dialog
     */
    public static JTextPaneHScroll getTextPaneExecuteSQL() {
        return jTextPaneExecuteSQL;
    }

    /**
     * returns the jTextPane of the of the jfd Dialog.
     * 
     * @return the jTextPane of the of the jfd Dialog
     */
    public static JTextPaneHScroll getTextPaneViewDdl() {
        return jTextPaneViewDdl;
    }

    /**
     * This method returns the static field undoManager.
     * 
     * @return undoManager returns the undo Manager for the JTextPane undo and
     *         redo functionality.
     */
    public static UndoManager getUndoManager() {

        return undoManager;
    }

    /**
     * This method is a selection listener for the tree in the left panel.
     * 
     */
    public void selectionListenerTreeDataBase() {
        mainManager.getDbTree().selectionListenerTreeDatabase();
    }

    /**
     * This method is a selection listener for the tree in the left panel.
     * 
     */
    public void selectionListenerViewTree() {
        mainManager.getViewTree().selectionListenerViewTree();
    }

    /**
     * This method sets the dialog.
     * 
     * @param jdialog
     *            set dialog
     */
    public static void setDialog(JDialog jdialog) {
        dialog = jdialog;
    }

    /** 
     * opens the connection preferences for SQL execution at the F9 key.
     * 
     * @param key KeyEvent
     */
    public void keyPressed(KeyEvent key) {
 
        // This object is registered as a key listener only on the execute SQL pane.
        if (key.getKeyCode() == KeyEvent.VK_F9)  {
            actBtnExecuteSQL();
        }
    }

    /** 
     * KeyListener to refresh the treeDataBase at F5 keys.
     * 
     * @param key KeyEvent
     */
    public void keyPressedListenerTreeDataBase(KeyEvent key) {
        if (key.getKeyCode() == KeyEvent.VK_F5) {
            try {
                // The rebuild does not reselect anything. A SQLException goes to the console but
                // not to the log.
                MainDataBaseTree.getInstance().initTreeDatabase();
            } catch (SQLException e) {
                UserErrorMessage uem = mainManager.getUserErrorMessage(e);
                mainManager.setConsoleText(uem, e, true);
            }
        }
    }

    /** 
    * for viewListener method key released.
    * @param e KeyEvent
    */
   public void keyReleased(KeyEvent e) {
       // This object also listens on the execute SQL pane, so typing there reaches
       // actListenerViewInput too.
       actListenerViewInput();
   }

    /** 
     * not yet used.
     * @param e
     */
    public void keyTyped(KeyEvent e) {
        
    }

    /**
     * searches the view at the enter key.
     * @param key
     */
    public void keyPressedListenerView(KeyEvent key) {
        if (key.getKeyCode() == KeyEvent.VK_ENTER) {
            actBtnSearchView();
        }  
    }
   /** 
    * get current Frame.
    * @return the main frame
    */
    public JFrame getFrame() {
        return frame;
    }

    /**
     * Method for initializing all visual components. The management for all
     * components is import for the next editings.
     * 
     * @throws Exception
     *             while parsing a file. If there is no componet specified in
     *             the jfd file there is also no action handling to the gui
     *             created in the FormCreator.
     */
    private void initComponents() throws Exception {

        // setTarget(this) makes this object the form's event handler, so the public act… and
        // listener methods are bound by name.
        try {
            // get here the main jfd file from the resources
            creator = JFDHandler.getFormCreator(jfdURL);
            // set the search creator as event handler for the ui.
            creator.setTarget(this);
            // create the Frame
            frame = (JFrame) creator.createWindow(null);

            frame.setMinimumSize(new Dimension(450, 300));

            // Closing the main window ends the JVM.
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            // The creator is handed to MainFrameManager before its instance is fetched.
            MainFrameManager.setCreator(creator);
            mainManager = MainFrameManager.getInstance();

        } catch (Exception e1) {
            log.error(e1.toString(), e1);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "An Error occured while initialization", e1, frame);
            System.exit(0);
        }

        // The glass pane is installed only after frame exists, which the try block above ensures.
        glassPaneBar = new DisabledGlassPane();
        frame.setGlassPane(glassPaneBar);
        // hide viewtree
        mainManager.setVisibleTreeViewDependencies(false);
        mainManager.setIcons();
        // init text panels
        setJTextPaneAfterRecompileDdl();
        // The console pane needs mainManager, because setConsoleStyles is called on it.
        setJTextPaneConsole();
        setJTextPaneGrants();
        setJTextPaneExecuteSQL();
        // This leaves tab 2 disabled, even though setJTextPaneAfterRecompileDdl only sets its
        // tooltip.
        setJTextPaneViewDdl();
        // Runs before the frame is shown, so a Donate dialog may open first. A non-integer stored
        // count throws NumberFormatException, which the constructor turns into the error dialog
        // and exit.
        checkUseCount();
        // enhance title
        frame.setTitle(frame.getTitle() + " " + VERSION_NUMBER);
        frame.setVisible(true);
    }

    /**
     * check if connection is consistence. if not, open a NewConnectionDialog.
     * This is for the connectio to the viewalyzer database. If the user have
     * enter wrong connection data, viewalyzer will stop.
     */
    private void checkIniConnection() {

        // Needs setPropManager to have run, because propManager is static and read below.
        Properties props = PropertiesManager.getProperties("viewalyzer.ini");
        // check
        ConnectionInfo conn = propManager.getConnectionInfo(props);
        // Only an inconsistent entry with no password opens the dialog directly. Everything else
        // tries to decode the stored password.
        if (!conn.isConsistent() && conn.getPassword() == null) {
            new NewConnection(conn);
        } else {

            try {
                // The key is the first 10 characters of the MD5 hash of ip, port and database name
                // joined as text, for example "localhost" + "5432" + "vdb" gives
                // "localhost5432vdb". Changing any of the three changes the key.
                String hash = Encryptor.getMd5Hash(conn.getIp() + conn.getPort()
                        + conn.getDbName());
                hash = hash.substring(0, 10);
                conn.setPassword(Encryptor.decode(conn.getPassword(), hash));
                DataBaseConnector.setViewalyzerConnection(conn);
            } catch (Exception e) {
                // On decode failure the password is blanked before the connection dialog opens.
                log.warn("can not decode");
                conn.setPassword("");
                new NewConnection(conn);
            }
        }

        // Runs in both branches, including after a NewConnection dialog.
        checkVDataBase();
    }

    /**
     * this method check if there is a valid viewalyzer database.
     */
    private void checkVDataBase() {

        // test connection to viewalyzer database , establish connection
        try {
            DataBaseConnector.getConnection();

        } catch (SQLException e1) {
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "Error while connecting to viewalyzer database", e1,
                    getFrame());
            // A connection failure skips the rights and structure checks below.
            new NewConnection(DataBaseConnector.getViewalyzerConnectionInfo());
            return;
        }
        try {
            boolean haveRights = DataBaseServer
                    .isUserSuperuser(DataBaseConnector
                            .getViewalyzerConnectionInfo());
            if (!haveRights) {
                String scriptString = mainManager.getVScript();
                new MessageDialog(
                        MessageDialog.ERROR_MESSAGE,
                        "Error",
                        "The entered user must be a super user to initialize Viewalyzer database. \n"
                                + "Please change user rights or change user. \n"
                                + "To see the initalization script please take a look at details.",
                        scriptString, frame);
                new NewConnection(
                        DataBaseConnector.getViewalyzerConnectionInfo());
                // Repeats the whole check after the new connection, recursing for as long as the
                // user is not a superuser. Afterwards the structure check below still runs.
                checkIniConnection();
            }

            boolean structureOk = DataBaseServer.isDataBaseStructureOk();
            if (!structureOk) {
                // A broken structure is thrown as SQLException, so it ends in the dialog and exit
                // below.
                throw new SQLException(
                        "The viewalyzer structur from database is inconsistent \n"
                                + "Please remove viewalyzer schema from database.");
            }
        } catch (SQLException e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "An Error occured while initialization", e, frame);
            System.exit(0);
        } catch (Exception e) {
            log.error(e.toString(), e);
            new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error",
                    "An Error occured while initialization", e, frame);
            System.exit(0);
        }

    }

    /**
     * check the usecount of viewalyzer (how many times viewalyzer was started).
     */
    private void checkUseCount() {
        PropertiesManager prop = getPropManager();

        String useString = prop.getPropertiesMap("settings.ini").get("useCount");
        HashMap<String, String> props = new HashMap<String, String>();
        // A missing count is first stored as "0", then incremented. The first start therefore
        // stores 1, and the donate dialog appears at 10, 20 and so on.
        if (useString == null) {
            props.put("useCount", "0");
            prop.updateProperties("settings.ini", props);
        } else {
            useCount = Integer.parseInt(useString);
        }
        useCount++;
        props.put("useCount", "" + useCount);
        prop.updateProperties("settings.ini", props);

        if (useCount % 10 == 0) {
            Donate.setMainFrame(frame);
            new Donate(useCount);
        }

    }
    /**
     * initialize the jTextPanekDdlAfterRecompile.
     */
    private void setJTextPaneAfterRecompileDdl() {
        jTextPaneDdlAfterRecompile = new JTextPaneHScroll();
        creator.getScrollPane("spDdl").getViewport().setView(
                jTextPaneDdlAfterRecompile);
        jTextPaneDdlAfterRecompile.setEditable(false);
        jTextPaneDdlAfterRecompile.setVisible(true);
        jTextPaneDdlAfterRecompile.setDocument(getSQLDocument());
        // Tab 2 is the DDL after recompile.
        creator.getTabbedPane("tpConsoleDdl").setToolTipTextAt(
                2, "show DDL after recompile");
    }
    /**
     * this method emnables the console for messages.
     */
    private void setJTextPaneConsole() {
        jtextPaneConsole = new JTextPaneHScroll();
        creator.getScrollPane("spConsole").getViewport().setView(
                jtextPaneConsole);
        jtextPaneConsole.setEditable(false);
        mainManager.setConsoleStyles(jtextPaneConsole);
    }
    /**
     * initialize the jTextPaneViewDdl.
     */
    private void setJTextPaneViewDdl() {
        jTextPaneViewDdl = new JTextPaneHScroll();
        creator.getScrollPane("spViewDdl").getViewport().setView(
                jTextPaneViewDdl);
        jTextPaneViewDdl.setVisible(true);
        jTextPaneViewDdl.setMinimumSize(new Dimension(500, 250));
        jTextPaneViewDdl.setDocument(getSQLDocument());
        jTextPaneViewDdl.addKeyListener(new ViewPaneListener());
        // Tab 2 starts disabled.
        creator.getTabbedPane("tpConsoleDdl").setEnabledAt(2,
                false);
        // Must follow setDocument. The undo listener is attached to the document present now, so
        // replacing the document later would lose undo.
        setUndoManagerToJTextPaneViewDdl();
    }
    /**
     * initialize the jTextPaneGrants.
     */
    private void setJTextPaneGrants() {
        jTextPaneGrants = new JTextPaneHScroll();
        creator.getScrollPane("spGrants").getViewport().setView(
                jTextPaneGrants);
        jTextPaneGrants.setEditable(false);
        jTextPaneGrants.setVisible(true);
        jTextPaneGrants.setDocument(getSQLDocument());
        creator.getTabbedPane("tpConsoleDdl").setEnabledAt(3,
                false);
        creator.getTabbedPane("tpConsoleDdl").setToolTipTextAt(
                3, "show grants for view");
    }
    /**
     * initialize the executeSQL jTextPane.
     */
    private void setJTextPaneExecuteSQL() {
        jTextPaneExecuteSQL = new JTextPaneHScroll();
        creator.getScrollPane("spExecuteSQL").getViewport().setView(
                jTextPaneExecuteSQL);
        jTextPaneExecuteSQL.setDocument(getSQLDocument());
        // Gives F9 (keyPressed) and key release (keyReleased) on this pane to this object.
        jTextPaneExecuteSQL.addKeyListener(this);
        
        creator.getTabbedPane("tpConsoleDdl").setEnabledAt(5,
                false);
        creator.getTabbedPane("tpConsoleDdl").setToolTipTextAt(
                5, "execute your own SQL statement on your selected connections");
    }
    /**
     * set the UndoManager to jTextPaneViewDdl.
     */
    private void setUndoManagerToJTextPaneViewDdl() {
        jTextPaneViewDdl.getDocument().addUndoableEditListener(undoManager);
        UndoListener uListener = new UndoListener(undoManager);
        RedoListener rListener = new RedoListener(undoManager);

        // Ctrl+Z and Ctrl+Y act only while the view DDL pane has focus.
        jTextPaneViewDdl.registerKeyboardAction(uListener, KeyStroke.getKeyStroke(
                KeyEvent.VK_Z, Event.CTRL_MASK), JComponent.WHEN_FOCUSED);
        jTextPaneViewDdl.registerKeyboardAction(rListener, KeyStroke.getKeyStroke(
                KeyEvent.VK_Y, Event.CTRL_MASK), JComponent.WHEN_FOCUSED);
    }

    /**
     * This method sets the propertieManager.
     * 
     * @param manager
     *            set propertiesManager
     */
    public static void setPropManager(PropertiesManager manager) {
        // Must be called before getInstance, because checkIniConnection and checkUseCount read it.
        propManager = manager;
    }

    /**
     * This method returns the propertiesManger.
     * 
     * @return the propertiesmanager
     */
    public static PropertiesManager getPropManager() {
        return propManager;
    }

}
