/*
 * List cell renderer for grantee lists holding User, Group or String entries. Each cell shows the
 * entry's display name, and selecting a cell sets the list's tooltip to the user or group name, or
 * the trimmed string. Colours and font come from the list, so the renderer follows its look.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.User;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

//==========================================================
//
// ToolTipRenderer
// Class to render the grantee in the grantee list.
class ToolTipRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        String szDispName = getDisplayName(value);
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            // Swing passes index -1 when a combo box paints its selected value, and the tooltip is
            // not changed for that call.
            if (-1 < index) {
                if (value instanceof User) {
                    User    userObj = (User) value;
                    list.setToolTipText(userObj.getName());
                }
                else if (value instanceof Group) {
                    Group   groupObj = (Group) value;
                    list.setToolTipText(groupObj.getName());
                }
                else if (value instanceof String){
                    String  str = (String) value;
                    if (str != null) {
                        str = str.trim(); // get rid of space
                        list.setToolTipText(str);
                    }
                }
            }
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        setFont(list.getFont());

        // A null value is drawn as a single space so the cell is not left empty.
        setText((value == null) ? " " : szDispName);

        return this;
    }

    /**
     * Uses the DisplayName property; when it is missing the result is " (" + name + ")", e.g. "
     * (jsmith)", and any other type gives an empty string.
     */
    private String getDisplayName(Object value) {
        String retString = "";
        if (value instanceof String) {
            retString = (String) value;
        } else if (value instanceof User) {
            User user = (User) value;
            try {
                retString = user.getPropertyStringValue("DisplayName");
            } catch (PropertyNotFoundException pnfe) {
                retString = " (" + user.getName() + ")";
            }
        } else if (value instanceof Group) {
            Group grp = (Group) value;
            try {
                retString = grp.getPropertyStringValue("DisplayName");
            } catch (PropertyNotFoundException pnfe) {
                retString = " (" + grp.getName() + ")";
            }
        }
        return retString;
    }
}
//   end ToolTipRenderer
//==========================================================
