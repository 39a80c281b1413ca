/*
 * Shows a preferences dialog with one checkbox tied to the isAlwaysShowConnectDialog entry of
 * settings.ini. setPreferences loads the settings into props and sets the checkbox.
 * actBtnOkPreferences compares the checkbox with the loaded value and writes the file only when
 * they differ.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;

import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class Preferences {
    
    /**
     * The log object to log *
     */
    private static final Logger log = Logger.getLogger(Preferences.class);
    /**
     * The JFD url to the resource file
     */
    private static final String jfdURL ="de/quaderex/viewalyzer/main/data/jfd/preferences.jfd";
    private FormCreator creator = null;
    /**
     * Loaded in setPreferences and must be filled before actBtnOkPreferences runs.
     */
    private HashMap<String, String> props;

    private JDialog dialog;
    
    
    public Preferences() {
        try {
            initComponents();
        } catch (Exception e) {
            log.error(e.toString(), e);
            MainFrameManager.showMessageDialog(null, "Error while creating GUI \n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    public void actBtnOkPreferences() {
        JCheckBox cbPromptConnect = creator.getCheckBox("cbPromptConnect");
        
        // The stored value and the checkbox are inverse, 0 meaning checked; e.g. stored 1 with the
        // box checked writes 0, while stored 1 with the box unchecked writes nothing.
        int hideDialog =Integer.parseInt(props.get("isAlwaysShowConnectDialog"));

        if (hideDialog == 1 && cbPromptConnect.isSelected()) {
            props.put("isAlwaysShowConnectDialog", "0");
            MainFrame.getPropManager().updateProperties("settings.ini", props);
            
        } else if (hideDialog == 0 && !cbPromptConnect.isSelected()) {
            props.put("isAlwaysShowConnectDialog", "1");
            MainFrame.getPropManager().updateProperties("settings.ini", props);
        }
        
        dialog.dispose();
    }

    /**
     * initalize the preferences dialog
     *
     * @throws Exception possible exception
     */
    private void initComponents() throws Exception {
            creator = JFDHandler.getFormCreator(jfdURL);
            creator.setTarget(this);
            dialog = creator.createDialog(MainFrame.getInstance().getFrame());
            // setPreferences runs before setVisible so the checkbox already shows the stored value
            // when the dialog appears.
            dialog.setSize(400, 300);
            setPreferences();
            dialog.setVisible(true);
    }
    
    /**
     * Set the preferences properties.
     *
     */
    private void setPreferences() {
        props = MainFrame.getPropManager().getPropertiesMap("settings.ini");
        // A missing or non-numeric entry makes Integer.parseInt throw, which the constructor logs
        // and reports without showing the dialog.
        int hideDialog = Integer.parseInt(props.get("isAlwaysShowConnectDialog"));
        
        if (hideDialog ==0) {
            creator.getCheckBox("cbPromptConnect").setSelected(true);
        } else {
            creator.getCheckBox("cbPromptConnect").setSelected(false);
        }
        
    }

}
