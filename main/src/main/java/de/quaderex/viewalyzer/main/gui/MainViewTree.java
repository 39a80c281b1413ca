/*
 * Shows which views depend on a chosen view, as a tree in which the dependents of each view are
 * grouped under nodes for their schema. initTreeView takes the JTree from the form creator, which
 * setCreator must have supplied first, then installs a renderer and a freshly built model.
 * Selection changes fill viewMap with the selected views, which getSelectedViewArray hands out. A
 * right-click on a selected row opens the copy popup.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public final class MainViewTree {

	private static final Logger log = Logger.getLogger(MainDataBaseTree.class);

	private static MainViewTree self = null;
	/**
	 * Shared by all methods; stays null until initTreeView runs.
	 */
	private static JTree tree = null;

	private static FormCreator creator;

	private MainFrame main;

	/**
	 * Selected views keyed by view id; recreated by each selectionListenerViewTree call and null
	 * before the first one.
	 */
	private HashMap<Integer, ViewInfo> viewMap;

	public static final String NO_DEPENDENCIES = "No dependencies";
	public static final String NO_STANDARD_CONNECTION = "No default connection";

	public static synchronized MainViewTree getInstance() {
		if (self == null) {
			self = new MainViewTree();
		}
		return self;
	}

	public static void setCreator(FormCreator formCreator) {
		creator = formCreator;
	}

	public void initTreeView(DataBaseInfo dbi, ViewInfo vi) {

		tree = creator.getTree("treeViewDependencies");
		tree.setCellRenderer(new MainTreeCellRenderer());

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
		// The root is a plain string node. The dependents of vi hang below it, while vi itself
		// gets no node.
		rootNode = addNodes(rootNode, vi);

		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
		tree.setModel(treeModel);
	}

	public void actMouseReleased(MouseEvent e) {
		int selRow = tree.getRowForLocation(e.getX(), e.getY());
		TreePath[] selPaths = tree.getSelectionPaths();

		// The popup opens only when all four hold: the modifiers are exactly the right button, the
		// pointer is over a row, it is a single click and the platform reports a popup trigger.
		if (e.getModifiers() == InputEvent.BUTTON3_MASK && selRow != -1
				&& e.getClickCount() == 1 && e.isPopupTrigger()) {

			tree.setSelectionPaths(selPaths);
			// Nothing is shown when no row is selected, even if the click hit a row.
			if (selPaths != null && selPaths.length > 0) {
				MainPopUpViewTree.getInstance().showPopup(e);
			}
		}
	}

	/**
	 * Copies the values of viewMap into an array in the map's iteration order, which is not the
	 * selection order. Requires selectionListenerViewTree to have run.
	 */
	public ViewInfo[] getSelectedViewArray() {
		ViewInfo[] v = new ViewInfo[viewMap.size()];
		int i = 0;

		for (ViewInfo vi : viewMap
				.values().toArray(new ViewInfo[viewMap.size()])) {
			v[i] = vi;
			i++;
		}
		return v;
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * Adds one schema node for each distinct schema id among vi's dependents and puts each
	 * dependent view under its schema node, then recurses into that view. Example: dependents A
	 * and C in schema 1 and B in schema 2 give node two children, schema 1 holding A and C, and
	 * schema 2 holding B. The schema map is local to each call, so a schema can appear again at
	 * deeper levels.
	 */
	private DefaultMutableTreeNode addNodes(DefaultMutableTreeNode node,
			ViewInfo vi) {

		if (vi.getDependentViews() != null
				&& vi.getDependentViews().size() > 0) {
			HashMap<Integer, DefaultMutableTreeNode> schemaMap = new HashMap<Integer, DefaultMutableTreeNode>();

			for (ViewInfo v : vi.getDependentViews()) {

				if (!schemaMap.containsKey(v.getSchemaInfo().getId())) {
					schemaMap.put(v.getSchemaInfo().getId(),
							new DefaultMutableTreeNode(v.getSchemaInfo()));
					node.add(schemaMap.get(v.getSchemaInfo().getId()));
				}
				DefaultMutableTreeNode viewDmt = new DefaultMutableTreeNode(v);
				schemaMap.get(v.getSchemaInfo().getId()).add(viewDmt);

				viewDmt = addNodes(viewDmt, v);
			}
			return node;
		} else {
			return node;
		}
	}

	protected void selectionListenerViewTree() {
		main = MainFrame.getInstance();

		viewMap = new HashMap<Integer, ViewInfo>();

		TreePath[] selPaths = tree.getSelectionPaths();

		if (selPaths != null && selPaths.length > 0) {
			for (TreePath tp : selPaths) {
				DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) tp
						.getLastPathComponent();
				if (dmt != null) {
					Object obj = dmt.getUserObject();
					if (obj instanceof ViewInfo) {

						// Relies on addNodes having placed every view node under a schema node, so
						// the parent's user object is a SchemaInfo.
						SchemaInfo si = (SchemaInfo) ((DefaultMutableTreeNode) dmt
								.getParent()).getUserObject();

						ViewInfo vi = (ViewInfo) obj;
						vi.setSchemaInfo(si);
						vi.getSchemaInfo().setName(si.getName());

						// When the same view id is selected in several places, only the first one
						// is kept.
						if (!viewMap.containsKey(vi.getId())) {
							viewMap.put(vi.getId(), vi);
						}
					}

				}
			}
		}
	}
}
