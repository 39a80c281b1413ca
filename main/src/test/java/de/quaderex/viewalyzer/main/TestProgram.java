package de.quaderex.viewalyzer.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.quaderex.viewalyzer.main.gui.MainFrame;
import de.quaderex.viewalyzer.main.logic.Encryptor;
import de.quaderex.viewalyzer.main.logic.PropertiesManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Test set-up: the local PostgreSQL server, a catalog and a target database, a temporary
 * user.home, the program started as Viewalyzer.main starts it, and Swing helpers that answer
 * its windows as a user does.
 */
public final class TestProgram {

	/**
	 * Each setting comes from the system property viewalyzer.test.<name>, else from
	 * VIEWALYZER_TEST_<NAME>, else the default.
	 */
	public static final String HOST = setting("host", "127.0.0.1");
	public static final String PORT = setting("port", "5432");
	public static final String USER = setting("user", "postgres");
	public static final String PASSWORD = setting("password", "");
	public static final String CATALOG = "viewalyzer_test_catalog";
	public static final String TARGET = "viewalyzer_test_target";

	private TestProgram() {
	}

	private static String setting(String name, String def) {
		String value = System.getProperty("viewalyzer.test." + name);
		if (value == null) {
			value = System.getenv("VIEWALYZER_TEST_" + name.toUpperCase());
		}
		return value == null ? def : value;
	}

	/** Opens a JDBC connection to a database of the test server. */
	public static Connection jdbc(String database) throws Exception {
		Properties props = new Properties();
		props.setProperty("user", USER);
		props.setProperty("password", PASSWORD);
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + database, props);
	}

	/** Runs statements on a database of the test server. */
	public static void sql(String database, String... statements) throws Exception {
		// Each call opens its own connection in auto-commit mode. A failing statement throws, and
		// the earlier ones stay done.
		try (Connection c = jdbc(database); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** Returns the first column of the query's rows, joined with "|". */
	public static String query(String database, String sql) throws Exception {
		// The rows' first column joined with "|", e.g. "a|b". No rows give "", and a SQL NULL
		// becomes "null".
		try (Connection c = jdbc(database); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			List<String> values = new ArrayList<String>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return String.join("|", values);
		}
	}

	/**
	 * Creates an empty catalog database and a target database with a table, a view on it, two
	 * views that depend on that view and grants, and a temporary user.home.
	 */
	public static File prepare() throws Exception {
		// Runs on "postgres", as a database cannot be dropped from a connection to itself. Roles
		// belong to the server, not to a database, so the role outlives the drops; the DO block
		// ignores it existing already.
		sql("postgres", "DROP DATABASE IF EXISTS " + CATALOG, "CREATE DATABASE " + CATALOG,
				"DROP DATABASE IF EXISTS " + TARGET, "CREATE DATABASE " + TARGET,
				"DO $$ BEGIN CREATE ROLE viewalyzer_reader; EXCEPTION WHEN duplicate_object THEN NULL; END $$");
		// v_cheap_names depends on v_cheap, which depends on v_items. The recompile tests rely on
		// this chain and on the grants of two of the views.
		sql(TARGET, "CREATE SCHEMA shop",
				"CREATE TABLE shop.items (id integer, name text, price integer)",
				"INSERT INTO shop.items VALUES (1, 'pear', 12), (2, 'apple', 3), (3, 'plum', 7)",
				"CREATE VIEW shop.v_items AS SELECT id, name, price FROM shop.items",
				"CREATE VIEW shop.v_cheap AS SELECT id, name FROM shop.v_items WHERE price < 10",
				"CREATE VIEW shop.v_cheap_names AS SELECT name FROM shop.v_cheap",
				"GRANT SELECT ON shop.v_items, shop.v_cheap TO viewalyzer_reader");
		File home = Files.createTempDirectory("viewalyzer-home").toFile();
		// Must be set before launch, so the program writes its ini and app data into the temporary
		// directory.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Encrypts a password the way the program stores it for a connection. */
	public static String encrypt(String password, String database) throws Exception {
		String key = Encryptor.getMd5Hash(HOST + PORT + database).substring(0, 10);
		return Encryptor.encode(password, key);
	}

	/** Writes viewalyzer.ini for the catalog database into user.home. */
	public static void writeIni() throws Exception {
		Properties ini = new Properties();
		ini.setProperty("ServerIPAddress", HOST);
		ini.setProperty("Port", PORT);
		ini.setProperty("Username", USER);
		ini.setProperty("Password", encrypt(PASSWORD, CATALOG));
		ini.setProperty("Database", CATALOG);
		ini.setProperty("Alias", "catalog");
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), "viewalyzer.ini"))) {
			ini.store(out, null);
		}
	}

	/**
	 * Starts the program on a thread of its own as Viewalyzer.main does and returns that thread.
	 */
	public static Thread launch() {
		// Constructing PropertiesManager starts the program. It runs on its own thread because the
		// start may block in modal dialogs that the test answers.
		Thread start = new Thread(new Runnable() {
			public void run() {
				new PropertiesManager();
			}
		}, "start");
		start.start();
		return start;
	}

	/** Creates the catalog with the program's own script, as its first start does. */
	public static void createCatalog() throws Exception {
		try (java.io.InputStream in = TestProgram.class.getClassLoader()
				.getResourceAsStream("de/quaderex/viewalyzer/main/logic/viewalyzerScript.sql")) {
			// The placeholder is replaced together with its quotes, so the user name goes into the
			// script unquoted.
			String script = new String(in.readAllBytes(), "UTF-8").replace("'&&viewalyzerUser&&'", USER);
			sql(CATALOG, script);
		}
	}

	/**
	 * Prepares the databases and the catalog with the target connection (and, if asked, the
	 * database "shopdb" that uses it) and writes viewalyzer.ini.
	 */
	public static void prepareCatalog(boolean withDatabase) throws Exception {
		prepare();
		createCatalog();
		sql(CATALOG, "INSERT INTO viewalyzer.t_connection (connection_ip, connection_port, connection_user, "
				+ "connection_password, connection_alias, connection_database_name) VALUES ('" + HOST + "', " + PORT
				+ ", '" + USER + "', '" + encrypt(PASSWORD, TARGET) + "', 'target', '" + TARGET + "')");
		if (withDatabase) {
			sql(CATALOG, "INSERT INTO viewalyzer.t_database (database_id, database_name) "
					+ "VALUES (nextval('viewalyzer.s_database_id'), 'shopdb')",
					"INSERT INTO viewalyzer.t_condat VALUES (1, 1, 1, 1)");
		}
		writeIni();
	}

	/** Prepares the catalog and starts the program as a later start does. */
	public static JFrame start(boolean withDatabase) throws Exception {
		prepareCatalog(withDatabase);
		// With an ini present the start thread ends after opening the main window. After 60 s
		// mainFrame fails instead.
		launch().join(60000);
		return mainFrame();
	}

	public static JFrame mainFrame() {
		for (Frame f : Frame.getFrames()) {
			// The main window is known by its component name "mainFrame".
			if (f.isShowing() && "mainFrame".equals(f.getName())) {
				return (JFrame) f;
			}
		}
		fail("main window not open");
		// Never reached: fail throws.
		return null;
	}

	/** Waits for a showing dialog whose title starts with the text. */
	public static JDialog dialog(String title) throws Exception {
		// Polls up to 300 × 100 ms = 30 s. Titles match by prefix, so "Connection Preferences"
		// also finds "Connection Preferences - Recompile".
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog \"" + title + "\" opened");
		return null;
	}

	/** Returns true if a dialog with the title is showing. */
	public static boolean showing(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)) {
				return true;
			}
		}
		return false;
	}

	/** Finds a component by its name (or a button by its text) in a window, menus included. */
	@SuppressWarnings("unchecked")
	public static <T> T find(Container root, String name) {
		T found = search(root, name);
		assertNotNull("no component " + name, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T> T search(Component c, String name) {
		// A button also matches by its text, which finds option pane buttons such as "Yes". The
		// first match depth-first wins.
		if (name.equals(c.getName()) || (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))) {
			return (T) c;
		}
		// A menu keeps its items in its pop-up, so getComponents would not show them.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		// The menu bar is searched before the content.
		if (c instanceof JFrame && ((JFrame) c).getJMenuBar() != null) {
			T t = search(((JFrame) c).getJMenuBar(), name);
			if (t != null) {
				return t;
			}
		}
		for (Component child : children) {
			T t = search(child, name);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Fills the fields of a connection dialog as a user types them. */
	public static void fillConnection(final JDialog d, final String port, final String database, final String alias)
			throws Exception {
		// All fields are set in one event dispatch task.
		edt(() -> {
			((JTextField) find(d, "tfHost")).setText(HOST);
			((JTextField) find(d, "tfPort")).setText(port);
			((JTextField) find(d, "tfUser")).setText(USER);
			((JTextField) find(d, "pfPassword")).setText(PASSWORD);
			((JTextField) find(d, "tfDataBaseName")).setText(database);
			((JTextField) find(d, "tfAlias")).setText(alias);
		});
	}

	/** Runs on the event dispatch thread and waits for it. */
	public static void edt(Runnable r) throws Exception {
		// Must not be called on the event dispatch thread: invokeAndWait throws there.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Presses a button or menu item and waits until its action is done, also the action that
	 * waited for the modal dialog that the button closes.
	 */
	public static void click(Container root, String name) throws Exception {
		final AbstractButton b = find(root, name);
		edt(new Runnable() {
			public void run() {
				b.doClick(0);
			}
		});
		// The action may queue more events. settle lets them run before the test goes on.
		settle();
	}

	/** Presses a button or menu item whose action opens a modal dialog, without waiting. */
	public static void clickLater(Container root, String name) {
		final AbstractButton b = find(root, name);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick(0);
			}
		});
	}

	/** Waits until the event dispatch thread has done what was queued. */
	public static void settle() throws Exception {
		// Three empty rounds let events queued by queued events run. Longer chains are not waited
		// for.
		for (int i = 0; i < 3; i++) {
			edt(new Runnable() {
				public void run() {
				}
			});
		}
	}

	/** Waits for the recompile threads of the program (and the restore they may start) to end. */
	public static void awaitRecompile() throws Exception {
		boolean running = true;
		// Polls up to 600 × 100 ms = 60 s until no live thread named "RECOMPILE" remains. The
		// first sleep gives the program time to start it.
		for (int i = 0; i < 600 && running; i++) {
			Thread.sleep(100);
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				running |= t.getName().equals("RECOMPILE") && t.isAlive();
			}
		}
		settle();
	}

	/** Finds the first component of a type in a window. */
	@SuppressWarnings("unchecked")
	public static <T> T findType(Container root, Class<T> type) {
		// Depth-first, returning the first match. The root itself is not tested.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T t = findType((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Returns the message of the JOptionPane in a dialog. */
	public static String optionMessage(JDialog d) {
		// The message may be any object.
		return String.valueOf(findType(d, JOptionPane.class).getMessage());
	}

	/** Returns the text of the program's console. */
	public static String console() {
		return MainFrame.getTextPaneConsole().getText();
	}

	/** Returns the tree node at the path of node names below the root. */
	public static DefaultMutableTreeNode node(JTree tree, String... names) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (String name : names) {
			DefaultMutableTreeNode next = null;
			// If several children share a name, the last one wins.
			for (int i = 0; i < node.getChildCount(); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
				if (name.equals(String.valueOf(child.getUserObject()))) {
					next = child;
				}
			}
			assertNotNull("no tree node " + name, next);
			node = next;
		}
		return node;
	}

	/** Returns the names of the child nodes at the path. */
	public static List<String> children(JTree tree, String... names) {
		DefaultMutableTreeNode node = node(tree, names);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			list.add(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()));
		}
		return list;
	}

	/** Selects the tree node at the path, as a click on it does. */
	public static void select(final JTree tree, String... names) throws Exception {
		final TreePath path = new TreePath(node(tree, names).getPath());
		edt(() -> {
			// Cleared first, so selecting the already selected path still fires a selection
			// change.
			tree.clearSelection();
			tree.setSelectionPath(path);
		});
	}

	/** Opens the tree's pop-up menu on the row of the path as a right mouse press does. */
	public static JPopupMenu popup(final JTree tree, String... names) throws Exception {
		final TreePath path = new TreePath(node(tree, names).getPath());
		edt(() -> {
			java.awt.Rectangle r = tree.getPathBounds(path);
			// Marked as pop-up trigger with the right button, as a real right press is.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		// Returns the first showing pop-up menu in any window.
		for (Window w : Window.getWindows()) {
			JPopupMenu menu = findType(w, JPopupMenu.class);
			if (menu != null && menu.isShowing()) {
				return menu;
			}
		}
		fail("no pop-up menu");
		return null;
	}

	/** Sends a key press to a component. */
	public static void key(final Component c, final int keyCode) throws Exception {
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
				KeyEvent.CHAR_UNDEFINED)));
	}
}
