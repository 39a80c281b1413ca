package de.quaderex.viewalyzer.main.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * glass pane to show user, that an action is executing
 * 
 */
public class DisabledGlassPane extends JComponent implements KeyListener
{
	
	/**
	 * standard background color = dark transparent
	 */
	private static final Color DEFAULT_BACKGROUND = new Color(0, 0, 20, 30);
	
	/**
	 * panel holds the label and progress bar
	 */
	private JPanel pnl = new JPanel();
	
	/**
	 * progress bar to display while the action is executing
	 */
	private JProgressBar bar = new JProgressBar();
	
	/**
	 * label displays text
	 */
	private JLabel lbl = new JLabel();
	
	/**
	 * method to initialize the glass pane
	 */
	public DisabledGlassPane()
	{
		
		// Alpha 30 of 255 only dims the window beneath.
		setBackground(DEFAULT_BACKGROUND);
		
		setLayout(new GridBagLayout());
		
		((GridBagLayout)getLayout()).columnWidths = new int[] { 0, 0 };
		((GridBagLayout)getLayout()).rowHeights = new int[] { 0, 0 };
		((GridBagLayout)getLayout()).columnWeights = new double[] { 1.0, 0.0001 };
		((GridBagLayout)getLayout()).rowWeights = new double[] { 1.0, 0.0001 };
		
		setPanel();
		setProgressBar();
		setLabel();
		
		add(pnl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// Empty listeners still make the pane take mouse events, so clicks and moves never reach
		// the components below.
		addMouseListener(new MouseAdapter()
		{
		});
		addMouseMotionListener(new MouseMotionAdapter()
		{
		});
		addKeyListener(this);
		
		// With no traversal keys, Tab cannot move focus off the pane to the blocked components.
		setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g)
	{
		// JComponent paints no background of its own, so the translucent fill is drawn here.
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(KeyEvent e)
	{
		// Consumed so key presses go no further while the pane holds focus.
		e.consume();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public void keyTyped(KeyEvent e)
	{
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public void keyReleased(KeyEvent e)
	{
		e.consume();
	}
	
	/**
	 * method to activate the glass pane with given text
	 * 
	 * @param text
	 */
	public void activate(String text)
	{
		setVisible(true);
		lbl.setText(text);
		bar.setIndeterminate(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Focus is needed for the key listener to swallow keys. Unlike deactivate, this runs at
		// once, so call it on the event dispatch thread.
		requestFocusInWindow();
	}
	
	/**
	 * method to deactivate the glass pane
	 */
	public void deactivate()
	{
		// Queued on the event dispatch thread so it may be called from a worker thread when the
		// action ends.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setCursor(null);
				bar.setIndeterminate(false);
				setVisible(false);
			}
		});
	}
	
	/**
	 * Set the label
	 */
	private void setLabel()
	{
		lbl.setText("Please wait...");
		
		pnl.add(lbl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	}
	
	/**
	 * Set the panel
	 */
	private void setPanel()
	{
		pnl.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		
		pnl.setLayout(new GridBagLayout());
		
		((GridBagLayout)pnl.getLayout()).columnWidths = new int[] { 0, 0 };
		((GridBagLayout)pnl.getLayout()).rowHeights = new int[] { 0, 0, 0 };
		((GridBagLayout)pnl.getLayout()).columnWeights = new double[] { 1.0, 0.0001 };
		((GridBagLayout)pnl.getLayout()).rowWeights = new double[] { 1.0, 1.0, 0.0001 };
	}
	
	/**
	 * Set the progress bar
	 */
	private void setProgressBar()
	{
		// The bar in row 0 anchored SOUTH and the label in row 1 anchored NORTH keep both together
		// at the middle of the panel.
		pnl.add(bar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
		bar.setPreferredSize(new Dimension(200, 20));
	}
}
