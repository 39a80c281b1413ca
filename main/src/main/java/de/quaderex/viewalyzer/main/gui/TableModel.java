package de.quaderex.viewalyzer.main.gui;

import javax.swing.table.DefaultTableModel;

/**
 * TableModel that disables editable.<br/>
 * User can not edit values in GUI table
 */
public class TableModel extends DefaultTableModel {
    /**
     * @see  javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int mColIndex) {
        // Every cell is read-only in JTable, but setValueAt calls from code still change values.
        return false;
    }
}
