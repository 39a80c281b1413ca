package de.quaderex.viewalyzer.main.gui;

import javax.swing.JTextPane;

/**
 * JTextPane that does not wrap long lines, the scroll pane scrolls sideways instead.
 */
public class JTextPaneHScroll extends JTextPane {

	/**
	 * Follows the width of the viewport only while the text is narrower than it.
	 *
	 * @see javax.swing.JEditorPane#getScrollableTracksViewportWidth()
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// With no parent it follows the viewport; once the text is wider than the parent, the
		// scroll pane scrolls sideways.
		return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
	}
}
