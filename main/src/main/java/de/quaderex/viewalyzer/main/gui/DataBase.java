package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.CVFHandler;
import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.viewalyzer.main.logic.DataBaseConnector;
import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.OwnerInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Class to create and view a Database in the database tree.
 */
public class DataBase implements ChangeListener
{
	
	private static final Logger log = Logger.getLogger(DataBase.class);
	
	private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/database.jfd";
	
	private FormCreator creator = null;
	
	private JDialog dialog;
	
	/**
	 * Order of this list fixes row i of the panel: chkBoxes[i], radioButtons[i] and buttonsMap key
	 * i all belong to connections.get(i).
	 */
	private ArrayList<ConnectionInfo> connections;
	
	private ButtonGroup bg;
	
	private JCheckBox[] chkBoxes;
	
	private JRadioButton[] radioButtons;
	
	private String dbName;
	
	private DataBaseInfo dbi;
	
	/**
	 * Keys are positions in the ButtonGroup. They equal the array indexes because the radio
	 * buttons are added to the group in row order.
	 */
	private HashMap<Integer, AbstractButton> buttonsMap;
	
	private boolean editable;
	
	/**
	 * Constructor is used to create a database tree item
	 */
	public DataBase(String dbName, ArrayList<ConnectionInfo> conns)
	{
		this.dbName = dbName;
		this.connections = conns;
		try
		{
			initComponents();
		}
		catch(Exception e)
		{
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Only reached when the GUI was built. On failure the error is shown and no dialog
		// appears.
		dialog.setVisible(true);
	}
	
	/**
	 * Constructor is used to preview or to edit a database tree item
	 */
	public DataBase(String dbName, ArrayList<ConnectionInfo> conns, DataBaseInfo dbi)
	{
		this.dbi = dbi;
		this.dbName = dbName;
		this.connections = conns;
		
		try
		{
			initComponents();
		}
		catch(Exception e)
		{
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Must follow initComponents, which creates the check boxes and radio buttons filled in
		// here.
		setSelectedConnections();
		creator.getTextField("tfDataBaseName").setText(dbi.getName());
		// this field is not editable if we want to edit a database
		creator.getTextField("tfDataBaseName").setEnabled(false);
		
		dialog.setVisible(true);
	}
	
	/**
	 * <p>
	 * Validate creator field data and create the database in the database tree
	 * </p>
	 */
	public void actBtnCreateDb()
	{
		ClassLoader classLoader = DataBase.class.getClassLoader();
		Resourcehandler resHandler = new Resourcehandler(classLoader);
		CVFResult result = null;
		try
		{
			URL mainXml = resHandler.getResource("de/quaderex/viewalyzer/validate/database.xml");
			result = CVFHandler.validateGroup(creator, mainXml, "gruppe1");
			// Any other validation result leaves the dialog open and unchanged.
			if (result.getType() == CVFResult.TYPE_OKAY)
			{
				createNewDb();
			}
		}
		catch(CVFValidationException e1)
		{
			log.error("CVFValidationException aufgetreten" + e1.toString());
		}
		catch(Exception e1)
		{
			log.error("An Error occured: " + e1.toString());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent e)
	{
		// Every check box fires this, so the radio column follows each tick or untick.
		setVisibilityOfRadioButtons();
	}
	
	/**
	 * Method for create the frame with the connections for the user
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception
	{
		creator = JFDHandler.getFormCreator(jfdURL);
		
		creator.setTarget(this);
		
		// MainFrame must already exist, because its frame becomes the owner of the dialog.
		dialog = creator.createDialog(MainFrame.getInstance().getFrame());
		
		dialog.setTitle(dbName);
		setConnections();
	}
	
	/**
	 * Method for close a standard connection
	 * 
	 * @throws SQLException
	 */
	private void closeOldStandardConnection(ConnectionInfo oldConn, ConnectionInfo newConn) throws SQLException
	{
		// Closes the old default only when it is removed or replaced by one with another id.
		// Keeping the same default leaves its connection open.
		if (oldConn != null && (newConn == null || (newConn != null && oldConn.getId() != newConn.getId())))
		{
			DataBaseConnector.closeConnection(oldConn);
		}
	}
	
	/**
	 * Create a new database on the server and a new database item in the database tree<br>
	 * Update an existing database item in the database tree
	 */
	private void createNewDb()
	{
		ArrayList<OwnerInfo> owners = new ArrayList<OwnerInfo>();
		try
		{
			// A new database takes its id from the s_database_id sequence and is created on the
			// server first. From here on, a new and an edited database take the same path.
			if (dbi == null)
			{
				dbi = new DataBaseInfo();
				dbi.setId(DataBaseServer.getNextVal("s_database_id"));
				dbi.setName(creator.getTextField("tfDataBaseName").getText());
				dbi.setStandardConnection(getStandardConnection());
				DataBaseServer.actBtnCreateDb(dbi);
			}
			
			// For a new database this is the default just set, so the ids match and nothing is
			// closed.
			ConnectionInfo oldConn = dbi.getStandardConnection();
			
			dbi.setStandardConnection(getStandardConnection());
			
			ConnectionInfo newConn = dbi.getStandardConnection();
			
			closeOldStandardConnection(oldConn, newConn);
			
			DataBaseServer.actBtnEditDbConDatDel(dbi);
			
			ArrayList<ConnectionInfo> connList = new ArrayList<ConnectionInfo>();
			/* start add selected connections to the database */
			for (int i = 0; i < chkBoxes.length; i++)
			{
				// The Viewalyzer row is hidden and cannot be ticked, yet its owner is always
				// added. Only ticked rows get a connection link.
				if (chkBoxes[i].isSelected() || connections.get(i).getId() == DataBaseConnector.getViewalyzerConnectionInfo().getId())
				{
					if (chkBoxes[i].isSelected())
					{
						DataBaseServer.actBtnCreateDbConnection(dbi, connections.get(i));
						connList.add(connections.get(i));
					}
					/* It is sufficient to add the owner ones */
					OwnerInfo owner = MainFrameManager.getInstance().getCreatedOwner(connections.get(i).getUser());
					owners.add(owner);
				}
			}
			/* If there is an connection whose configuration has been removed */
			for (OwnerInfo owner : dbi.getOwners().toArray(new OwnerInfo[dbi.getOwners().size()]))
			{
				if (!owners.contains(owner))
				{
					owners.add(owner);
				}
			}
			
			dbi.setConnections(connList);
			
			dbi.setOwners(owners);
			
			DataBaseServer.actBtnEditDbOwners(dbi);
			/* Database was successfully created and can now be added to the list */
			
			MainDataBaseTree.getInstance().initTreeDatabase();
		}
		catch(SQLException e)
		{
			new MessageDialog(MessageDialog.ERROR_MESSAGE, "Error", "Could not create a connection to database", e, dialog);
			log.error(e.toString(), e);
		}
		// Also runs after an SQLException, so the dialog closes once creation has been attempted.
		MainDataBaseTree.getInstance().setSelectedTreeDataBaseInfo(dbi);
		dialog.dispose();
	}
	
	/**
	 * Method for generate a map of the radio buttons in the button group
	 * 
	 * @return HashMap with all radio buttons
	 */
	private HashMap<Integer, AbstractButton> getRadioButtonsMap()
	{
		HashMap<Integer, AbstractButton> radioButtonsMap = new HashMap<Integer, AbstractButton>();
		// ButtonGroup enumerates its buttons in the order they were added, so key j is row j,
		// hidden Viewalyzer row included.
		Enumeration<AbstractButton> elements = bg.getElements();
		int j = 0;
		while(elements.hasMoreElements())
		{
			JRadioButton button = (JRadioButton)elements.nextElement();
			radioButtonsMap.put(j, button);
			j++;
		}
		return radioButtonsMap;
	}
	
	/**
	 * Return the selected radio button connection
	 * 
	 * @return the connection of the selected radio button, or null if none is selected
	 */
	private ConnectionInfo getStandardConnection()
	{
		// All radio buttons share one ButtonGroup, so at most one is selected. Returns null when
		// the group has no selection.
		int i = 0;
		for (ConnectionInfo coi : connections.toArray(new ConnectionInfo[connections.size()]))
		{
			if (radioButtons[i].isSelected())
			{
				return connections.get(i);
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Set the connections to the panel. This panel contains a checkbox and a radio button for each connection.<br>
	 * 
	 */
	private void setConnections()
	{
		int i = 0;
		JPanel pnl = creator.getPanel("pnlConnections");
		// Cleared first so a rebuild does not keep old rows.
		pnl.removeAll();
		((GridBagLayout)pnl.getLayout()).columnWidths = new int[3];
		((GridBagLayout)pnl.getLayout()).columnWeights = new double[] { 1.0, 1.0, 0.0001 };
		// There is one row per connection plus a trailing filler row with near-zero weight. For
		// example, 3 connections give rowWeights {0, 0, 0, 0.0001}. Likewise there are three
		// column widths for two columns and a filler.
		double[] rowWeights = new double[connections.size() + 1];
		rowWeights[connections.size()] = 0.0001;
		int[] rowHeights = new int[connections.size() + 1];
		((GridBagLayout)pnl.getLayout()).rowWeights = rowWeights;
		((GridBagLayout)pnl.getLayout()).rowHeights = rowHeights;
		chkBoxes = new JCheckBox[connections.size()];
		radioButtons = new JRadioButton[connections.size()];
		bg = new ButtonGroup();
		for (ConnectionInfo conn : connections.toArray(new ConnectionInfo[connections.size()]))
		{
			chkBoxes[i] = new JCheckBox(conn.getAlias());
			radioButtons[i] = new JRadioButton("default connection");
			pnl.add(chkBoxes[i],
					new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
			pnl.add(radioButtons[i], new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5,
					0), 0, 0));
			// Separators share the row's cells, anchored SOUTH, and are left out under the last
			// row.
			if (i + 1 < connections.size())
			{
				JSeparator separator1 = new JSeparator();
				JSeparator separator2 = new JSeparator();
				pnl.add(separator1, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
				pnl.add(separator2, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
			}
			// the viewalyzer connection is not show
			if (conn.getId() == DataBaseConnector.getViewalyzerConnectionInfo().getId())
			{
				chkBoxes[i].setVisible(false);
				radioButtons[i].setVisible(false);
			}
			// Hidden rows still join the group and the arrays so every index stays aligned with
			// connections.
			bg.add(radioButtons[i]);
			radioButtons[i].setToolTipText("Set default connection to get view dependencies");
			chkBoxes[i].addChangeListener(this);
			i++;
		}
		
		buttonsMap = getRadioButtonsMap();
		setVisibilityOfRadioButtons();
	}
	
	/**
	 * Searching for another radio button to set it selected
	 */
	private void setAnotherRadioButton()
	{
		int i = 0;
		for (ConnectionInfo conn : connections.toArray(new ConnectionInfo[connections.size()]))
		{
			// Picks the first ticked row other than the Viewalyzer connection. If there is none,
			// the group stays cleared and there is no default.
			if (chkBoxes[i].isSelected() && conn.getId() != DataBaseConnector.getViewalyzerConnectionInfo().getId())
			{
				buttonsMap.get(i).setSelected(true);
				return;
			}
			i++;
		}
	}
	
	/**
	 * Set selected connections to the check boxes
	 */
	private void setSelectedConnections()
	{
		int i = 0;
		/* make check boxes selected that already are connected */
		for (ConnectionInfo coi : connections.toArray(new ConnectionInfo[connections.size()]))
		{
			// Compares ids rather than references.
			for (ConnectionInfo ci : dbi.getConnections().toArray(new ConnectionInfo[dbi.getConnections().size()]))
			{
				if (coi.getId() == ci.getId())
				{
					chkBoxes[i].setSelected(true);
					if (dbi.getStandardConnection() != null && ci.getId() == dbi.getStandardConnection().getId())
					{
						buttonsMap.get(i).setSelected(true);
					}
				}
			}
			i++;
		}
	}
	
	/**
	 * The table comprising the connection checkboxes has been modified and the table of connection radio buttons must be changed accordingly
	 */
	private void setVisibilityOfRadioButtons()
	{
		int i = 0;
		for (ConnectionInfo conn : connections.toArray(new ConnectionInfo[connections.size()]))
		{
			if (chkBoxes[i].isSelected())
			{
				radioButtons[i].setVisible(true);
				// The first ticked row becomes the default when none is set yet.
				if (getStandardConnection() == null)
				{
					radioButtons[i].setSelected(true);
				}
			}
			else
			{
				// Unticking the default row moves the default to another ticked row before its
				// button is hidden.
				if (radioButtons[i].isSelected())
				{
					bg.clearSelection();
					setAnotherRadioButton();
				}
				else
				{
					radioButtons[i].isSelected();
				}
				
				radioButtons[i].setVisible(false);
				
			}
			i++;
		}
	}
}
