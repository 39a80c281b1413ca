/*
 * Listens to keys on the DDL text pane and acts only when Enter is released. It takes the text
 * before the caret, drops the newly entered character, cuts the text back to before the last
 * earlier line break, and only logs the result.
 */
package de.quaderex.viewalyzer.main.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ViewPaneListener implements KeyListener{
    private static final Logger log = Logger.getLogger(ViewPaneListener.class);

    private static ArrayList<Integer> breaks = new ArrayList<Integer>(); 

    public void keyPressed(KeyEvent e) {    
        
    }

    public void keyReleased(KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_ENTER){
            log.debug("key pressed");
            JTextPaneHScroll tp = MainFrame.getTextPaneViewDdl();
            int currentLocation = MainFrame.getTextPaneViewDdl().getCaretPosition();
            if (currentLocation > 2) {
                // With text "ab\ncd\n" and the caret at 6, this yields "ab\ncd\n", then "ab\ncd",
                // then "ab", because the last break is at index 2.
                String spaceText = tp.getText().substring(0, currentLocation);
                spaceText = spaceText.substring(0, spaceText.length()-1);
                if (spaceText.lastIndexOf("\n") > 0) {
                    spaceText = spaceText.substring(0, spaceText.lastIndexOf("\n"));
                }
                log.debug("--" + spaceText + "--");
            }
        }
    }    

    public void keyTyped(KeyEvent e) {}
}
