package de.quaderex.viewalyzer.main.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.UIManager;
import javax.swing.undo.UndoManager;

/**
 * Undoes the last addition or deletion of the UndoManager with the style changes
 * of the highlighting on top of it (Ctrl+Z in the view DDL).
 */
public class UndoListener implements ActionListener {

	private UndoManager undoManager;

	public UndoListener(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public void actionPerformed(ActionEvent e) {
		String styleChange = UIManager.getString("AbstractDocument.styleChangeText");
		// The highlighting style changes on top are undone first, so that the following undo
		// reaches the actual text edit.
		while (undoManager.canUndo() && undoManager.getUndoPresentationName().endsWith(styleChange)) {
			undoManager.undo();
		}
		if (undoManager.canUndo()) {
			undoManager.undo();
		}
	}
}
