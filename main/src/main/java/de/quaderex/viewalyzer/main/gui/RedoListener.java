package de.quaderex.viewalyzer.main.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.UIManager;
import javax.swing.undo.UndoManager;

/**
 * Redoes the next addition or deletion of the UndoManager with the style changes
 * of the highlighting that follow it (Ctrl+Y in the view DDL).
 */
public class RedoListener implements ActionListener {

	private UndoManager undoManager;

	public RedoListener(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public void actionPerformed(ActionEvent e) {
		String styleChange = UIManager.getString("AbstractDocument.styleChangeText");
		if (undoManager.canRedo()) {
			undoManager.redo();
		}
		// After the redo, the highlighting style changes that followed it are redone as well, so
		// one Ctrl+Y restores both the text and its colouring.
		while (undoManager.canRedo() && undoManager.getRedoPresentationName().endsWith(styleChange)) {
			undoManager.redo();
		}
	}
}
