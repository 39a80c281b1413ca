/*
 * Passes when the whole content of a control matches a regular expression.
 */
package de.quaderex.cvf.logic;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CVFRegularExpressionValidator extends CVFAbstractValidatorItem{
    
    
    public final static String ID_VALIDATOR = "RegularExpressionValidator";
    public final static String ATTRIB_REGEX = "regex";
    
    
    private String regex;
    
    public CVFRegularExpressionValidator(String name, String control, String background, String errortext, String regex) {
        super(name, control, background, errortext);
        this.regex = regex;
    }
    
    public String getRegex() {
        return regex;
    }
    
    /**
     * Compiles the given pattern on each call and uses matches, so the entire text must match:
     * "[0-9]+" accepts "12" but not "12a". Null content is tested as the empty string, and an
     * invalid pattern throws PatternSyntaxException.
     */
    public boolean validate(Object control, String regex) {
        Pattern p = Pattern.compile(regex);
        String content = super.getContent(control);
        Matcher m = p.matcher(content == null ? "" : content);
        return m.matches();
    }
    
    
}
