package de.quaderex.cvf.logic.abstracts;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * Base of all rules: holds the rule's name, the name of the control it checks, the background "r,
 * g, b" used when it fails, and the error text.
 */
public abstract class CVFAbstractValidatorItem {

	public static final String ATTRIB_NAME = "name";
	public static final String ATTRIB_CONTROL = "control";
	public static final String ATTRIB_BACKGROUND = "background";
	public static final String ATTRIB_ERRORTEXT = "errortext";

	/** inner validation name to be shown */
	private String name;
	/** control name to validate */
	private String control;
	
	/** background setting of the validated control */
	private String background;
	/** error message which shows, when validation fails */
	private String errortext;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            inner validation name to define and get validations
	 *            later on
	 * @param control
	 *            control name to validate
	 * @param background
	 *            background setting of the validated control
	 * @param errortext
	 *            error message which shows, when validation fails
	 */
	public CVFAbstractValidatorItem(String name, String control, String background, String errortext) {
		this.name = name;
		this.control = control;
		this.background =background;
		this.errortext = errortext;
	}

	/**
	 * @return the errortext
	 */
	public String getErrortext() {
		// The fallback keeps a failed check from returning null, which CVFHandler would take as a
		// pass.
		if (errortext == null) {
			return "Unknown error occured";
		} else {
			return errortext;
		}
	}

	/**
	 * @param errortext
	 *            the errortext to set
	 */
	public void setErrortext(String errortext) {
		this.errortext = errortext;
	}

	/**
	 * @return the control
	 */
	public String getControl() {
		return control;
	}

	/**
	 * @param control
	 *            the control to set
	 */
	public void setControl(String control) {
		this.control = control;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Extract content of a Swing control
	 * 
	 * @param o
	 *            swing component
	 * @return swing's content as String
	 */
	public String getContent(Object o) {
		String text = null;

		if (o instanceof JTextField) {
			text = ((JTextField) o).getText();
		} else if (o instanceof JTextArea) {
			text = ((JTextArea) o).getText();
		} else if (o instanceof JComboBox) {
			// Index 0 counts as nothing chosen, so choosing the first combo entry reads like no
			// choice.
			if (((JComboBox) o).getSelectedIndex() > 0) {
				text = "selected";
			} else {
				text = null;
			}
		} else if (o instanceof JTextPane) {
			text = ((JTextPane) o).getText();
		} else if (o instanceof JEditorPane) {
			text = ((JEditorPane) o).getText();
		} else if (o instanceof JList) {
			if (((JList) o).getSelectedIndex() == -1) {
				text = null;
			} else {
				text = "selected";
			}
		} else if (o instanceof JPasswordField) {
			text = new String(((JPasswordField) o).getPassword());
		}

		return text;
	}

	/**
	 * @return the background
	 */
	public String getBackground() {
		return background;
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(String background) {
		this.background = background;
	}

}
