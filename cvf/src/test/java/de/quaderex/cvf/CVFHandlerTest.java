/*
 * Checks CVFHandler, which validates the text fields of a dialog built from cvf/form.jfd against
 * rules read from an XML file. Each test starts from a fresh dialog, writes texts into the fields
 * with fill, runs validateAll or validateGroup and then inspects the CVFResult along with the
 * colours and tooltips left on the fields.
 */
package de.quaderex.cvf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.cvf.logic.interfaces.CVFIValidation;

import java.awt.Color;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Validation of a form's fields against an XML rules file.
 */
public class CVFHandlerTest {

	/**
	 * Index i of FAILING and PASSING belongs to FIELDS[i], so tfCustom gets "bad" to fail and "ok"
	 * to pass; an array shorter than FIELDS makes fill throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] FIELDS = { "tfRequired", "tfRegex", "tfRepeat", "tfLength", "tfInt", "tfFloat",
			"tfDouble", "tfLong", "tfCustom" };
	private static final String[] FAILING = { "", "abc", "b", "toolong", "x", "1,6", "100.5", "10000000001", "bad" };
	private static final String[] PASSING = { "x", "a@b", "a", "abc", "10", "0,5", "", "10000000000", "ok" };

	/**
	 * Custom validation handed to validateAll; it casts to JTextField and accepts only the exact
	 * text "ok".
	 */
	private static final CVFIValidation OK_TEXT = new CVFIValidation() {
		public boolean evaluate(JComponent o) {
			return ((JTextField) o).getText().equals("ok");
		}
	};

	private FormCreator creator;
	private URL rules;

	@Before
	public void createForm() throws Exception {
		creator = new FormCreator(FormLoader.load("cvf/form.jfd"));
		creator.createDialog(null);
		rules = getClass().getClassLoader().getResource("cvf/rules.xml");
		// tfRepeat gets "b" to fail and "a" to pass, a text that differs from this one and one
		// that equals it.
		creator.getTextField("tfPassword").setText("a");
	}

	private void fill(String[] values) {
		for (int i = 0; i < FIELDS.length; i++) {
			creator.getTextField(FIELDS[i]).setText(values[i]);
		}
	}

	@Test
	public void failingFieldsAreMarkedAndRestoredOnceTheyPass() throws Exception {
		Color normal = creator.getTextField("tfRegex").getBackground();
		creator.getTextField("tfRegex").setToolTipText("hint");
		fill(FAILING);
		CVFResult result = CVFHandler.validateAll(creator, rules, OK_TEXT);
		assertEquals(CVFResult.TYPE_ERROR, result.getType());
		for (String field : FIELDS) {
			JTextField tf = creator.getTextField(field);
			assertEquals(field, Color.RED, tf.getBackground());
			assertEquals(field, 1, result.getMessagesMap().get(tf).size());
			assertTrue(field, tf.getToolTipText().contains(result.getMessagesMap().get(tf).get(0)));
		}
		// The tooltip set before validation is kept next to the message, not replaced by it.
		assertTrue(creator.getTextField("tfRegex").getToolTipText().contains("hint"));

		fill(PASSING);
		// tfOther is outside FIELDS and fails when empty, as the group test shows, so without this
		// text the result would not be TYPE_OKAY.
		creator.getTextField("tfOther").setText("x");
		result = CVFHandler.validateAll(creator, rules, OK_TEXT);
		assertEquals(CVFResult.TYPE_OKAY, result.getType());
		for (String field : FIELDS) {
			assertEquals(field, normal, creator.getTextField(field).getBackground());
		}
		assertNull(creator.getTextField("tfRequired").getToolTipText());
		// A passing field that had a tooltip gets it back wrapped in html tags; one that had none
		// returns to null.
		assertEquals("<html>hint</html>", creator.getTextField("tfRegex").getToolTipText());
	}

	@Test
	public void aGroupChecksOnlyItsOwnFields() throws Exception {
		fill(FAILING);
		// Only the rules of group "other" run, so tfOther alone gets a message and is coloured
		// blue, and tfRequired keeps no tooltip although its text fails.
		CVFResult result = CVFHandler.validateGroup(creator, rules, "other");
		assertEquals(CVFResult.TYPE_ERROR, result.getType());
		assertEquals(1, result.getMessagesMap().size());
		assertEquals(Color.BLUE, creator.getTextField("tfOther").getBackground());
		assertNull(creator.getTextField("tfRequired").getToolTipText());

		// a group whose rules can not be read leaves the next full validation checking every field
		try {
			CVFHandler.validateGroup(creator, new URL("file:/no/such/rules.xml"), "other");
			fail("unreadable rules accepted");
		} catch (CVFValidationException e) {
		}
		// This full run still marks tfRequired after the failed group call, so the group choice
		// does not outlive the exception.
		CVFHandler.validateAll(creator, rules, OK_TEXT);
		assertEquals(Color.RED, creator.getTextField("tfRequired").getBackground());
	}

	@Test
	public void aLowerBoundAboveTheUpperAndACustomRuleWithoutItsClassAreErrors() throws Exception {
		creator.getTextField("tfInt").setText("5");
		try {
			CVFHandler.validateAll(creator, getClass().getClassLoader().getResource("cvf/bounds.xml"));
			fail("bounds accepted");
		} catch (CVFValidationException e) {
			assertTrue(e.getMessage().contains("Lower bound bigger than upper bound"));
		}
		// With every passing text, the only error left is the custom rule, which has no validation
		// class when validateAll gets none.
		fill(PASSING);
		try {
			CVFHandler.validateAll(creator, rules);
			fail("custom rule without its class accepted");
		} catch (CVFValidationException e) {
			assertTrue(e.getMessage().contains("no ValidationClass"));
		}
	}
}
