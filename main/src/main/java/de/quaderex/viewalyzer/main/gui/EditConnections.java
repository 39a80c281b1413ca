/*
 * Shows a dialog, built from a JFormDesigner form, that lists the stored connections and lets the
 * user edit or remove the selected one. The constructor loads the form, registers this object as
 * the target of its event handlers, caches the text fields, fills the list and only then shows the
 * dialog. Selecting a list entry copies its values into the fields and enables them. Saving
 * validates one group of form fields against an XML rule file, then writes the connection either
 * to viewalyzer.ini (id 0) or through DataBaseServer, and reloads both the main frame's list and
 * this dialog's list.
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

import java.awt.event.FocusEvent;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

import org.apache.log4j.Logger;

public class EditConnections {
	
	private static final Logger log = Logger.getLogger(EditConnections.class);
	
	/**
	 * Classpath location of the form definition that initComponents loads through JFDHandler.
	 */
	private static final String  jfdURL       = "de/quaderex/viewalyzer/main/data/jfd/editConnections.jfd";
	                                          
	private FormCreator creator               = null;
	private JDialog     dialog                = null;
	private ArrayList<ConnectionInfo> connections = null;
	
	/**
	 * Reassigned on every setConnections call, and its model is always a DefaultListModel, which
	 * setSelectedConnection relies on when it casts.
	 */
	private JList       connectionList        = null;
	private JTextField  hostField             = null;
	private JTextField  portField             = null;
	private JTextField  userField             = null;
	private JTextField  passwordField         = null;
	private JTextField  dbNameField           = null;
	private JTextField  aliasField            = null;
	/**
	 * Alias as it was when the current entry was loaded into the fields; updateConnection compares
	 * it with the edited alias to detect a rename.
	 */
	private String      originalAlias         = "";
	


	public EditConnections() {
		// Any failure while building the form is logged and shown to the user, and the object then
		// has no usable dialog.
		try {			
			initComponents();
		} catch (Exception e) {
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	
	/**
	 * Closes without any action
	 */
	public void actBtnClose() {
		dialog.dispose();
	}
	
	
	/**
	 * Deletes selected connection  
	 */
	public void actBtnRemove() {
		ConnectionInfo conn = (ConnectionInfo) connectionList.getSelectedValue();
		// Id 0 marks the connection that updateConnection stores in viewalyzer.ini instead of on
		// the server, and this dialog refuses to delete it.
		if( conn.getId() == 0 ) {
			new MessageDialog(
					MessageDialog.ERROR_MESSAGE, 
					"Error", "Viewalyzer connection could not be deleted", 
					dialog);
		} else {
			int yesNo = JOptionPane.showConfirmDialog(
					dialog, 
					"Should the connection \"" + conn.getAlias() + "\" really deleted?", 
					"Are you sure?",
					JOptionPane.YES_NO_OPTION);
			if( yesNo == JOptionPane.YES_OPTION ) {
				try {
					DataBaseServer.deleteConnection(conn);
					// The main frame reloads first because setConnections reads its list from
					// MainFrameManager. Replacing the list model clears the selection, so the
					// fields are disabled afterwards.
					MainFrameManager.getInstance().setConnections();
					setConnections();
					setEnabledTextFields(false);
				} catch (SQLException e) {
					log.error(e.toString(), e);
					new MessageDialog(
							MessageDialog.ERROR_MESSAGE, 
							"Error", "Error occured while deleting connection", e,
							dialog);
				}
			}
		}
	}


	/**
	 * Validates connectionData and updates connection
	 */
	public void actBtnUpdateConnection() {
		// The validation rules file is resolved through this class's class loader.
		ClassLoader classLoader = EditConnections.class.getClassLoader();
		Resourcehandler resHandler = new Resourcehandler(classLoader);
		CVFResult result = null;
		
		try {
			URL xml = resHandler.getResource("de/quaderex/viewalyzer/validate/editConnection.xml");
			// Only the fields in group "gruppe1" of the form are checked, and the result type
			// tells whether every rule passed.
			result = CVFHandler.validateGroup(creator, xml, "gruppe1");			
			if( result.getType() != CVFResult.TYPE_OKAY ) {
				String msg = "";
				// Messages from every key of the result map are joined, one per line.
				Iterator iter = result.getMessagesMap().keySet().iterator();
				while (iter.hasNext()) {
					for (String message : result.getMessagesMap().get(iter.next())) {
						msg += message + "\n";   
					}
				}
			} else {				
				updateConnection();
			}
		} catch (CVFValidationException e) {
			log.error(e.toString(), e);
			new MessageDialog(
					MessageDialog.ERROR_MESSAGE, 
					"Error", "Error", e, 
					dialog);
		} catch (SQLException e) {
			log.error(e.toString(), e);
			new MessageDialog(
					MessageDialog.ERROR_MESSAGE, 
					"Error", "Check your data", e, 
					dialog);
		} catch (Exception e) {
			log.error(e.toString(), e);
			new MessageDialog(
					MessageDialog.ERROR_MESSAGE, 
					"Error", "Can not validate data", e, 
					dialog);
		}
		
	}
	
	
	
	/**
	 * Creates components (when created)
	 */
	private void initComponents() throws Exception {
		creator = JFDHandler.getFormCreator(jfdURL);
		// With this object as the form's target, the form's event handlers reach the public act*,
		// focusGained and valueChangedListConnections methods.
		creator.setTarget(this);	
		dialog = creator.createDialog(MainFrame.getInstance().getFrame());		
		// Field references must be cached before the list is filled, because selection events call
		// setTextFields(conn) and setEnabledTextFields, which use them.
		setTextFields();
		setConnections();
		dialog.setVisible(true);
	}
	
	
	/**
	 * Selects text on focusGain
	 * @param fe
	 */
	public void focusGained(FocusEvent fe) {
		// Every component wired to this handler must be a JTextField, or the cast fails.
		JComponent comp = (JComponent) fe.getComponent();
		((JTextField) comp).selectAll();
	}
	

	/**
	 * Enables TextFields and fills them with connectionData of selected connection
	 * listener of listConnections in editConnections.jfd
	 * @param lse ListSelectionEvent
	 */
	public void valueChangedListConnections(ListSelectionEvent lse) {
		ConnectionInfo conn = (ConnectionInfo) creator.getList("listConnections").getSelectedValue();
		// Skips events fired while a selection is still adjusting, and the null selection left
		// after the list is cleared, so the fields load once per finished selection.
		if( !lse.getValueIsAdjusting() && conn != null ) {
			setTextFields(conn);
		}
	}
	
	
	/**
	 * Fills the connectionList
	 */
	private void setConnections() {
		connectionList = creator.getList("listConnections");
		// This local list shadows the field of the same name, so the entries always come from
		// MainFrameManager in that manager's order.
		ArrayList<ConnectionInfo> connections = MainFrameManager.getInstance().getConnectionList();
		DefaultListModel listModel = new DefaultListModel();
		for (ConnectionInfo conn : connections.toArray(new ConnectionInfo[connections.size()])) {
			listModel.addElement(conn);
		}
		connectionList.setModel(listModel);
	}
	
	
	/**
	 * Selects connection with id
	 * @param id
	 */
    private void setSelectedConnection(int id) {
    	DefaultListModel dlm = (DefaultListModel) connectionList.getModel();
    	// -1 means no entry has that id, and the fields are then disabled instead of keeping
    	// values from an entry that is gone.
    	int pos = -1;
    	for (int i=0; i<dlm.getSize(); i++) {
			ConnectionInfo co = (ConnectionInfo) dlm.get(i);
			if( co.getId() == id ) {
				pos = i;
				break;
			}
		}
    	if( pos != -1 ) {
    		// Selecting the index fires the list's selection listener, which refills the fields
    		// from the reloaded object.
    		connectionList.setSelectedIndex(pos);
    	} else {
    		setEnabledTextFields(false);
    	}
    }
	
	
	/**
	 * Saves references on textFields in class
	 */
	private void setTextFields() {
		hostField = creator.getTextField("tfHost");
		portField = creator.getTextField("tfPort");
		userField = creator.getTextField("tfUser");
		passwordField = creator.getTextField("pfPassword");
		dbNameField = creator.getTextField("tfDataBaseName");
		aliasField = creator.getTextField("tfAlias");		
	}
	
	
	/**
	 * Sets all textField's text
	 * @param conn
	 */
	private void setTextFields(ConnectionInfo conn) {
		hostField.setText(conn.getIp());
		portField.setText(conn.getPort() + "");
		userField.setText(conn.getUser());
		passwordField.setText(conn.getPassword());
		dbNameField.setText(conn.getDbName());
		aliasField.setText(conn.getAlias());
		// Remembered so updateConnection can tell whether the alias was changed.
		originalAlias = conn.getAlias();
		setEnabledTextFields(true);
	}
	
	
	/**
	 * Enables/disables textFields 
	 * @param enabled
	 */
	private void setEnabledTextFields(boolean enabled) {
		hostField.setEnabled(enabled);
		portField.setEnabled(enabled);
		userField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		dbNameField.setEnabled(enabled);
		aliasField.setEnabled(enabled);	
		// The save and remove buttons are enabled together with the fields, so neither can act
		// before an entry is loaded.
		creator.getButton("btnSave").setEnabled(enabled);
		creator.getButton("btnRemove").setEnabled(enabled);
	}
	

	
	/**
	 * Updates connection with text-values of the dialog's textFields  
	 */
	private void updateConnection() throws SQLException {
		// Only the id comes from the selected entry; every other value is read from the text
		// fields.
		int id = ((ConnectionInfo)connectionList.getSelectedValue()).getId();
		ConnectionInfo updateConnection = new ConnectionInfo();
		updateConnection.setId(id);
		updateConnection.setIp( hostField.getText() );
		// A non-numeric port throws NumberFormatException here, which reaches the generic handler
		// in actBtnUpdateConnection before anything is written.
		updateConnection.setPort( Integer.parseInt(portField.getText()) );
		updateConnection.setUser( userField.getText() );
		updateConnection.setPassword( passwordField.getText() );
		updateConnection.setDbName( dbNameField.getText() );
		// Only the alias is trimmed; the other values are stored exactly as typed.
		updateConnection.setAlias( aliasField.getText().trim() );
        
		DataBaseConnector.closeConnection(updateConnection);
        
        // password encryption
        String password = new String(updateConnection.getPassword());
        String hash = "";
        try {
            // The encoding key is the first 10 characters of the MD5 hash of ip, port and database
            // name concatenated, for example host "dbhost", port 5432 and database "sales" hash
            // "dbhost5432sales". Changing any of the three therefore changes the key.
            hash = Encryptor.getMd5Hash(updateConnection.getIp() + updateConnection.getPort() + updateConnection.getDbName());
            hash = hash.substring(0, 10);
            updateConnection.setPassword(Encryptor.encode(password, hash));
        } catch (Exception e) {
            log.error(e.toString(), e);
    		new MessageDialog(
    				MessageDialog.ERROR_MESSAGE, 
    				"Error", "Error", e, 
    				dialog);
    		// If encoding fails, nothing is stored and neither list is refreshed.
    		return;
        }
        
        // Id 0 is written to viewalyzer.ini under fixed keys, including the encoded password;
        // every other id goes through DataBaseServer.
        if( updateConnection.getId() == 0 ) {
    		PropertiesManager pm = new PropertiesManager();
    		HashMap<String, String> props = new HashMap<String, String>();
    		props.put("ServerIPAddress", updateConnection.getIp());
    		props.put("Port", updateConnection.getPort() + "");
    		props.put("Username", updateConnection.getUser());
    		props.put("Password", updateConnection.getPassword());
    		props.put("Database", updateConnection.getDbName());
    		props.put("Alias", updateConnection.getAlias());
    		pm.updateProperties("viewalyzer.ini", props);
    	} else {            
            // A changed alias is passed together with the old one to updateAliasErrorLog before
            // the connection itself is written.
            if( !originalAlias.equals(updateConnection.getAlias()) ) {
                DataBaseServer.updateAliasErrorLog(originalAlias, updateConnection.getAlias());
            }
            DataBaseServer.actBtnEditConnection(updateConnection); // update connection
        }
        
        // refresh connections
		MainFrameManager.getInstance().setConnections();      
        // The main frame reloaded first, then this list rebuilds from it. Reselecting by id
        // refills the fields from the fresh data, or disables them if the id is gone.
        setConnections();
        setSelectedConnection(id);
        new MessageDialog(
				MessageDialog.INFORMATION_MESSAGE, 
				"Info", "The connection \" " +  updateConnection.getAlias() + "\" was updated", 
				dialog);
	}
}
