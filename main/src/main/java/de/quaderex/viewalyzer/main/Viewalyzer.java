/*
 * Entry point: sets the system look and feel, requires a Java version of at least 1.6, then
 * creates a PropertiesManager; any exception is logged, shown in a dialog and ends the program.
 */
package de.quaderex.viewalyzer.main;

import de.quaderex.viewalyzer.main.logic.PropertiesManager;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * The main class of the program. This class is sanity check for JRE 1.6. 
 */
public class Viewalyzer{

	private static final Logger log = Logger.getLogger(Viewalyzer.class);
		
	public static void main(String[] args) {
		
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			String javaVersion = System.getProperty("java.version");
			// Only the first three characters are parsed, so a version string such as 1.6.0_20
			// yields 1.6.
			String version = javaVersion.substring(0, Math.min(3, javaVersion.length()));
			double vers = Double.parseDouble(version);
			if (vers < 1.6) {
				JOptionPane.showMessageDialog(null, "Viewalyzer needs Java Runtime Environment (JRE) 1.6 or higher.\nPlease upgrade your installed Java Runtime Environment");
				System.exit(0);
			}else{
				new PropertiesManager();
			}
		}catch(Exception e){
			log.error(e.toString(), e);
			JOptionPane.showMessageDialog(null, "Viewalyzer can not start\n"+e.toString());
			System.exit(0);
		}
	}
}
