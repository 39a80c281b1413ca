package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Logger;

/**
 * Class to create the donation windows.
 * 
 */

public class Donate
{
	/**
	 * Logger for this class.
	 */
	private static final Logger	log				= Logger.getLogger(Donate.class);
	/**
	 * Path to the jfd file to create the donation GUI.
	 */
	private static final String	jfdURL			= "de/quaderex/viewalyzer/main/data/jfd/donate.jfd";
	
	/**
	 * Creator field of the JFormDesigner.
	 */
	private FormCreator			creator			= null;
	/**
	 * Dialog of this class to create the donation GUI.
	 */
	private JDialog				dialog;
	
	/**
	 * Instance of class ResourceHandler to load resources.
	 */
	private Resourcehandler		resHandler;
	
	/**
	 * Use Count for Viewalyzer
	 */
	private int					count;
	
	/**
	 * Main frame of this application.
	 */
	private static JFrame		mainFrame		= null;
	
	/**
	 * Instantiates and shows a new donation dialog.
	 */
	public Donate(int useCount)
	{
		count = useCount;
		ClassLoader classLoader = Donate.class.getClassLoader();
		resHandler = new Resourcehandler(classLoader);
		
		try
		{
			// initComponents also shows the dialog, so constructing a Donate is enough to display
			// it.
			initComponents();
		}
		catch(Exception e)
		{
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Press Ok to close dialog
	 */
	public void actBtnOk()
	{
		dialog.dispose();
	}
	
	/**
	 * 
	 * Open an activated link in the browser.
	 * 
	 * @param evt
	 * 
	 */
	public void hyperLinkListener(HyperlinkEvent evt)
	{
		// Only clicks open the browser. Hover events are ignored.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				if (Desktop.isDesktopSupported())
				{
					Desktop.getDesktop().browse(evt.getURL().toURI());
				}
				else
				{
					// Fallback when java.awt.Desktop is unavailable. It hands the URL to the
					// Windows protocol handler.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + evt.getURL());
				}
			}
			catch(Exception e1)
			{
				log.error(e1.toString(), e1);
			}
		}
	}
	
	/**
	 * @param frame
	 */
	public static void setMainFrame(JFrame frame)
	{
		// Must be set before a Donate is built, or the dialog has no owner.
		mainFrame = frame;
	}
	
	/**
	 * Method for create the donation dialog for the user
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception
	{
		creator = JFDHandler.getFormCreator(jfdURL);
		
		creator.setTarget(this);
		
		dialog = creator.createDialog(mainFrame);
		dialog.setSize(400, 220);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred horizontally. The vertical offset uses 300 instead of the height 220, which
		// places it 40 px above centre. On a 1920x1080 screen it lands at (760, 390).
		dialog.setLocation(((screenSize.width - 400) / 2), ((screenSize.height - 300) / 2));
		setText();
		dialog.setVisible(true);
		
	}
	
	/**
	 * Build the HTML link to the donation page.
	 */
	private String getPayPalLink()
	{
		return "<a href=\"http://www.donations.example/index.php?option=com_content&task=view&id=36&Itemid=48\" style=\"color: #CC3333; text-decoration: none;\" >Donation</a> ";
	}
	
	/**
	 * Set the text in the TextPane.
	 */
	private void setText()
	{
		String text = "<html><head></head><body " + " style=\"font-family: Arial, sans-serif; font-size: 10px; color: #000000; "
				+ " text-align: left; margin: 0px;\"> " + "<p>Your are using Viewalyzer for the ##USECOUNT##. time. We would "
				+ "appreciate for your donation. All donations will be used to enhance Viewalyzer and it will "
				+ "make it possible to keep up the current development standard " + "<br />Thank you for your support in advance.  </p>"
				+ "<p text-align:center >" + getPayPalLink() + "</p>" + "</body> " + "</html>";
		// A count of 5 gives "for the 5. time".
		text = text.replace("##USECOUNT##", count + "");
		creator.getTextPane("tpDonate").setText(text);
	}
}
