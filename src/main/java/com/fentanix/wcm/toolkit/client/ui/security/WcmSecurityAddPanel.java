/*
 * Lets the user pick a user or group from a combo box and add it as a new row to a security table
 * model. The two radio buttons choose which list the combo box shows. Each list is loaded from the
 * session's realm on first use, cached as its own combo box model and swapped in. A selection
 * counts only at index 1 or above, and only when its name is not already a row in the model;
 * canEnableAddButton applies this check for both setEnabled and the combo box listener. Pressing
 * Add builds a default SecurityMap for the entry and shows a detail dialog, and the map is added
 * to the model only when the dialog's status is OK_OPTION.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WcmSecurityAddPanel extends javax.swing.JPanel {
  private JRadioButton userButton;

  private JRadioButton groupButton;

  /**
   * Holds both radio buttons, so selecting one clears the other.
   */
  private ButtonGroup userGroupButton;

  /**
   * A single combo box serves both lists; populateUserList and populateGroupList replace its model
   * rather than its items.
   */
  private JComboBox userGroupComboBox;

  /**
   * Null until the first load that returns at least one user; then " " at index 0, optionally
   * "#CREATOR-OWNER", then the sorted User objects.
   */
  private DefaultComboBoxModel userList;

  /**
   * Null until the first load that returns at least one group; then " " at index 0,
   * "#AUTHENTICATED-USERS", then the sorted Group objects.
   */
  private DefaultComboBoxModel groupList;

  /**
   * When true, getObjStoreUsers leaves "#CREATOR-OWNER" out of the user list.
   */
  private boolean filterCreatorOwner;

  private JButton addButton;

  private WcmDetailSecDialog addDialog;

  private ImageIcon addIcon = WcmImageLoader
      .createImageIcon("state/New16.gif");

  /**
   * Rows are looked up by name here to reject duplicates, and accepted entries are added here.
   */
  private WcmSummarySecModel secModel;

  private SecurityMap secMap;

  /**
   * Keeps both radio buttons disabled and is passed on to the detail dialog.
   */
  private boolean isReadOnly;

  /**
   * When null, neither list can load, so the combo box keeps whatever model it already has.
   */
  private Session session;

  /**
   * Owner of the message boxes and detail dialogs; it also gets focus back after Add finishes.
   */
  private Window parent;

  /**
   * Construct the security add panel
   * 
   * @param parent
   * @param session
   * @param customGroupList
   * @param isReadOnly
   * @param secModel
   * @param filterCreator
   */
  public WcmSecurityAddPanel(Window parent, Session session,
      List customGroupList, boolean isReadOnly, WcmSummarySecModel secModel,
      boolean filterCreator) {
    // Assigned before init so the flag is set before any user list can be built.
    filterCreatorOwner = filterCreator;
    init(parent, session, customGroupList, isReadOnly, secModel);
  }

  /**
   * Initialize this panel
   * 
   * @param parent
   * @param session
   * @param customGroupList
   * @param isReadOnly
   * @param secModel
   */
  private void init(Window parent, Session session, List customGroupList,
      boolean isReadOnly, WcmSummarySecModel secModel) {
    // These fields must be set before createComponents, which reads isReadOnly and may load groups
    // through session.
    this.session = session;
    this.isReadOnly = isReadOnly;
    this.parent = parent;
    this.secModel = secModel;

    // Components must exist before they are laid out, and before listeners are attached to them.
    createComponents();
    layoutComponents();
    setListeners();
  }

  /**
   * enable/disable user group radio buttons and combo box
   * 
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    // When enabling, the panel itself is enabled before its children; when disabling, it is
    // disabled only after them.
    if (enabled) {
      super.setEnabled(true);
    }

    // In read-only mode the radio buttons stay disabled even when the panel is enabled.
    if (enabled && !this.isReadOnly) {
      userButton.setEnabled(true);
      groupButton.setEnabled(true);
    } else {
      userButton.setEnabled(false);
      groupButton.setEnabled(false);
    }

    // The combo box is enabled only when a kind is chosen; re-populating installs that kind's
    // cached model, or loads it on the first call.
    if (enabled && (userButton.isSelected() || groupButton.isSelected())) {
      userGroupComboBox.setEnabled(true);

      if (groupButton.isSelected()) {
        populateGroupList();
      } else if (userButton.isSelected()) {
        populateUserList();
      }
    } else {
      userGroupComboBox.setEnabled(false);
    }

    // Add becomes enabled only if the current entry passes canEnableAddButton; for example, a
    // group that already has a row leaves it disabled.
    boolean canEnab = enabled;
    if (canEnab) {
      canEnab = canEnableAddButton();
    }

    addButton.setEnabled(canEnab);

    if (!enabled) {
      super.setEnabled(false);
    }
  }

  public boolean isComboxPopupVisible() {
    // Returns false before the combo box has been created.
    if (userGroupComboBox != null) {
      return userGroupComboBox.isPopupVisible();
    }

    return false;
  }

  /**
   * True only when the selection is at index 1 or above, resolves to a name and has no row in
   * secModel. For example, "#AUTHENTICATED-USERS" at index 1 with no such row yields true, while
   * the blank entry at index 0 or a selection of -1 yields false.
   */
  private boolean canEnableAddButton() {
    boolean canEnab = true;

    if (userGroupComboBox.getSelectedIndex() > 0) {
      String name = null;
      Object selObj = userGroupComboBox.getSelectedItem();

      // String entries are the fixed "#..." items, whose text is used as the name.
      if (selObj instanceof String) {
        name = (String) selObj;
      } else if (selObj instanceof User) {
        User user = (User) selObj;
        name = user.getName();
      } else if (selObj instanceof Group) {
        Group grp = (Group) selObj;
        name = grp.getName();
      }

      if (name != null) {
        SecurityMap secMap = secModel.getRowData(name);
        if (secMap != null) {
          canEnab = false;
        }
      } else {
        canEnab = false;
      }
    } else {
      canEnab = false;
    }

    return canEnab;
  }

  private void createComponents() {
    // radio button
    userButton = new JRadioButton(WcmSecurityResource.USER, false);
    userButton.setMnemonic(WcmStringUtil
        .stringToMnemonic(WcmSecurityResource.userMonic));
    userButton.setActionCommand(WcmSecurityResource.USER);
    groupButton = new JRadioButton(WcmSecurityResource.GROUP, false);
    groupButton.setMnemonic(WcmStringUtil
        .stringToMnemonic(WcmSecurityResource.groupMonic));
    groupButton.setActionCommand(WcmSecurityResource.GROUP);

    //Group the radio buttons.
    userGroupButton = new ButtonGroup();
    userGroupButton.add(userButton);
    userGroupButton.add(groupButton);
    // In read-only mode neither button is selected, so the combo box starts disabled and empty.
    if (isReadOnly) {
      // disable selection
      userButton.setEnabled(false);
      groupButton.setEnabled(false);
    } else {
      // select the group button by default
      groupButton.setSelected(true);
    }

    // combo box
    userGroupComboBox = new JComboBox<>();
    // The size comes from a resource string; 240 by 20 is used when that string gives no
    // dimension.
    Dimension dimension = WcmStringUtil
        .stringToDimension(WcmSecurityResource.userGroupCBDim);
    if (dimension == null) {
      dimension = new Dimension(240, 20);
    }
    userGroupComboBox.setPreferredSize(dimension);

    userGroupComboBox.setEditable(false);
    if (groupButton.isSelected()) {
      userGroupComboBox.setEnabled(true);
    } else {
      userGroupComboBox.setEnabled(false);
    }

    userGroupComboBox.setRenderer(new ToolTipRenderer());
    userGroupComboBox.setKeySelectionManager(new UserGroupKeySelectionManager());

    // buttons
    addButton = new JButton(WcmResourceString.s_addnew);
    addButton.setMnemonic(WcmStringUtil.stringToMnemonic(WcmSecurityResource.addMonic));
    // Add stays disabled until a valid, not-yet-present entry is selected.
    addButton.setEnabled(false);

    // With groups selected by default, the group list is fetched from the realm while the panel is
    // being constructed.
    if (groupButton.isSelected()) {
      populateGroupList();
    }
  }

  private void layoutComponents() {
    JPanel granteePanel = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    // All three cells sit in one row: the radio panel, then the combo box, which takes all extra
    // width, then the Add button.
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 0, 0, 2);
    gbc.weightx = 0;
    granteePanel.add(createRadioPanel(), gbc);

    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // RELATIVE places the combo box next to last, and REMAINDER below ends the row with the Add
    // button.
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.insets = new Insets(0, 0, 0, 2);
    gbc.weightx = 1;
    granteePanel.add(userGroupComboBox, gbc);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(0, 0, 0, 11);
    gbc.weightx = 0;
    granteePanel.add(addButton, gbc);

    setLayout(new BorderLayout());
    add(granteePanel);
  }

  private JPanel createRadioPanel() {
    JPanel p = new JPanel();
    p.setLayout(new GridBagLayout());

    // empty column to give some spacing between combo and radio panel
    p.add(new JLabel("           "), new GridBagConstraints(0, 0, 1, 1, 1.0,
        1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0,
            0), 0, 0));

    // user
    JLabel userIcon = new JLabel(WcmImageLoader
        .createImageIcon("type/Users16.gif"));
    p.add(userIcon, new GridBagConstraints(1, 0, 1, 1, 0, 1.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    p.add(userButton, new GridBagConstraints(2, 0, 1, 1, 0.25, 1.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0),
        0, 0));

    // group
    JLabel groupIcon = new JLabel(WcmImageLoader
        .createImageIcon("type/Groups16.gif"));
    p.add(groupIcon, new GridBagConstraints(3, 0, 1, 1, 0, 1.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0),
        0, 0));
    p.add(groupButton, new GridBagConstraints(4, 0, 1, 1, 0.25, 1.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0),
        0, 0));
    

    return p;
  }

  private void setListeners() {
    // User RadioButton
    userButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Add is disabled because the selection in the newly installed model has not been checked
        // yet. If loading fails, userList stays null and the combo box keeps its current model and
        // enabled state.
        addButton.setEnabled(false);
        populateUserList();

        if (userList != null) {
          if (!userGroupComboBox.isEnabled()) {
            userGroupComboBox.setEnabled(true);
          }
          userGroupComboBox.grabFocus();
        }
      }
    });

    // Group RadioButton
    groupButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same flow as the user button, using the cached or newly loaded group model.
        addButton.setEnabled(false);
        populateGroupList();

        if (groupList != null) {
          if (!userGroupComboBox.isEnabled()) {
            userGroupComboBox.setEnabled(true);
          }
          userGroupComboBox.grabFocus();
        }

      }
    });

    // Options Add button
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Null when nothing valid is selected or the name is already in the model; either case
        // shows the nullusergrp message instead of a dialog.
        SecurityMap secMap = getDefaultSecurityMap();
        if (secMap == null) {
          JOptionPane.showMessageDialog(parent,
              WcmSecurityResource.nullusergrp, "InformationMessage",
              JOptionPane.INFORMATION_MESSAGE);
        } else {
          try {
            // The dialog owner depends on the parent's type; any other Window, or a null parent,
            // gives the dialog a null Frame owner.
            if (parent instanceof Dialog) {
              addDialog = new WcmDetailSecDialog((Dialog) parent, isReadOnly,
                  true, secMap, secModel);
            }
            else if (parent instanceof Frame) {
              addDialog = new WcmDetailSecDialog((Frame) parent, isReadOnly,
                  true, secMap, secModel);
            } else {
              addDialog = new WcmDetailSecDialog(((Frame) null), isReadOnly,
                  true, secMap, secModel);
            }
          } catch (Exception ex) {
            // A failure while building the dialog is printed and leaves addDialog null, so nothing
            // is shown or added.
            ex.printStackTrace();
            addDialog = null;
          }
          if (addDialog != null) {
            addDialog.setVisible(true);
          }

          // After the dialog is shown, the row is added only on OK_OPTION. Add is then disabled
          // because the selected name now has a row, and it stays disabled until another entry is
          // chosen.
          if (addDialog != null && addDialog.getStatus() == JOptionPane.OK_OPTION) {
            secModel.addRow(secMap);
            secModel.fireTableDataChanged();
            addButton.setEnabled(false);
          }
        } //end if

        if (parent != null)
          parent.requestFocus();
      }
    });

    // load the group list lazily when the combo box arrow button gets focus
    Component[] cbComponents = userGroupComboBox.getComponents();
    FocusListener fl = new FocusAdapter() {
      public void focusGained(FocusEvent fevent) {
        if (groupList == null && groupButton.isSelected()) {
          populateGroupList();
        }
      }
    };
    for (int i = cbComponents.length - 1; i >= 0; i--) {
      if (cbComponents[i] instanceof javax.swing.JButton) {
        cbComponents[i].addFocusListener(fl);
        break;
      }
    }

    // User/group combo box selection
    userGroupComboBox.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
    // Each selection at index 1 or above either enables Add or, for a name already in the model,
    // disables Add, closes the popup and shows the existinguser/group message. Index 0 leaves Add
    // as it is.
    userGroupComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = (JComboBox) e.getSource();
        if (cb.getSelectedIndex() > 0) {
          Object selItem = cb.getSelectedItem();
          if (selItem != null) {
            boolean canEnab = canEnableAddButton();
            if (canEnab) {
              addButton.setEnabled(true);
            } else {
              addButton.setEnabled(false);
              cb.hidePopup();

              JOptionPane.showMessageDialog(parent,
                  WcmSecurityResource.existingusergrp, "InformationMessage",
                  JOptionPane.INFORMATION_MESSAGE);
            }
          }
        }
      }
    });
  }

  private boolean getObjStoreGroups() {
    // The wait cursor is shown before the realm call, and the toolkit sync flushes it so it
    // appears first.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Toolkit.getDefaultToolkit().sync();
    addButton.setEnabled(false);

    Groups groups = null;
    if (session != null) {
      try {
        // Any exception is printed and treated as no groups.
        groups = SecUserRealm.getRealmGroups(session);
      } catch (Exception ex) {
        System.out
            .println("WcmSecurityAddPanel:getObjStoreGroups:Exception : "
                + ex.getMessage());
      }
    }
    // An empty or missing result leaves groupList null and returns false, so a later call tries
    // again. For example, groups G1 and G2 give [" ", "#AUTHENTICATED-USERS", G1, G2] after
    // sorting by display name.
    if (groups != null && groups.size() > 0) {
      PropertyUtil.sortByDispName(groups);
      groupList = new DefaultComboBoxModel<>();
      groupList.addElement(" ");

      // Insert Auth Users item
      groupList.addElement("#AUTHENTICATED-USERS");

      // Insert group items
      for (int i = 0; i < groups.size(); i++) {
        Group grp = (Group) groups.get(i);

        groupList.addElement(grp);
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return true;
    }
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    return false;
  }

  private boolean getObjStoreUsers() {
    // Same flow as getObjStoreGroups, but for realm users.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Toolkit.getDefaultToolkit().sync();
    addButton.setEnabled(false);
    Users users = null;

    if (session != null) {
      try {
        users = SecUserRealm.getRealmUsers(session);
      } catch (Exception ex) {
        System.out
            .println("WcmSecurityAddPanel:getObjStoreUsers:Exception : "
                + ex.getMessage());
      }
    }
    // An empty or missing result leaves userList null and returns false.
    if (users != null && users.size() > 0) {
      PropertyUtil.sortByDispName(users);
      userList = new DefaultComboBoxModel<>();
      userList.addElement(" ");

      // Insert Creator Owner in userList for the first entry
      if (!filterCreatorOwner) {
        userList.addElement("#CREATOR-OWNER");
      }

      // Insert user items
      for (int i = 0; i < users.size(); i++) {
        User user = (User) users.get(i);
        // Null users are skipped, so the list can hold fewer entries than users.size().
        if (user != null) {
          userList.addElement(user);
        }
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return true;
    }
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    return false;
  }

  /**
   * Resolves a name, a display name and a distinguished name for the selection, then asks secModel
   * for a default map. Returns null at index 0 or -1, for an unrecognised item, or for a name that
   * already has a row.
   */
  private SecurityMap getDefaultSecurityMap() {
    if (userGroupComboBox.getSelectedIndex() > 0) {
      String dispname = null;
      String name = null;
      String distinguishedName = null;
      Object selObj = userGroupComboBox.getSelectedItem();

      // The fixed "#..." entries use their own text for all three names.
      if (selObj instanceof String) {
        name = (String) selObj;
        // the item is Auth Users or Creator Owner
        dispname = name;
        distinguishedName = name;
      } else if (selObj instanceof User) {
        User user = (User) selObj;
        name = user.getName();
        // A missing DisplayName or DistinguishedName property falls back to the plain name.
        try {
          dispname = user.getPropertyStringValue("DisplayName");
        } catch (PropertyNotFoundException pnfe) {
          dispname = name;
        }
        try {
          distinguishedName = user
              .getPropertyStringValue("DistinguishedName");
        } catch (PropertyNotFoundException pnfe) {
          distinguishedName = name;
        }
      } else if (selObj instanceof Group) {
        Group grp = (Group) selObj;
        name = grp.getName();
        try {
          dispname = grp.getPropertyStringValue("DisplayName");
        } catch (PropertyNotFoundException pnfe) {
          dispname = name;
        }
        try {
          distinguishedName = grp
              .getPropertyStringValue("DistinguishedName");
        } catch (PropertyNotFoundException pnfe) {
          distinguishedName = name;
        }
      }

      if (name != null && secModel.getRowData(name) == null) {
        // The type follows the radio button, not the item, so "#AUTHENTICATED-USERS" gets
        // TYPE_GROUP and "#CREATOR-OWNER" gets TYPE_USER.
        int userType = userButton.isSelected() ? BaseObject.TYPE_USER
            : BaseObject.TYPE_GROUP;
        return secModel.getDefaultSecMap(name, dispname, distinguishedName,
            userType);
      }
    }

    return null;
  }

  private void populateGroupList() {
    // The realm is queried only while no list is cached; after one load that returns groups, later
    // calls reuse the same model without fetching again.
    if (groupList == null) {
      getObjStoreGroups();
    }
    if (groupList != null) {
      userGroupComboBox.setModel(groupList);
    }
  }

  private void populateUserList() {
    // The same caching applies to users: after one load that returns users, the realm is not
    // queried again.
    if (userList == null) {
      getObjStoreUsers();
    }
    if (userList != null) {
      userGroupComboBox.setModel(userList);
    }
  }
}
