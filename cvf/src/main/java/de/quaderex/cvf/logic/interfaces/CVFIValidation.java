package de.quaderex.cvf.logic.interfaces;

import javax.swing.JComponent;

/**
 * Each validator type implements this to check a single component.
 */
public interface CVFIValidation {

	/**
	 * Each evaluation return true, if validation is successful.
	 * @param o swing component
	 * @return true, if validation was proper
	 */
	public boolean evaluate(JComponent o);

}
