package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;

import filenet.vw.toolkit.utils.VWStringUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel with the filter panel on top and a single-selection results list below. It re-sends list
 * selection changes to its own listeners as ACMD_SELECTION_CHANGED action events.
 */
public class WcmFilteredUsersPanel extends JPanel implements ActionListener,
		ListSelectionListener {

	// command string sent when the selection in the results list changes
	public static final String ACMD_SELECTION_CHANGED = "SelectionChanged";

	private Session m_Session = null;
	private EventListenerList m_listenerList = null;
	private WcmItemFilterPanel m_itemFilterPanel = null;
	private JList m_resultsList = null;
	private Window m_parent = null;
	private WcmSitePrefs m_sitePref = null;

	/**
	 * Creates a WG filered users list panel.
	 * 
	 * @param parent
	 *            the parent window.
	 * @param session
	 *            the current session.
	 * @param pe
	 *            site preferences
	 */
	public WcmFilteredUsersPanel(Window parent, Session session, WcmSitePrefs pe) {

		m_Session = session;
		m_parent = parent;
		m_sitePref = pe;
		m_listenerList = new EventListenerList();
		init();
	}

	/**
	 * With null preferences, the filter panel falls back to its default result limit.
	 */
	public WcmFilteredUsersPanel(Window parent, Session session) {

		this(parent, session, null);
	}

	/**
	 * Only replaces this panel's copy. The filter panel built in init keeps the preferences passed
	 * at construction.
	 */
	public void SetSitePrefs(WcmSitePrefs pref) {
		m_sitePref = pref;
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
	 * Returns the list item at the given index.
	 * 
	 * @return the item if any.
	 */
	public String getItemAt(int Index) {
		if ((m_resultsList == null) || (getItemCount() <= Index))
			return null;
		Object item = m_resultsList.getModel().getElementAt(Index);
		return (item == null) ? null : item.toString();
	}

	public int getItemCount() {
		if (m_resultsList != null)
			return m_resultsList.getModel().getSize();
		// -1 (not 0) once removeReferences has dropped the list, so callers can tell "no list"
		// apart from "empty list".
		return -1;
	}

	/**
	 * Returns the index of the currently selected list item.
	 * 
	 * @return the selected index.
	 */
	public int getSelectedIndex() {
		// An empty list or a dropped list both give -1, which makes hasValidSelection false.
		if ((m_resultsList == null) || (getItemCount() <= 0))
			return -1;
		return m_resultsList.getSelectedIndex();
	}

	/**
	 * Sets the index for the cusrrently selected list item.
	 */
	public void setSelectedIndex(int Index) {
		if ((m_resultsList == null) || (getItemCount() <= Index))
			return;
		m_resultsList.setSelectedIndex(Index);
	}

	/**
	 * Gets the Selected User Item
	 * 
	 * @return the selected user item, or null if there is none.
	 */
	public Object getSelectedValue() {
		// Only WcmUserGroupItem entries count. A plain string added by setSelectedValue yields
		// null here.
		if (m_resultsList != null) {
			Object item = m_resultsList.getSelectedValue();
			if ((item != null) && (item instanceof WcmUserGroupItem)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Sets the selected recipient.
	 * 
	 * @param recipient
	 *            the recipient
	 */
	public void setSelectedValue(String recipient) {
		// Selects the first entry equal to recipient. If none matches, recipient is appended to
		// the current model and selected, and the list scrolls to it. The DefaultListModel cast
		// holds because init and updateUsers only ever install DefaultListModel.
		if ((m_resultsList == null) || (recipient == null))
			return;

		boolean bFound = false;

		if (getItemCount() > 0) {
			for (int i = 0; i < getItemCount(); i++) {
				String name = getItemAt(i);
				if (VWStringUtils.compare(name, recipient) == 0) {
					setSelectedIndex(i);
					bFound = true;
					break;
				}
			}
		}

		if (!bFound) {
			DefaultListModel listModel = (DefaultListModel) m_resultsList
					.getModel();
			listModel.addElement(recipient);
			m_resultsList.setSelectedValue(recipient, true);
		}
	}

	public boolean hasValidSelection() {
		return (getSelectedIndex() != -1 ? true : false);
	}

	/**
	 * Sets the enabled state of the control.
	 * 
	 * @param bEnable
	 *            true if enabled.
	 */
	@Override
	public void setEnabled(boolean bEnable) {
		// Only the child controls change state; super.setEnabled is not called, so this panel's
		// own enabled flag stays as it was.
		if (m_itemFilterPanel != null)
			m_itemFilterPanel.setEnabled(bEnable);

		if (m_resultsList != null)
			m_resultsList.setEnabled(bEnable);
	}

	/**
	 * Clears out all references.
	 */
	public void removeReferences() {
		// Detaches listeners in both directions so neither component calls back into this panel
		// afterwards.
		if (m_itemFilterPanel != null) {
			m_itemFilterPanel.removeActionListener(this);
			m_itemFilterPanel.removeReferences();
			m_itemFilterPanel = null;
		}

		if (m_resultsList != null) {
			m_resultsList.removeListSelectionListener(this);
			m_resultsList = null;
		}

		m_Session = null;

	}

	/**
	 * Processes events from the filter panel.
	 * 
	 * @param event
	 *            the action event to process.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// getUserItems sets the over-limit flag, so the flag must be read after the search. The
		// truncation message takes precedence over "none found". The list is replaced even when
		// users is null, which clears it. If the search throws, the error is shown and the list is
		// cleared.
		try {
			// check if the source is the filter panel
			if (event.getSource().equals(m_itemFilterPanel)) {
				WcmUserGroupItem[] users = m_itemFilterPanel
						.getUserItems(m_Session);
				if (m_itemFilterPanel.isMoreThanLimit()) {
					// The list then holds exactly this many entries, the extra one fetched to
					// detect overflow having been dropped.
					int nblockSz = m_itemFilterPanel.getBufferSize();
					JOptionPane.showMessageDialog(
							m_parent,
							WcmSecurityResource.moreUsersFound
									.toString(new Integer(nblockSz)),
							WcmSecurityResource.selUsersDlgMsgTitle,
							JOptionPane.INFORMATION_MESSAGE);
				} else if (users == null || users.length == 0) {
					JOptionPane.showMessageDialog(
							m_parent,
							WcmSecurityResource.noUsersFound,
							WcmSecurityResource.selUsersDlgMsgTitle,
							JOptionPane.INFORMATION_MESSAGE);
				}
				updateUsers(users);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage());
			updateUsers(null);
		}
	}

	public void valueChanged(ListSelectionEvent event) {
		if (event.getSource().equals(m_resultsList)) {
			// notify the listeners
			fireActionEvent(ACMD_SELECTION_CHANGED);
		}
	}

	/**
	 * Initializes the panel.
	 */
	private void init() {
		// set the panel layout
		setLayout(new GridBagLayout());
		// Row 0 holds the filter panel, stretched horizontally only. Row 1 holds the list, which
		// takes all extra vertical space.
		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 1.0;
		gbCons.weighty = 0.0;
		gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.insets = new Insets(4, 4, 4, 4);
		gbCons.ipadx = 0;
		gbCons.ipady = 0;

		// add the filter panel
		m_itemFilterPanel = new WcmItemFilterPanel(m_sitePref, m_Session);
		m_itemFilterPanel.addActionListener(this);
		add(m_itemFilterPanel, gbCons);

		// add the results list
		gbCons.gridy++;
		gbCons.weighty = 1.0;
		gbCons.fill = GridBagConstraints.BOTH;

		m_resultsList = new JList<>(new DefaultListModel());
		m_resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_resultsList.addListSelectionListener(this);
		m_resultsList
				.setCellRenderer(new WcmUserGroupListCellRenderer());
		add(new JScrollPane(m_resultsList), gbCons);
	}

	/**
	 * Updates the user list with the Users passed into the dialog.
	 * 
	 * @param users
	 *            the user items to show.
	 */
	private void updateUsers(WcmUserGroupItem[] users) {
		// create a new list model for this list
		DefaultListModel listModel = new DefaultListModel<>();

		// A fresh model replaces the old one, so earlier results never mix with new ones. Null or
		// empty input leaves an empty list.
		try {
			// add the users to the list
			if (users != null && users.length > 0) {

				for (int i = 0; i < users.length; i++) {
					listModel.addElement(users[i]);
				}
			}

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage());
		}

		// set the new list model with the results
		m_resultsList.setModel(listModel);
	}

	/**
	 * Fires an action event with the specified command and dispatches it to all
	 * of the action listeners.
	 * 
	 * @param actionCommand
	 *            the action command.
	 */
	private void fireActionEvent(String actionCommand) {
		// EventListenerList stores class/listener pairs, so the walk steps by 2 from the last
		// pair. The most recently added listener is notified first.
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
}
