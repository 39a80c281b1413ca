/*
 * Runs a first start from an empty user.home: prepare makes the databases and writes no
 * viewalyzer.ini, and launch starts the program on its own thread. The connection dialog is
 * checked with an empty form, a bad port and then a good one. The Info dialog shows the catalog
 * script, after which the main window opens and the saved files and the catalog are checked.
 */
package de.quaderex.viewalyzer.main;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quaderex.viewalyzer.main.logic.PropertiesManager;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.Test;

/**
 * The first start asks for the catalog connection, saves it and creates the catalog.
 */
public class StartTest {

	/**
	 * try-with-resources closes the stream even when load throws.
	 */
	private static Properties load(File file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void firstStartSavesTheConnectionEncryptedAndCreatesTheCatalog() throws Exception {
		File home = prepare();
		Thread start = launch();
		final JDialog d = dialog("Viewalyzer Connection");
		final JTextField port = find(d, "tfPort");
		Color normal = port.getBackground();

		// an empty form is marked and nothing is saved
		click(d, "btnSave");
		// A failing field gets a different background and a tooltip message, and the dialog stays
		// open.
		assertNotEquals(normal, port.getBackground());
		assertTrue(port.getToolTipText().contains("Please enter the port"));
		assertTrue(d.isShowing());
		assertNull(load(new File(home, PropertiesManager.VIEWALYZER_INI)).getProperty("Password"));

		// "54x" is not a number, so the port is refused with the 1 to 65535 message.
		fillConnection(d, "54x", CATALOG, "catalog");
		click(d, "btnSave");
		assertTrue(port.getToolTipText().contains("1 to 65535"));
		assertTrue(d.isShowing());

		edt(() -> port.setText(PORT));
		click(d, "btnSave");
		// Once the port passes, its background is restored and its tooltip cleared.
		assertEquals(normal, port.getBackground());
		assertNull(port.getToolTipText());

		// the catalog script is shown under "Details", then run
		JDialog info = dialog("Info");
		// btnDetail toggles the script area: one press shows it, the next hides it.
		click(info, "btnDetail");
		assertTrue(((java.awt.Component) find(info, "spDetail")).isVisible());
		assertTrue(((javax.swing.JTextPane) find(info, "tpDetail")).getText().contains("CREATE SCHEMA viewalyzer"));
		click(info, "btnDetail");
		assertFalse(((java.awt.Component) find(info, "spDetail")).isVisible());
		click(info, "btnOk");
		// Waits up to 60 seconds for the start thread, then looks up the main window.
		start.join(60000);
		JFrame frame = mainFrame();
		assertTrue(((JTree) find(frame, "treeDatabase")).isShowing());

		Properties ini = load(new File(home, PropertiesManager.VIEWALYZER_INI));
		assertEquals(CATALOG, ini.getProperty("Database"));
		assertEquals(encrypt(PASSWORD, CATALOG), ini.getProperty("Password"));
		assertFalse(ini.getProperty("Password").equals(PASSWORD));
		// 33 rows in pg_class under the viewalyzer schema once the script has run.
		assertEquals("33", query(CATALOG, "SELECT count(*) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
				+ "WHERE n.nspname = 'viewalyzer'"));
		// The first start writes useCount 1 to the settings file under viewalyzerAppData.
		assertEquals("1", load(new File(home, "viewalyzerAppData/" + PropertiesManager.SETTINGS_INI)).getProperty("useCount"));
	}
}
