/*
 * Validator item that leaves the decision to a CVFIValidation supplied by the caller. validate
 * casts the control to JComponent and returns whatever evaluate returns for it.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;
import de.quaderex.cvf.logic.interfaces.CVFIValidation;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class CVFCustomValidator extends CVFAbstractValidatorItem{
    
    private static final Logger log = Logger.getLogger(CVFCustomValidator.class);
    
    public final static String ID_VALIDATOR = "CustomValidator";
    
    
    private String validationClass;
    
    public CVFCustomValidator(String name, String control, String background, String errortext) {
        super(name, control, background, errortext);
        
    }
    
    
    /**
     * The callback must not be null; CVFHandler throws before reaching this point when none was
     * given.
     */
    public boolean validate(Object control, CVFIValidation validation) {
        log.debug("test");
        return validation.evaluate((JComponent)control);
    }

    public String getValidationClass() {
        return validationClass;
    }
    
    
}
