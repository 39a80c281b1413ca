package de.quaderex.viewalyzer.main.gui;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Extends of a common tree node. Adds the element lbl for the GUI.
 */
public class DMTreeNodeDatabase extends DefaultMutableTreeNode {

	public DMTreeNodeDatabase(Object object) {
		super(object);
	}

	private JLabel lbl = null;

	public void setLabelViewCount(int i) {
		// A zero count leaves the label unchanged, null if never set.
		if (i != 0) {
			lbl = new JLabel();
			lbl.setText("(" + i + ")");
		}
	}

	public JLabel getLabelViewNumber() {
		return lbl;
	}
}
