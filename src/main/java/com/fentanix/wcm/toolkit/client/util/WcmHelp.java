package com.fentanix.wcm.toolkit.client.util;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Class to handle help requests. Client application sets up the help one of two
 * ways:
 *  1. From an applet: the base help URL is the applet parameter
 *     <i>documentServerURL</i> followed by the help directory, or, if that
 *     parameter is missing, the applet parameter <i>baseURL</i>.
 *     The page name is appended to the base help URL.<br>
 *<br>
 *
 *   2. In addition, it can open help files when the help is being launched
 *      from a Java application
 *
 */
public class WcmHelp {
    /**
     * Mode values are only compared inside this class. Any value other than these two makes
     * displayPage do nothing.
     */
    private static final int MODE_APPLET = 0;
    private static final int MODE_APPLICATION = 1;

    /**
     * -1 matches neither mode, so displayPage ignores every request until one of the init methods
     * has run.
     */
    private static int m_mode = -1;

    // Mode APPLET
    private static JApplet  m_applet = null;
    private static URL     m_baseHelpURL = null;

    // Mode APPLICATION
    private static String m_baseHelpPrefix = null;

    // -----------------------------------------------------------------------
    //
    // Public methods
    //
    // -----------------------------------------------------------------------

    /**
     * Initializes the help from an applet.
     * The value of the <i>documentServerURL</i> parameter of the applet,
     * followed by <i>helpDir</i>, is used to create the base help URL.
     * If this parameter is missing then the parameter <i>baseURL</i> is
     * used instead.
     * Errors while building the URL are ignored.
     *
     * @param applet          The applet showing the help pages
     * @param helpDir         The help directory appended to the document server URL
     */
    public static void init(JApplet applet, String helpDir) {
        String helpPath = null;

        try {
            // Mode and applet are stored before the null check. A null applet still selects applet
            // mode and leaves m_baseHelpURL unchanged.
            m_mode = MODE_APPLET;
            m_applet = applet;
            if (applet == null) return;

            // documentServerURL takes precedence. helpDir is appended only to it, never to
            // baseURL. This is plain concatenation with no separator, so documentServerURL "A" and
            // helpDir "B" give "AB".
            if ((helpPath = applet.getParameter("documentServerURL")) == null) {
               helpPath = applet.getParameter("baseURL");
            }
            else {
               helpPath += helpDir;
            }
            // With both parameters missing, helpPath is null and the URL constructor throws. The
            // empty catch then leaves the previous base URL in place.
            m_baseHelpURL = new URL (helpPath);
        } catch (Exception e) {
        }
    }

    /**
     * Initializes the help application.
     * Help files are taken from the <i>help</i> directory below the
     * current working directory.
     */
    public static void init(JFrame frame) {
        String osName = null;

        m_mode = MODE_APPLICATION;

        // Only these two exact names, compared ignoring case, get "cmd /c ". Every other os.name
        // value gets "start ".
        osName = System.getProperty("os.name");
        // cmd /c required for NT
        if ((osName.compareToIgnoreCase("Windows NT") == 0)
         || (osName.compareToIgnoreCase("Windows 2000") == 0)) {
            m_baseHelpPrefix = "cmd /c ";
        }
        else {
            m_baseHelpPrefix = "start ";
        }
        // The prefix ends with the working directory, a separator, "help" and another separator. A
        // page such as "test" is appended directly after it.
        m_baseHelpPrefix = m_baseHelpPrefix.concat(System.getProperty("user.dir") + System.getProperty("file.separator"));
        m_baseHelpPrefix = m_baseHelpPrefix.concat("help" + System.getProperty("file.separator"));
    }

    /**
     * Displays a help page.<p>
     * For example, in mode application, page = "test" will open
     * <i>$ROOTDIR\help\test</i>.
     * In mode applet, the page is appended to the base help URL
     * (see {@link #init(JApplet,String) }).
     * Nothing is displayed if the help was not initialized.
     *
     * @param page              The page to display
     */
    public static void displayPage(String page) {
        // There is no default branch, so an uninitialized helper shows nothing and reports no
        // error.
        switch (m_mode) {
            case MODE_APPLET:
                displayHelpFromApplet(page);
                break;
            case MODE_APPLICATION:
                displayHelpFromApplication(page);
                break;
        }
    }

    // -----------------------------------------------------------------------
    //
    // Private methods
    //
    // -----------------------------------------------------------------------

    /**
     * Displays a help page from an applet.<p>
     * The help document is opened in a new browser window, so the calling
     * document is not replaced by it.
     *
     * @param page              Help key
     */
    private static void displayHelpFromApplet(String page) {
        URL helpURL = null;

        try {
            // The base URL text and the page are joined with no separator. If init never built a
            // URL, this is "null" followed by the page, which fails to parse and is reported in
            // the dialog.
            helpURL = new URL(m_baseHelpURL + page);
            // "_blank" opens a new browser window, so the page running the applet stays loaded.
            m_applet.getAppletContext().showDocument(helpURL, "_blank");
        } catch (Exception ex) {
            // Every failure here, including a null applet, ends up in a message dialog with no
            // parent window.
            JOptionPane pane = new JOptionPane ();
            pane.showMessageDialog(null, ex.getLocalizedMessage() );
        }
    }

    /**
     * Displays a help page from a Java application.
     * See {@link #init(JFrame) } for more information.
     *
     * @param page              Help key
     */
    private static void displayHelpFromApplication(String page) {
        String command = null;

        try {
            command = m_baseHelpPrefix;
            command = command.concat(page);
            // Runtime.exec(String) splits the command on whitespace. A working directory or page
            // containing spaces therefore reaches the process as several arguments.
            Runtime.getRuntime().exec(command);
        } catch (Exception ex) {
            JOptionPane pane = new JOptionPane ();
            pane.showMessageDialog(null, ex.getLocalizedMessage() );
        }
    }
}
