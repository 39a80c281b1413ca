/*
 * Follows the database jobs in a user's order; NAME_ASCENDING runs the a_ to f_ methods in that
 * order, and each one builds on the catalog and tree that the earlier ones left, starting with the
 * database "shopdb" made in a_newDatabase. All tests share one main frame and its database tree,
 * started once without a database. condat reads how each connection is bound to the database, so a
 * test can check the stored flags after a dialog closes.
 */
package de.quaderex.viewalyzer.main;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.quaderex.viewalyzer.main.gui.DMTreeNodeDatabase;
import de.quaderex.viewalyzer.main.gui.MainDataBaseTree;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In the order a user takes them: new database, connection preferences,
 * connect and disconnect, synchronize, new schema, refresh, edit database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseJobsTest {

	private static JFrame frame;
	private static JTree tree;

	@BeforeClass
	public static void startProgram() throws Exception {
		frame = start(false);
		tree = find(frame, "treeDatabase");
	}

	/**
	 * Searches only the direct children of pnlConnections for a check box with exactly that text;
	 * fails the test with an AssertionError when none matches.
	 */
	private static JCheckBox checkBox(JDialog d, String alias) {
		for (Component c : ((java.awt.Container) find(d, "pnlConnections")).getComponents()) {
			if (c instanceof JCheckBox && alias.equals(((JCheckBox) c).getText())) {
				return (JCheckBox) c;
			}
		}
		throw new AssertionError("no check box " + alias);
	}

	/**
	 * Yields one "alias:DA" entry per row, ordered by alias and joined with "|", where D is the
	 * default flag and A the active flag; after b_connectionPreferences unchecks "target" and
	 * saves, this reads "target:10".
	 */
	private static String condat() throws Exception {
		return query(CATALOG, "SELECT connection_alias || ':' || condat_default_connection || condat_active_connection "
				+ "FROM viewalyzer.t_condat JOIN viewalyzer.t_connection ON connection_id = condat_connection_id "
				+ "ORDER BY connection_alias");
	}

	@Test
	public void a_newDatabase() throws Exception {
		clickLater(frame, "miNewDataBase");
		final JDialog d = dialog("New Database");
		JTextField name = find(d, "tfDataBaseName");
		// OK with an empty name keeps the dialog open and puts the validation message in the
		// field's tooltip.
		click(d, "btnOk");
		assertTrue(d.isShowing());
		assertTrue(name.getToolTipText().contains("Please enter the database name"));

		edt(() -> {
			name.setText("shopdb");
			// Name and check box are set in one run on the event thread, before OK reads them.
			checkBox(d, "target").setSelected(true);
		});
		click(d, "btnOk");
		assertFalse(d.isShowing());
		assertEquals("shopdb", query(CATALOG, "SELECT database_name FROM viewalyzer.t_database"));
		assertEquals("target:11", condat());
		assertEquals(USER, query(CATALOG, "SELECT database_owner_name FROM viewalyzer.v_database_owners"));
		assertEquals(Arrays.asList("shopdb"), children(tree));
	}

	@Test
	public void b_connectionPreferences() throws Exception {
		// Unchecking and saving clears only the active flag; "target" stays the default.
		select(tree, "shopdb");
		clickLater(frame, "miConnect");
		JDialog d = dialog("Connection Preferences");
		assertTrue(checkBox(d, "target").isSelected());
		edt(() -> checkBox(d, "target").setSelected(false));
		click(d, "btnSave");
		assertEquals("target:10", condat());

		// OK keeps the choice for the session only
		clickLater(frame, "miConnect");
		JDialog d2 = dialog("Connection Preferences");
		edt(() -> checkBox(d2, "target").setSelected(true));
		// OK keeps the choice for the session, so the catalog still reads "target:10" while the
		// tree's database already connects to "target".
		click(d2, "btnOk");
		assertEquals("target:10", condat());
		assertEquals("target", MainDataBaseTree.getInstance().getDbiFromTree().getConnectsTo().get(0).getAlias());

		clickLater(frame, "miConnect");
		JDialog d3 = dialog("Connection Preferences");
		edt(() -> checkBox(d3, "target").setSelected(true));
		click(d3, "btnSave");
		assertEquals("target:11", condat());
	}

	@Test
	public void c_connectAndDisconnect() throws Exception {
		// F5 reloads the tree from the catalog before the node is selected.
		key(tree, KeyEvent.VK_F5);
		select(tree, "shopdb");
		// A MOUSE_CLICKED event with click count 2 on row 0 acts as a double-click on the first
		// row, which connects through the default connection.
		edt(() -> {
			java.awt.Rectangle r = tree.getRowBounds(0);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
		});
		assertTrue(console(), console().contains("Default connection \"target\" connected"));
		assertEquals(Arrays.asList("shop"), children(tree, "shopdb"));
		// The three views made by prepare, listed by name.
		assertEquals(Arrays.asList("v_cheap", "v_cheap_names", "v_items"), children(tree, "shopdb", "shop"));
		assertEquals("(3)", ((DMTreeNodeDatabase) node(tree, "shopdb", "shop")).getLabelViewNumber().getText());

		// Disconnecting empties the node's children, and connecting fills them again.
		click(frame, "btnDisconnect");
		assertTrue(children(tree, "shopdb").isEmpty());
		click(frame, "btnConnect");
		assertEquals(Arrays.asList("shop"), children(tree, "shopdb"));
	}

	@Test
	public void d_synchronize() throws Exception {
		// The view is made directly in the target database, so only Synchronize can bring it into
		// the catalog.
		sql(TARGET, "CREATE VIEW shop.v_new AS SELECT name FROM shop.items");
		select(tree, "shopdb");
		click(frame, "btnSynchronize");
		// The stored DDL must equal the definition text that pg_views reports for the view.
		assertEquals(query(TARGET, "SELECT definition FROM pg_views WHERE viewname = 'v_new'"),
				query(CATALOG, "SELECT view_ddl FROM viewalyzer.t_view WHERE view_name = 'v_new'"));
		// query joins the rows with "|", so all four names must be present, in this order.
		assertEquals("v_cheap|v_cheap_names|v_items|v_new", query(CATALOG, "SELECT view_name FROM viewalyzer.t_view "
				+ "JOIN viewalyzer.t_schema ON schema_id = view_schema_id WHERE schema_name = 'shop' ORDER BY 1"));
		assertTrue(children(tree, "shopdb", "shop").contains("v_new"));
	}

	@Test
	public void e_newSchemaAndRefresh() throws Exception {
		select(tree, "shopdb");
		clickLater(frame, "miNewSchema");
		JDialog d = dialog("New Schema");
		// OK with no schema name keeps the dialog open.
		click(d, "btnOk");
		assertTrue(d.isShowing());
		edt(() -> ((JTextField) find(d, "tfSchemaName")).setText("reports"));
		click(d, "btnOk");
		assertEquals("1", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_schema WHERE schema_name = 'reports'"));
		assertEquals(Arrays.asList("reports", "shop"), children(tree, "shopdb"));

		// F5 shows what changed in the catalog
		sql(CATALOG, "INSERT INTO viewalyzer.t_schema VALUES (nextval('viewalyzer.s_schema_id'), 'archive', 1)");
		key(tree, KeyEvent.VK_F5);
		assertEquals(Arrays.asList("archive", "reports", "shop"), children(tree, "shopdb"));
	}

	@Test
	public void f_editDatabase() throws Exception {
		// A second connection, "other", so Edit Database lists two check boxes.
		clickLater(frame, "miNewConnection");
		JDialog c = dialog("New Connection");
		fillConnection(c, PORT, "postgres", "other");
		click(c, "btnSave");

		select(tree, "shopdb");
		clickLater(frame, "miEditDataBase");
		JDialog d = dialog("Edit Database");
		assertFalse(((JTextField) find(d, "tfDataBaseName")).isEnabled());
		assertTrue(checkBox(d, "target").isSelected());
		edt(() -> checkBox(d, "other").setSelected(true));
		JRadioButton otherDefault = null;
		Component[] row = ((java.awt.Container) find(d, "pnlConnections")).getComponents();
		// Takes the default radio button to be the component right after the "other" check box in
		// pnlConnections; if that check box came last, i + 1 would be out of range.
		for (int i = 0; i < row.length; i++) {
			if (row[i] == checkBox(d, "other")) {
				otherDefault = (JRadioButton) row[i + 1];
			}
		}
		final JRadioButton radio = otherDefault;
		edt(() -> radio.setSelected(true));
		click(d, "btnOk");
		// "other" becomes default and active, while "target" loses both flags.
		assertEquals("other:11|target:00", condat());
	}
}
