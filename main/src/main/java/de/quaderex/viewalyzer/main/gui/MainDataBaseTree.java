/*
 * Manages the main window's database tree as a lazily created singleton: a root node with database
 * nodes, schema nodes under them and view leaves under those, built from
 * DataBaseServer.getDatabaseInfos. The tree and the form creator are static, so setCreator must
 * run before initTreeDatabase, and initTreeDatabase before any method that touches the tree.
 * Selection changes pass the chosen database, schema or view to MainFrameManager and the popup
 * menu, and selecting a view also loads its dependent views into MainViewTree. Several helpers
 * find nodes by schema or view id and change the selection or expansion. A static set records the
 * ids of databases marked as having an active default connection.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public final class MainDataBaseTree {
	
	private static final Logger log = Logger.getLogger(MainDataBaseTree.class);
	
	private static MainDataBaseTree instance                    = null ;
	/**
	 * Static and shared by every caller; it is set only by initTreeDatabase, so methods that use
	 * it assume that call has run.
	 */
	private static JTree            tree                        = null ;
	/**
	 * Set only through setCreator and used to look up the tree component and the main frame.
	 */
	private static FormCreator      creator                     = null ;
	
	/**
	 * Kept after initTreeDatabase so setSelectedTreeDataBaseInfo can map a database to its child
	 * index under the root.
	 */
	private ArrayList<DataBaseInfo> dbInfoList                  = null ;	
	/**
	 * Ids of databases marked by addActiveDefaultConnection. The add and remove methods keep the
	 * flag on each DataBaseInfo in step with this set.
	 */
	private static HashSet<Integer> activeDefaultConnection     = new HashSet<Integer>();
	private MainFrameManager        mainManager                 = null ;

	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized MainDataBaseTree getInstance() {
		if( instance == null ) {
			instance = new MainDataBaseTree();
		}
		return instance;
	}
	
	/**
	 * Adds Database to the activeDefaultConnection-Set
	 * @param dbi DataBaseInfo
	 */
	public void addActiveDefaultConnection(DataBaseInfo dbi) {
		// The flag is set on the object even when its id is already in the set.
		dbi.setActiveDefaultConnection(true);
		if( !activeDefaultConnection.contains(dbi.getId()) ) {
			activeDefaultConnection.add(dbi.getId());
		}
	}
	
	
	/**
	 * Inits the databaseTree and fills it with all saved databases
	 */
	public void initTreeDatabase() throws SQLException {
		tree = creator.getTree("treeDatabase");
		tree.setCellRenderer(new MainTreeCellRenderer());
		// Single selection lets every handler read one node through getLastSelectedPathComponent.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		DMTreeNodeDatabase rootNode = new DMTreeNodeDatabase("Root");
		dbInfoList = DataBaseServer.getDatabaseInfos();
		
		ArrayList<DataBaseInfo> dbList = new ArrayList<DataBaseInfo>();
		ArrayList<SchemaInfo> schemaList = new ArrayList<SchemaInfo>();
		ArrayList<ViewInfo> viewList = new ArrayList<ViewInfo>();

		for (DataBaseInfo db : dbInfoList.toArray(new DataBaseInfo[dbInfoList.size()])) {
			if( !dbList.contains(db) ) {
				dbList.add(db);
			}
			DMTreeNodeDatabase dmt = new DMTreeNodeDatabase(dbList.get(dbList.size()-1));
			dmt.setLabelViewCount(db.getViewCount());
			// Every database gets its own node directly under the root, in the order of
			// dbInfoList, and shows its view count.
			rootNode.add(dmt);
			
			// A database without a schema list gets a node with no children, the same shape
			// setDataBaseOnly leaves behind.
			if( db.getSchemata() != null ) {			
				for (SchemaInfo schema : db.getSchemata().toArray(new SchemaInfo[db.getSchemata().size()])) {
					DMTreeNodeDatabase dmt2 = null;
					if( !schemaList.contains(schema) ) {
						schemaList.add(schema);
						
						dmt2 = new DMTreeNodeDatabase(schemaList.get(schemaList.size()-1));
						dmt2.setLabelViewCount(schema.getViewCount());
						dmt.add(dmt2);

					}
					// Each view becomes a leaf under the schema node created in this pass.
					for (ViewInfo view : schema.getViews().toArray(new ViewInfo[schema.getViews().size()])) {
						viewList.add(view);
						DefaultMutableTreeNode dmt3 = new DefaultMutableTreeNode(viewList.get(viewList.size()-1));
						dmt2.add(dmt3);						
					}
				}
			}
		}

		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode); 
		tree.setModel(treeModel);
	}
	
	
	/**
	 * Shows Popups for tree
	 * @param e
	 */
	public void actMouseReleased(MouseEvent e) {		
		int selRow = tree.getRowForLocation(e.getX(), e.getY());
		TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
		
		// The popup opens only for a single click whose modifiers are exactly the right mouse
		// button, that lands on a row and that the platform reports as a popup trigger. A right
		// click with Ctrl or Shift held therefore shows nothing.
		if( e.getModifiers() == InputEvent.BUTTON3_MASK &&
			selRow != -1 &&
			e.getClickCount() == 1 && 
			e.isPopupTrigger() ) {
			// The clicked node is selected first so the popup acts on it and not on the earlier
			// selection.
			tree.setSelectionPath(selPath);
			MainPopUpDataBaseTree.getInstance().showPopup(e);
		}
	}
	
		
	/**
	 * Expands all nodes and subnodes in databaseTree  
	 */
	public void expandAll() {
		// getRowCount grows as rows expand, so rows revealed by one expansion are visited later in
		// the same loop. For example, with two database rows, expanding row 0 inserts its schemas
		// at rows 1 and up, which the loop reaches next, so the whole tree opens.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}
	
	
	/**
	 * Expands one single node of the treeDatabase
	 */
	public void expandSingleNode(TreePath path) {
		tree.expandPath(path);
	}
	
	
	/**
	 * Expands all child nodes of the node at path.
	 * A node without children expands its parent (leaf) or itself
	 * @param path
	 */
	public void expandSingleNodeToEnd(TreePath path) {
		TreeModel model = tree.getModel();
		Object node = path.getLastPathComponent();
		// For a database node with three schemas, each of the three schema paths is expanded so
		// their views become visible.
		int count = model.getChildCount(node);
		if( count != 0 ) {
			for (int i=0; i<count; i++) {
				expandSingleNode(path.pathByAddingChild(model.getChild(node, i)));	
			}
		} else {
			// A node without children that counts as a leaf opens its parent so it is shown;
			// otherwise the path itself is expanded.
			if( model.isLeaf(node) ) {
				tree.expandPath(path.getParentPath());
			} else {
				tree.expandPath(path);
			}
		}
	}
	
	
	/**
	 * Returns a set of databases with connection "default" 
	 * @return HashSet
	 */
	public HashSet<Integer> getActiveDefaultSet() {
		// Returns the live static set, so changes made by a caller act on the state used here.
		return activeDefaultConnection;
	}
	 

	/**
	 * Returns the DataBaseInfo of selected node
	 */
	public DataBaseInfo getDbiFromTree() {
		// The node's level decides the type: a database node is returned as is, a schema node
		// walks up one parent and a view node walks up two. The result is null when there is no
		// tree, no selection, or the root is selected, because the root holds a String.
		if( tree != null ) {
			DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			if( dmt != null ) {
				Object obj = dmt.getUserObject();
				DataBaseInfo retVal = null;
				if( obj instanceof DataBaseInfo ) {
					retVal = (DataBaseInfo) obj;
				} else if( obj instanceof SchemaInfo ) {
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) dmt.getParent();
					retVal = (DataBaseInfo) dmtn.getUserObject();
				} else if( obj instanceof ViewInfo ) {
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) dmt.getParent().getParent();
					retVal = (DataBaseInfo) dmtn.getUserObject();
				}
				return retVal;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns schema of selected node
	 */
	public SchemaInfo getSelectedSchemaFromTree() {
		// Requires a selected node. A database node gives null, and a view gives the schema of its
		// parent node.
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		Object obj = dmt.getUserObject();
		SchemaInfo retVal = null;
		if( obj instanceof DataBaseInfo ) {
			retVal = null;
		} else if( obj instanceof SchemaInfo ) {
			retVal = (SchemaInfo) obj;
		} else if( obj instanceof ViewInfo ) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) dmt.getParent();
			retVal = (SchemaInfo) dmtn.getUserObject();
		}			
		return retVal;
	}
	
	
	/**
	 * Returns the databaseTree
	 * @return
	 */
	public JTree getTree() {
		return tree;
	}
	

	/**
	 * Removes Database from the activeDefaultConnection-Set
	 */
	public void removeActiveDefaultConnection() {
		// Works on the current selection instead of an argument, and does nothing when the
		// selection has no database.
		DataBaseInfo dbi = getDbiFromTree();
		if( dbi != null ) {
			dbi.setActiveDefaultConnection(false);
			activeDefaultConnection.remove(dbi.getId());
		}
	}
	
	
	/**
	 * Sets the selected node of Databasetree to "databaseOnly"
	 * (only the Database will be shown then)
	 */
	@SuppressWarnings("rawtypes")
	public void setDataBaseOnly() {
		DataBaseInfo dbi = getDbiFromTree();
		if( dbi != null ) {
			// The in-memory schema list and view count are emptied as well, so the data object
			// matches the emptied node.
			dbi.setSchemata(new ArrayList<SchemaInfo>());
			dbi.setViewCount(0);
			DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			TreePath path = null;
			if( dmt != null ) {
				Object obj = dmt.getUserObject();			
				if( obj instanceof DataBaseInfo ) {		
					// Whatever level is selected, the children of its database node are removed
					// and path ends at that database node.
					dmt.removeAllChildren();
					path = tree.getSelectionPath();
				} else if( obj instanceof SchemaInfo ) {
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) dmt.getParent();
					dmtn.removeAllChildren();
					path = tree.getSelectionPath().getParentPath();
				} else if( obj instanceof ViewInfo ) {
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) dmt.getParent().getParent();
					dmtn.removeAllChildren();
					path = tree.getSelectionPath().getParentPath().getParentPath();
				}
			}
			if( path != null ) {
				((DefaultTreeModel) tree.getModel()).nodeStructureChanged((DefaultMutableTreeNode) path.getLastPathComponent());
				tree.collapsePath(path);
			}
		}
	}
	

	/**
	 * SelectionListener for tree databaseTree
	 */
	public void selectionListenerTreeDatabase() {
	    mainManager = MainFrameManager.getInstance();
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if( selectedNode != null ) {
			Object userObject = selectedNode.getUserObject();
			boolean enabled = false;
			if( userObject instanceof DataBaseInfo ) {
				DataBaseInfo dInfo = (DataBaseInfo) userObject;
				// enabled passes on to the main frame whether this database has an active default
				// connection.
				enabled = dInfo.isActiveDefaultConnection();
				mainManager.setFromDataBaseTree(dInfo, null, null, null, false, true, false, enabled);
				mainManager.setPaneAfterRecompileDdlText(null);
				mainManager.setLabelViewDependenciesText("No dependencies");
				// Unlike the schema branch, the database branch also hides the dependency tree.
				mainManager.setVisibleTreeViewDependencies(false);
				mainManager.setSynchronizeTooltipDataBase(dInfo.getName());
				MainPopUpDataBaseTree.getInstance().setEnabledMiRestoreBackup(false);
				MainPopUpDataBaseTree.getInstance().setEnabledMiDeleteView(false);
			} else if( userObject instanceof SchemaInfo ) {
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) selectedNode.getParent();
				DataBaseInfo dInfo = (DataBaseInfo) dmtn.getUserObject();
				enabled = dInfo.isActiveDefaultConnection();
				mainManager.setFromDataBaseTree(dInfo, null, null, null, false, true, false, enabled);
				mainManager.setPaneAfterRecompileDdlText(null);
				mainManager.setLabelViewDependenciesText("No dependencies");
				mainManager.setSynchronizeTooltipDataBase(dInfo.getName());
				MainPopUpDataBaseTree.getInstance().setEnabledMiRestoreBackup(false);
				MainPopUpDataBaseTree.getInstance().setEnabledMiDeleteView(false);
			} else if( userObject instanceof ViewInfo ) {
				ViewInfo vInfo = (ViewInfo) userObject;
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) selectedNode.getParent().getParent();
				DefaultMutableTreeNode dmtn2 = (DefaultMutableTreeNode) selectedNode.getParent();
				DataBaseInfo dInfo = (DataBaseInfo) dmtn.getUserObject();
				SchemaInfo schema = (SchemaInfo) dmtn2.getUserObject();

				// The restore-backup item follows whether the backup file exists, before the main
				// frame is updated.
				checkBackupFile(dInfo, vInfo);			
				MainPopUpDataBaseTree.getInstance().setEnabledMiDeleteView(true);
				enabled = dInfo.isActiveDefaultConnection();
				mainManager.setFromDataBaseTree(dInfo, vInfo, vInfo, schema, true, true, true, enabled);
				// The wait cursor covers the dependent-view query in setViewTree; setting null
				// afterwards makes the frame use its parent's cursor again.
				creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));
				
				setViewTree(dInfo, vInfo, schema);
				
				mainManager.setSynchronizeTooltipDataBase(dInfo.getName());
				mainManager.setStyledConsoleText("\"" + vInfo.getName() + "\"" + " loaded", true, "black");
				creator.getFrame("mainFrame").setCursor(null);
			}
		}
	}

	
	/**
	 * Sets the formCreator for the Mainframe
	 * @param cr
	 */
	public static void setCreator(FormCreator cr) {
		creator = cr;
	}
	
	
    /**
     * Selects the database node whose id matches the id of dbi
     * @param dbi
     */
    public void setSelectedTreeDataBaseInfo(DataBaseInfo dbi) {
    	// The path is the root plus one database node. The child index equals the position in
    	// dbInfoList, because initTreeDatabase added one root child per list entry in the same
    	// order.
    	Object[] path = new Object[2];
    	path[0] = tree.getModel().getRoot();    	
		int i=0;
		for (DataBaseInfo db : dbInfoList.toArray(new DataBaseInfo[dbInfoList.size()])) {
			if( db.getId() == dbi.getId() ) {
				path[1] = tree.getModel().getChild(tree.getModel().getRoot(), i);
				break;
			}
			i++;
		}		
		tree.clearSelection();
    	TreePath tp = new TreePath(path);
    	tree.setSelectionPath(tp);    	
    }
    
    
    /**
     * Selects the parentNode of the actual node in tree
     */
    public void setSelectionPath() {
    	// Requires a selection, and moves it one level up, for example from a view to its schema.
    	TreePath selPath = tree.getSelectionPath().getParentPath();
    	tree.setSelectionPath(selPath);
    }
    

	/**
	 * Sets the actual Path in Tree to schemaPath where schema.id = id 
	 * @param id
	 */
    public void setSchemaPath(int id) {
    	// When no schema matches, the null path clears the selection and the expandPath call has
    	// no effect.
    	TreePath tp = getSchemaPathFromTree((DefaultMutableTreeNode) tree.getModel().getRoot(), id);
    	tree.setSelectionPath(tp);
    	tree.expandPath(tp);
	}
    
    
    /**
     * Searches for schemaPath in tree where schema.id = id
     * @param node
     * @param id
     * @return
     */
    @SuppressWarnings("rawtypes")
	public TreePath getSchemaPathFromTree(DefaultMutableTreeNode node, int id) {
    	// Searches only two levels below node: its children and their children. Called with the
    	// root, it checks every schema node under every database, returns the first id match, and
    	// returns null when none matches.
    	int count = node.getChildCount();
    	for (int i=0; i<count; i++) {
    		int schemaCount = node.getChildAt(i).getChildCount();
    		for (int j=0; j<schemaCount; j++) {
    			DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) node.getChildAt(i).getChildAt(j);
    			Object object = dmt.getUserObject();
    			if( object instanceof SchemaInfo ) {
    				if( ((SchemaInfo) object).getId() == id ) {
    					TreePath tp = new TreePath(dmt.getPath());
    					return tp;
    				}
    			}
    		}
    	}

    	return null;
    }
	
    
    /**
     * Sets the treeDatabase visible or invisible
     * @param isVisible
     */
    public void setVisible(boolean isVisible) {
    	tree.setVisible(isVisible);
    }
    

	/**
	 * Sets the actual Path in Tree to viewPath where view.id = id 
	 * @param id
	 */
    public void setViewPath(int id) {
    	TreePath tp = getViewPathFromTree((DefaultMutableTreeNode) tree.getModel().getRoot(), id);
    	tree.setSelectionPath(tp);
    }
    
    
    /**
     * Checks if file exists, and enables/disables Popup-Item respectively
     */
	private void checkBackupFile(DataBaseInfo dInfo, ViewInfo vInfo) {
		// Without a standard connection no backup path can be built, so the item keeps its current
		// state.
		if( dInfo.getStandardConnection() != null ) {
			String backupFileName = mainManager.getBackupFilePath(dInfo, dInfo.getStandardConnection(), vInfo);
			File file = new File(backupFileName);
			if( file.exists() ) {
				MainPopUpDataBaseTree.getInstance().setEnabledMiRestoreBackup(true);
			} else {
				MainPopUpDataBaseTree.getInstance().setEnabledMiRestoreBackup(false);
			}
		}
	}
	
	
    /**
     * Searches for viewPath in tree where view.id = id and returns treePath
     * @param node
     * @param id
     * @return
     */
    private TreePath getViewPathFromTree(DefaultMutableTreeNode node, int id) {
    	int count = node.getChildCount();
    	for (int i=0; i<count; i++) {
    		DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode) node.getChildAt(i);
    		// Depth-first search: a leaf holding a view is compared by id, and any other node is
    		// searched recursively. The first match in tree order is returned, or null, in which
    		// case setViewPath clears the selection.
    		if( nextNode.isLeaf() && nextNode.getUserObject() instanceof ViewInfo ) {    			
    			ViewInfo vi = (ViewInfo) nextNode.getUserObject();
    			if( vi.getId() == id ) {
    				return new TreePath(nextNode.getPath());
    			}
    		} else {
    			TreePath tp = getViewPathFromTree(nextNode, id);
    			if( tp != null ) {
    				return tp;
    			}
    		}
    	}
    	return null;
    }
    
    
	/**
	 * Loads all dependent views and fills the viewTree
	 * @param dInfo
	 * @param vInfo
	 * @param schema
	 */
	private void setViewTree(DataBaseInfo dInfo, ViewInfo vInfo, SchemaInfo schema) {		
		ConnectionInfo ci = dInfo.getStandardConnection();
		if( ci != null ) {
			try {				
				// The schema is attached to the view before the server call. vInfo is then
				// replaced by the returned object, and that object feeds the dependency tree and
				// the count check.
				vInfo.setSchemaInfo(schema);
				vInfo = DataBaseServer.getDependentView(dInfo, ci, schema.getName(), vInfo);
				MainViewTree.getInstance().initTreeView(dInfo, vInfo);			
				// The dependency panel is shown only when at least one dependent view was found.
				if( vInfo.getDependentViews().size() > 0 ) {
					mainManager.setVisibleTreeViewDependencies(true);
				} else {
					mainManager.setVisibleTreeViewDependencies(false);
				}
			} catch (SQLException e) {
				log.error(e.toString(), e);
				mainManager.setStyledConsoleText(
						"Can not load dependent views: " + e.toString(), 
						true, 
						"red");
			}
		} else {
			// Without a default connection the dependency tree is hidden and both the label and
			// the console explain why.
			mainManager.setVisibleTreeViewDependencies(false);
			mainManager.setLabelViewDependenciesText("No default connection");
			mainManager.setStyledConsoleText(
					"Can not load dependent views. " +
							" No \"default\" Connection for database selected", true, "red");
		}
	}
}
