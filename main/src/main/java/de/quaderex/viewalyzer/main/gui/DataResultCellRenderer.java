package de.quaderex.viewalyzer.main.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the data result and error log tables: the full value of a
 * cell is shown as its tooltip, as the columns are not resized to the text.
 */
public class DataResultCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// DefaultTableCellRenderer returns itself, which is a JLabel, so the cast holds.
		JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// A null cell clears the tooltip instead of showing text.
		lbl.setToolTipText(value == null ? null : value.toString());
		return lbl;
	}
}
