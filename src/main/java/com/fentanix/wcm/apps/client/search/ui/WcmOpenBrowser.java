package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URL;
import java.util.Arrays;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * WcmOpenBrowser is used to open a page in the default internet browser.  It
 * can be used in both applet and application mode.  One of init(JApplet) or
 * init(JFrame) must be called once, and then the displayPage(String) method
 * can be used to open internet pages.  Errors while opening a page are shown
 * to the user in a message dialog.
 */
public class WcmOpenBrowser {

    /**
     * Applet mode.
     */
    private static final int MODE_APPLET = 0;

    /**
     * Application mode.
     */
    private static final int MODE_APPLICATION = 1;

    /**
     * The operating mode, either APPLET or APPLICATION.
     */
    private static int m_mode = -1;

    /**
     * The applet object.
     */
    private static JApplet m_applet = null;

    /**
     * The base URL, for the applet mode; basePath + pageName = completePath.
     */
    private static URL m_baseURL = null;

    /**
     * The base command prefix, for the application mode; depends on the
     * operating system.
     */
    private static String m_basePrefix = null;

    /**
     * The base path, for the application mode: the user directory and a file
     * separator; basePath + pageName = completePath.
     */
    private static String m_basePath = null;

    /**
     * Initializes the WcmOpenBrowser with a JApplet reference.  Obtains the
     * base path, so the relative pathnames given in displayPage(String)
     * represent an absolute URL.
     * 
     * @param applet
     *                   The JApplet reference to use to access the
     *                   AppletContext.
     */
    public static void init(JApplet applet) {
        // Any failure here, including a missing or malformed "baseURL" parameter, is only printed.
        // The mode stays applet, and m_baseURL keeps its previous value because it is assigned
        // only after the URL parses.
        try {
            String basePath = null;

            // Set the mode.
            m_mode = MODE_APPLET;

            // Set the reference to the applet and its base location.
            m_applet = applet;

            // The mode and applet reference are recorded even for a null applet; only the base URL
            // lookup is skipped.
            if (applet == null) {
                return;
            }

            // Obtain the base path from the applet parameters.
            basePath = applet.getParameter("baseURL");
            // No separator is added later when a page is displayed, so a base ending in "/docs/"
            // with page "a.htm" gives ".../docs/a.htm".
            m_baseURL = new URL(basePath);
        }
        catch (Exception ex) {
            System.out.println("Failed to initialize with the applet: " +
                               ex.getMessage());
        }
    }

    /**
     * Initializes the WcmOpenBrowser for application mode.  Obtains the
     * OS command used to open the page with the default browser.  Windows NT
     * and Windows 2000 use a different command prefix than other systems.
     * 
     * @param frame
     *                  The application frame; not used.
     */
    public static void init(JFrame frame) {
        // Each init call overwrites m_mode, so the most recent init, applet or application,
        // decides how displayPage opens pages.
        String osName = null;

        // Set the mode.
        m_mode = MODE_APPLICATION;

        // Obtain the OS name.
        osName = System.getProperty(WcmResource.s_osName);

        // Obtain ONLY the first portion of the prefix.
        if (WcmString.compareIgnoreCase(osName, WcmResource.s_windowsNT) != 0 &&
                WcmString.compareIgnoreCase(osName, WcmResource.s_windows2000) != 0) {
            // Every OS name other than the two compared values takes this prefix.
            m_basePrefix = WcmResource.s_start;
        }
        else {
            m_basePrefix = WcmResource.s_cmdC;
        }

        // This assumes that the user directory is the application's base path.
        m_basePath = System.getProperty(WcmResource.s_userDir) +
                     System.getProperty(WcmResource.s_fileSeparator);
    }

    /**
     * The accessor method for the object.  Determines which mode the object
     * runs in and calls the associated private method, for either applet mode
     * or application mode.  Does nothing if init was not called.
     * 
     * @param page
     *                 The relative path name of the page to open.
     */
    public static void displayPage(String page) {
        // m_mode starts at -1, so before any init call neither case matches and the call silently
        // does nothing.
        switch (m_mode) {
            case MODE_APPLET: {
                displayFromApplet(page);
                break;
            }
            case MODE_APPLICATION: {
                displayFromApplication(page);
                break;
            }
        }
    }

    /**
     * Displays a page relative to the base URL using the applet context.
     * 
     * @param page
     *                 The relative pathname for the page to open.
     */
    private static void displayFromApplet(String page) {
        URL completeURL = null;

        // The page is appended to the base URL's string form exactly as given, so it must be
        // relative to that base.
        try {
            // Generate the complete path.
            completeURL = new URL(m_baseURL + page);

            // Open the default browser.
            m_applet.getAppletContext().showDocument(completeURL, WcmResource.s_blank);
        }
        catch (Exception ex) {
            // Attempt to display the error message.
            new JOptionPane();
            // With a null parent the dialog is not tied to the applet's window.
            JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
        }
    }

    /**
     * Displays a page relative to the application's base path using the
     * Runtime class.
     * 
     * @param page
     *                 The relative pathname for the page to open.
     */
    private static void displayFromApplication(String page) {
        String[] prefix = null;
        String[] command = null;

        // The command is the words of the init(JFrame) prefix, then the user directory and a
        // file separator followed directly by the page, as one argument even when the path
        // holds spaces.
        try {
            // Generate the correct command.
            prefix = m_basePrefix.trim().split("\\s+");
            command = Arrays.copyOf(prefix, prefix.length + 1);
            command[prefix.length] = m_basePath.concat(page);

            // Execute the command.
            Runtime.getRuntime().exec(command);
        }
        catch (Exception ex) {
            // Attempt to display the error message.
            new JOptionPane();
            // exec returns once the process starts without waiting for it, so only start-up
            // failures reach this dialog.
            JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
        }
    }
}
