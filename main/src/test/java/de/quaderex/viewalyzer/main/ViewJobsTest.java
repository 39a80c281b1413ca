package de.quaderex.viewalyzer.main;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.quaderex.viewalyzer.main.gui.MainFrame;
import de.quaderex.viewalyzer.main.logic.PropertiesManager;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The view work on a connected database, in the order a user takes it: select, save, search,
 * delete, load and save DDL, recompile, show data, restore backup, error log, execute SQL and copy
 * dependent views.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewJobsTest {

	/**
	 * Shared by all tests, which run in name order and build on each other. i restores the backup
	 * f made, m expects the views k and l created, and g saves the DDL f produced.
	 */
	private static JFrame frame;
	private static JTree tree;
	private static JTextPane editor;

	@BeforeClass
	public static void startAndConnect() throws Exception {
		frame = start(true);
		tree = find(frame, "treeDatabase");
		editor = MainFrame.getTextPaneViewDdl();
		select(tree, "shopdb");
		// Connected once for all tests.
		click(frame, "btnConnect");
	}

	private static String definition(String view) throws Exception {
		// PostgreSQL's own text of the view, used to compare states before and after a change.
		return query(TARGET, "SELECT definition FROM pg_views WHERE schemaname = 'shop' AND viewname = '" + view + "'");
	}

	private static String selected() {
		return String.valueOf(((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject());
	}

	/** Fills the view fields after "new view" and enables the buttons as the user's input does. */
	private static void newView(final String name, final String ddl) throws Exception {
		select(tree, "shopdb", "shop");
		click(frame, "miView");
		edt(() -> {
			((JTextField) find(frame, "tfView")).setText(name);
			editor.setText(ddl);
			((JComboBox) find(frame, "cbRole")).setSelectedIndex(1);
			((JComboBox) find(frame, "cbSchema")).setSelectedIndex(1);
		});
	}

	/** Presses recompile and OK in the connection dialog, then waits for the recompile. */
	private static void recompile() throws Exception {
		// Recompile opens a modal connection dialog, so it is clicked without waiting. Its work
		// runs on "RECOMPILE" threads.
		clickLater(frame, "btnRecompile");
		click(dialog("Connection Preferences - Recompile"), "btnOk");
		awaitRecompile();
	}

	private static void chooseFile(String title, File file) throws Exception {
		final JFileChooser chooser = findType(dialog(title), JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Approving queues the program's file handling. settle waits for it.
		settle();
	}

	private static JMenuItem item(JPopupMenu menu, String text) {
		for (Component c : menu.getComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void a_selectViewShowsDdlGrantsAndDependencies() throws Exception {
		select(tree, "shopdb", "shop", "v_items");
		assertTrue(editor.getText(), editor.getText().contains("FROM shop.items"));
		assertEquals("v_items", ((JTextField) find(frame, "tfView")).getText());
		assertTrue(MainFrame.getTextPaneGrants().getText()
				.contains("GRANT SELECT ON \"shop\".\"v_items\" TO \"viewalyzer_reader\""));
		assertTrue(((JTabbedPane) find(frame, "tpConsoleDdl")).isEnabledAt(3));
		JTree dependencies = find(frame, "treeViewDependencies");
		assertTrue(dependencies.isVisible());
		assertEquals(Arrays.asList("v_cheap"), children(dependencies, "shop"));
		// The dependency tree nests schema, then view, then the dependents under their own schema
		// node.
		assertEquals(Arrays.asList("v_cheap_names"), children(dependencies, "shop", "v_cheap", "shop"));

		// one Ctrl+Z undoes the typing in the editor, one Ctrl+Y redoes it
		final String ddl = editor.getText();
		final ActionListener undo = editor.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		final ActionListener redo = editor.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		final String[] texts = new String[2];
		edt(() -> editor.replaceSelection("x"));
		final String typed = editor.getText();
		assertFalse(ddl.equals(typed));
		// the highlighting recolors the typed text on a thread of its own: its style changes lie on top
		Thread.sleep(500);
		edt(() -> {
			// Undo and redo run in one task, so no highlighting change lands between them.
			undo.actionPerformed(null);
			texts[0] = editor.getText();
			redo.actionPerformed(null);
			texts[1] = editor.getText();
		});
		assertEquals(ddl, texts[0]);
		assertEquals(typed, texts[1]);
	}

	@Test
	public void b_newViewIsSaved() throws Exception {
		// The DDL ends with ";"; h shows that text without it is refused.
		newView("v_expensive", "SELECT id, name FROM shop.items WHERE price >= 10;");
		assertTrue(((Component) find(frame, "btnSaveView")).isEnabled());
		click(frame, "btnSaveView");
		assertEquals("SELECT id, name FROM shop.items WHERE price >= 10;",
				query(CATALOG, "SELECT view_ddl FROM viewalyzer.t_view WHERE view_name = 'v_expensive'"));
		assertEquals("v_expensive", selected());
		// Saving leaves no view named "temp…" in the target.
		assertEquals("0", query(TARGET, "SELECT count(*) FROM pg_views WHERE viewname LIKE 'temp%'"));
	}

	@Test
	public void c_searchView() throws Exception {
		select(tree, "shopdb", "shop");
		final JTextField name = find(frame, "tfView");
		// A schema is chosen but no name, to get the name hint.
		edt(() -> ((JComboBox) find(frame, "cbSchema")).setSelectedIndex(1));
		click(frame, "btnSearchView");
		assertTrue(name.getToolTipText().contains("Please enter the view name"));

		edt(() -> name.setText("nothing"));
		// Enter in the name field searches as the button does.
		key(name, KeyEvent.VK_ENTER);
		assertTrue(console().endsWith("NO view found"));

		edt(() -> name.setText("v_cheap"));
		click(frame, "btnSearchView");
		assertEquals("v_cheap", selected());
	}

	@Test
	public void d_deleteView() throws Exception {
		select(tree, "shopdb", "shop", "v_expensive");
		clickLater(frame, "miDeleteView");
		click(dialog("Are you sure?"), "Yes");
		assertEquals("0", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_view WHERE view_name = 'v_expensive'"));
		assertFalse(children(tree, "shopdb", "shop").contains("v_expensive"));
	}

	@Test
	public void e_loadDdl() throws Exception {
		File file = File.createTempFile("view", ".sql");
		Files.write(file.toPath(), "SELECT 42 AS answer;\n".getBytes());
		select(tree, "shopdb", "shop");
		clickLater(frame, "miLoadDdl");
		chooseFile("Choose file", file);
		assertEquals("SELECT 42 AS answer;\n", editor.getText());
	}

	@Test
	public void f_recompileRecreatesTheViewAndItsDependentsWithOwnerAndGrants() throws Exception {
		select(tree, "shopdb", "shop", "v_items");
		// The new column double_price is what h and i check later.
		edt(() -> editor.setText("SELECT id, name, price, price * 2 AS double_price FROM shop.items;"));
		recompile();
		assertTrue(console(), console().contains("Recompiling view(s) successfully done"));
		assertTrue(definition("v_items").contains("double_price"));
		assertTrue(query(CATALOG, "SELECT view_ddl FROM viewalyzer.t_view WHERE view_name = 'v_items'").contains("double_price"));
		assertEquals("v_cheap|v_cheap_names|v_items", query(TARGET,
				"SELECT viewname FROM pg_views WHERE schemaname = 'shop' AND viewowner = '" + USER + "' ORDER BY 1"));
		assertEquals("t|t", query(TARGET, "SELECT has_table_privilege('viewalyzer_reader', 'shop.' || v, 'SELECT') "
				+ "FROM unnest(array['v_items', 'v_cheap']) v"));
		// The backup file is named database_schema_view_connection.ser, here
		// "shopdb_shop_v_items_target.ser".
		assertTrue(new File(PropertiesManager.getViewalyzerAppFolder(), "shopdb_shop_v_items_target.ser").exists());
		assertTrue(((JTabbedPane) find(frame, "tpConsoleDdl")).isEnabledAt(2));
		// The drop cascades, so the dependents are recreated too. This is why owner and grants are
		// checked on every view.
		assertTrue(MainFrame.getTextPaneDdlAfterRecompile().getText().contains("DROP VIEW \"shop\".\"v_items\" CASCADE;"));
	}

	@Test
	public void g_saveDdl() throws Exception {
		File file = File.createTempFile("recompile", ".sql");
		// Saves the DDL pane text that f's recompile left.
		clickLater(frame, "btnSaveDdl");
		chooseFile("Save", file);
		assertEquals(MainFrame.getTextPaneDdlAfterRecompile().getText().trim(), new String(Files.readAllBytes(file.toPath())).trim());
		assertTrue(console().endsWith("DDL successfully saved"));
	}

	@Test
	public void h_showDataWithLimitAndSort() throws Exception {
		select(tree, "shopdb", "shop", "v_items");
		// the program names the data table "dataResult"
		final JTable table = find(frame, "dataResult");
		click(frame, "btnDataResult");
		assertEquals(3, table.getRowCount());
		// Column 0 is a row number, so the view columns start at 1: name is column 2, double_price
		// column 4.
		assertEquals("No", table.getColumnName(0));
		assertEquals("double_price", table.getColumnName(4));

		// a click on the header of "name" sorts by it, a second one reverses the order
		final Rectangle header = table.getTableHeader().getHeaderRect(2);
		// The rows are pear, apple, plum. The first click sorts ascending (apple first), the
		// second descending (plum first).
		for (String first : new String[] { "apple", "plum" }) {
			edt(() -> table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, header.x + 5, header.y + 5, 1, false, MouseEvent.BUTTON1)));
			assertEquals(first, table.getValueAt(0, 2));
		}

		final JComboBox limit = find(frame, "cbDataResultLimit");
		edt(() -> editor.setText("SELECT generate_series(1, 150) AS n;"));
		click(frame, "btnDataResult");
		// The default limit caps the 150 rows at 100.
		assertEquals(100, table.getRowCount());
		edt(() -> limit.setSelectedItem("unlimited"));
		click(frame, "btnDataResult");
		assertEquals(150, table.getRowCount());

		// a query without ";" is refused and runs nowhere
		edt(() -> editor.setText("SELECT 1"));
		click(frame, "btnDataResult");
		assertTrue(console(), console().contains("A \";\" is missing in the given DDL"));
		// The refused query leaves the table as it was.
		assertEquals(150, table.getRowCount());
	}

	@Test
	public void i_restoreBackupIsUsedByTheNextRecompile() throws Exception {
		select(tree, "shopdb", "shop", "v_items");
		String backup = editor.getText();
		// The edit is not saved. Restore puts back the DDL f backed up, and the recompile below
		// uses it.
		edt(() -> editor.setText("SELECT id FROM shop.items;"));
		JPopupMenu menu = popup(tree, "shopdb", "shop", "v_items");
		final JMenuItem restore = item(menu, "restore backup");
		assertTrue(restore.isEnabled());
		edt(() -> restore.doClick(0));
		assertEquals(backup, editor.getText());

		recompile();
		assertTrue(console(), console().contains("Recompiling view(s) successfully done"));
		assertTrue(definition("v_items").contains("double_price"));
	}

	@Test
	public void j_failedSaveGoesToTheErrorLog() throws Exception {
		// The column "nothing" does not exist, so the target refuses the view and the error goes
		// to the log.
		newView("v_broken", "SELECT nothing FROM shop.items;");
		click(frame, "btnSaveView");
		assertTrue(console(), console().contains("View could not be saved"));
		assertEquals("0", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_view WHERE view_name = 'v_broken'"));
		assertEquals("target", query(CATALOG, "SELECT error_log_connection_alias FROM viewalyzer.t_error_log "
				+ "WHERE error_log_view_name = 'v_broken'"));

		final JTable log = find(frame, "tableErrorLog");
		// Tab 4 shows the error log. The row is there before the refresh button, and a refresh
		// adds no duplicate.
		edt(() -> ((JTabbedPane) find(frame, "tpConsoleDdl")).setSelectedIndex(4));
		assertEquals(1, log.getRowCount());
		assertEquals("v_broken", log.getValueAt(0, 2));
		click(frame, "btnErrorLog");
		assertEquals(1, log.getRowCount());
	}

	@Test
	public void k_executeSqlWithF9() throws Exception {
		select(tree, "shopdb");
		final JTextPane sql = MainFrame.getTextPaneExecuteSQL();
		edt(() -> {
			((JTabbedPane) find(frame, "tpConsoleDdl")).setSelectedIndex(5);
			sql.setText("CREATE VIEW shop.v_exec AS SELECT 1 AS one;");
		});
		// F9 opens a modal connection dialog, so the key is sent without waiting.
		SwingUtilities.invokeLater(() -> sql.dispatchEvent(new KeyEvent(sql, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED)));
		click(dialog("Connection Preferences - SQL"), "btnOk");
		assertTrue(console(), console().contains("Statement on connection \"target\" successfully executed"));
		assertEquals("1", query(TARGET, "SELECT count(*) FROM pg_views WHERE viewname = 'v_exec'"));
	}

	@Test
	public void l_copyDependentViewToTheCatalog() throws Exception {
		// Created in the target only: a dependent of v_items that the catalog does not know yet.
		sql(TARGET, "CREATE VIEW shop.v_copy AS SELECT id FROM shop.v_items");
		select(tree, "shopdb", "shop", "v_items");
		JTree dependencies = find(frame, "treeViewDependencies");
		select(dependencies, "shop", "v_copy");
		final JMenuItem copy = item(popup(dependencies, "shop", "v_copy"), "copy to viewalyzer");
		edt(() -> copy.doClick(0));
		assertEquals(definition("v_copy"), query(CATALOG, "SELECT view_ddl FROM viewalyzer.t_view WHERE view_name = 'v_copy'"));
	}

	@Test
	public void m_failedRecompileIsLoggedAndTheBackupRestored() throws Exception {
		select(tree, "shopdb", "shop", "v_items");
		String before = definition("v_items");
		// Without "name", v_cheap cannot be recreated, so the recompile fails and the backup is
		// restored.
		edt(() -> editor.setText("SELECT id, price FROM shop.items;"));
		recompile();
		assertTrue(console(), console().contains("Try restoring Backup"));
		assertEquals(before, definition("v_items"));
		// All views are back, including v_copy and v_exec from l and k.
		assertEquals("v_cheap|v_cheap_names|v_copy|v_exec|v_items", query(TARGET,
				"SELECT viewname FROM pg_views WHERE schemaname = 'shop' ORDER BY 1"));
		assertTrue(query(CATALOG, "SELECT error_log_view_name FROM viewalyzer.t_error_log").contains("v_cheap"));
	}

	@Test
	public void n_failedRecompileOnAnotherConnectionRestoresItsBackup() throws Exception {
		String mirror = "viewalyzer_test_mirror";
		// On "mirror", v_cheap reads shop.items directly. There is no v_items.
		sql("postgres", "DROP DATABASE IF EXISTS " + mirror, "CREATE DATABASE " + mirror);
		sql(mirror, "CREATE SCHEMA shop", "CREATE TABLE shop.items (id integer, name text, price integer)",
				"CREATE VIEW shop.v_cheap AS SELECT id, name FROM shop.items WHERE price < 10",
				"CREATE VIEW shop.v_cheap_names AS SELECT name FROM shop.v_cheap");
		sql(CATALOG, "INSERT INTO viewalyzer.t_connection (connection_ip, connection_port, connection_user, "
				+ "connection_password, connection_alias, connection_database_name) VALUES ('" + HOST + "', " + PORT
				+ ", '" + USER + "', '" + encrypt(PASSWORD, mirror) + "', 'mirror', '" + mirror + "')",
				"INSERT INTO viewalyzer.t_condat SELECT connection_id, 1, 0, 0 FROM viewalyzer.t_connection "
						+ "WHERE connection_alias = 'mirror'");
		key(tree, KeyEvent.VK_F5);
		// v_cheap has a backup for the connection "mirror" only, the one the recompile writes
		select(tree, "shopdb", "shop", "v_cheap");
		String views = "SELECT viewname || ': ' || definition FROM pg_views WHERE schemaname = 'shop' ORDER BY 1";
		String before = query(mirror, views);
		// Without "name", v_cheap_names cannot be recreated on "mirror".
		edt(() -> editor.setText("SELECT id FROM shop.items WHERE price < 10;"));
		clickLater(frame, "btnRecompile");
		final JDialog d = dialog("Connection Preferences - Recompile");
		// Only "mirror" is chosen, so the target is not touched.
		edt(() -> {
			((JCheckBox) find(d, "target")).setSelected(false);
			((JCheckBox) find(d, "mirror")).setSelected(true);
		});
		click(d, "btnOk");
		awaitRecompile();
		assertTrue(console(), console().contains("Try restoring Backup"));
		// Unchanged views show the backup for "mirror" was restored.
		assertEquals(before, query(mirror, views));
	}
}
