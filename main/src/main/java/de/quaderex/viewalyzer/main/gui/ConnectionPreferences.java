/*
 * Dialog that shows one checkbox per connection of a DataBaseInfo and, depending on the action
 * type, only stores the chosen connections, recompiles, or executes SQL against them. Checkbox
 * index i stands for the i-th entry of dbInfo.getConnections(); setConnections creates the boxes,
 * setSelectedConnectTo ticks them and getSelectedConnectTo reads them back, so all three rely on
 * that order. OK replaces connectsTo in memory only, while Save also writes an active flag for
 * each connection through DataBaseServer. The three-argument constructor can skip showing the
 * dialog and act as if OK were pressed.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.viewalyzer.main.logic.DataBaseConnector;
import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.NoSelectedConnectionException;
import de.quaderex.viewalyzer.main.model.UserErrorMessage;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * GUI class for database connections. 
 */
public class ConnectionPreferences {

	private static final Logger log = Logger.getLogger(ConnectionPreferences.class);
	private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/connect.jfd";

	public static final int CONNECTION_PREFERENCES = 0;
	public static final int RECOMPILE = 1;
	public static final int SQL_STATEMENT = 2;
	
	private FormCreator creator = null;

	private JDialog dialog;
	private String dialogName;
	private DataBaseInfo dbInfo;
	/**
	 * Filled in setConnections in the order of dbInfo.getConnections(); the other methods index it
	 * with the same counter.
	 */
	private JCheckBox[] chkBoxes;
	/**
	 * 0 shows the dialog; any other value, read from settings.ini by the three-argument
	 * constructor, runs actBtnOk without showing it.
	 */
	private int hideDialog = 0;
	/**
	 * Assigned only in the three-argument constructor, which alone can set RECOMPILE or
	 * SQL_STATEMENT, the action types whose branches use it.
	 */
	private MainFrame mainFrame;
	private MainFrameManager mainManager;
	private int actionType = CONNECTION_PREFERENCES;

	/**
	 * Constructor for a dialog of type CONNECTION_PREFERENCES.
	 */
	public ConnectionPreferences(String dialogName, DataBaseInfo dbi){
		init(dialogName, dbi);
		initComponents();
		dialog.setVisible(true);
	}
	
	/**
	 * Constructor with defined <b>type</b> of a dialog. Type can be CONNECTION_PREFERENCES, RECOMPILE or SQL_STATEMENT.
	 */
	public ConnectionPreferences(String dialogName, DataBaseInfo dbi, int actionType){
		init(dialogName, dbi);
		this.actionType = actionType;
		mainFrame = MainFrame.getInstance();
		setHideDialog();
		initComponents();
		
		// The checkbox is shown only for this constructor; when ticked, updateSettings writes 1 to
		// settings.ini so later dialogs of this kind are skipped.
		creator.getCheckBox("cbConnect").setVisible(true);
		
		if(hideDialog == 0){
			dialog.setVisible(true);
		}else{
			// Skipped dialog: acts on the boxes setSelectedConnectTo already ticked from the
			// current connectsTo.
			actBtnOk();
			dialog.setVisible(false);
		}
	}
	
	
	/**
	 * Action listener for OK button.
	 */
	public void actBtnOk(){

		ArrayList<ConnectionInfo> newConnectTo = getSelectedConnectTo();
		// Replaces connectsTo in memory only; unlike actBtnSave, nothing is written through
		// DataBaseServer.
		dbInfo.setConnectsTo(newConnectTo);

		if(actionType == RECOMPILE){
			// The dialog is hidden and the wait bar activated before recompile runs; the dialog is
			// disposed only after it returns.
			dialog.setVisible(false);
			mainFrame.getDisabledGlassPaneBar().activate("Please Wait...");
			recompile();
			dialog.dispose();
		}else if(actionType == SQL_STATEMENT){
			dialog.setVisible(false);
			executeSQL();
			dialog.dispose();
		}else{ // CONNECTION PREFERENCES
			dialog.dispose();
		}
	}
	
	/**
	 * Action listener for <b>Save</b> button.
	 */
	public void actBtnSave(){

		ArrayList<ConnectionInfo> newConnectTo = getSelectedConnectTo();
		dbInfo.setConnectsTo(newConnectTo);

		// store the active flag of every connection
		ConnectionInfo[] cons = dbInfo.getConnections().toArray(new ConnectionInfo[dbInfo.getConnections().size()]);
		// Each connection gets active flag 1 if its id is in the new connectsTo, else 0; with ids
		// 1, 2, 3 and only 2 ticked the writes are 0, 1, 0.
		for(ConnectionInfo conn : cons){
			
			boolean found = false;
			
			ConnectionInfo[] consActive = dbInfo.getConnectsTo().toArray(new ConnectionInfo[dbInfo.getConnectsTo().size()]);
			for(ConnectionInfo conActive : consActive){
				if(conActive.getId() == conn.getId()){
					found = true;
					break;
				}
			}
			
			try {
				if(found){
					DataBaseServer.updateActiveConnection(dbInfo, conn, (byte)1);
				}else{
					DataBaseServer.updateActiveConnection(dbInfo, conn, (byte)0);
				}
			} catch (SQLException e) {
				// A failed update shows an error dialog and the loop goes on with the next
				// connection.
				new MessageDialog(MessageDialog.ERROR_MESSAGE,"Error", "Error while update connection", e, dialog);
			}
		}

		if(actionType == RECOMPILE){
			mainFrame.getDisabledGlassPaneBar().activate("Please Wait...");
			dialog.setVisible(false);
			recompile();
			dialog.dispose();
		}else if(actionType == SQL_STATEMENT){
			dialog.setVisible(false);
			executeSQL();
			dialog.dispose();
		}else{ // CONNECTION PREFERENCES
			dialog.dispose();
		}
	}
	
	
	/**
	 * Executes the SQL statement on the selected connections
	 */
	private void executeSQL(){
		
		// Saves the cbConnect choice before execution, so it is kept even if the statement fails.
		updateSettings();
		
		MainFrame.getTextPaneExecuteSQL().getText();
		MainFrame.getInstance().getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Acts on the DataBaseInfo selected in the tree, not on the dbInfo given to this dialog.
		DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();

		// check connections
		try{
			// A NoSelectedConnectionException here stops before DataBaseServer.executeSQL runs.
			dbi.checkSelectedConnections();
			DataBaseServer.executeSQL(dbi);

			// refresh tree
			char f5 = 'F';
			// A synthetic F5 key press reuses the tree's key listener to refresh it; afterwards
			// the same entry is selected again.
			KeyEvent ke = new KeyEvent(MainDataBaseTree.getInstance().getTree(),
					KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_F5, KeyEvent.VK_F5, f5);
			mainFrame.keyPressedListenerTreeDataBase(ke);
			MainDataBaseTree.getInstance().setSelectedTreeDataBaseInfo(dbi);
		}
		catch (NoSelectedConnectionException e) {
			log.warn(e.toString(),e);
			mainManager.setStyledConsoleText(e.toString(), true, "red");
			MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
		}
		catch (SQLException e) {
			
			log.error(e.toString(), e);
			mainManager.setStyledConsoleText("Error while executing SQL statement: "+e.toString(), true, "red");
		}finally{

			// Resets the wait cursor on every path, including the caught errors.
			MainFrame.getInstance().getFrame().setCursor(null);
		}
	}

	/**
	 * Initialize the properties for dialog 
	 */
	private void init(String dialogName, DataBaseInfo dbi){

		// Reset so that the two-argument constructor always shows its dialog.
		hideDialog = 0;
		this.dialogName = dialogName;
		dbInfo = dbi;
		mainManager = MainFrameManager.getInstance();
	}

	/**
	 * Initialize the GUI 
	 */
	private void initComponents() {

		try{
			creator = JFDHandler.getFormCreator(jfdURL);
			creator.setTarget(this);
			dialog = creator.createDialog(MainFrame.getInstance().getFrame());
			dialog.setTitle(dialogName);
			dialog.setSize(420, 300);				

			// build connections							
			setConnections();
			// Must follow setConnections, which creates the chkBoxes this method ticks.
			setSelectedConnectTo();
		}catch(Exception e){
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n"+e.toString(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Occupies an array list with a database connection.
	 * @return
	 */
	private ArrayList<ConnectionInfo> getSelectedConnectTo(){

		ArrayList<ConnectionInfo> connectTo = new ArrayList<ConnectionInfo>();
		// Counter i walks chkBoxes in step with the connections, so getConnections() must return
		// the same order and size as when setConnections ran; a hidden box still counts if it was
		// ticked.
		int i = 0;
		ConnectionInfo[] cons = dbInfo.getConnections().toArray(new ConnectionInfo[dbInfo.getConnections().size()]);
		for(ConnectionInfo ci : cons){
			if(chkBoxes[i].isSelected()){
				connectTo.add(ci);
			}
			i++;
		}

		return connectTo;
	}

	/**
	 * recompile method
	 */
	private void recompile(){

		updateSettings();

		try{
			MainFrame.getInstance().getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));

			DataBaseInfo dbi = MainDataBaseTree.getInstance().getDbiFromTree();

			// check connections
			dbi.checkSelectedConnections();
			
			// Anything it throws lands in one of the catch blocks below, and recompile is then
			// skipped.
			mainManager.isViewDDLOK();
			
			// recompile
			mainManager.recompile();

		}catch (NoSelectedConnectionException e) {

			log.warn(e.toString(),e);
			mainManager.setStyledConsoleText(e.toString(), true, "red");
			MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
			
		}catch (SQLException e) {

			log.error(e.toString(), e);

			// The SQLException is turned into a user message for the console, framed by an error
			// line and an abort line.
			UserErrorMessage e2 = MainFrameManager.getInstance().getUserErrorMessage(e);

			mainManager.setStyledConsoleText("Error while recompiling:", true, "red");				 
			mainManager.setConsoleText(e2, e, false);
			mainManager.setStyledConsoleText("The recompile was aborted", true, "red");

			MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
		}
		catch(CVFValidationException e){

			log.error(e.toString(), e);
			mainManager.setStyledConsoleText("CVFValidationException: "+e.getMessage(), true, "red");
			MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();

		}catch(Exception e){

			log.error(e.toString(), e);
			mainManager.setStyledConsoleText("An error occured: "+e.getMessage(), true, "red");
			MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
		}
		finally{

			MainFrame.getInstance().getFrame().setCursor(null);
		}
	}

	/**
	 * Initialize a connections list. 
	 */
	private void setConnections(){

		int i = 0;

		JPanel pnl = creator.getPanel("pnlConnections");
		pnl.removeAll();
		((GridBagLayout)pnl.getLayout()).columnWidths = new int[3];
		((GridBagLayout)pnl.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};

		// One extra row beyond the connections gets weight 1.0E-4 and takes the spare height; with
		// 3 connections, rows 0 to 2 hold checkboxes and row 3 stays empty.
		double[] rowWeights = new double[dbInfo.getConnections().size()+1];
		rowWeights[dbInfo.getConnections().size()] = 1.0E-4;
		int[] rowHeights = new int[dbInfo.getConnections().size()+1];

		((GridBagLayout)pnl.getLayout()).rowWeights = rowWeights;
		((GridBagLayout)pnl.getLayout()).rowHeights = rowHeights;

		// add connections
		chkBoxes = new JCheckBox[dbInfo.getConnections().size()];

		ConnectionInfo[] cons = dbInfo.getConnections().toArray(new ConnectionInfo[dbInfo.getConnections().size()]);
		for(ConnectionInfo conn : cons){

			chkBoxes[i] = new JCheckBox(conn.getAlias());

			pnl.add(chkBoxes[i], new GridBagConstraints(0, i, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));

			if(i < dbInfo.getConnections().size()){
				// add separator
				JSeparator separator1 = new JSeparator();
				JSeparator separator2 = new JSeparator();

				pnl.add(separator1, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0,
						GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
				pnl.add(separator2, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0,
						GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
			}

			// can not switch the internal connection
			if(conn.getId() == DataBaseConnector.getViewalyzerConnectionInfo().getId()){
				// The program's own connection keeps its checkbox and index but is hidden, so the
				// user cannot change it.
				chkBoxes[i].setVisible(false);
			}

			i++;
		}
	}
	
	/**
	 * Reads from settings.ini whether the dialog is skipped
	 */
	private void setHideDialog(){
		
		HashMap<String,String> props = MainFrame.getPropManager().getPropertiesMap("settings.ini");
		// Integer.parseInt throws NumberFormatException if the key is absent or not a number, and
		// that escapes the constructor.
		hideDialog = Integer.parseInt(props.get("isAlwaysShowConnectDialog"));		
	}
	
	/**
	 * Set the checkBoxes, it is connected
	 */
	private void setSelectedConnectTo(){
		
		int i = 0;
		ConnectionInfo[] cis =  dbInfo.getConnections().toArray(new ConnectionInfo[dbInfo.getConnections().size()]);
		for(ConnectionInfo coi : cis){
			
			ConnectionInfo[] connectsTo =  dbInfo.getConnectsTo().toArray(new ConnectionInfo[dbInfo.getConnectsTo().size()]);
			for(ConnectionInfo ci : connectsTo){
				if(coi.getId() == ci.getId()){
					// Box i is ticked when connection i's id appears in connectsTo; repeated ids
					// tick it again with no further effect.
					chkBoxes[i].setSelected(true);
				}
			}
			i++;
		}
	}
	
	/**
	 * update settings file
	 */
	private void updateSettings(){
		
		JCheckBox cbConnect = creator.getCheckBox("cbConnect");
		// Only a ticked box writes, and only the value 1; an unticked box leaves settings.ini
		// unchanged.
		if(cbConnect.isSelected()){
			HashMap<String,String> props = new HashMap<String,String>();
			props.put("isAlwaysShowConnectDialog", "1");
			MainFrame.getPropManager().updateProperties("settings.ini", props);
		}
	}
}
