/*
 * Checks that a control's content lies within configured bounds, read according to the type
 * attribute. For string, the content's length is checked with hasBoundedLength. For integer,
 * float, double and long, the content is parsed and compared numerically, with both ends
 * inclusive. Content that cannot be parsed fails the check, while bad bounds or an unknown type
 * raise CVFValidationException.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;

public class CVFRangeValidator extends CVFAbstractValidatorItem{
    
    public final static String ID_VALIDATOR = "RangeValidator";
    public final static String ATTRIB_MAXVAL = "maxval";
    public final static String ATTRIB_MINVAL = "minval";
    public final static String ATTRIB_TYPE = "type";
    
    private String maxVal;
    private String minVal;
    private String type;
    
    
    /**
     * Type names, matched case-sensitively against the type attribute.
     */
    private final String TYPE_STRING = "string";
    private final String TYPE_INTEGER = "integer";
    private final String TYPE_FLOAT = "float";
    private final String TYPE_DOUBLE = "double";
    private final String TYPE_LONG = "long";
    
    
    public CVFRangeValidator(String name, String control, String background, String errortext, String maxVal, String minVal, String type) {
        super(name, control, background, errortext);
        this.maxVal = maxVal;
        this.minVal = minVal;
        this.type = type;
    }
    
    public String getMaxVal() {
        return maxVal;
    }
    
    public String getMinVal() {
        return minVal;
    }
    
    /**
     * Commas in the bounds become dots first, so "0,5" reads as 0.5; both bounds must be set,
     * because replaceComma dereferences them. Empty or missing content passes, which leaves that
     * case to a required-field item. A NumberFormatException reaching the catch can only come from
     * the bounds, since the check methods catch parse failures on the content themselves.
     */
    public boolean validate (Object control) throws CVFValidationException {
        String maxVal = this.replaceComma(getMaxVal());
        String minVal = this.replaceComma(getMinVal());
        String text = super.getContent(control);
        if (text == null || text.equals("")) return true;
        
        boolean retVal = false;
        
        try {
            System.out.println("Type: "+ getType());
            if (getType().equals(TYPE_STRING)) {
                
                retVal = this.checkString(text, maxVal, minVal);
            } else if (getType().equals(TYPE_INTEGER)) {
                
                retVal = this.checkInt(text, maxVal, minVal);
            } else if (getType().equals(TYPE_FLOAT)) {
                
                // Only float and double content gets the comma replacement. With type double,
                // minval "0,5", maxval "10" and content "2,5", the value 2.5 lies in [0.5, 10], so
                // the check passes; "2,5" fails to parse for integer or long.
                retVal = this.checkFloat(this.replaceComma(text), maxVal, minVal);
            } else if (getType().equals(TYPE_DOUBLE)) {
                
                retVal = this.checkDouble(this.replaceComma(text), maxVal, minVal);
            } else if (getType().equals(TYPE_LONG)) {
                
                retVal = this.checkLong(text, maxVal, minVal);
            } else {
                throw new CVFValidationException("Error while parsing type for CVFRangeValidator. " + getName());
            }
        } catch (NumberFormatException e) {
            throw new CVFValidationException("Error while parsing values for CVFRangevalidator. " + getName(), e);
        }
        
        return retVal;
    }

    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * The bounds are parsed as ints and passed to hasBoundedLength, min before max; min greater
     * than max is reported as a configuration error.
     */
    private boolean checkString(String text, String maxVal, String minVal) throws NumberFormatException, CVFValidationException {
        int max = Integer.parseInt(maxVal);
        int min = Integer.parseInt(minVal);
        
        if (min > max)
            throw new CVFValidationException ("Lower bound bigger than upper bound for CVFRangeValidator. " + getName());
        
        return CVFValidationUtils.hasBoundedLength(text,min, max);
        
    }
    
    /**
     * Content that is not an int, including numbers outside the int range, fails at once, before
     * the bounds are read. Otherwise the number passes when min <= number <= max; "11" with bounds
     * 1 and 10 fails.
     */
    private boolean checkInt (String text, String maxVal, String minVal) throws NumberFormatException, CVFValidationException{
        int number;
        
        
        try {
            number = Integer.parseInt(text);
        } catch (NumberFormatException e){
            return false;
        }
        
        int max = Integer.parseInt(maxVal);
        int min = Integer.parseInt(minVal);
        
        if (min > max)
            throw new  CVFValidationException ("Lower bound bigger than upper bound for CVFRangeValidator. " + getName());
        
        if (number >= min && number <= max) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Works like checkInt with float values. "NaN" parses but fails both comparisons, so it is
     * rejected.
     */
    private boolean checkFloat (String text, String maxVal, String minVal) throws NumberFormatException, CVFValidationException{
        float number;
        
        try {
            number = Float.parseFloat(text);
        } catch (NumberFormatException e){
            return false;
        }
        
        float max = Float.parseFloat(maxVal);
        float min = Float.parseFloat(minVal);
        
        if (min > max)
            throw new  CVFValidationException ("Lower bound bigger than upper bound for CVFRangeValidator. " + getName());
        
        if (number >= min && number <= max) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Double counterpart of checkFloat.
     */
    private boolean checkDouble (String text, String maxVal, String minVal) throws NumberFormatException, CVFValidationException{
        double number;
        
        try {
            number = Double.parseDouble(text);
        } catch (NumberFormatException e){
            return false;
        }
        
        double max = Double.parseDouble(maxVal);
        double min = Double.parseDouble(minVal);
        
        if (min > max)
            throw new  CVFValidationException ("Lower bound bigger than upper bound for CVFRangeValidator. " + getName());
        
        if (number >= min && number <= max) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Long counterpart of checkInt, for values beyond the int range.
     */
    private boolean checkLong (String text, String maxVal, String minVal) throws NumberFormatException, CVFValidationException{
        long number;
        
        try {
            number = Long.parseLong(text);
        } catch (NumberFormatException e){
            return false;
        }
        
        long max = Long.parseLong(maxVal);
        long min = Long.parseLong(minVal);
        
        if (min > max)
            throw new  CVFValidationException ("Lower bound bigger than upper bound for CVFRangeValidator. " + getName());
        
        if (number >= min && number <= max) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Replaces every comma with a dot, so decimal commas parse with Java's dot-based parsers.
     */
    private String replaceComma(String value) {
        return value.replace(',', '.');
    }
    
}
