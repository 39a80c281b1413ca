package de.quaderex.viewalyzer.main.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model over another model that sorts the rows by the column whose
 * header is clicked; a second click on the same header reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private TableModel model;
	/**
	 * rows[i] is the model row shown at view row i.
	 */
	private Integer[] rows = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		resetRows();
	}

	/**
	 * Sorts the rows on a click on a header of the table.
	 *
	 * @param header the header of the table that shows this model
	 */
	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// columnAtPoint returns -1 outside the columns. The view index is converted
				// because the user can reorder the columns.
				int column = header.columnAtPoint(e.getPoint());
				if (column >= 0) {
					sortByColumn(header.getTable().convertColumnIndexToModel(column));
				}
			}
		});
	}

	/**
	 * Sorts by the column, ascending at first, reversed if it is sorted by it already.
	 *
	 * @param column model index of the column
	 */
	public void sortByColumn(final int column) {
		// A click on another column always starts ascending. Only a repeated click on the same
		// column reverses the order.
		ascending = column == sortColumn ? !ascending : true;
		sortColumn = column;
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int c = compareValues(model.getValueAt(a, column), model.getValueAt(b, column));
				return ascending ? c : -c;
			}
		});
		fireTableDataChanged();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before any value in ascending order.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		// Values of different classes, or values that are not Comparable, are compared as text.
		// For example, 10 and "9" give "10" before "9".
		return a.toString().compareTo(b.toString());
	}

	private void resetRows() {
		rows = new Integer[model.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		sortColumn = -1;
	}

	/**
	 * Any change in the underlying model drops the sort order. The rows follow the model order
	 * again.
	 */
	public void tableChanged(TableModelEvent e) {
		resetRows();
		fireTableStructureChanged();
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(rows[row], column);
	}
}
