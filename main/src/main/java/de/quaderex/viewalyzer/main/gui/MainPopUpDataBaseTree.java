/*
 * Provides the single right-click menu for the database tree. The menu items exist from
 * construction, but their text, action commands, listeners, separators and icons are only filled
 * in on the first showPopup call; later calls just show the menu again. Each item forwards its
 * action command to the MainFrame singleton, which handles it. Other classes in the package switch
 * single items on or off through the setEnabled methods. This works before or after the menu is
 * built, because the items are created together with the object.
 */
package de.quaderex.viewalyzer.main.gui;

import de.quaderex.viewalyzer.main.logic.Resourcehandler;

import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public final class MainPopUpDataBaseTree extends JPopupMenu {

	/**
	 * Loads the icon resources; built in the constructor with this class's class loader.
	 */
	private Resourcehandler resHandler;

	/** Attribute */
	private boolean isCreated = false;

	private JMenuItem popMiNewDataBase = new JMenuItem();
	private JMenuItem popMiEditDataBase = new JMenuItem();
	private JMenuItem popMiConnect = new JMenuItem();
	private JMenuItem popMiNewSchema = new JMenuItem();
	private JMenuItem popMiView = new JMenuItem();
	private JMenuItem popMiRefreshDataBase = new JMenuItem();
	private JMenuItem popMiRestoreBackup = new JMenuItem();
	private JMenuItem popMiLoadFromFile = new JMenuItem();
	private JMenuItem popMiDeleteView = new JMenuItem();

	/** Singleton */
	private static MainPopUpDataBaseTree self = null;

	/**
	 * Private so that getInstance is the only way to obtain the menu.
	 */
	private MainPopUpDataBaseTree() {
		ClassLoader classLoader = this.getClass().getClassLoader();
		resHandler = new Resourcehandler(classLoader);
	}

	/**
	 * Synchronized so concurrent first calls can't create two menus; the first call creates the
	 * instance and every later call returns it.
	 */
	public static synchronized MainPopUpDataBaseTree getInstance() {
		if (self == null) {
			self = new MainPopUpDataBaseTree();
		}
		return self;
	}

	protected void setEnabledMiDeleteView(boolean enabled) {
		popMiDeleteView.setEnabled(enabled);
	}

	protected void setEnabledMiEditDatabase(boolean enabled) {
		popMiEditDataBase.setEnabled(enabled);
	}

	protected void setEnabledMiNewSchema(boolean enabled) {
		popMiNewSchema.setEnabled(enabled);
	}

	protected void setEnabledMiRestoreBackup(boolean enabled) {
		popMiRestoreBackup.setEnabled(enabled);
	}

	protected void setEnabledMiView(boolean enabled) {
		popMiView.setEnabled(enabled);
	}

	/**
	 * Shows the menu at the event's mouse position, relative to the component the event came from.
	 * The first call builds the menu in this order, with separators between the groups:
	 * connection; new and edit database; new schema; new and delete view, DDL load and backup
	 * restore; refresh.
	 */
	protected void showPopup(MouseEvent e) {

		if (isCreated) {
			self.show(e.getComponent(), e.getX(), e.getY());
		} else {

			popMiConnect.setText("connection preferences...");
			popMiConnect.setActionCommand("connect");
			popMiConnect.addActionListener(MainFrame.getInstance());
			self.add(popMiConnect);

			self.addSeparator();

			popMiNewDataBase.setText("new database...");
			popMiNewDataBase.setActionCommand("newDataBase");
			popMiNewDataBase.addActionListener(MainFrame.getInstance());
			self.add(popMiNewDataBase);

			popMiEditDataBase.setText("edit database connections...");
			popMiEditDataBase.setActionCommand("editDataBase");
			popMiEditDataBase.addActionListener(MainFrame.getInstance());
			self.add(popMiEditDataBase);

			self.addSeparator();

			popMiNewSchema.setText("new schema...");
			popMiNewSchema.setActionCommand("newSchema");
			popMiNewSchema.addActionListener(MainFrame.getInstance());
			self.add(popMiNewSchema);

			self.addSeparator();

			popMiView.setText("new view...");
			popMiView.setActionCommand("newView");
			popMiView.addActionListener(MainFrame.getInstance());
			MainFrameManager.getInstance().setEnabledMiView();
			self.add(popMiView);

			popMiDeleteView.setText("delete view...");
			popMiDeleteView.setActionCommand("deleteView");
			popMiDeleteView.addActionListener(MainFrame.getInstance());
			self.add(popMiDeleteView);

			popMiLoadFromFile.setText("load DDL...");
			popMiLoadFromFile.setActionCommand("loadDdl");
			popMiLoadFromFile.addActionListener(MainFrame.getInstance());
			self.add(popMiLoadFromFile);

			popMiRestoreBackup.setText("restore backup");
			popMiRestoreBackup.setActionCommand("restoreBackup");
			popMiRestoreBackup.addActionListener(MainFrame.getInstance());
			self.add(popMiRestoreBackup);

			self.addSeparator();

			popMiRefreshDataBase.setText("refresh database");
			popMiRefreshDataBase.setActionCommand("refreshDataBase");
			popMiRefreshDataBase.addActionListener(MainFrame.getInstance());
			// The refresh item is the only one given an accelerator key.
			popMiRefreshDataBase.setAccelerator(KeyStroke.getKeyStroke("F5"));
			self.add(popMiRefreshDataBase);

			// The popup is added as a child of the database tree component before it is first
			// shown.
			MainDataBaseTree.getInstance().getTree().add(self);
			// The flag is set before the icons are loaded, so a failure while loading icons does
			// not make the next call add the items again.
			isCreated = true;

			this.setIcons();

			self.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Loads one icon per menu item from the class path through the resource handler. All nine
	 * loads share one try block, so an exception on one of them stops the remaining icons from
	 * being set. The exception is caught without further action, and the menu still works, only
	 * without those icons.
	 */
	private void setIcons() {

		/*** get resource ***/
		try {
			URL addDataBaseIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/databaseAdd.png");
			popMiNewDataBase.setIcon(new ImageIcon(addDataBaseIcon));

			URL editDataBaseIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/databaseEdit.png");
			popMiEditDataBase.setIcon(new ImageIcon(editDataBaseIcon));

			URL addSchemaIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/schemaAdd.png");
			popMiNewSchema.setIcon(new ImageIcon(addSchemaIcon));

			URL addLoadDDLIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/loadDDL.png");
			popMiLoadFromFile.setIcon(new ImageIcon(addLoadDDLIcon));

			URL addViewIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/viewAdd.png");
			popMiView.setIcon(new ImageIcon(addViewIcon));

			URL deleteViewIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/viewDelete.png");
			popMiDeleteView.setIcon(new ImageIcon(deleteViewIcon));

			URL addRefreshIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/refreshPop.png");
			popMiRefreshDataBase.setIcon(new ImageIcon(addRefreshIcon));

			URL addRestoreBackupIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/restoreBackup.png");
			popMiRestoreBackup.setIcon(new ImageIcon(addRestoreBackupIcon));

			URL addConnectIcon = resHandler
					.getResource("de/quaderex/viewalyzer/main/data/icons/connect.png");
			popMiConnect.setIcon(new ImageIcon(addConnectIcon));
		} catch (Exception e) {
		}
	}
}
