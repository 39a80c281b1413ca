/*
 * Coordinates the main window of the view tool: a single instance reads and sets named Swing
 * widgets through a static FormCreator, while database work is handed to DataBaseServer and the
 * tree singletons. setCreator must run first, because every widget lookup goes through that static
 * field. initMainFrame then loads the error-message table and the connections and builds both
 * trees. After that, a tree selection fills the form through setFromDataBaseTree. recompile
 * validates the form, saves the view, writes one serialized backup file per connection and starts
 * the dependency recompile, and restoreBackup reads those files back into the static restoredView.
 * Console output from every path goes through setStyledConsoleText, which stamps each line with
 * the time and trims old text.
 */
package de.quaderex.viewalyzer.main.gui;

import com.Ostermiller.Syntax.HighlightedDocument;
import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.CVFHandler;
import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.logic.PropertiesManager;
import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.NoDefaultConnectionException;
import de.quaderex.viewalyzer.main.model.OwnerInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.UserErrorMessage;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * Diese Klasse stellt Methoden bereit um Eigenschaften für das 
 * Hauptfenster des Viewalyzer zu verwalten.
 */
public final class MainFrameManager {

    /**
     * Shared by the catch blocks below, which record the exception here in addition to or instead
     * of writing it to the console.
     */
    private static final Logger log = Logger.getLogger(MainFrameManager.class);
    
    /**
     * The single instance, created lazily by getInstance and never replaced afterwards.
     */
    private static MainFrameManager self = null;
    
    /**
     * Static and shared, so the first setCreator call wires every later widget lookup by name,
     * such as "cbSchema" or "tfView". It is null until then, and any method that reads it earlier
     * fails with a NullPointerException.
     */
    private static FormCreator creator = null;
    /**
     * Maps a text fragment that may occur in an SQL exception message to a message template. It
     * stays null until setListUserErrorMessages fills it, and getUserErrorMessage walks its keys.
     */
    private static HashMap<String,UserErrorMessage> userErrorMessages = null;
    private static HashMap<String,Style> consoleStyleMap = new HashMap<String,Style>();
    
    /**
     * Style names that setConsoleStyles registers on the console document; callers pass one of
     * them as the style argument of setStyledConsoleText.
     */
    public static final String RED_STYLE = "red";
    public static final String GREEN_STYLE = "green";
    public static final String BLACK_STYLE = "black";
    
    /**
     * Set by restoreBackup and cleared by setRestoredView and by a failed recompile; while it is
     * set and its id equals the current view's id, recompile uses it instead of reading and
     * backing up the form again.
     */
    private static ViewInfo restoredView = null; //gespeicherter View, welcher definitiv nicht durch ein Update beschädigt wird
    
    //Klasse "MainDataBaseTree" stellt Methoden für die linke Baum zur Verfügung
    private MainDataBaseTree dbTree;
    
    /**
     * Filled by setConnections; it stays at its previous value, null at first, when the query
     * fails, because that failure is only written to the console.
     */
    private ArrayList<ConnectionInfo> connInfoList;
    /**
     * The view selected in the database tree (set through setFromDataBaseTree) or the one read
     * from a backup by restoreBackup. When it is null, getView skips copying ids from the tree,
     * and getViewFromMainFrame uses the typed DDL as its own rollback DDL.
     */
    private ViewInfo currentViewInfo        = null;
    private ItemListener[] itemListenerCbRole   = null;
    private ItemListener[] itemListenerCbSchema = null;
    
    /**
     * Resolves classpath paths for icons, the SQL script and the validation XML.
     */
    private Resourcehandler resHandler;
    
    private HighlightedDocument document = null;
    private StyledDocument styledDoc = null;
    
    /**
     * Only true while a new view is being entered; setFromDataBaseTree resets it to false, and
     * readyForRecompileAndSave enables the buttons only when it is true.
     */
    private boolean isCreateNewView = false;
    private MainViewTree viewTree;
    
    /**
     * Classpath paths resolved in setIcons; when loading one of them throws, the button shows a
     * short text label instead of the icon.
     */
    private static final String SAVE_VIEW_ICON = "de/quaderex/viewalyzer/main/data/icons/saveView.png";
    private static final String SAVE_VIEW_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/saveView2.png";
    private static final String RECOMPILE_ICON = "de/quaderex/viewalyzer/main/data/icons/recompile.png";
    private static final String RECOMPILE_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/recompile2.png";
    private static final String SEARCH_ICON = "de/quaderex/viewalyzer/main/data/icons/search.png";
    private static final String SYNCHRONIZE_ICON = "de/quaderex/viewalyzer/main/data/icons/synchronize.png";
    private static final String SYNCHRONIZE_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/synchronize2.png";
    private static final String CONSOLE_CLEAR_ICON = "de/quaderex/viewalyzer/main/data/icons/clearConsole.png";
    private static final String CONSOLE_CLEAR_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/clearConsole2.png";
    private static final String DATA_ICON = "de/quaderex/viewalyzer/main/data/icons/data.png";
    private static final String DATA_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/data2.png";
    private static final String ERROR_LOG_ICON = "de/quaderex/viewalyzer/main/data/icons/refresh.png";
    private static final String ERROR_LOG_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/refresh2.png";
    /**
     * The protected paths can also be reached from other classes in this package, not only from
     * setIcons.
     */
    protected static final String ADD_DATABASE_ICON = "de/quaderex/viewalyzer/main/data/icons/databaseAdd.png";
    protected static final String EDIT_DATABASE_ICON = "de/quaderex/viewalyzer/main/data/icons/databaseEdit.png";
    protected static final String ADD_SCHEMA_ICON = "de/quaderex/viewalyzer/main/data/icons/schemaAdd.png";
    protected static final String ADD_VIEW_ICON = "de/quaderex/viewalyzer/main/data/icons/viewAdd.png";
    protected static final String DELETE_VIEW_ICON = "de/quaderex/viewalyzer/main/data/icons/viewDelete.png";
    protected static final String REFRESH_ICON = "de/quaderex/viewalyzer/main/data/icons/refreshPop.png";
    protected static final String LOAD_DDL_ICON = "de/quaderex/viewalyzer/main/data/icons/loadDDL.png";
    protected static final String RESTORE_BACKUP_ICON = "de/quaderex/viewalyzer/main/data/icons/restoreBackup.png";
    protected static final String CONNECT_ICON = "de/quaderex/viewalyzer/main/data/icons/connect.png";
    protected static final String CONNECT_DEFAULT_ICON = "de/quaderex/viewalyzer/main/data/icons/connectDefault.png";
    protected static final String CONNECT_DEFAULT_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/connectDefault2.png";
    protected static final String DISCONNECT_DEFAULT_ICON = "de/quaderex/viewalyzer/main/data/icons/disconnectDefault.png";
    protected static final String DISCONNECT_DEFAULT_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/disconnectDefault2.png";
    protected static final String EXECUTE_SQL_ICON = "de/quaderex/viewalyzer/main/data/icons/executeSQL.png";
    protected static final String EXECUTE_SQL_ICON_ROLLOVER = "de/quaderex/viewalyzer/main/data/icons/executeSQL2.png";


    /**
     * Der Konstruktor ist verborgen.
     * Zugriff auf den MainFrameManager erhält man über getInstance().
     */
    private MainFrameManager(){
        // The class's own loader is used, so the paths above are resolved from the classpath root.
        ClassLoader classLoader = MainFrameManager.class.getClassLoader();
        this.resHandler = new Resourcehandler(classLoader);        
    }

    /**
     * Liefert die einzige Instanz des MainFrameManager.
     * @return
     */
    public static synchronized MainFrameManager getInstance(){
        // Because the method is synchronized, two threads calling it for the first time at once
        // still create only one instance.
        if (self == null)
            self = new MainFrameManager();
        return self;
    }
    
    /**
     * Die setCreator muss unbedingt ausgefuehrt werden,
     * sonst verhuddeln die Zuweisungen!
     * 
     * @param cr - FormCreator
     */
    public static void setCreator(FormCreator cr) {        
        // Call this before initMainFrame, setIcons or any other widget access. initMainFrame also
        // passes this same creator on to MainDataBaseTree and MainViewTree.
        MainFrameManager.creator = cr;
    }
    
    /**
     * Fuegt einen neuen OwnerInfo-Eintrag in die DataBaseInfo
     * 
     * @param dbi - DataBaseInfo
     * @param owner - OwnerInfo
     */
    public void addNewOwnerTo(DataBaseInfo dbi, OwnerInfo owner){
        //compare the owner names of the database
        boolean found = false;
        // Owners are matched by name only. If the database already lists an owner named "scott"
        // under another id, the new object is not added, and the list keeps the old entry.
        for(OwnerInfo o : dbi.getOwners().toArray(new OwnerInfo[dbi.getOwners().size()])){
            if(o.getName().equals(owner.getName())){
                found = true;
                break;
            }
        }
        //does the owner does not exist, add to connection "ownerList"
        if(!found) dbi.getOwners().add(owner);
    }
    
    /**
     * Prueft, ob das eingegebene View-SQL lauffaehig ist, indem ein
     * temporaerer View angelegt und wieder entfernt wird.
     * 
     * @throws SQLException
     * @throws NoDefaultConnectionException
     */
    public void isViewDDLOK() throws SQLException, NoDefaultConnectionException{
        // The wait cursor is set before any database work so the user sees activity during the
        // temporary create and drop.
        creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));
        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
        // The default connection of the database selected in the tree is checked first, before the
        // form is read and the temporary view is created and removed.
        dbi.checkStandardConnection();
        ViewInfo view = getViewFromMainFrame();
        DataBaseServer.createRemoveTempView(dbi, view);
    }
    
    /**
     * liefert den Text der Console.
     * 
     * @return
     */
    public String getConsoleText(){
        // Never returns null; a null pane text is turned into an empty string.
        if(MainFrame.getTextPaneConsole().getText()==null) return "";
        return MainFrame.getTextPaneConsole().getText();
    }
    
    /**
     * Hilfsmethode, um einen DB-Owner zu speichern und den Owner zurückzugeben.
     * Benutzt beim Kopieren von View und seinen Abhängigkeiten auf die 
     * Viewalyzer-Datenbank.
     * 
     * @param name - String
     * @return - OwnerInfo
     * @throws SQLException
     */
    public OwnerInfo getCreatedOwner(String name) throws SQLException{
    	// The id comes first from the sequence "s_owner_id" and is then replaced by the id that
    	// createDbOwner returns, so the caller gets whatever the database call reports.
    	OwnerInfo owner = new OwnerInfo();
        owner.setName(name);
        int id = DataBaseServer.getNextVal("s_owner_id");
        owner.setId(id);
        id = DataBaseServer.createDbOwner(owner);
        owner.setId(id);
        return owner;
    }
    
    /**
     * Hilfsmethode, um die neue Schema-ID auf einem Schema anzuwenden
     * und die Schema-ID zurückzugeben!
     * 
     * @param dbi - DataBaseInfo
     * @param schema - String
     * @return - int
     * @throws SQLException
     */
    public int getCreatedSchemaId(DataBaseInfo dbi, String schema) throws SQLException{
        // The sequence value is only a proposal passed to actBtnCreateSchema; the returned id is
        // the one handed back.
        int id = DataBaseServer.getNextVal("s_schema_id");
        id = DataBaseServer.actBtnCreateSchema(dbi, schema, id);
        return id;
    }
    
    /**
     * Returns a clone of the first template whose key occurs anywhere in the exception message, so
     * callers can change it without altering the shared map. When several keys match, HashMap
     * iteration order decides which one wins. Returns null when no key matches.
     */
    public UserErrorMessage getUserErrorMessage(SQLException e){
        for(String key : userErrorMessages.keySet().toArray(new String[userErrorMessages.size()])){
            if(e.getMessage().indexOf(key) >= 0){
                try {
                    return (UserErrorMessage)userErrorMessages.get(key).clone();
                } catch(CloneNotSupportedException e1){
                    // A failed clone is logged and written to the console, and the loop then goes
                    // on with the remaining keys, so null may still be the result.
                    log.error(e.toString(), e);
                    MainFrameManager.getInstance().setStyledConsoleText(e.toString(), true, RED_STYLE);
                }                                
            }
        }
        return null;
    }
    
    /**
     * Reads the bundled SQL script line by line and appends "\n " after each line, so the lines
     * "a" and "b" become "a\n b\n ". Any exception while finding or reading the resource is
     * logged, and an empty string is returned.
     */
    public String getVScript(){
        String script = "de/quaderex/viewalyzer/main/logic/viewalyzerScript.sql";
        String scriptString = "";
        try {
            URL scriptFile = resHandler.getResource(script);
            InputStreamReader isr = new InputStreamReader(scriptFile.openStream());
            // Closing the BufferedReader also closes the wrapped InputStreamReader and the
            // resource stream.
            try (BufferedReader br = new BufferedReader(isr)) {
                String input = " ";
                while((input = br.readLine()) != null){
                    scriptString += input + "\n ";
                }
            }
            return scriptString;
        } catch(Exception e){
            log.error(e.toString(), e);
            scriptString = "";
        }
        return scriptString;
    }
    
    /**
     * Schreibt die Fehlermeldung rot in die Console.
     * 
     * @param uem
     * @param e
     * @param newLine
     */
    public void setConsoleText(UserErrorMessage uem, SQLException e, boolean newLine){
        // With a template, the exception is logged and the console gets "type text: message text
        // 'code'" in red. Without one, only the raw message is written, with a leading space, and
        // nothing is logged.
        if(uem != null){
            log.error(e.toString(), e);
            setStyledConsoleText(uem.getMsgTypeText() + ": " 
                    + uem.getMsgText() + " '" + uem.getMsgCode() + "'", newLine, RED_STYLE);
        } else {
            setStyledConsoleText(" " + e.getMessage(), newLine, RED_STYLE);
        }
    }
    
    /**
     * Methode setzt die View-Eigenschaften die Abhängigkeiten
     * betreffen, von dem linkem Baum.
     * @param v
     * @return
     */
    public ViewInfo setDependentViewProperties(ViewInfo v){
        // Searches every schema of the database selected in the tree for a view with the same
        // schema name and view name. The first match copies its DDL and owner into the passed
        // object. The same object is returned in every case, unchanged when there is no match or
        // no database is selected.
        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
        if(dbi != null){
            for(SchemaInfo schema : dbi.getSchemata().toArray(new SchemaInfo[dbi.getSchemata().size()])){
                for(ViewInfo view : schema.getViews().toArray(new ViewInfo[schema.getViews().size()])){
                    if(view.getSchemaInfo().getName().equals(v.getSchemaInfo().getName())
                            && view.getName().equals(v.getName())){
                        v.setDDL(view.getDdl());
                        v.setOwnerInfo(view.getOwnerInfo());
                        return v;
                    }
                }
            }
            return v;
        } else {
            return v;
        }
    }
    
    /**
     * Benutzt den InputAttribute des JTextPane und setzt die Font-Eigenschaften
     * und die Foreground-Eigenschaft.
     * 
     * @param jtp - JPTextPane
     * @param font - Font
     * @param c - Color
     */
    public static void setJTextPaneFont(JTextPane jtp, Font font, Color c){
		// These are the pane's input attributes, so text typed after this call also uses the new
		// font and color.
		MutableAttributeSet attrs;
        attrs = jtp.getInputAttributes();
        StyleConstants.setFontFamily(attrs, font.getFamily());
        StyleConstants.setFontSize(attrs, font.getSize());
        // Font.getStyle is a bit mask: BOLD is 1 and ITALIC is 2, so a style of 3 switches on both
        // flags here.
        StyleConstants.setItalic(attrs, (font.getStyle() & Font.ITALIC) != 0);
        StyleConstants.setBold(attrs, (font.getStyle() & Font.BOLD) != 0);
        // A null color leaves the existing foreground in the attribute set untouched.
        if(c != null)
            StyleConstants.setForeground(attrs, c);
        StyledDocument doc = jtp.getStyledDocument();
        // The range reaches one past the text, so the document's end position is covered too.
        // Passing false merges these attributes into each run instead of replacing the runs'
        // attributes.
        doc.setCharacterAttributes(0, doc.getLength()+1, attrs, false);
    }
    
    /**
     * Setzt das DDL nach dem Kompilieren in das entsprechende TextPane.
     * 
     * @param ddl - String
     */
    public void setPaneAfterRecompileDdlText(String ddl){
        // The caret goes back to 0 so the pane shows the top of the recompiled DDL rather than its
        // end.
        MainFrame.getTextPaneDdlAfterRecompile().setText(ddl);
        MainFrame.getTextPaneDdlAfterRecompile().setCaretPosition(0);
    }
    
    /**
     * Setzt den wiederhergestellten View zurück.
     */
    public void setRestoredView(ViewInfo view){
        // Whatever view is passed in, the shared restoredView becomes null, so the next recompile
        // reads the form through getView and writes a fresh backup.
        restoredView = null;
    }
    
    /**
     * 
     * @param text
     * @param newLine
     * @param style
     */
    public void setStyledConsoleText(String text, boolean newLine, String style){
        // Switching to tab 0 brings the console to the front on every write.
        creator.getTabbedPane("tpConsoleDdl").setSelectedIndex(0);
        JTextPane tp = MainFrame.getTextPaneConsole();
        StyledDocument doc = tp.getStyledDocument();
        
        //Texte der vorhandenen CONSOLE
        String oldText = "";
        try {
            // The snapshot is taken before the insert. Both the empty check and the trimming below
            // use this pre-insert length.
            oldText = doc.getText(0, doc.getLength());
        } catch (BadLocationException e1) {
            log.error(e1.toString(), e1);
        }
        
        //CONSOLE-Text-formatierung
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:S");
        String time = sdf.format(new Date());
        String tab = "\t";
        if(time.length() < 10) tab +="\t\t";
        else tab +="\t";
        
        //get Style of Error or normal Text!
        Style fontStyle = getConsoleStyle(style);
        
        try {
            // An empty console always gets a timestamped first entry at offset 0, whatever newLine
            // says. Otherwise newLine true starts a new timestamped line, and false appends the
            // text to the current line without a timestamp.
            if(oldText.length() > 0){
                if(newLine){
                    doc.insertString(doc.getLength(), "\n" + time + tab + text, fontStyle);
                } else {
                    doc.insertString(doc.getLength(), text, fontStyle);
                }
                
                // Trimming keeps about the last 50000 characters and cuts at the first line break
                // so the console starts on a whole line. Example: old length 50010 gives the last
                // 50000 characters; with the first "\n" at index 20, 49979 remain, so 50010 -
                // 49979 = 31 characters go from the front. Without any "\n", indexOf gives -1, so
                // only 10 are removed. Removal starts at 0, so the text just appended is kept.
                if(oldText.length() > 50000){
                    String dummy = oldText.substring(oldText.length()-50000);
                    dummy = dummy.substring(dummy.indexOf("\n")+1, dummy.length());
                    doc.remove(0, oldText.length() - dummy.length());
                }
            }else{
                doc.insertString(0, time + tab + text, fontStyle);
            }
        } catch (BadLocationException e) {
            log.error(e.toString(), e);
        }
        // Moving the caret to the end scrolls the console to the newest entry.
        tp.setCaretPosition(tp.getDocument().getLength());
    }
    
    /**
     * A plain pass-through to JOptionPane for callers that already have a message and a dialog
     * type.
     */
    public static void showMessageDialog(Component obj, String message, String title, int type){
        JOptionPane.showMessageDialog(obj, message, title, type);
    }
    
    /**
     * Zeigt die UserErrorMessage als Fehler- oder Warnungsdialog an.
     * 
     * @param obj
     * @param uem
     * @param title
     */
    public static void showMessageDialog(Component obj, UserErrorMessage uem, String title){
        // Only the type "E" gives an error dialog; every other type is shown as a warning, with
        // the message built as text: "code".
        int e = JOptionPane.WARNING_MESSAGE;
        if(uem.getMsgType().equals("E")){
            e = JOptionPane.ERROR_MESSAGE;
        }
        
        String message = uem.getMsgText()+ ": \"" + uem.getMsgCode() + "\"";
        JOptionPane.showMessageDialog(obj, message, title, e);
    }
    
    /**
     * Methode kopiert die View /-Abhängigkeiten einer anderen Datenbank auf die 
     * Viewalyzer Datenbank, wenn diese sich nicht bereits auf der eigenen DB 
     * eingereiht haben. Es darf kein View kopiert werden, welche schon einmal 
     * auf der Viewalyzer DB exisitiert!
     */
    protected void copyViewToViewalyzer(){
        // Collects, from the views selected in the view tree, the names of schemas missing from
        // the database selected in the tree and the views not yet present there. A view counts as
        // present when both its schema name and its view name match. Example: selecting A in an
        // existing schema where A already exists, and B in a missing schema s2, gives schema names
        // [s2] and views [B].
        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
        ArrayList<SchemaInfo> schemata = dbi.getSchemata();        
        ViewInfo[] views = MainViewTree.getInstance().getSelectedViewArray();
        
        ArrayList<String> schemaName = new ArrayList<String>();
        ArrayList<ViewInfo> viewList = new ArrayList<ViewInfo>();        
        
        //durchsucht die vorhandenen Schemata und merkt sich bei Bedarf neue Schemanamen!
        for(int i=0; i<views.length;i++){
            SchemaInfo s = views[i].getSchemaInfo();
            boolean found = false;
            for(SchemaInfo si : schemata.toArray(new SchemaInfo[schemata.size()])){
                if(si.getName().equals(s.getName())){
                    found = true;
                    break;
                }
            }
            // A schema name is collected at most once, and independently of whether its view turns
            // out to be new.
            if(!found && !schemaName.contains(s.getName())) schemaName.add(s.getName());
            
            //prüft ob der View bereits im Schema vorliegt!
            boolean foundView = false;
            for(SchemaInfo si : schemata.toArray(new SchemaInfo[schemata.size()])){
                for(ViewInfo vi : si.getViews().toArray(new ViewInfo[si.getViews().size()])){
                    if(vi.getName().equals(views[i].getName()) 
                            && vi.getSchemaInfo().getName().equals(s.getName())){
                        foundView = true;
                        break;
                    }
                }
                if(foundView) break;
            }
            if(!foundView && !viewList.contains(views[i])) viewList.add(views[i]);
        }
        // Nothing is written when every selected view already exists, even if new schema names
        // were found.
        if(viewList.size() > 0) saveSelectedDependencyViews(dbi, schemaName, viewList);
    }
    
    /**
     * Methode liefert einen neuen View aus den Informationen der Maske!
     * Dazu wird aus der Viewalyzer Datenbank, auch die View-ID geholt!
     * 
     * @param isBtnSaveView
     * @return
     * @throws SQLException
     */
    protected ViewInfo getView(boolean isBtnSaveView) throws SQLException{
        // Form values win. When a current view exists, the id, dependent views, rollback DDL and
        // grants always come from the view on the tree's last selected node, while owner, schema
        // and DDL from that node only fill gaps the form left null. The selected node's user
        // object must be a ViewInfo, or the cast fails.
        ViewInfo newView = getViewFromMainFrame();
        if(currentViewInfo != null){
            DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)MainDataBaseTree.getInstance()
                    .getTree().getLastSelectedPathComponent();
            ViewInfo view = (ViewInfo)dmt.getUserObject();
            //Setting ID-Properties
            newView.setId(view.getId());
            newView.setDependentViews(view.getDependentViews());
            newView.setRoleBackDDL(view.getRoleBackDDL());
            
            //Setting Owner & Schema Properties - if they are null..
            if(newView.getOwnerInfo() == null) newView.setOwnerInfo(view.getOwnerInfo());
            if(newView.getSchemaInfo() == null) newView.setSchemaInfo(view.getSchemaInfo());
            if(newView.getDdl() == null) newView.setDDL(view.getDdl());
            
            //Set the grants of the view!
            newView.setGrants(view.getGrants());
        }
        // The view is stored through actBtnCreateView, which returns the id the view is given. The
        // tree is then reloaded and reselected by that id, so the new or updated node becomes the
        // selection.
        newView.setId(DataBaseServer.actBtnCreateView(newView, false));
        MainDataBaseTree.getInstance().initTreeDatabase();
        MainDataBaseTree.getInstance().setViewPath(newView.getId());
        
        return newView;
    }

    /**
     * Liefert den Pfad der Backup-Datei für View und Connection.
     * 
     * @param dbi
     * @param conn
     * @param view
     * @return
     */
    protected String getBackupFilePath(DataBaseInfo dbi, ConnectionInfo conn, ViewInfo view){        
        // Spaces in each part become "##S##", and the parts are joined with underscores after the
        // application folder, which is prepended without adding a separator. Example: database "My
        // DB", schema "public", view "v1", alias "prod" gives folder +
        // "My##S##DB_public_v1_prod.ser". restoreBackup rebuilds the same name to find the file.
        String dbName = dbi.getName().replace(" ", "##S##");
        String schemaName = view.getSchemaInfo().getName().replace(" ", "##S##");
        String connAlias = conn.getAlias().replace(" ", "##S##");
        String viewName = view.getName().replace(" ", "##S##");
        
        String userViewalyzer = PropertiesManager.getViewalyzerAppFolder();
        String backupFileName = userViewalyzer+dbName + "_" + schemaName 
                + "_" + viewName + "_" + connAlias + ".ser";
        return backupFileName;
    }
    
    protected ArrayList<ConnectionInfo> getConnectionList(){
        return this.connInfoList;
    }
    
    protected ViewInfo getCurrentViewInfo(){
        return this.currentViewInfo;
    }
    
    protected ViewInfo getRestoredBackupView(){
        return restoredView;
    }

    /**
     * Erstellt einen View aus den Eingaben der Maske.
     * 
     * @return
     */
    protected ViewInfo getViewFromMainFrame(){
        // Index 0 of both combo boxes is the "please choose..." string, so the instanceof checks
        // leave schema and owner unset when nothing real is chosen.
        ViewInfo view = new ViewInfo();
        
        SchemaInfo si = null; 
        if(creator.getComboBox("cbSchema").getSelectedItem() instanceof SchemaInfo){
            si = (SchemaInfo)creator.getComboBox("cbSchema").getSelectedItem();
        }
        OwnerInfo oi = null;
        if(creator.getComboBox("cbRole").getSelectedItem() instanceof OwnerInfo){ 
            oi = (OwnerInfo)creator.getComboBox("cbRole").getSelectedItem();
        }
        JTextPaneHScroll tp = MainFrame.getTextPaneViewDdl();
        String ddl = tp.getText();
        if(si!= null) view.setSchemaInfo(si);
        if(oi!= null) view.setOwnerInfo(oi);
        if(view.getName() == null || view.getName().trim().length() == 0)
                view.setName(creator.getTextField("tfView").getText().trim());
        // Blank DDL leaves both DDL fields unset. For an existing view the old rollback DDL is
        // carried over; for a new one the typed DDL becomes its own rollback DDL.
        if(ddl != null && ddl.trim().length() > 0) {
            view.setDDL(ddl);
            if(currentViewInfo != null){
                view.setRoleBackDDL(currentViewInfo.getRoleBackDDL());
            } else {
                view.setRoleBackDDL(ddl);
            }
        }
        return view;
    }
    
    /**
     * Initialisiert die Properties im Main-Frame!
     * Holt sich die Informationen zum linken Datenbank-Baum, der Roles, der 
     * Schemen usw..
     *
     * @throws SQLException
     */
    protected void initMainFrame() throws SQLException{
        // Order matters here. Error messages are loaded first, because setConnections reports
        // failures through getUserErrorMessage. The creator is handed to each tree class before
        // its getInstance is used. Unlike setConnections, a failure here is rethrown and stops
        // initialization.
        setListUserErrorMessages();
        setConnections();
        MainDataBaseTree.setCreator(creator);
        dbTree = MainDataBaseTree.getInstance();
        dbTree.initTreeDatabase();
        MainViewTree.setCreator(creator);
        viewTree = MainViewTree.getInstance();
        // Both combo boxes start with only the placeholder entry, until a tree selection fills
        // them.
        setComboBoxRole(new ArrayList<OwnerInfo>(), null);
        setComboBoxSchema(new ArrayList<SchemaInfo>(), null);
        dbTree.setVisible(true);
        setComboBoxLimit();
    }
    
    protected boolean isCreateNewView(){
        return this.isCreateNewView;
    }
      
    /**
     * Überprüfen aller Felder nach dem Setzen der Aktiv Eigenschaften.
     * Ueberprueft alle Properties, ob die View neu erstellt wird und
     * compiliert und gespeichert werden kann!
     */
    protected void readyForRecompileAndSave(){
        // Indexes above 0 mean a real schema and role are chosen rather than the placeholder. Save
        // and recompile are switched on or off together, and only while a new view is being
        // created.
        boolean enabled = false;
        // only when a new view is created and all fields are filled
        if((isCreateNewView() && creator.getComboBox("cbSchema").getSelectedIndex() > 0 && 
                creator.getTextField("tfView").getText().trim().length() > 0 &&
                MainFrame.getTextPaneViewDdl().getText().trim().length() > 0 &&
                creator.getComboBox("cbRole").getSelectedIndex() > 0))
            enabled = true;  
        else {
            enabled = false;
        }
        setEnabledBtnRecompileAndSave(enabled, enabled);
    }
    
    /**
     * Verwendet für den Recompile-Button für den "Recompile"-Vorgang 
     * 
     * @throws SQLException
     * @throws CVFValidationException
     * @throws Exception
     */
    protected void recompile() throws SQLException, CVFValidationException, Exception{
        // The glass pane blocks the window while work runs. This method deactivates it itself only
        // on a validation failure or an SQLException.
        MainFrame.getInstance().getDisabledGlassPaneBar().activate("Please Wait...");
        URL mainXml = resHandler.getResource("de/quaderex/viewalyzer/validate/mainframe.xml");
        // The form is checked against the group "gruppe1" of the validation XML before anything
        // touches the database.
        CVFResult result = CVFHandler.validateGroup(creator, mainXml, "gruppe1");
        if (result.getType() == CVFResult.TYPE_OKAY) {
            try {
                DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
                ViewInfo view = null;
                // A pending restored backup replaces the form only when its id equals the current
                // view's id; currentViewInfo must then be non-null. Otherwise getView saves the
                // form view to the database first, and backupView writes one file per connection
                // before the recompile starts.
                if(restoredView != null
                        && restoredView.getId() == currentViewInfo.getId()){
                    view = restoredView;
                } else {
                    view = MainFrameManager.getInstance().getView(false);
                                      
                    backupView(dbi, view);
                }
                new RecompileDViews(dbi, view, creator);
            } catch (SQLException e) {
                // On failure the restored view is dropped, so the next attempt reads the form
                // again; the recompile tab (index 2) is disabled.
                restoredView = null;
                log.error(e.toString(), e);
                creator.getTabbedPane("tpConsoleDdl").setEnabledAt(2, false);
                setStyledConsoleText("Recompile aborted: " + e.toString(), true, RED_STYLE);
                MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
            }
        } else {
            // Each validation key may have several messages, and each message gets its own red
            // console line.
            for (Iterator iter = result.getMessagesMap().keySet().iterator(); iter
                    .hasNext();) {
                for (String message : result.getMessagesMap()
                        .get(iter.next())) {
                    setStyledConsoleText(message, true, RED_STYLE);
                }
            }
            MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
        }
    }
    
    /**
     * getView(false) stores the current form view before any file is read. Each connection of the
     * database gets one backup file, and missing or unreadable files are logged and skipped. The
     * backup of the default connection wins: it becomes the current view, fills the DDL pane and
     * the dependency tree, and replaces any restoredView taken from another connection earlier in
     * the loop. A connection whose id is not the default one only fills restoredView while it is
     * still null.
     */
    protected void restoreBackup(){
        DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
        ViewInfo view = null;
        try {
            view = getView(false);
        } catch (SQLException e1) {
            log.error(e1.toString(), e1);
            setStyledConsoleText("Error while restoring backup file: " + e1.toString(), true, RED_STYLE);
            return;
        }
        // Cleared before the loop, so a restore from an earlier call never survives into this one.
        restoredView = null;
        HashMap<Integer, ArrayList<ViewInfo>> restoredViewList = new HashMap<Integer, ArrayList<ViewInfo>>();
        for(ConnectionInfo conn : dbi.getConnections().toArray(new ConnectionInfo[dbi.getConnections().size()])){
            String backupFileName = getBackupFilePath(dbi, conn, view);
            File file = new File(backupFileName);
            if(file != null){
                try (FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis)) {
                    ViewInfo serView = (ViewInfo)ois.readObject();
                    creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    
                    //Only set the view for the default connection
                    if(conn.getId() == dbi.getStandardConnection().getId()){
                        MainViewTree.getInstance().initTreeView(dbi, serView);
                        // The dependency tree is shown only when the backup has DDL and at least
                        // one dependent view; otherwise the label takes its place.
                        if(serView.getDdl() != null
                                && serView.getDependentViews().size() > 0){
                           this.setVisibleTreeViewDependencies(true);
                        } else {
                           this.setVisibleTreeViewDependencies(false);
                        }
                        
                        currentViewInfo = serView;
                        setTextPaneViewDdl();
                        restoredView = serView;
                    } else if(restoredView == null){
                        //without a backup for the default connection the one of this connection is restored
                        restoredView = serView;
                    }
                    creator.getFrame("mainFrame").setCursor(null);
                    // Keyed by connection id, holding the dependent views read from that
                    // connection's file; the whole map is attached to the chosen restored view
                    // after the loop.
                    restoredViewList.put(conn.getId(), serView.getDependentViews());
                } catch (FileNotFoundException e) {
                    log.error(e.toString(), e);
                    continue;
                } catch (IOException e) {
                    log.error(e.toString(), e);
                    continue;
                } catch (ClassNotFoundException e) {
                    log.error(e.toString(), e);
                    continue;
               }
            }
            
        }
        if(restoredView != null) restoredView.setRestoredViewList(restoredViewList);
    }
    
    protected void setCreateNewView(boolean isCreateNewView){
        this.isCreateNewView = isCreateNewView;
    }
    
    /**
     * Methode holt sich das SQL-Query aus dem View-DDL der Maske.
     * Liesst das Query für die Datenbank-Verbindung und setzt in das "dataResult"
     * JTable das Data-Resultat!
     */
    protected void setDataResult(){  
        // is the frame ready to load data?
        if(isReadyForDataResult()){
            // Runs only when a schema is chosen and the DDL pane is not blank; otherwise it
            // returns without any message.
            DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();
            //SQL Statement
            String sql = null;
            try {
                // A DDL without ";" fails here, and the error is written to the console before any
                // query runs.
                sql = prepareDataResultSQL(false);
            } catch (SQLException e1) {
                log.error(e1.toString(), e1);
                setStyledConsoleText(e1.toString(), true, RED_STYLE);
                return;
            }
            //Tabelle um die Daten zuerhalten
            JTable table;            
            try {
                //Nun wird der SQL-String dem Viewalyzer uebergeben!                
                creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));                 
                table = creator.getTable("tableDataResult");
                // An empty model is set first, so rows from an earlier query are not shown while
                // the new query runs. The name "dataResult" is what makes setTableColumnWidth
                // narrow the first column.
                DefaultTableModel m = new TableModel();
                table.setModel(m);
                table.setName("dataResult");
                
                // DataBaseServer receives the table itself along with the SQL and returns the
                // model to show.
                DefaultTableModel model = DataBaseServer.getDataResult(dbi, sql, table);
                table.setModel(model);

                setTableColumnWidth(table);
            } catch(SQLException e){
                log.warn(e.toString(), e);
                setStyledConsoleText("Error while loading data: " + e.toString(), true, RED_STYLE);
            } finally {
                // The finally block restores the normal cursor whether or not the query failed.
                creator.getFrame("mainFrame").setCursor(null);
            }
        } else {
            return;
        }
    }
    
    /**
     * Methode setzt im 'tpConsoleDdl' das Table "tableErrorLog"
     */
    protected void setErrorLogTable() {
        // Same steps as the data result: an empty model, then the model from the database, then
        // widths and sorting. No table name is set here.
        JTable eLogTable = creator.getTable("tableErrorLog");
        DefaultTableModel m = new TableModel();
        eLogTable.setModel(m);
         
        try {
            eLogTable.setModel(DataBaseServer.getErrorLogResult(eLogTable));
            setTableColumnWidth(eLogTable);
        } catch(SQLException e){
            log.warn(e.toString(), e);
            setStyledConsoleText("Error while loading data: " + e.toString(), true, RED_STYLE);
        }
    }
    
    /**
     * 
     * @param database
     */
    protected void setSynchronizeTooltipDataBase(String database){
        // The tooltip names the database that a click would synchronize.
        creator.getButton("btnSynchronize").setToolTipText("synchronize \""+database+"\" " +
                "database with default connection into viewalyzer database");
    }
    
    /**
     * Setzt alle Properties der ComboBox für die Limitierung des
     * "dataResult" Tables!
     */
    protected void setComboBoxLimit() {
        // Three Integer items and one String. prepareDataResultSQL adds a LIMIT only for Integer
        // values, so "unlimited" runs the DDL as typed.
        JComboBox box = creator.getComboBox("cbDataResultLimit");
        box.removeAllItems();
        
        box.addItem(100);
        box.addItem(500);
        box.addItem(1000);
        box.addItem("unlimited");
    }
    
    /**
     * Setzt alle Owner-Einträge der Datenbank in die ComboBox der Roles!
     * 
     * @param owners - ArrayList<OwnerInfo>
     * @param vi - ViewInfo
     */
    protected void setComboBoxRole(ArrayList<OwnerInfo> owners, ViewInfo vi) {
        // The placeholder sits at index 0 and stays selected unless an owner's id equals the owner
        // id of vi. A non-null vi must carry an owner.
        creator.getComboBox("cbRole").removeAllItems();
        creator.getComboBox("cbRole").addItem("please choose...");
        
        for(OwnerInfo owner : owners.toArray(new OwnerInfo[owners.size()])){
            creator.getComboBox("cbRole").addItem(owner);
            if(vi!= null && vi.getOwnerInfo().getId() == owner.getId()){
                creator.getComboBox("cbRole").setSelectedItem(owner);
            }
        }
    }
    
    /**
     * Setzt alle Schema-Einträge der Datenbank in die ComboBox der Schemata!
     * 
     * @param schematas - ArrayList<SchemaInfo>
     * @param si - SchemaInfo
     */
    protected void setComboBoxSchema(ArrayList<SchemaInfo> schematas, SchemaInfo si) {
        // Same as the role box: the placeholder sits at index 0, and the schema with the same id
        // as si is selected.
        creator.getComboBox("cbSchema").removeAllItems();
        creator.getComboBox("cbSchema").addItem("please choose...");
        
        for(SchemaInfo schema : schematas.toArray(new SchemaInfo[schematas.size()])){
            creator.getComboBox("cbSchema").addItem(schema);
            if(si != null && si.getId() == schema.getId()){  
                    creator.getComboBox("cbSchema").setSelectedItem(schema);
            }
        }
    }
    
    /**
     * Liesst die Connections aus der Viewalyzer Datenbank.
     * @throws SQLException
     */
    protected void setConnections() throws SQLException {
        // The exception is not rethrown. It is mapped to a user message where one exists and
        // written to the console.
        try {
            connInfoList = DataBaseServer.getConnections();
        } catch (SQLException e) {
            UserErrorMessage e2 = getUserErrorMessage(e);
            setConsoleText(e2, e, true);
        }             
    }
    
    /**
     * Registers the three styles on the given pane's document. getConsoleStyle looks them up on
     * the console pane's document, so this must run on that pane before console writes, or
     * getStyle finds no such style.
     */
    protected void setConsoleStyles(JTextPane tp){
        StyledDocument doc = tp.getStyledDocument();
        Style red = doc.addStyle(RED_STYLE, null);
        StyleConstants.setForeground(red, Color.RED);
        Style green = doc.addStyle(GREEN_STYLE, null);
        // RGB 15, 165, 5 is the green used for success lines such as the backup messages.
        StyleConstants.setForeground(green, new Color(15, 165, 5));
        Style black = doc.addStyle(BLACK_STYLE, null);
        StyleConstants.setForeground(black, Color.BLACK);
    }
    
    /**
     * Setzt die Enabled-Property für den Connect- und den Disconnect-
     * Button.
     * 
     * @param isEnabledConnect - boolean
     */
    protected void setEnabledBtnConnectDisconnect(boolean isEnabledConnect) {
        // Connect and disconnect are always in opposite states.
        creator.getButton("btnConnect").setEnabled(isEnabledConnect);
        creator.getButton("btnDisconnect").setEnabled(!isEnabledConnect);
    }
    
    protected void setEnabledMiView(){
        // The view menu entry is disabled only when a database is selected and it has zero
        // schemata. With no database selected, it stays enabled.
        if(dbTree.getDbiFromTree() != null
                && dbTree.getDbiFromTree().getSchemata().size() == 0){
            MainPopUpDataBaseTree.getInstance().setEnabledMiView(false);
            creator.getMenuItem("miView").setEnabled(false);
        } else {
            MainPopUpDataBaseTree.getInstance().setEnabledMiView(true);
            creator.getMenuItem("miView").setEnabled(true);
        }
    }
    
    /**
     * Setzt die Enabled-Property für den Recompile und den 
     * Save-Button.
     * 
     * @param setEnabledViewIcon - boolean
     * @param setEnabledRecompileIcon - boolean
     */
    protected void setEnabledBtnRecompileAndSave(boolean setEnabledViewIcon,
            boolean setEnabledRecompileIcon) {
        // Both flags are applied as given; readyForRecompileAndSave passes the same value for
        // both.
        creator.getButton("btnSaveView").setEnabled(setEnabledViewIcon);
        creator.getButton("btnRecompile").setEnabled(setEnabledRecompileIcon);
    }
    
    /**
     * Setzt die Elemente der Maske nach einer Selektion im Datenbank-Baum:
     *  - setCreateNewView(false)
     *  - schema- und roleComboBox vom Datenbank-Baum bei Selektion 
     *  - Buttons (Recompile, Save, Synchronize, Connect, Disconnect) 
     *  - Menu-Items im Datenbank-Baum
     *  - View-DDL, Grants und Daten-Table
     * 
     * @param dInfo
     * @param currInfo
     * @param cbRole
     * @param cbSchema
     * @param setEnabledViewIcon
     * @param setEnabledSynchronizeIcon
     * @param setEnabledRecompileIcon
     * @param setEnabledConnectDisconnect
     */
    protected void setFromDataBaseTree(DataBaseInfo dInfo, ViewInfo currInfo, ViewInfo cbRole,
            SchemaInfo cbSchema, boolean setEnabledViewIcon, boolean setEnabledSynchronizeIcon, 
            boolean setEnabledRecompileIcon, boolean setEnabledConnectDisconnect){
        // currInfo is stored before setEnabledButtonsCbView and setTextPaneViewDdl, because both
        // read currentViewInfo. The DDL pane is cleared first, so it stays empty when no view is
        // selected.
        setCreateNewView(false);
        setCurrentInfo(currInfo);
        setEnabledButtonsCbView(dInfo);
        setComboBoxRole(dInfo.getOwners(), cbRole);
        setComboBoxSchema(dInfo.getSchemata(), cbSchema);
        
        //Menu-Items aktivieren
        setEnabledMiSchema(true);
        setEnabledMiView();
        setEnabledMiEditDataBase(true);        
        setEnabledMiConnect(true);
        
        MainFrame.getTextPaneViewDdl().setText(null);
        setTextPaneViewDdl();

        // Tab 0 (console) is selected, tab 2 (recompile result) is disabled, tab 3 follows the
        // grants, and tab 5 follows the connection state below.
        creator.getTabbedPane("tpConsoleDdl").setEnabledAt(2, false);
        creator.getTabbedPane("tpConsoleDdl").setSelectedIndex(0);
        
        setGrantsActive(currInfo);
        
        // True means connected: connect is disabled, disconnect is enabled, and synchronize, save
        // and recompile follow the flags. False switches all of them off and enables connect.
        if(setEnabledConnectDisconnect){
            //Deactivate the connect button and activate the disconnect button
            setEnabledBtnConnectDisconnect(false);

            creator.getButton("btnSynchronize").setEnabled(setEnabledSynchronizeIcon);
            setEnabledBtnRecompileAndSave(setEnabledViewIcon, setEnabledRecompileIcon);
            
            creator.getTabbedPane("tpConsoleDdl").setEnabledAt(5, true);
        } else {
            
            setEnabledBtnConnectDisconnect(true);
            creator.getButton("btnSynchronize").setEnabled(false);
            setEnabledBtnRecompileAndSave(false, false);
            
            creator.getTabbedPane("tpConsoleDdl").setEnabledAt(5, false);
        }
        
        //Daten-Table zurücksetzen
        JTable table = creator.getTable("tableDataResult");
        // Resets the data table to an empty model and names it "dataResult", which
        // setTableColumnWidth checks later.
        DefaultTableModel model = new TableModel();
        table.setName("dataResult");
        table.setModel(model);
    }
        
    /**
     * Tooltips are set first, so they remain even when an icon fails. Each button has its own try
     * block, so a failing resource only turns that one button into a text label. The setEnabled
     * call inside a failed block is skipped, leaving that button as the form created it.
     */
    protected void setIcons(){    
        
        JButton btnConnect = creator.getButton("btnConnect");
        btnConnect.setToolTipText("connect with default database");        

        JButton btnDisconnect = creator.getButton("btnDisconnect");
        btnDisconnect.setToolTipText("disconnect with default database");        

        JButton btnSynchronize = creator.getButton("btnSynchronize");
        btnSynchronize.setToolTipText("synchronize database with default connection into viewalyzer database");
        
        JButton btnSearchView = creator.getButton("btnSearchView");
        btnSearchView.setToolTipText("search view");       
        
        JButton btnSaveView = creator.getButton("btnSaveView");
        btnSaveView.setToolTipText("save view to viewalyzer database");       
        
        JButton btnRecompile = creator.getButton("btnRecompile");
        btnRecompile.setToolTipText("recompile view and their dependencies");       
        
        JButton btnDataResult = creator.getButton("btnDataResult");
        btnDataResult.setToolTipText("show data");
        
        JButton btnExecuteSQL = creator.getButton("btnExecuteSQL");
        btnExecuteSQL.setToolTipText("execute sql statement (F9)");
                
        JButton btnErrorLog = creator.getButton("btnErrorLog");
        btnErrorLog.setToolTipText("refresh error log table");
        
        JButton btnSaveDdl = creator.getButton("btnSaveDdl");
        btnSaveDdl.setToolTipText("save DDL");
        
        JButton btnClearConsole = creator.getButton("btnClearConsole");
        btnClearConsole.setToolTipText("clear console");
        
        //CONNECT-BUTTON
        try {
            URL connectIcon = resHandler.getResource(CONNECT_DEFAULT_ICON);
            URL connectIconRollover = resHandler.getResource(CONNECT_DEFAULT_ICON_ROLLOVER);    
            btnConnect.setIcon(new ImageIcon(connectIcon));
            btnConnect.setRolloverIcon(new ImageIcon(connectIconRollover));
            // Connect and disconnect start disabled; setFromDataBaseTree enables one of them once
            // a database is selected.
            btnConnect.setEnabled(false);
        } catch (Exception e) {
        	btnConnect.setText("connect");
        }
        
        //DISCONNECT-BUTTON
        try {
            URL disconnectIcon = resHandler.getResource(DISCONNECT_DEFAULT_ICON);
            URL disconnectIconRollover = resHandler.getResource(DISCONNECT_DEFAULT_ICON_ROLLOVER);
            btnDisconnect.setIcon(new ImageIcon(disconnectIcon));
            btnDisconnect.setRolloverIcon(new ImageIcon(disconnectIconRollover));
            btnDisconnect.setEnabled(false);
        } catch (Exception e) {
        	btnDisconnect.setText("disconnect");
        }
        
        //SEARCHBUTTON
        try {
            URL searchIcon = resHandler.getResource(SEARCH_ICON);
            btnSearchView.setIcon(new ImageIcon(searchIcon));
            btnSearchView.setEnabled(true);
        } catch (Exception e) {
        	btnSearchView.setText("search view");
        }
        
        //SAVEVIEWBUTTON
        try {
            URL viewIcon = resHandler.getResource(SAVE_VIEW_ICON);
            URL viewIconRollover = resHandler.getResource(SAVE_VIEW_ICON_ROLLOVER);
            btnSaveView.setIcon(new ImageIcon(viewIcon));
            btnSaveView.setRolloverIcon(new ImageIcon(viewIconRollover));
            btnSaveView.setText("");
            btnSaveView.setEnabled(false);
        } catch (Exception e) {
        	btnSaveView.setText("save view");
        }
        
        //RECOMPILEBUTTON
        try {
            URL recompileIcon = resHandler.getResource(RECOMPILE_ICON);
            URL recompileIconRollover = resHandler.getResource(RECOMPILE_ICON_ROLLOVER);
            btnRecompile.setIcon(new ImageIcon(recompileIcon));
            btnRecompile.setRolloverIcon(new ImageIcon(recompileIconRollover));
            btnRecompile.setText("");
            btnRecompile.setEnabled(false);
        } catch (Exception e) {
        	btnRecompile.setText("recompile");
        }
        
        //SYNCHRONIZE BUTTON
        try {
            URL synchronizeIcon = resHandler.getResource(SYNCHRONIZE_ICON);
            URL synchronizeIconRollover = resHandler.getResource(SYNCHRONIZE_ICON_ROLLOVER);
            btnSynchronize.setIcon(new ImageIcon(synchronizeIcon));
            btnSynchronize.setRolloverIcon(new ImageIcon(synchronizeIconRollover));            
            btnSynchronize.setText("");
            btnSynchronize.setEnabled(false);
        } catch (Exception e) {
        	btnSynchronize.setText("sync");
        }    
        
        //DATA BUTTON
        try {
            URL dataResult = resHandler.getResource(DATA_ICON);
            URL dataResultRollover = resHandler.getResource(DATA_ICON_ROLLOVER);    
            btnDataResult.setIcon(new ImageIcon(dataResult));
            btnDataResult.setRolloverIcon(new ImageIcon(dataResultRollover));
            btnDataResult.setText("");
            btnDataResult.setEnabled(true);
        } catch (Exception e) {
            btnDataResult.setText("execute");
        }
        
        //REFRESH BUTTON
        try {
            URL errorLog = resHandler.getResource(ERROR_LOG_ICON);
            URL errorLogRollover = resHandler.getResource(ERROR_LOG_ICON_ROLLOVER);
            btnErrorLog.setIcon(new ImageIcon(errorLog));
            btnErrorLog.setRolloverIcon(new ImageIcon(errorLogRollover));
            btnErrorLog.setText("");
            btnErrorLog.setEnabled(true);
        } catch (Exception e) {
            btnErrorLog.setText("refresh");
        }
        
        //Save DDL
        try {
            // The save DDL button reuses the save view icons.
            URL viewIcon = resHandler.getResource(SAVE_VIEW_ICON);
            URL viewIconRollover = resHandler.getResource(SAVE_VIEW_ICON_ROLLOVER);
            btnSaveDdl.setIcon(new ImageIcon(viewIcon));
            btnSaveDdl.setRolloverIcon(new ImageIcon(viewIconRollover));
            btnSaveDdl.setText("");
        } catch (Exception e) {
            btnSaveDdl.setText("saveDDL");
        }
        
        //Clear Console
        try {
            URL clearIcon = resHandler.getResource(CONSOLE_CLEAR_ICON);
            URL clearIconRollover = resHandler.getResource(CONSOLE_CLEAR_ICON_ROLLOVER);
            btnClearConsole.setIcon(new ImageIcon(clearIcon));
            btnClearConsole.setRolloverIcon(new ImageIcon(clearIconRollover));
            btnClearConsole.setText("");
        } catch (Exception e) {
            btnClearConsole.setText("clear");
        }
        
      //Execute SQL
        try {
            URL executeIcon = resHandler.getResource(EXECUTE_SQL_ICON);
            URL executeIconRollover = resHandler.getResource(EXECUTE_SQL_ICON_ROLLOVER);
            btnExecuteSQL.setIcon(new ImageIcon(executeIcon));
            btnExecuteSQL.setRolloverIcon(new ImageIcon(executeIconRollover));
            btnExecuteSQL.setText("");
        } catch (Exception e) {
            btnExecuteSQL.setText(">>");
        }
    }
    
    /**
     * Setzt den Text des Labels "lblViewDependencies".
     * 
     * @param text
     */
    protected void setLabelViewDependenciesText(String text){
        creator.getLabel("lblViewDependencies").setText(text);
    }
    
    /**
     * Wird gebraucht um einheitliche Fehlernachrichten abzurufen
     * 
     * @throws SQLException
     */
    protected void setListUserErrorMessages() throws SQLException {
    	// The exception is logged and then rethrown, so initMainFrame stops when the messages
    	// cannot be loaded.
    	try {
    		userErrorMessages = DataBaseServer.getUserErrorMessageList();
    	} catch (SQLException e) {
            log.error(e.toString(), e);
            throw e;
    	}
    }
    
    protected void setVisibleTreeViewDependencies(boolean enabled){
      // The dependency tree and the dependency label are never visible at the same time.
      creator.getTree("treeViewDependencies").setVisible(enabled);
      creator.getLabel("lblViewDependencies").setVisible(!enabled);   
    }
    
    /**
     * Synchronisiert die Datenbank in die Viewalyzer-Datenbank.
     * 
     * @throws SQLException
     */
    protected void synchronize(DataBaseInfo dbi) throws SQLException {
        // The console confirmation is written only when actBtnSynchronize returns without an
        // exception.
        DataBaseServer.actBtnSynchronize(dbi);
        setStyledConsoleText("Synchronization done", true, BLACK_STYLE);
    }

    /**
     * Writes one file per connection listed in getConnectsTo. Before each write, the view's
     * dependent views are reloaded through that connection, so each file holds the dependencies
     * seen there. The same view object is changed on each pass and ends up with those of the last
     * connection. When the reload fails, the earlier dependent views are kept and the file is
     * still written.
     */
    private void backupView(DataBaseInfo dbi, ViewInfo view){
        getInstance().setStyledConsoleText("--------------------------------------------------------------------------------------------------------", true, BLACK_STYLE);
        for(ConnectionInfo conn : dbi.getConnectsTo()){                              
            //Erstellt einen Filepointer, damit werden nachher Objekt-Dateien geschrieben
            String backupFilePath = getBackupFilePath(dbi, conn, view);
            
            //ruft alle dem view unterstehenden Dependent Views erneut ab
            try {
                ViewInfo tempView = DataBaseServer.getDependentView(dbi, conn,
                        view.getSchemaInfo().getName(), view);
                view.setDependentViews(tempView.getDependentViews());
            } catch (SQLException e1) {
                log.error(e1.toString(), e1);
                setStyledConsoleText("Can not load dependent views: \n" + e1.toString(), 
                        true, RED_STYLE);
                e1.printStackTrace();
            }
            
            // createNewFile does nothing for an existing file, and FileOutputStream then truncates
            // it, so an older backup is overwritten.
            File newFile = new File(backupFilePath);
            try {            
                //Wird immer wieder erstellt!
                newFile.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(newFile);
                        ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(view);
                }
                getInstance().setStyledConsoleText("Backup for view \""+view.getName()+"\" with " +
                        "connection \""+conn.getAlias()+"\" was successfully built", true, GREEN_STYLE);                
            } catch(IOException e){
                getInstance().setStyledConsoleText("Error while writing backup " +
                        "file for view \""+view.getName()+"\"", true, RED_STYLE);
                log.error(e.toString(), e);
                // A write error only skips this connection; the other connections still get their
                // files.
                continue;
            }
        }
    }
    
    /**
     * Any name other than red or green, null excepted, falls back to the black style.
     */
    private Style getConsoleStyle(String style){
        JTextPane tp = MainFrame.getTextPaneConsole();
        StyledDocument doc = tp.getStyledDocument();
        
        if(style.equals(RED_STYLE)){
            return doc.getStyle(RED_STYLE);
        } else if(style.equals(GREEN_STYLE)){
            return doc.getStyle(GREEN_STYLE);
        } else {
            return doc.getStyle(BLACK_STYLE);
        }
    }
    
    /**
     * Index 0 is the placeholder, so a schema must really be chosen and the DDL pane must not be
     * blank.
     */
    private boolean isReadyForDataResult(){
        if(creator.getComboBox("cbSchema").getSelectedIndex() > 0 &&
                MainFrame.getTextPaneViewDdl().getText().trim().length() > 0) return true;
        else
            return false;
    }
    
    /**
     * Initialisiert das SQL-Query, in abhängigkeit des ComboBoxWertes!
     * 
     * @param isValidateView - boolean
     * @return - String
     * @throws SQLException 
     */
    private String prepareDataResultSQL(boolean isValidateView) throws SQLException{
        // Only the text before the first ";" is kept and wrapped. "SELECT a FROM t;" with limit
        // 500 becomes "SELECT * FROM (SELECT a FROM t) AS viewalyzer_table ORDER BY 1 LIMIT 500;
        // ". With isValidateView the limit is 2. "unlimited" leaves the trimmed DDL unchanged,
        // semicolon included.
        String sql = MainFrame.getTextPaneViewDdl().getText().trim();
        
        if(sql.indexOf(";") > 0){
            Object obj = null;
            if(!isValidateView){
                obj = creator.getComboBox("cbDataResultLimit").getSelectedItem();
            }else{
                obj = 2;
            }
        
            if(obj instanceof Integer){
                sql = sql.substring(0, sql.indexOf(";"));
                
                sql ="SELECT * FROM (" + sql + ") AS viewalyzer_table ORDER BY 1 " +
                             "LIMIT "+obj+"; ";
                } 
        } else if(sql.indexOf(";") == -1){
            // A DDL without any ";" is rejected before a query is built.
            throw new SQLException("A \";\" is missing in the given DDL");
        }
        return sql;
    }
    
    private void saveSelectedDependencyViews(DataBaseInfo dbi, ArrayList<String> schemaName,
                ArrayList<ViewInfo> viewList){
        // Schemas missing from the database are created first. Then, for each new view, an owner
        // is created from its owner name and added to the database's owner list only if that name
        // is new, and the owner list is saved. The view gets that owner and a schema id from
        // getCreatedSchemaId, which draws a new sequence value on each call, and is then stored.
        // Any SQLException stops the remaining steps and is written to the console; steps already
        // done are not undone here.
        HashMap<String,Integer> schemaMap = new HashMap<String,Integer>();
        try {
            for(String schema : schemaName.toArray(new String[schemaName.size()])){
                schemaMap.put(schema, getCreatedSchemaId(dbi, schema));
            }
            for(ViewInfo view : viewList.toArray(new ViewInfo[viewList.size()])){
                OwnerInfo owner = getCreatedOwner(view.getOwnerInfo().getName());
                addNewOwnerTo(dbi, owner);
                DataBaseServer.actBtnEditDbOwners(dbi);
                
                // The selected view objects themselves are changed: they keep the new owner and
                // schema id after this method returns.
                view.setOwnerInfo(owner);
                view.getSchemaInfo().setId(getCreatedSchemaId(dbi, view.getSchemaInfo().getName()));
                DataBaseServer.actBtnCreateView(view, false);
            }
            // The tree is reloaded and the previously selected node is selected again by its id;
            // that node must hold a ViewInfo.
            DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)MainDataBaseTree.getInstance()
            	.getTree().getLastSelectedPathComponent();
            ViewInfo view = (ViewInfo)dmt.getUserObject();
            MainDataBaseTree.getInstance().initTreeDatabase();
            MainDataBaseTree.getInstance().setViewPath(view.getId());
            return;
        } catch (SQLException e) {
            UserErrorMessage uem = getUserErrorMessage(e);  
            setConsoleText(uem, e, true);
            log.error(e.toString(), e);
        }
    }
    
    private void setCurrentInfo(ViewInfo vi){
        currentViewInfo = vi;
    }
    
    /**
     * Gibt es Grants für die View, so werden diese
     * angezeigt!
     * 
     * @param view
     */
    private void setGrantsActive(ViewInfo view){
        // The grants tab (index 3) is enabled only for a view whose grants text is not empty.
        if(view != null && !view.getGrants().equals("")) {
            MainFrame.getTextPaneGrants().setText(view.getGrants());
            MainFrame.getTextPaneGrants().setCaretPosition(0);
            creator.getTabbedPane("tpConsoleDdl").setEnabledAt(3, true);
        } else {
            creator.getTabbedPane("tpConsoleDdl").setEnabledAt(3, false);
        }
    }
    
    /**
     * Setzt die richtige Einstellung für die Spaltenbreitenanzeige.
     * 
     * @param table - JTable
     */
    private void setTableColumnWidth(JTable table){        
        // The model is wrapped in a TableSorter, and the sorter gets the table header.
        TableSorter sorter = new TableSorter(table.getModel());
        table.setModel(sorter);
        
        sorter.setTableHeader(table.getTableHeader());
        
        int columnCount = table.getColumnCount();
        // Turning auto-resize off lets columns keep their preferred widths, so wide results scroll
        // horizontally instead of being squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i=0; i<columnCount; i++){
            TableColumn col =table.getColumnModel().getColumn(i);
            col.setCellRenderer(new DataResultCellRenderer());
            // Only the first column of the "dataResult" table is narrowed to 35 pixels; every
            // column gets the DataResultCellRenderer.
            if(i == 0 && table.getName() != null
                    && table.getName().equals("dataResult")){
            	table.getColumnModel().getColumn(i).setPreferredWidth(35);
            }
        }
    }
    
    /**
     * Setzt die View-DDL in den MainFrame!
     */
    private void setTextPaneViewDdl() {
        JTextPaneHScroll tp = MainFrame.getTextPaneViewDdl();
        // With no current view the pane text is left as it is. Undo history is dropped, so undo
        // cannot bring back the DDL of a view shown earlier.
        if(currentViewInfo != null) tp.setText(currentViewInfo.getDdl());
        MainFrame.getUndoManager().discardAllEdits();
    }
    
    /**
     * Setzt die Benutzbarkeit der Dropdown-Elemente des Views!
     * 
     * @param dbi - DataBaseInfo
     */
    private void setEnabledButtonsCbView(DataBaseInfo dbi) {
        // Schema box, name field and search are enabled only when the database has at least one
        // schema and no current view exists. With a current view, its name is shown and recompile
        // is enabled when schemas exist, but those three inputs are locked.
        boolean e = true;
        if(dbi == null || dbi.getSchemata().size() == 0) e = false;
        
        creator.getTextField("tfView").setText("");
        
        if(currentViewInfo != null){
            creator.getTextField("tfView").setText(currentViewInfo.getName());
            creator.getButton("btnRecompile").setEnabled(e);
            e = false;
        }
        
        creator.getComboBox("cbSchema").setEnabled(e);
        creator.getTextField("tfView").setEnabled(e);
        creator.getButton("btnSearchView").setEnabled(e);
    }

    private void setEnabledMiSchema(boolean enabled){
        // The pop-up menu of the database tree and the menu bar entry are kept in the same state.
        MainPopUpDataBaseTree.getInstance().setEnabledMiNewSchema(enabled);
        creator.getMenuItem("miNewSchema").setEnabled(enabled);
    }
    
    private void setEnabledMiEditDataBase(boolean enabled){
        // As with the schema entry, the pop-up and the menu bar change together.
        MainPopUpDataBaseTree.getInstance().setEnabledMiEditDatabase(enabled);
        creator.getMenuItem("miEditDataBase").setEnabled(enabled);
    }
    
    /**
     * Diese Methode aktiviert das Menu-Item "miConnect".
     * 
     * @param enabled - boolean
     */
    private void setEnabledMiConnect(boolean enabled){
        creator.getMenuItem("miConnect").setEnabled(enabled);
    }
    
	/**
	 * @return the dbTree
	 */
	protected MainDataBaseTree getDbTree() {
		// Null until initMainFrame has run.
		return dbTree;
	}
	
	protected MainViewTree getViewTree(){
	    // Null until initMainFrame has run.
	    return viewTree;
	}
    
}
