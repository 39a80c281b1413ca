/*
 * Draws tree nodes with an icon chosen from the node's user object. A database gets one of two
 * icons depending on whether it is the active default connection; a schema and a view each get
 * their own icon; any other object keeps the default icon. The icons are loaded from the class
 * path into static fields when a renderer is constructed, so all instances share them and each new
 * renderer reloads them. Each rendered cell is wrapped in a new white panel, and
 * DMTreeNodeDatabase nodes add their view count label to it.
 */
package de.quaderex.viewalyzer.main.gui;

import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.log4j.Logger;

public class MainTreeCellRenderer extends DefaultTreeCellRenderer{

	private static final Logger log = Logger.getLogger(MainTreeCellRenderer.class);
	
	private final String DB_ICON_ACTIVE = "de/quaderex/viewalyzer/main/data/icons/database.png";
	private final String DB_ICON_INACTIVE = "de/quaderex/viewalyzer/main/data/icons/database2.png";
	private final String SCHEMA_ICON = "de/quaderex/viewalyzer/main/data/icons/schema.png";
	private final String VIEW_ICON = "de/quaderex/viewalyzer/main/data/icons/view.png";
	
	/**
	 * Filled by setSources and shared across all renderer instances.
	 */
	private static URL DB_ACTIVE_URL = null;
	private static URL DB_INACTIVE_URL = null;
	private static URL SCHEMA_URL = null;
	private static URL VIEW_URL = null;
	
	/**
	 * Built from the URLs by setImages.
	 */
	private static ImageIcon DB_ACTIVE_IMAGE_ICON = null;
	private static ImageIcon DB_INACTIVE_IMAGE_ICON = null;
	private static ImageIcon SCHEMA_IMAGE_ICON = null;
	private static ImageIcon VIEW_IMAGE_ICON = null;
	
	public MainTreeCellRenderer() {
		// Order matters: setImages reads the URLs that setSources fills.
		setSources();
		setImages();
	}
	
	/**
	 * Requires every node value to be a DefaultMutableTreeNode, since it is cast without a check.
	 * The label from the superclass keeps the default text and selection colours; only its icon is
	 * replaced, and only when the user object is a DataBaseInfo, SchemaInfo or ViewInfo.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		 
		JLabel lbl = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)value;
		
		Object obj = dmt.getUserObject();
		
		if (obj instanceof DataBaseInfo) {
			DataBaseInfo dbi = (DataBaseInfo)obj;
			if (dbi.isActiveDefaultConnection()) {
				lbl.setIcon(DB_ACTIVE_IMAGE_ICON);
			} else {
				lbl.setIcon(DB_INACTIVE_IMAGE_ICON);
			}
		} else if (obj instanceof SchemaInfo) {
			lbl.setIcon(SCHEMA_IMAGE_ICON);
		} else if (obj instanceof ViewInfo) {
			lbl.setIcon(VIEW_IMAGE_ICON);
		}
		
		JPanel pnl = new JPanel();
		pnl.setBackground(Color.WHITE);
		pnl.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
		
		// The count label is only added when the node carries one; its text is copied into a new
		// small blue label.
		if (value instanceof DMTreeNodeDatabase && 
				( (DMTreeNodeDatabase)value ).getLabelViewNumber() != null) {
			JLabel lblNo = new JLabel(((DMTreeNodeDatabase) value).getLabelViewNumber().getText());
			lblNo.setForeground(Color.BLUE);
			lblNo.setFont(new Font("Tahoma", Font.PLAIN, 10));
		
			pnl.add(lbl);
			pnl.add(lblNo);
			pnl.setToolTipText("view count");
			
			return pnl;
		}else{
			pnl.add(lbl);
			return pnl;
		}
	}
	
	private void setImages() {
		DB_ACTIVE_IMAGE_ICON = new ImageIcon(DB_ACTIVE_URL);
		DB_INACTIVE_IMAGE_ICON = new ImageIcon(DB_INACTIVE_URL);
		SCHEMA_IMAGE_ICON = new ImageIcon(SCHEMA_URL);
		VIEW_IMAGE_ICON = new ImageIcon(VIEW_URL);
	}

	/**
	 * A failure while looking up the URLs is logged as a warning, and the URLs not yet reached
	 * keep their previous values.
	 */
	private void setSources() {
		ClassLoader classLoader = MainTreeCellRenderer.class.getClassLoader();
		Resourcehandler resHandler = new Resourcehandler(classLoader);

		/*** get resource ***/
		try {
			DB_ACTIVE_URL = resHandler
					.getResource(DB_ICON_ACTIVE);
			DB_INACTIVE_URL = resHandler
					.getResource(DB_ICON_INACTIVE);
			SCHEMA_URL = resHandler
					.getResource(SCHEMA_ICON);
			VIEW_URL = resHandler
					.getResource(VIEW_ICON);
		} catch (Exception e) {
			log.warn(e.toString(), e);
		}
	}
}
