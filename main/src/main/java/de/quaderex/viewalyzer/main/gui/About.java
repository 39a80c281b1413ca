/*
 * Builds the about dialog from a form description on the classpath, fills its text pane with fixed
 * HTML and its logo label with an image, and shows it over the main frame. setTarget(this) lets
 * the form's event bindings call actBtnOk and hyperLinkListener on this object. All the work
 * happens in the constructor, and a failure while building is logged and reported in an error
 * dialog.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.Resourcehandler;
import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Logger;

/**
 * Generates an information dialog of the program. 
 */
public class About {

	private static final Logger log = Logger.getLogger(About.class);

	private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/about.jfd";
	private FormCreator creator = null; 
	private JDialog dialog;
	
	private Resourcehandler resHandler;
	
	protected static final String LOGO = "de/quaderex/viewalyzer/main/data/icons/logoAbout.png";

	public About() {

		ClassLoader classLoader = About.class.getClassLoader(); 
		resHandler = new Resourcehandler(classLoader);

		try{
			initComponents();
			
		}catch(Exception e){
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null, "Error while creating GUI \n"+e.toString(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	/**
	 * Action listener for OK button.
	 */
	public void actBtnOk(){
		dialog.dispose();
	}
	
	/**
	 * Hyperlink listener, opens an activated link in the browser.
	 * @param evt
	 */
	public void hyperLinkListener(HyperlinkEvent evt){

		// Only ACTIVATED events open a link; hover enter and exit events are ignored.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			
			try {
				if(Desktop.isDesktopSupported()){
					Desktop.getDesktop().browse(evt.getURL().toURI());
				}else{
					// Fallback when the Desktop API is unavailable, relying on a Windows command
					// to open the URL.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + evt.getURL());
				}
				
			} catch (Exception e1) {
				// A failure to open the link is only logged; the user sees no message.
				log.error(e1.toString(), e1);
			}
			
		}
	}
	
	/**
	 * Initialize the GUI 
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		
		creator = JFDHandler.getFormCreator(jfdURL);
		creator.setTarget(this);
		dialog = creator.createDialog(MainFrame.getInstance().getFrame());
		dialog.setSize(420, 340);		

		// The creator must exist before the text and logo are set, and the dialog is made visible
		// only afterwards so it appears complete.
		setText();
		setLogo();
		
		dialog.setVisible(true);
	}

	private void setText(){
		
		String text = "<html> <body style=\"font-family: Arial, sans-serif; font-size: 10px; color: #000000;  text-align: left;\"> "
			+"<p style=\"margin-top: 0; \"> "
			+"<b>Viewalyzer</b> database tool.<br /> "
			+"For recompilation your views and their dependencies"
			+"</p>"
			+"<p>This program is free software; you can redistribute it and/or modify it under the terms of GNU General Public License."
			+"<br /><br /> "
			+" <a href=\"http://www.viewtool.example\" style=\"color: #CC3333; text-decoration: none;\" >http://www.viewtool.example</a>   "
			+"  <br/><br /> Engineering: Alex Sample<br /><br /><span style=\"font-size: 9px;\">ver.1.0.3</span></p>"
			+"</body></html>";
		
		creator.getTextPane("tpAbout").setText(text);
	}
	
	private void setLogo(){
		// A missing or unloadable logo only logs a warning, so the dialog still opens without an
		// image.
		try {
			URL logoIcon = resHandler.getResource(LOGO);
			ImageIcon img = new ImageIcon(logoIcon);
			creator.getLabel("lblLogo").setIcon(img);
		}
		catch (Exception e) {
			log.warn("No Logo loaded");
		}
	}

}
