/*
 * Drives the running program through ordered GUI tests that share one main frame. Because the
 * methods run in name order, `a_` must launch the program before `b_` to `e_` can use the frame it
 * stores. Each test works the same way: open a menu item or button, find the dialog by its title,
 * check its components by name, then close it. The settings file is reread from disk after each
 * action that should change it.
 */
package de.quaderex.viewalyzer.main;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.quaderex.viewalyzer.main.logic.DataBaseConnector;
import de.quaderex.viewalyzer.main.logic.PropertiesManager;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.help.JHelp;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.JTree;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later start (the 10th with the Donate dialog), preferences, about and donate, help and the console.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowJobsTest {

	/**
	 * Static because JUnit makes a new instance for each test method. It is set only in `a_`, so
	 * running a later test alone finds it null.
	 */
	private static JFrame frame;

	/**
	 * Loads `SETTINGS_INI` from the app folder on each call, so the assertions see what the
	 * program has written to disk.
	 */
	private static Properties settings() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(PropertiesManager.getViewalyzerAppFolder(),
				PropertiesManager.SETTINGS_INI))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void a_laterStartDecryptsThePasswordAndEveryTenthShowsDonate() throws Exception {
		prepareCatalog(true);
		Properties p = new Properties();
		p.setProperty(PropertiesManager.ALWAYS_SHOW_CONNECT_DIALOG, "0");
		// A count of 9 makes this launch the tenth. The Donate text must then say "10. time", and
		// the stored count must end at "10".
		p.setProperty(PropertiesManager.USE_COUNT, "9");
		try (FileOutputStream out = new FileOutputStream(new File(PropertiesManager.getViewalyzerAppFolder(),
				PropertiesManager.SETTINGS_INI))) {
			p.store(out, null);
		}
		// The start thread is joined only after OK is clicked, with a 60 s limit, so the wait
		// never blocks while Donate is still open.
		Thread start = launch();
		JDialog donate = dialog("Donate");
		assertTrue(((JTextPane) find(donate, "tpDonate")).getText().contains("10. time"));
		click(donate, "btnOk");
		start.join(60000);
		frame = mainFrame();
		// With the stored flag "0", no connection dialog may appear. Even so, the connection info
		// must hold the test password.
		assertFalse(showing("Viewalyzer Connection"));
		assertEquals(PASSWORD, DataBaseConnector.getViewalyzerConnectionInfo().getPassword());
		assertEquals("10", settings().getProperty(PropertiesManager.USE_COUNT));
	}

	@Test
	public void b_preferencesSetTheConnectionDialogSetting() throws Exception {
		clickLater(frame, "miPreferences");
		JDialog d = dialog("Preferences");
		final JCheckBox prompt = find(d, "cbPromptConnect");
		assertTrue(prompt.isSelected());
		// Swing components are changed on the event dispatch thread.
		edt(() -> prompt.setSelected(false));
		click(d, "btnOk");
		// The box starts checked while the stored value is "0", and clearing it stores "1".
		assertEquals("1", settings().getProperty(PropertiesManager.ALWAYS_SHOW_CONNECT_DIALOG));

		// Reopening the dialog checks that the stored value is read back into the unchecked box.
		clickLater(frame, "miPreferences");
		d = dialog("Preferences");
		assertFalse(((JCheckBox) find(d, "cbPromptConnect")).isSelected());
		click(d, "btnOk");
	}

	@Test
	public void c_aboutAndDonate() throws Exception {
		clickLater(frame, "miAbout");
		JDialog about = dialog("About");
		assertTrue(((JTextPane) find(about, "tpAbout")).getText().contains("http://www.viewtool.example"));
		click(about, "btnOk");
		assertFalse(about.isShowing());

		clickLater(frame, "miDonate");
		JDialog donate = dialog("Donate");
		assertTrue(((JTextPane) find(donate, "tpDonate")).getText().contains("Donation"));
		click(donate, "btnOk");
		assertFalse(donate.isShowing());
	}

	@Test
	public void d_helpOpensOnItsPage() throws Exception {
		click(frame, "miHelp");
		JFrame help = null;
		// Takes the last showing frame with the help title. If none is showing, `help` stays null
		// and the lookup below fails.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "Viewalyzer Help".equals(f.getTitle())) {
				help = (JFrame) f;
			}
		}
		JHelp viewer = findType(help.getContentPane(), JHelp.class);
		// The help must open on `help/using.html` from the classpath, not just on any page.
		assertEquals(WindowJobsTest.class.getClassLoader().getResource("help/using.html").toString(),
				viewer.getContentViewer().getCurrentURL().toString());
		// Closed so that no help frame is left showing for later tests.
		help.dispose();
	}

	@Test
	public void e_clearConsole() throws Exception {
		// Connecting to `shopdb` writes to the console, so the clear step has text to remove.
		select((JTree) find(frame, "treeDatabase"), "shopdb");
		click(frame, "btnConnect");
		assertFalse(console().isEmpty());
		click(frame, "btnClearConsole");
		assertEquals("", console());
	}
}
