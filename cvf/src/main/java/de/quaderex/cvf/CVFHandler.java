/*
 * Validates Swing components built by a FormCreator against rules read from an XML file into a
 * CVFValidationSummary, and marks the components that fail. The public entry points set static
 * state (the custom validation callback, its flag and the group filter), then delegate to
 * validateAll(cr, xmlUrl). That method walks the selected groups, runs checkItem on each item and
 * collects the messages for each component in a CVFResult. setTooltipText then rewrites tooltips
 * and backgrounds, and stores the previous background inside the tooltip so a later run can
 * restore it. All of this state sits in static fields shared by every call.
 */
package de.quaderex.cvf;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.cvf.logic.CVFCompareValidator;
import de.quaderex.cvf.logic.CVFCustomValidator;
import de.quaderex.cvf.logic.CVFRangeValidator;
import de.quaderex.cvf.logic.CVFRegularExpressionValidator;
import de.quaderex.cvf.logic.CVFRequiredFieldValidator;
import de.quaderex.cvf.logic.CVFResult;
import de.quaderex.cvf.logic.CVFValidationGroup;
import de.quaderex.cvf.logic.CVFValidationSummary;
import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;
import de.quaderex.cvf.logic.exceptions.CVFValidationException;
import de.quaderex.cvf.logic.interfaces.CVFIValidation;

import java.awt.Color;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class CVFHandler {
    
    private static final Logger log = Logger.getLogger(CVFHandler.class);
    
    /**
     * Form set at the start of each validateAll run; checkItem resolves control names through it,
     * so it must be set before checkItem runs.
     */
    private static FormCreator creator;
    /**
     * Custom validation callback; validateAll keeps it only while withCustomValidation is true and
     * clears it otherwise.
     */
    private static CVFIValidation validationClass;
    private static boolean withCustomValidation;
    /**
     * Group name filter; null means every group in the XML is validated.
     */
    private static String groupString;
    // Markers embedded in the tooltip HTML to locate the error part and the original background later
    private static final String FLAG_START = "<!--&&#STARTERRORTOOLTIP#&&-->";
    private static final String FLAG_END = "<!--&&#ENDERRORTOOLTIP#&&-->";
    /**
     * Wraps the component's pre-error background, written as "r, g, b", inside the error section
     * so that it can be restored later.
     */
    private static final String FLAG_BGOLD_START = "<!--&&#OBGS";
    private static final String FLAG_BGOLD_END = "OBGS&&#-->";
    
    
    /**
     * Turns on custom validation for one run: sets the callback and the flag, delegates, and
     * clears the flag in finally even on an exception. The callback stays stored, but the next run
     * without the flag drops it.
     */
    public static CVFResult validateAll (FormCreator cr, URL xmlUrl, CVFIValidation vc) throws CVFValidationException {
        
        
        CVFHandler.validationClass = vc;
        CVFHandler.withCustomValidation = true;
        CVFResult result;
        try {
            result = CVFHandler.validateAll(cr, xmlUrl);
        } finally {
            CVFHandler.withCustomValidation = false;
        }
        
        return result;
        
    }
    
    /**
     * Runs only the groups whose name equals group, then resets the filter to null in finally so
     * that later calls see all groups again.
     */
    public static CVFResult validateGroup(FormCreator cr, URL xmlUrl, String group) throws CVFValidationException {
        
        CVFHandler.groupString = group;
        CVFResult result;
        try {
            result = CVFHandler.validateAll(cr, xmlUrl);
        } finally {
            CVFHandler.groupString = null;
        }
        return result;
        
        
    }
    
    /**
     * Sets the group and the callback, then goes through the three-argument validateAll, which
     * sets the callback again and clears the custom flag in its own finally; the group filter is
     * cleared here.
     */
    public static CVFResult validateGroup(FormCreator cr, URL xmlUrl, CVFIValidation vc, String group) throws CVFValidationException {
        
        CVFHandler.validationClass = vc;
        CVFHandler.withCustomValidation = true;
        CVFHandler.groupString = group;
        CVFResult result;
        try {
            result = CVFHandler.validateAll(cr, xmlUrl, CVFHandler.validationClass);
        } finally {
            CVFHandler.groupString = null;
        }
        CVFHandler.withCustomValidation = false;
        
        return result;
    }
    
    
    
    
    /**
     * Parses the XML, checks every item of the selected groups in order and builds one CVFResult.
     * The result starts as TYPE_OKAY, switches to TYPE_ERROR at the first failing item and never
     * switches back. Every checked component gets an entry in the messages map, even an empty one,
     * because setTooltipText needs those entries to restore earlier error marks.
     */
    public static CVFResult validateAll (FormCreator cr, URL xmlUrl) throws CVFValidationException {
        
        creator = cr;
        // Without the flag, a callback left over from an earlier run is dropped, so any
        // CustomValidator item then makes checkItem throw.
        if(!withCustomValidation)
            validationClass = null;
        
        
        CVFResult result = new CVFResult();
        
        CVFValidationSummary summary;
        
        try {
            summary = new CVFValidationSummary(xmlUrl);
        } catch (DocumentException e) {
            
            throw new CVFValidationException("Die XML Datei konnte nicht gelesen werden." + e);
        }
        
        result.setType(CVFResult.TYPE_OKAY);
        
        Iterator iterator;
        iterator = summary.getGroups().iterator();
        
        while(iterator.hasNext()) {
            
            CVFValidationGroup group = (CVFValidationGroup)iterator.next();
            
            // A null filter accepts every group. Otherwise only groups whose name matches exactly
            // are run, and all of them if several share the name.
            if((groupString != null && groupString.equals(group.getName())) || groupString == null) {
                
                Iterator items = group.getItems().iterator();
                while(items.hasNext()) {
                    
                    CVFAbstractValidatorItem validatorItem = (CVFAbstractValidatorItem)items.next();
                    // The bean is used as the map key and cast to JComponent below, so each
                    // control name must resolve to a JComponent.
                    Object o = creator.getBean(validatorItem.getControl());
                    String itemResult = checkItem(validatorItem);
                    
                    // Branches on the current result type and the item outcome. While the result
                    // is still okay, a passing item records its component and background color. A
                    // failing item turns the result to error and stores its message. Once in
                    // error, failing items add messages, and passing items only make sure their
                    // component has an entry.
                    if (result.getType() == CVFResult.TYPE_OKAY && itemResult == null ) {
                        result.setType(CVFResult.TYPE_OKAY);
                        CVFHandler.initMessageMap(result, o);
                        Color newBg = CVFHandler.getColorFromString(validatorItem.getBackground());
                        result.getNewBgColorMap().put((JComponent)o, newBg);
                        
                        
                    } else if (result.getType() == CVFResult.TYPE_OKAY && itemResult != null ){
                        result.setType(CVFResult.TYPE_ERROR);
                        
                        CVFHandler.initMessageMap(result, o);
                        // Messages accumulate per component, so two failing items on one control
                        // give two lines; the later item's background overwrites the earlier one
                        // in the color map.
                        result.getMessagesMap().get(o).add(itemResult);
                        Color newBg = CVFHandler.getColorFromString(validatorItem.getBackground());
                        result.getNewBgColorMap().put((JComponent)o, newBg);
                    } else if (result.getType() == CVFResult.TYPE_ERROR && itemResult != null) {
                        
                        CVFHandler.initMessageMap(result, o);
                        result.getMessagesMap().get(o).add(itemResult);
                        Color newBg = CVFHandler.getColorFromString(validatorItem.getBackground());
                        result.getNewBgColorMap().put((JComponent)o, newBg);
                    } else
                        CVFHandler.initMessageMap(result, o);
                    
                    
                }
            }
        }
        
        // Tooltips are rewritten only after all items have run, so each component gets all its
        // messages at once.
        CVFHandler.setTooltipText(result);
        
        
        
        // Prints every registered component and its messages to standard output.
        Iterator iter = result.getMessagesMap().keySet().iterator();
        while(iter.hasNext()) {
            
            
            JComponent element = (JComponent)iter.next();
            System.out.println(element);
            for (String message : result.getMessagesMap().get(element)) {
                System.out.println(message);
                
            }
            
            
        }
        
        
        return result;
        
    }
    
    /**
     * Adds an empty list only when the component has none, so messages already collected for the
     * same control are kept.
     */
    private static void initMessageMap (CVFResult result, Object o) {
        
        if (!result.getMessagesMap().containsKey(o))
            result.getMessagesMap().put((JComponent)o, new ArrayList<String>());
        
    }
    
    
    /**
     * Builds the error section of the tooltip. t is the tooltip without any earlier error section
     * and must contain "</html>"; getOriginalTooltip ensures this for null and plain-text
     * tooltips. "<hr>" separates the section only when there is original text. Each message
     * becomes an icon plus red bold text, followed by the marker holding c, all inserted between
     * FLAG_START and FLAG_END just before "</html>". Example: "<html>Name</html>" with message
     * "Required" and a white c keeps "Name", then the icon, the message and "255, 255, 255" inside
     * the markers.
     */
    private static void addErrorText (String t, Color c, JComponent comp, CVFResult res) {
        
        String part = "";
        
        if (!t.equals("<html></html>")) {
            part = "<hr>";
        }
        for (String message : res.getMessagesMap().get(comp)) {
            
            part = part + CVFHandler.getIconForTooltip();
            part = part + "<font style=\"font-weight:bold; color:#ff0000; size=\"2\"; >" + message + "</font><br />";
        }
        part = part + CVFHandler.FLAG_BGOLD_START +c.getRed() + ", "+ c.getGreen() + ", "+ c.getBlue()+ CVFHandler.FLAG_BGOLD_END;
        t = t.substring(0,t.indexOf("</html>")) + CVFHandler.FLAG_START + part + CVFHandler.FLAG_END + t.substring(t.indexOf("</html>"));
        
        comp.setToolTipText(t);
        // The new background comes from the failing item's configured color; c is only remembered
        // for restoring later.
        comp.setBackground(res.getNewBgColorMap().get(comp));
    }
    
    
    
    /**
     * Resolves the item's controls through the static creator and runs the matching validator.
     * Returns the item's error text on failure, and null on success or for an item of any other
     * type.
     */
    private static String checkItem (CVFAbstractValidatorItem validator) throws CVFValidationException {
        
        String result = null;
        if (validator instanceof CVFRequiredFieldValidator) {
            CVFRequiredFieldValidator requiredValidator = (CVFRequiredFieldValidator)validator;
            Object o = creator.getBean(requiredValidator.getControl());
            if (!requiredValidator.validate(o))
                result = requiredValidator.getErrortext();
        } else if (validator instanceof CVFRegularExpressionValidator) {
            CVFRegularExpressionValidator regexValidator = (CVFRegularExpressionValidator)validator;
            Object o = creator.getBean(regexValidator.getControl());
            if (!regexValidator.validate(o, regexValidator.getRegex()))
                result = regexValidator.getErrortext();
        } else if (validator instanceof CVFCompareValidator) {
            CVFCompareValidator compareValidator = (CVFCompareValidator)validator;
            Object control = creator.getBean(compareValidator.getControl());
            Object controlCompare = creator.getBean(compareValidator.getControlCompare());
            if (!compareValidator.validate(control, controlCompare))
                result = compareValidator.getErrortext();
        } else if (validator instanceof CVFRangeValidator) {
            CVFRangeValidator rangeValidator = (CVFRangeValidator)validator;
            Object o = creator.getBean(rangeValidator.getControl());
            if (!rangeValidator.validate(o))
                result = rangeValidator.getErrortext();
        } else if (validator instanceof CVFCustomValidator) {
            CVFCustomValidator customValidator = (CVFCustomValidator)validator;
            Object o = creator.getBean(customValidator.getControl());
            
            // A CustomValidator needs the callback passed to validateAll(cr, xmlUrl, vc). Without
            // it the whole run stops with an exception rather than reporting a failed item.
            if(CVFHandler.validationClass == null){
                throw new CVFValidationException("CustomValidator choosen but no ValidationClass specified or NULL. Please use CVFHandler.validate(FormCreator cr, String xmlUrl, CVFIValidation vc) method!");
            }else if (!customValidator.validate(o, validationClass)) {
                result = customValidator.getErrortext();
            }
            
            
        }
        CVFHandler.log.debug(validator.getName());
        return result;
        
    }
    
    
    
    /**
     * Splits "r, g, b" on commas, trims each part and parses it; "255, 200, 200" gives Color(255,
     * 200, 200). Fewer than three parts throw NoSuchElementException, non-numbers throw
     * NumberFormatException, and values outside 0-255 make Color throw IllegalArgumentException.
     */
    private static Color getColorFromString(String rgbKomma) {
        StringTokenizer st = new StringTokenizer(rgbKomma,",");
        
        
        int red = Integer.parseInt(((String)st.nextElement()).trim());
        int green = Integer.parseInt(((String)st.nextElement()).trim());
        int blue = Integer.parseInt(((String)st.nextElement()).trim());
        
        return new Color(red, green,blue);
    }
    
    /**
     * Returns an img tag pointing at the bundled error icon, or an empty string when the lookup
     * throws, in which case the message appears without an icon.
     */
    private static String getIconForTooltip() {
        try {
            URL src = CVFHandler.getResource("de/quaderex/cvf/icons/error.gif");
            log.debug(src);
            return "<img src=\"" + src + "\" >";
        } catch (Exception e) {
            log.debug("Exception: " +e.getMessage());
            return "";
        }
        
        
    }
    
    
    /**
     * Reads the "r, g, b" text between the background markers. setTooltipText calls this only for
     * tooltips containing FLAG_START, so the markers are present. A null tooltip yields white.
     */
    private static Color getOriginalBg(String tooltip) {
        if (tooltip == null)
            return Color.WHITE;
        String colorString = tooltip.substring(tooltip.indexOf(CVFHandler.FLAG_BGOLD_START)+CVFHandler.FLAG_BGOLD_START.length());
        colorString = colorString.substring(0, colorString.indexOf(CVFHandler.FLAG_BGOLD_END));
        return CVFHandler.getColorFromString(colorString);
    }
    
    
    /**
     * Returns the tooltip as it was before any error marks. Null becomes "<html></html>", html
     * text loses the part from FLAG_START through FLAG_END, and plain text is wrapped, so "Name"
     * becomes "<html>Name</html>".
     */
    private static String getOriginalTooltip(String tooltip) {
        if (tooltip == null){
            return "<html></html>";
        } else if (tooltip.indexOf("<html>")>= 0) {
            
            if (tooltip.indexOf(CVFHandler.FLAG_START) >= 0)
                return tooltip.substring(0,tooltip.indexOf(CVFHandler.FLAG_START)) + tooltip.substring(tooltip.indexOf(CVFHandler.FLAG_END)+CVFHandler.FLAG_END.length());
            else
                return tooltip;
        }
        else {
            
            return "<html>" + tooltip + "</html>";
            
            
        }
    }
    
    /**
     * Handles each component in the messages map; a component counts as original when its tooltip
     * has no error section. With no messages, a marked component gets its stored background and
     * tooltip back, and an unmarked one is left alone. When only empty html would remain, the
     * tooltip is removed instead. With messages, any old error section is replaced by a new one.
     */
    private static void setTooltipText (CVFResult res){
        
        Iterator iter = res.getMessagesMap().keySet().iterator();
        while(iter.hasNext()) {
            boolean isOriginal = false;
            
            JComponent comp = (JComponent)iter.next();
            String tooltip = comp.getToolTipText();
            
            if (tooltip == null || tooltip.indexOf(CVFHandler.FLAG_START) == -1)
                isOriginal = true;
            else
                isOriginal = false;
            
            if(res.getMessagesMap().get(comp).size() == 0 && !isOriginal) {
                
                comp.setBackground(CVFHandler.getOriginalBg(tooltip));
                String t = CVFHandler.getOriginalTooltip(tooltip);
                if (t.equals("<html></html>"))
                    comp.setToolTipText(null);
                else
                    comp.setToolTipText(CVFHandler.getOriginalTooltip(tooltip));
                
            } else if(res.getMessagesMap().get(comp).size() == 0 && isOriginal ) {
                
                
            } else if(res.getMessagesMap().get(comp).size() > 0 && !isOriginal ) {
                
                // Reuses the stored background, because the current one is still the error color;
                // saving it would make repeated runs treat the error color as the original.
                Color old = CVFHandler.getOriginalBg(tooltip);
                String t = CVFHandler.getOriginalTooltip(tooltip);
                
                CVFHandler.addErrorText(t, old, comp, res);
                
                
            } else if(res.getMessagesMap().get(comp).size() > 0 && isOriginal ) {
                
                String t = CVFHandler.getOriginalTooltip(tooltip);
                
                // With no earlier mark, the current background is the original one, and it is
                // saved in the marker.
                CVFHandler.addErrorText(t, comp.getBackground(), comp, res);
                
                
                
            }
            
            
            
        }
        
    }
    
    /**
     * Looks the resource up through the thread context class loader, then this class's loader,
     * then the system loader, and returns the first non-null URL. When the context loader is null,
     * the class loader step is skipped.
     */
    public static URL getResource(String resource) throws Exception {
        ClassLoader classLoader = null;
        URL url = null;
        
        classLoader = getTCL();
        if (classLoader != null) {
            
            url = classLoader.getResource(resource);
            
            if (url != null) return url;
            
            classLoader = CVFHandler.class.getClassLoader();
            
            if (classLoader != null) {
                
                url = classLoader.getResource(resource);
                
                if (url != null) return url;
                
            }
            
        }
        
        return ClassLoader.getSystemResource(resource);
        
    }
    
    /**
     * Calls Thread.getContextClassLoader reflectively on the current thread, with a null argument
     * array for no arguments.
     */
    private static ClassLoader getTCL() throws Exception {
        
        Method method = Thread.class.getMethod("getContextClassLoader", null);
        
        return (ClassLoader) method.invoke(Thread.currentThread(), null);
        
    }
    
}
