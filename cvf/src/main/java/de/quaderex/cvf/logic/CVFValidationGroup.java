/*
 * Named list of validator items; CVFHandler runs a group's items in list order and can select
 * groups by name.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;

import java.util.ArrayList;

public class CVFValidationGroup {
    
    public final static String ATTRIB_NAME = "name";
    
    private String name;
    
    private ArrayList<CVFAbstractValidatorItem> items;
    
    public CVFValidationGroup(String name) {
        this.name = name;
        items = new ArrayList<CVFAbstractValidatorItem>();
    }
    
    /**
     * Returns the live list, so items are added through it.
     */
    public ArrayList<CVFAbstractValidatorItem> getItems() {
        return items;
    }
    
    public String getName() {
        return name;
    }
    
}
