/*
 * Drives the New Connection and Edit Connections dialogs of the running program against the test
 * server and checks the catalog tables afterwards. startProgram prepares the catalog with one
 * connection named "target", writes viewalyzer.ini and opens the main frame, which both tests
 * share. Each action that opens a modal dialog is pressed with clickLater, and dialog then polls
 * until that window shows.
 */
package de.quaderex.viewalyzer.main;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New connection, edit, update and remove connections.
 */
public class ConnectionJobsTest {

	private static JFrame frame;

	@BeforeClass
	public static void startProgram() throws Exception {
		frame = start(false);
	}

	@Test
	public void newConnectionIsStoredEncryptedAndADuplicateAliasIsRefused() throws Exception {
		clickLater(frame, "miNewConnection");
		JDialog d = dialog("New Connection");
		fillConnection(d, PORT, "postgres", "second");
		// Save closes the dialog only when it is accepted; the password is stored encrypted with a
		// key built from host, port and database name, so encrypt gets "postgres" and not the
		// alias.
		click(d, "btnSave");
		assertFalse(d.isShowing());
		assertEquals(encrypt(PASSWORD, "postgres"), query(CATALOG,
				"SELECT connection_password FROM viewalyzer.t_connection WHERE connection_alias = 'second'"));

		clickLater(frame, "miNewConnection");
		d = dialog("New Connection");
		fillConnection(d, PORT, "template1", "second");
		// clickLater again, because Save now opens a modal error dialog that would block a click
		// that waits.
		clickLater(d, "btnSave");
		JDialog error = dialog("Error");
		assertTrue(optionMessage(error), optionMessage(error).contains("A connection with this alias exists already"));
		click(error, "OK");
		click(d, "btnCancel");
		// Still one row: the second "second" was refused and nothing was stored.
		assertEquals("1", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_connection WHERE connection_alias = 'second'"));
		// the test connection of the first dialog is closed once the next one is opened
		assertEquals("0", query(CATALOG, "SELECT count(*) FROM pg_stat_activity WHERE datname = 'postgres' "
				+ "AND application_name = 'PostgreSQL JDBC Driver'"));
	}

	@Test
	public void editConnectionsUpdatesAndRemoves() throws Exception {
		// An error log row under "target", so the rename below can be seen to carry over into
		// t_error_log.
		sql(CATALOG, "INSERT INTO viewalyzer.t_error_log (error_log_connection_alias, error_log_view_name) VALUES ('target', 'v')");
		clickLater(frame, "miEditConnections");
		final JDialog d = dialog("Edit Connections");
		final JList list = find(d, "listConnections");
		// Selecting an entry loads its fields; the password field shows the decrypted text.
		edt(() -> list.setSelectedIndex(indexOf(list, "target")));
		assertEquals(TARGET, ((JTextField) find(d, "tfDataBaseName")).getText());
		assertEquals(PASSWORD, ((JTextField) find(d, "pfPassword")).getText());

		edt(() -> ((JTextField) find(d, "tfAlias")).setText("renamed"));
		clickLater(d, "btnSave");
		click(dialog("Info"), "btnOk");
		assertEquals(encrypt(PASSWORD, TARGET), query(CATALOG,
				"SELECT connection_password FROM viewalyzer.t_connection WHERE connection_alias = 'renamed'"));
		assertEquals("renamed", query(CATALOG, "SELECT error_log_connection_alias FROM viewalyzer.t_error_log"));

		// the catalog connection is written back to viewalyzer.ini, and it can not be removed
		edt(() -> list.setSelectedIndex(indexOf(list, "catalog")));
		edt(() -> ((JTextField) find(d, "tfAlias")).setText("home"));
		clickLater(d, "btnSave");
		click(dialog("Info"), "btnOk");
		Properties ini = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), "viewalyzer.ini"))) {
			ini.load(in);
		}
		assertEquals("home", ini.getProperty("Alias"));
		// The catalog connection cannot be removed: Remove answers with an Error dialog.
		clickLater(d, "btnRemove");
		click(dialog("Error"), "btnOk");

		edt(() -> list.setSelectedIndex(indexOf(list, "renamed")));
		clickLater(d, "btnRemove");
		click(dialog("Are you sure?"), "Yes");
		assertEquals("0", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_connection WHERE connection_alias = 'renamed'"));
		assertEquals(-1, indexOf(list, "renamed"));
		click(d, "btnClose");
	}

	/**
	 * Compares String.valueOf of each element, which for ConnectionInfo is its alias; returns the
	 * first match, or -1 if none matches.
	 */
	private static int indexOf(JList list, String alias) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (alias.equals(String.valueOf(list.getModel().getElementAt(i)))) {
				return i;
			}
		}
		return -1;
	}
}
