package de.quaderex.viewalyzer.main.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.UndoManager;

/**
 * Redoes the last undone edit of the UndoManager (Ctrl+Y in the view DDL).
 */
public class RedoListener implements ActionListener {

	private UndoManager undoManager;

	public RedoListener(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public void actionPerformed(ActionEvent e) {
		if (undoManager.canRedo()) {
			undoManager.redo();
		}
	}
}
