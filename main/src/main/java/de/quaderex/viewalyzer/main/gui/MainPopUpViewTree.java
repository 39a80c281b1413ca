/*
 * Provides the single right-click menu for the view dependency tree, holding one item that sends
 * the "copy" action command to the MainFrame singleton. The item is built and the menu attached to
 * the view tree only on the first showPopup call; the isCreated flag makes later calls just show
 * it.
 */
package de.quaderex.viewalyzer.main.gui;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MainPopUpViewTree extends JPopupMenu {

	/** Singleton */
	private static MainPopUpViewTree self = null;

	private boolean isCreated = false;

	public static synchronized MainPopUpViewTree getInstance() {
		if (self == null) {
			self = new MainPopUpViewTree();
		}
		return self;
	}

	protected void showPopup(MouseEvent e) {

		if (isCreated) {
			self.show(e.getComponent(), e.getX(), e.getY());
		} else {
			JMenuItem popMiCopy = new JMenuItem();
			popMiCopy.setText("copy to viewalyzer");
			popMiCopy.setActionCommand("copy");
			popMiCopy.addActionListener(MainFrame.getInstance());
			
			self.add(popMiCopy);

			MainViewTree.getInstance().getTree().add(self);
			isCreated = true;
			self.show(e.getComponent(), e.getX(), e.getY());
		}
	}

}
