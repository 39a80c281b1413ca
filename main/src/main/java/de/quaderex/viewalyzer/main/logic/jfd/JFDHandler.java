/*
 * Loads JFormDesigner forms into FormCreator objects and computes the top-left point that centres
 * a frame or dialog on the default screen.
 */
package de.quaderex.viewalyzer.main.logic.jfd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class JFDHandler {
	
	public static FormCreator getFormCreator(String formURL) throws Exception {
		FormModel formModel = FormLoader.load(formURL);
		return new FormCreator(formModel);
	}
	
	public static Point getScreenCenter(JFrame frame) {
		return calculatePosition(frame.getSize());
	}
	
	public static Point getScreenCenter(JDialog dialog) {
		return calculatePosition(dialog.getSize());
	}
	
	private static Point calculatePosition(Dimension objectDimension) {
		Point screenCenter = new Point();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// For a 1920x1080 screen and a 400x300 window, x = 960 - 200 = 760 and y = 540 - 150 =
		// 390; integer division drops odd halves.
		screenCenter.x =  (screenSize.width / 2) - (objectDimension.getSize().width / 2);
		screenCenter.y = (screenSize.height / 2) - (objectDimension.getSize().height / 2);
		
		return screenCenter;
	}
}
