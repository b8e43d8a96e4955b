package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * Controller class for loading/changing localized messages used by
 * CustomForms.
 */

public class CustomFormsMessage {

    public final static String CLOSE_MESSAGE_KEY = "closemessage";
    
    /**
     * Shared by all callers and null until load runs; getMessage and getMessageResource throw
     * NullPointerException before that.
     */
    private static WcmPrefsObject messages;
    
    private CustomFormsMessage() {
        
    }
    
    /**
     * Loads the localized messages for CustomForms
     * @param customFormsConfigFile the path to the messages configuration file
     */
    
    public static synchronized void load(String customFormsConfigFile) 
        throws Exception
    {
        // A relative path is resolved against the process working directory.
        File f = new File(customFormsConfigFile);
        InputStream in = new BufferedInputStream(new FileInputStream(f));            
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    public static synchronized void load(InputStream in) 
        throws Exception
    {
        WcmPrefsObject prefs = WcmPrefsObject.loadPreferences(in);
        // Replaces the whole message set; only the "messages" child of the loaded file is kept.
        messages = (WcmPrefsObject) prefs.get("messages");
    }   

    /**
     * Get the message from the given key.
     * @param message_key one of the messagekey constants defined above
     * @param locale Load the message in this locale
     * @return the message or null if not present
     */
    
    public static String getMessage(String message_key, Locale locale) {
        PrefsLabel message = messages.getLabel(message_key);
        if (message == null) {
            return null;
        }

        return message.getResource(locale);
    }

    /**
     * Get the message from the given key.
     * @param message_key one of the messagekey constants defined above
     * @return the message or null if not present
     */
    
    public static PrefsLabel getMessage(String message_key) {
        PrefsLabel message = messages.getLabel(message_key);
        return message;
    }

    
    /**
     * Get the message from the given key.
     * @param message_key one of the messagekey constants defined above
     * @param locale Load the message in this locale
     * @return the message or null if not present
     */
    
    public static String getMessageResource(String message_key, Locale locale) {
        PrefsLabel label = messages.getLabel(message_key);
        if (label == null) {
            return null;
        }
        return label.getResource(locale);
    }


    public static void main(String[] args) throws Exception{
        
        // Exactly two arguments are needed, the WEB-INF location and the update file.
        if (args.length != 2) {
            System.out.println(
                    "Usage: " + CustomFormsMessage.class.getName() +  
                    " <WEB-INF location> <UpdateFormsMessages.xml>");
            return;
        }
        String webinfLoc = args[0];
        String updateMessageXML = args[1];
        updateMessages(webinfLoc, updateMessageXML);
        
    }

    private static synchronized void updateMessages(String webinfLoc, String updateMessageXML) 
        throws Exception
    {
        String configDir = 
            ConfigurationUtil.getConfigDirPath(webinfLoc);
        // The merge target is always eforms-messages.xml in the configuration directory.
        String eformscustomXML = configDir + File.separator + "eforms-messages.xml"; 
        CustomFormsMessage.load(eformscustomXML);
        File patchFile = new File(updateMessageXML);  
        // If the update file is missing, nothing is merged, renamed or written.
        if (patchFile.exists()) {                                             
            XMLUpdateUtil.log(new Date());
            XMLUpdateUtil.log("eforms-messages.xml found: " + updateMessageXML + ".  Merging now.");                 
            InputStream in = new BufferedInputStream(new FileInputStream(patchFile));
            WcmPrefsObject updatedFormsMessage =  new WcmPrefsObject();
            try {
                updatedFormsMessage.load(in);
            } finally {
                in.close();
            }
            WcmPrefsObject eformsmessages = (WcmPrefsObject) updatedFormsMessage.get("messages");
            PrefsLabel[] newMessages = eformsmessages.getLabelArray("newmessages");
            int size = newMessages.length;
            for (int i=0; i< size; i++) {
                PrefsLabel prefsLabel = newMessages[i];
                String newKey = prefsLabel.getKeyAttribute();
                // Existing keys are never overwritten; only messages with new keys are added.
                if (CustomFormsMessage.getMessage(newKey) == null) {
                    XMLUpdateUtil.log("added message: " + newKey);
                    CustomFormsMessage.messages.put(newKey, prefsLabel);
                }
            }                  
            // Renaming the update file to ".old" means a second run finds no file and does not
            // merge again.
            if (patchFile.renameTo(new File(updateMessageXML + ".old"))) {
                System.out.println("eforms-messages.xml renamed");
            } else {
                System.out.println("Could not rename " + updateMessageXML + "; it will be merged again on the next run.");
            }
            // The backup goes next to the update file, not the configuration directory, and is
            // made before the merged set overwrites the target.
            XMLUpdateUtil.copyFile(eformscustomXML,
                    patchFile.getAbsoluteFile().getParent() + File.separator + "eforms-messages.xml.old");
            XMLUpdateUtil.log("Backup of eforms-messages.xml created");                        
            writeMessagesXML(eformscustomXML);
            XMLUpdateUtil.log("Updated eforms-messages.xml saved");            
            XMLUpdateUtil.log("Merging eforms-messages.xml complete.");                                 
        }                                          
    }


    protected static void writeMessagesXML(String fileName) 
        throws IOException {
        // The output file gets the "eforms-messages" root element, version "4.0" and only the
        // merged message set.
        WcmPrefsObject p = new WcmPrefsObject();
        p.setElementKey("eforms-messages");
        p.setVersion("4.0");
        p.put("messages", messages);        
        XMLUpdateUtil.writeToXML(fileName, p);                    
    }
    
}
