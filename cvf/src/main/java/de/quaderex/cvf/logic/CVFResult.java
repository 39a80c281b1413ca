/*
 * Outcome of one validation run: an okay or error flag, plus each component's messages and the
 * background it should show.
 */
package de.quaderex.cvf.logic;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;


public class CVFResult {
    
    /**
     * type stays 0 until setType is called; CVFHandler sets TYPE_OKAY before checking any item.
     */
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_OKAY = 2;
    
    /**
     * Holds every checked component, with an empty list when all its items passed; CVFHandler
     * relies on those empty entries to restore earlier error marks.
     */
    private HashMap<JComponent, ArrayList<String>> messagesMap;
    
    private HashMap<JComponent, Color> newBgColorMap;
    
    
    
    
    private int type;
    
    public CVFResult() {
        this.messagesMap = new HashMap<JComponent, ArrayList<String>>();
        this.newBgColorMap = new HashMap<JComponent, Color>();
    }
    
    
    public int getType() {
        return type;
    }
    
    
    public void setType(int type){
        this.type = type;
    }
    
    /**
     * Returns the live map, which CVFHandler fills directly.
     */
    public HashMap<JComponent, ArrayList<String>> getMessagesMap(){
        return messagesMap;
    }
    
    
    public void setMessagesMap(HashMap<JComponent, ArrayList<String>> messagesMap){
        this.messagesMap = messagesMap;
    }
    
    public HashMap<JComponent, Color> getNewBgColorMap() {
        return newBgColorMap;
    }
    
    public void setNewBgColorMap(HashMap<JComponent, Color> colorMap) {
        this.newBgColorMap = colorMap;
    }
    
}
