package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.apps.client.util.api.VerboseRealm;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import filenet.vw.toolkit.utils.resources.VWResource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * Realm selector row plus a "starts with" text field and search button. Fires ACMD_NEW_SEARCH on
 * the button or Enter. Listeners then pull results through getUserItems or getGroupItems.
 */
public class WcmItemFilterPanel extends JPanel implements ActionListener,
		DocumentListener, KeyListener {
	/**
	 * Used when there are no site preferences, when the preference is zero or negative, or when
	 * reading it throws.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 500;

	public static final String ACMD_NEW_SEARCH = "NewSearch";

	private EventListenerList m_listenerList = null;
	/**
	 * -1 means not yet resolved. getBufferSize fills it in lazily.
	 */
	private int m_bufferSize = -1;
	private JComboBox m_realmCombo = null;
	private JTextField m_realmTextField = null;
	private VerboseRealm m_defUserVerRealm = null;
	private JTextField m_filterTextField = null;
	private JButton m_searchButton = null;
	private WcmSitePrefs m_sitePref = null;
	private Session m_session = null;
	/**
	 * Overwritten by every getUserItems and getGroupItems call, so it describes only the most
	 * recent search.
	 */
	private boolean m_isResultSetMoreThanLimit = false;
	/**
	 * Off by default. getUserItems appends #CREATOR-OWNER only after setShowCreatorOwner(true),
	 * while getGroupItems always appends its pseudo-group.
	 */
	private boolean m_showCreatorOwner = false;

	/**
	 * Creates a user filter panel.
	 */
	public WcmItemFilterPanel() {
		this(null, null);
	}

	/**
	 * Creates an item filter panel
	 * 
	 * @param pe
	 *            site preferences
	 * @param session
	 *            the current session.
	 */

	public WcmItemFilterPanel(WcmSitePrefs pe, Session session) {
		m_sitePref = pe;
		m_session = session;
		m_listenerList = new EventListenerList();
		init();
	}

	public void SetSitePrefs(WcmSitePrefs pref) {
		m_sitePref = pref;
	}

	/**
	 * Realm choices were built in init from the earlier session and are not rebuilt here.
	 */
	public void SetSession(Session session) {
		m_session = session;
	}

	public boolean isMoreThanLimit() {
		return m_isResultSetMoreThanLimit;
	}

	public void setShowCreatorOwner(boolean showFlag) {
		m_showCreatorOwner = showFlag;
	}

	/**
	 * Adds an action listener to the property panel. The listener will be
	 * notified when changes occur.
	 * 
	 * @param listener
	 *            the action listener.
	 */
	public void addActionListener(ActionListener listener) {
		if (m_listenerList != null)
			m_listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Removes an action listener from the property panel.
	 * 
	 * @param listener
	 *            the action listener.
	 */
	public void removeActionListener(ActionListener listener) {
		if (m_listenerList != null)
			m_listenerList.remove(ActionListener.class, listener);
	}

	/**
	 * Returns a list of users that match the current filter string from the
	 * realm they match.
	 * 
	 * @return a list of users.
	 */
	public WcmUserGroupItem[] getUserItems(Session session) throws Exception {
		// The session argument is only checked for null. The search itself runs against
		// getCurrentRealm(). Returns null for no session or a filter that is empty after stripping
		// leading spaces.
		if (session == null)
			return null;

		String strInput = m_filterTextField.getText(); 
		String strText = RemoveLeadingSpace(strInput);

		if (strText.length() == 0)
			return null;

		String strCreatorOwner = "#CREATOR-OWNER";
		String strUppText = strText.toUpperCase();
		// Prefix test on the upper-cased input. "#cre" gives "#CRE", a prefix of "#CREATOR-OWNER",
		// so the pseudo-user becomes a candidate. "#CREATOR-OWNERX" is not a prefix and does not.
		boolean bSearchCreatorOwner = strCreatorOwner.startsWith(strUppText);
		boolean bCreatorOwnerFound = false;

		// Asks for one more than the limit. With a limit of 500, 501 are requested. Getting 501
		// back means more exist: 500 are kept and the flag is set. Getting 500 back means the
		// result is complete.
		int nPrefSize = this.getBufferSize();
		Users users = SecUserRealm.findUsers(getCurrentRealm(), strText,
				2, (nPrefSize + 1));
		int nSize = users.size();
		if (nSize == (nPrefSize + 1)) {
			nSize -= 1;
			m_isResultSetMoreThanLimit = true;
		} else {
			m_isResultSetMoreThanLimit = false;
		}

		// A slot stays null wherever the returned collection holds a null entry.
		WcmUserGroupItem[] userGrps = new WcmUserGroupItem[nSize];

		for (int idx = 0; idx < nSize; idx++) {
			User user = (User) users.get(idx);
			if (user != null) {
				String userName = user.getName();
				if (bSearchCreatorOwner) {
					if (userName.compareToIgnoreCase(strCreatorOwner) == 0)
						bCreatorOwnerFound = true;
				}
				userGrps[idx] = new WcmUserGroupItem(user);
			}
		}

		// Appended only when the prefix matched, the search did not already return it, and the
		// option is on. The array can then exceed the limit by one (500 + 1 = 501). "S-1-3-0" is
		// the well-known SID for this principal.
		if ((bSearchCreatorOwner && !bCreatorOwnerFound) && m_showCreatorOwner) {
			WcmUserGroupItem[] userGrpsIncludeCreatorOwner = new WcmUserGroupItem[(nSize + 1)];
			if (nSize > 0)
				System.arraycopy(userGrps, 0, userGrpsIncludeCreatorOwner, 0,
						nSize);
			String sid = "S-1-3-0";
			userGrpsIncludeCreatorOwner[nSize] = new WcmUserGroupItem(
					strCreatorOwner, strCreatorOwner, strCreatorOwner, sid,
					1);
			userGrps = null;
			return userGrpsIncludeCreatorOwner;
		}

		return userGrps;
	}

	/**
	 * Returns a list of groups that match the current filter string from the
	 * realm they match.
	 * 
	 * @return a list of groups.
	 */
	public WcmUserGroupItem[] getGroupItems(Session session) throws Exception {
		if (session == null)
			return null;

		String strInput = m_filterTextField.getText(); 
		String strText = RemoveLeadingSpace(strInput);

		if (strText.length() == 0)
			return null;

		String strAuthUsers = "#AUTHENTICATED-USERS";
		String strUppText = strText.toUpperCase();
		boolean bSearchAuthUsers = strAuthUsers.startsWith(strUppText);
		boolean bAuthUsersFound = false;

		int nPrefSize = this.getBufferSize();
		Groups groups = SecUserRealm.findGroups(getCurrentRealm(), strText,
				2, (nPrefSize + 1));
		int nSize = groups.size();
		if (nSize == (nPrefSize + 1)) {
			nSize -= 1;
			m_isResultSetMoreThanLimit = true;
		} else {
			m_isResultSetMoreThanLimit = false;
		}

		WcmUserGroupItem[] userGrps = new WcmUserGroupItem[nSize];

		for (int idx = 0; idx < nSize; idx++) {
			Group group = (Group) groups.get(idx);
			if (group != null) {
				String grpname = group.getName();
				if (bSearchAuthUsers) {
					if (grpname.compareToIgnoreCase(strAuthUsers) == 0)
						bAuthUsersFound = true;
				}
				userGrps[idx] = new WcmUserGroupItem(group);
			}
		}

		// Unlike the user case, this pseudo-group is added whenever the prefix matches. The
		// well-known SID for this principal is "S-1-5-11".
		if (bSearchAuthUsers && !bAuthUsersFound) {
			WcmUserGroupItem[] userGrpsIncludeAuthUsers = new WcmUserGroupItem[(nSize + 1)];
			if (nSize > 0)
				System.arraycopy(userGrps, 0, userGrpsIncludeAuthUsers, 0,
						nSize);
			String sid = "S-1-5-11";
			userGrpsIncludeAuthUsers[nSize] = new WcmUserGroupItem(
					strAuthUsers, strAuthUsers, strAuthUsers, sid,
					1);
			userGrps = null;
			return userGrpsIncludeAuthUsers;
		}

		return userGrps;
	}

	public void clear() {
		if (m_filterTextField != null)
			m_filterTextField.setText("");
	}

	/**
	 * Sets the enabled state of the control.
	 * 
	 * @param bEnable
	 *            true if enabled.
	 */
	@Override
	public void setEnabled(boolean bEnable) {
		if (m_realmCombo != null)
			m_realmCombo.setEnabled(bEnable);

		// The button is enabled only when the field holds text and the panel is enabled. Spaces
		// alone still count as text, even though the search then returns null.
		if (m_filterTextField != null && m_searchButton != null) {
			// if the user has text then enable the search button
			m_filterTextField.setEnabled(bEnable);

			boolean bHasFilterString = (m_filterTextField.getDocument()
					.getLength() > 0);
			m_searchButton.setEnabled(bHasFilterString && bEnable);
		}
	}

	/**
	 * Clears out all existing references.
	 */
	public void removeReferences() {
		// realm combo isn't listened to, no references.
		m_realmCombo = null;
		m_realmTextField = null;
		if (m_filterTextField != null) {
			m_filterTextField.getDocument().removeDocumentListener(this);
			m_filterTextField.removeKeyListener(this);
			m_filterTextField = null;
		}
		if (m_searchButton != null) {
			m_searchButton.removeActionListener(this);
			m_searchButton = null;
		}
		m_listenerList = null;
	}

	/**
	 * Processes events from the filter panel.
	 * 
	 * @param event
	 *            the action event to process.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource().equals(m_searchButton))
			fireActionEvent(ACMD_NEW_SEARCH);
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		// no-op
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		// enable/disable the search button
		if (event.getDocument() == m_filterTextField.getDocument()) {
			// Passes the field's current enabled state, so only the button follows the text.
			setEnabled(m_filterTextField.isEnabled());
		}
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		// enable/disable the search button
		if (event.getDocument() == m_filterTextField.getDocument()) {
			setEnabled(m_filterTextField.isEnabled());
		}
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// no-op
	}

	/**
	 * Fires even with an empty field or a disabled button. getUserItems then returns null.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		// trigger the search on enter
		if (event.getKeyCode() == KeyEvent.VK_ENTER)
			fireActionEvent(ACMD_NEW_SEARCH);
	}

	@Override
	public void keyTyped(KeyEvent event) {
		// no-op
	}

	/**
	 * Initializes the panel.
	 */
	private void init() {
		// An exception, for example from the realm lookup, is only logged. Components not yet
		// created at that point stay null.
		try {
			// set the panel layout
			this.setLayout(new GridBagLayout());

			GridBagConstraints gbCons = new GridBagConstraints();

			gbCons.anchor = GridBagConstraints.NORTHWEST;
			gbCons.gridx = 0;
			gbCons.gridy = 0;
			gbCons.gridwidth = 1;
			gbCons.gridheight = 1;
			gbCons.fill = GridBagConstraints.NONE;
			gbCons.weightx = 0.0;
			gbCons.weighty = 0.0;
			gbCons.insets = new Insets(0, 0, 3, 3);

			VerboseRealm[] verRealms = SecUserRealm
					.getVerboseRealms(m_session);

			// The realm row appears only when realms were found. One realm is shown in a read-only
			// field. Several realms go in a combo, preselecting the current user's realm when it
			// is among them.
			if (verRealms != null && verRealms.length > 0) {
				// add the realm label and combo box (if there is more than one
				// realm)
				add(new JLabel(WcmResourceString.s_selectIn), gbCons);

				gbCons.gridx++;
				gbCons.gridwidth = GridBagConstraints.REMAINDER;
				gbCons.fill = GridBagConstraints.HORIZONTAL;
				gbCons.weightx = 1.0;

				if (verRealms.length != 1) {
					m_realmCombo = new JComboBox(verRealms);
					m_realmCombo.setRenderer(new VRealmComboToolTipRenderer());
					add(m_realmCombo, gbCons);
					VerboseRealm defUserRealm = SecUserRealm
							.getCurrentUserVerboseRealm(m_session);
					for (int idx = 0; idx < verRealms.length; idx++) {
						if (verRealms[idx].isEqual(defUserRealm)) {
							m_defUserVerRealm = verRealms[idx];
							break;
						}
					}
					if (m_defUserVerRealm != null)
						m_realmCombo.setSelectedItem(m_defUserVerRealm);
				} else {
					// This single realm is what getCurrentRealm returns, since no combo exists.
					m_defUserVerRealm = verRealms[0];
					m_realmTextField = new JTextField(verRealms[0].getDispName());
					m_realmTextField.setCaretPosition(0);
					m_realmTextField.setEditable(false);
					m_realmTextField.setToolTipText(verRealms[0].toString());
					add(m_realmTextField, gbCons);
				}

				// advance to next row
				gbCons.gridy++;
			}

			gbCons.gridx = 0;
			gbCons.gridwidth = 1;
			gbCons.fill = GridBagConstraints.NONE;
			gbCons.weightx = 0.0;

			// add the names label
			JLabel label = new JLabel(VWResource.s_startsWith);
			label.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 5));
			add(label, gbCons);

			gbCons.gridx++;
			gbCons.weightx = 1.0;
			gbCons.fill = GridBagConstraints.HORIZONTAL;

			// add the filter input field
			m_filterTextField = new JTextField();
			m_filterTextField.addKeyListener(this);
			m_filterTextField.getDocument().addDocumentListener(this);
			add(m_filterTextField, gbCons);

			gbCons.gridx++;
			gbCons.weightx = 0.0;
			gbCons.fill = GridBagConstraints.NONE;

			// add the search button
			m_searchButton = new JButton(
					WcmImageLoader.createImageIcon("action/search.gif"));
			m_searchButton.addActionListener(this);
			m_searchButton.setToolTipText(VWResource.s_search);
			m_searchButton.setMargin(new Insets(1, 1, 1, 1));
			// Stays disabled until the document listener sees text.
			m_searchButton.setEnabled(false);
			add(m_searchButton, gbCons);
		} catch (Exception ex) {
			System.out.println("Initializing the Filter Panel exception: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Fires an action event with the specified command and dispatches it to all
	 * of the action listeners.
	 * 
	 * @param actionCommand
	 *            the action command.
	 */
	private void fireActionEvent(String actionCommand) {
		ActionEvent event = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, actionCommand);

		if (event == null)
			return;

		// dispatch to the listeners
		Object[] listeners = m_listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}

	/**
	 * Strips only leading ' ' characters, not tabs. "  ab " becomes "ab ", and "   " becomes "".
	 */
	private String RemoveLeadingSpace(String strSrc) {
		StringBuffer sb = new StringBuffer(strSrc);

		int i = 0;
		for (i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) != ' ')
				break;
		}

		if (i == sb.length()) {
			return "";
		}

		String retStr = sb.substring(i);

		return retStr;
	}

	/**
	 * Returns the currently selected realm in the combo, or if there is no
	 * combo then the default realm.
	 * 
	 * @return the current realm.
	 */
	private Realm getCurrentRealm() {
		// Returns null when no realm was found in init.
		VerboseRealm currentVerRealm = null;
		if (m_realmCombo == null)
			currentVerRealm = m_defUserVerRealm;
		else
			currentVerRealm = (VerboseRealm) m_realmCombo.getSelectedItem();

		if (currentVerRealm == null)
			return null;

		return currentVerRealm.getRealm();
	}

	/**
	 * A positive preference is cached and returned from then on, and so is the default that
	 * replaces a zero or negative preference. With no preferences, or when reading them throws,
	 * 500 is returned without caching, so a later SetSitePrefs can still take effect.
	 */
	public int getBufferSize() {
		try {
			if (m_bufferSize == -1) {
				if (m_sitePref != null) {
					m_bufferSize = m_sitePref.getGranteeMaximumFilterSize();
					if (m_bufferSize <= 0)
						m_bufferSize = DEFAULT_BUFFER_SIZE;
					else
						return m_bufferSize;
				} else
					return DEFAULT_BUFFER_SIZE;
			} else
				return m_bufferSize;
		} catch (Exception e) {
			return DEFAULT_BUFFER_SIZE;
		}

		return m_bufferSize;
	}
}
