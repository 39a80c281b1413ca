/*
 * Checks that two controls hold the same content. The item's own control and the one named by
 * controlCompare are both read through getContent and compared with CVFValidationUtils.equals.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;

public class CVFCompareValidator extends CVFAbstractValidatorItem{
    
    
    public final static String ID_VALIDATOR = "CompareValidator";
    public final static String ATTRIB_CONTROL_COMPARE = "controlCompare";
    
    /**
     * Name of the second control; CVFHandler resolves it through the form before calling validate.
     */
    private String controlCompare;
    
    public CVFCompareValidator(String name, String control, String background, String errortext, String controlCompare) {
        super(name, control, background, errortext);
        this.controlCompare = controlCompare;
    }
    
    public String getControlCompare() {
        return controlCompare;
    }
    
    public boolean validate (Object control, Object controlCompare) {
        return CVFValidationUtils.equals(super.getContent(control), super.getContent(controlCompare));
    }
    
    
}
