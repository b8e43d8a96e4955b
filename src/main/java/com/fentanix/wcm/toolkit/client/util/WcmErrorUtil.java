/*
 * Shows an error message in a modal error dialog, using a scrolling, word-wrapped, read-only text
 * area so long messages stay readable.
 */
package com.fentanix.wcm.toolkit.client.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class WcmErrorUtil
{
    public static void showErrorMessage(Component parent, String message, String title)
    {

        final JTextArea msgTxt = new JTextArea(message);
        msgTxt.setLineWrap(true);
        msgTxt.setWrapStyleWord(true);
        msgTxt.setEditable(false);
        msgTxt.setColumns(53);
        // 53 columns by 8 rows sets the preferred size of the visible area; longer text scrolls
        // vertically.
        msgTxt.setRows(8);
        // Starts the view at the top of the message instead of the end.
        msgTxt.setCaretPosition(0);

        msgTxt.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // Passes focus straight on, so keyboard focus lands on the dialog's button rather
                // than the text.
                msgTxt.transferFocus();
            }
            public void focusLost(FocusEvent e)
            {
            }
        });

        JScrollPane scroll = new JScrollPane(msgTxt, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JOptionPane optPane = new JOptionPane(scroll, JOptionPane.ERROR_MESSAGE);
        msgTxt.setBackground(optPane.getBackground());
        Dialog dlg = optPane.createDialog(parent, title);
        // Blocks until the user closes the dialog, since createDialog returns a modal dialog.
        dlg.show();
    }

}
