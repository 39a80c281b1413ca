/*
 * Required-field check: validate passes when the control's content, read by getContent, is not
 * blank as judged by CVFValidationUtils.isBlank.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;

public class CVFRequiredFieldValidator extends CVFAbstractValidatorItem{
    
    public final static String ID_VALIDATOR = "RequiredFieldValidator";
    
    public CVFRequiredFieldValidator(String name, String control, String background, String errortext) {
        
        super(name, control, background, errortext);
    }
    
    public boolean validate (Object control) {
        return !CVFValidationUtils.isBlank(super.getContent(control));
    }
    
    
}
