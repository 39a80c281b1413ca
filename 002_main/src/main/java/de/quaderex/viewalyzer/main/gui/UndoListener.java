package de.quaderex.viewalyzer.main.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.UndoManager;

/**
 * Undoes the last edit of the UndoManager (Ctrl+Z in the view DDL).
 */
public class UndoListener implements ActionListener {

	private UndoManager undoManager;

	public UndoListener(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public void actionPerformed(ActionEvent e) {
		if (undoManager.canUndo()) {
			undoManager.undo();
		}
	}
}
