/*
 * Combo box key handler that jumps to the first entry whose display text starts with the typed
 * character, ignoring case. Strings are matched as they are, and users and groups by their
 * DisplayName property.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.User;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

//==========================================================
//
// UserGroupKeySelectionManager
// KeySelectionManager implementation. Used to do name search using
// first character in the name.
class UserGroupKeySelectionManager implements JComboBox.KeySelectionManager{ 

    // KeySelectionManager method 
    public int selectionForKey(char key, ComboBoxModel model) {

        int size = model.getSize();
        String keyString = String.valueOf (key);

        // The scan always starts at index 0, so pressing the same key again selects the same first
        // match.
        for(int i = 0; i < size; i++){

              String searchString = "";
              Object obj = model.getElementAt(i);
              if (obj instanceof String) {
                  searchString = (String) obj;
              } else if (obj instanceof Group) {
                  Group grp = (Group) obj;
                  try {
                      searchString = grp.getPropertyStringValue("DisplayName");
                  } catch (PropertyNotFoundException pnfe) {
                      // ignore to continue
                  }
              } else if (obj instanceof User) {
                  User user = (User) obj;
                  try {
                      searchString = user.getPropertyStringValue("DisplayName");
                  } catch (PropertyNotFoundException pnfe) {
                      // ignore to continue
                  }
              }

              // Entries with no DisplayName keep an empty string and never match; e.g. key 'b'
              // matches "Bob" at position 0 and returns its index, and -1 is returned if nothing
              // matches.
              if (searchString != null && searchString.length() > 0 &&        
                  searchString.regionMatches(true, 0, keyString, 0, 1)) {        
                  return i;
              }
        }
        return -1;       
    } 
} 
//   end UserGroupKeySelectionManager
//==========================================================
