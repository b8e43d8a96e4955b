/*
 * An add/remove picker that lets the user search for users or groups and move them to a selected
 * list. Two radio buttons set the search mode in m_nType, and changing the mode clears the filter
 * and empties the available list. When the filter panel fires, it runs a search through the
 * session. The results replace the available list while the current selection is kept, and a
 * message appears when the result hit the limit or was empty. Other events, such as add and
 * remove, go to VWAddRemovePanel. removeReferences detaches this panel as a listener before the
 * base class cleans up.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;

import filenet.vw.toolkit.utils.VWAddRemovePanel;
import filenet.vw.toolkit.utils.VWMouseAdapter;
import filenet.vw.toolkit.utils.resources.VWResource;
import filenet.vw.toolkit.utils.table.VWSortedListModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class WcmFilteredUsersAndGroupsPanel extends VWAddRemovePanel implements ActionListener {

	/**
	 * 0 means users and 1 means groups; it starts at 0 to match the preselected Users button.
	 */
	protected int           m_nType         = 0;
	
	protected JRadioButton m_groupsRadioButton;
	protected JRadioButton m_usersRadioButton;
	protected WcmItemFilterPanel m_itemFilterPanel;
	protected Window        m_parent;
	protected Session     m_session;
	protected WcmSitePrefs m_sitePref = null;
	
	public WcmFilteredUsersAndGroupsPanel(Window parent, Session session,WcmSitePrefs sitePref) {
		super(10);
		enableSorting(1536);
		setItemName(VWResource.s_users);
		
		m_parent = parent;
        // The session must be set before LayoutComponents, which passes it to the new filter
        // panel.
        m_session = session;
        m_sitePref=sitePref;
		
		LayoutComponents();
		// The filter panel exists only after layout, and it stays null if layout failed.
		if (m_itemFilterPanel != null)
			m_itemFilterPanel.SetSitePrefs(m_sitePref);
		
        setListCellRenderer(new WcmUserGroupListCellRenderer());
        // Both lists start empty; searches fill the available list.
        initializeLists(null, null);
	}
	public WcmFilteredUsersAndGroupsPanel(Window parent, Session session)
	{
		this(parent, session, null);
	}

	public void SetSitePrefs(WcmSitePrefs sitePref)
	{
		m_sitePref=sitePref;
	}	
	/**
	 * After this, the radio buttons and filter panel no longer call actionPerformed, and their
	 * fields and the session are null.
	 */
	public void removeReferences() 
	{
		if ( m_groupsRadioButton != null )
		{
			m_groupsRadioButton.removeActionListener( this );
			m_groupsRadioButton = null;
		}

		if ( m_usersRadioButton != null )
		{
			m_usersRadioButton.removeActionListener( this );
			m_usersRadioButton = null;
		}
		
        m_session=null;
		
		if( m_itemFilterPanel != null){
			m_itemFilterPanel.removeActionListener(this);
			m_itemFilterPanel = null;
		}
		
		super.removeReferences();
	}
	
	//ActionListener Implementation
	public void actionPerformed(ActionEvent event) {
		
		try {
	        if (event.getSource().equals(m_groupsRadioButton))
	        {	        	
	            // The filter is cleared only on a real change of mode; in both cases the available
	            // list is emptied and the selected list is kept.
	            if (m_nType != 1 &&  m_itemFilterPanel != null)
	            	m_itemFilterPanel.clear();

	            m_nType = 1;
	            updateAvailableList(null);
	        } 
	        else if (event.getSource().equals(m_usersRadioButton))
	        {
	        	
	            if (m_nType != 0 && m_itemFilterPanel != null)
	            	m_itemFilterPanel.clear();

	            m_nType = 0;
	            updateAvailableList(null);
	        } 
			
			else if(event.getSource().equals(m_itemFilterPanel)){		
			
				// The same message, with the buffer size, is shown at the limit whether or not
				// items came back; below the limit, a message appears only when nothing was found.
				if(m_nType == 0){
					WcmUserGroupItem[] items = m_itemFilterPanel.getUserItems(m_session);	
					if(m_itemFilterPanel.isMoreThanLimit())
					{
						if(items == null || items.length == 0 ) 
						{				
							int nblockSz=m_itemFilterPanel.getBufferSize();
							JOptionPane.showMessageDialog(m_parent, WcmSecurityResource.moreUsersFound.
							toString(new Integer(nblockSz)),WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							int nblockSz=m_itemFilterPanel.getBufferSize();
							JOptionPane.showMessageDialog(m_parent,
								WcmSecurityResource.moreUsersFound.toString(new Integer(nblockSz)),
								WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
							
						}
					}
					else
					{
						if(items == null || items.length == 0) {				
							JOptionPane.showMessageDialog(m_parent, WcmSecurityResource.
															noUsersFound,WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
						}	
												
					}	
					// The results are shown in every case; null or empty items give an empty
					// available list.
					updateAvailableList(items);
				}

				else if(m_nType == 1){
					WcmUserGroupItem[] items = m_itemFilterPanel.getGroupItems(m_session);	
					if(m_itemFilterPanel.isMoreThanLimit() )
					{
						
						if(items == null || items.length == 0 ) 
						{				
							int nblockSz=m_itemFilterPanel.getBufferSize();
							JOptionPane.showMessageDialog(m_parent, WcmSecurityResource.moreGroupsFound.
							toString(new Integer(nblockSz)),WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
		
							int nblockSz=m_itemFilterPanel.getBufferSize();
							JOptionPane.showMessageDialog(m_parent,
								WcmSecurityResource.moreGroupsFound.toString(new Integer(nblockSz)),
								WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
							
						}
					}
					else
					{
						if(items == null || items.length == 0) {				
							JOptionPane.showMessageDialog(m_parent, WcmSecurityResource.
															noGroupsFound,WcmSecurityResource.addUsersGroupsDlgMsgTitle,JOptionPane.INFORMATION_MESSAGE);
						}	
												
					}
					updateAvailableList(items);					
				}				
			}
		
			else {
				// Add and remove button events are handled by the base class.
				super.actionPerformed(event);
			}			
		}
		catch (Exception ex) {
			// Failures are printed. A failed search is also shown and clears the available list.
			ex.printStackTrace();
			// Only search failures are shown to the user, and the available list is then emptied.
			if (event.getSource().equals(m_itemFilterPanel)) {
				JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage());
				updateAvailableList(null);
			}
		}
	}
	
	//Overridden Methods
	protected void addControls() 
	{
	}
	
	/**
	 * The grid puts the header in row 0 across three cells. The available label, filter and
	 * available list fill rows 1 to 3 of column 0, with the buttons in column 2, row 3. The
	 * selected label is in column 3, row 1, and the selected list spans rows 2 and 3.
	 */
	private void LayoutComponents() {
		try {			
			GridBagConstraints gbCons = new GridBagConstraints();
            gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
            gbCons.gridx = 0;
            gbCons.gridy = 0;
			gbCons.gridwidth = 3;
			gbCons.gridheight = 1;
			gbCons.fill = GridBagConstraints.HORIZONTAL;
			gbCons.weightx = 1.0;
			gbCons.weighty = 0.0;
            gbCons.insets = new Insets(3, 3, 3, 3);
            add(getHeaderPanel(), gbCons);

			gbCons.gridy++;
			gbCons.gridwidth = 1;
			gbCons.weightx = 0.5;
            add(m_availableLabel, gbCons );
            
            gbCons.gridy++;

            // The filter panel is created here, so m_itemFilterPanel stays null if an earlier step
            // throws.
            m_itemFilterPanel = new WcmItemFilterPanel(null, m_session);
            
            m_itemFilterPanel.addActionListener( this );
			m_itemFilterPanel.requestFocus();
            
			add(m_itemFilterPanel, gbCons);
			
			gbCons.gridy++;
			gbCons.fill = GridBagConstraints.BOTH;
			gbCons.weighty = 1.0;
			m_availableList = new JList<Object>(new VWSortedListModel());
			m_availableList.addListSelectionListener(this);
			m_availableList.addMouseListener(new VWMouseAdapter(this));
            add(new JScrollPane(m_availableList), gbCons);
			
				
			gbCons.anchor = GridBagConstraints.CENTER;
			gbCons.gridx = 2;
			gbCons.fill = GridBagConstraints.VERTICAL;
			gbCons.weightx = 0.0;
            add(createAddRemoveButtonPanel(), gbCons );
            
            gbCons.gridx = 3;
            gbCons.gridy = 1;
            gbCons.fill = GridBagConstraints.HORIZONTAL;
            gbCons.weightx = 0.5;
			gbCons.weighty = 0.0;
            add(m_selectedLabel, gbCons);

            gbCons.gridy++;
			gbCons.gridheight = 2;
            gbCons.fill = GridBagConstraints.BOTH;
			gbCons.weightx = 1.0;
			gbCons.weighty = 1.0;	
            m_selectedList = new JList<Object>(new VWSortedListModel());
			m_selectedList.addListSelectionListener(this);
			m_selectedList.addMouseListener(new VWMouseAdapter(this));
			add(new JScrollPane(m_selectedList), gbCons);
	        			
		} catch (Exception ex) {
			System.out.println(
				"Error occurred in WcmFilteredUsersAndGroupsPanel::addControls(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the mode row: a label, then the Users button selected by default, then the Groups
	 * button, which takes the spare width.
	 */
	protected JPanel getHeaderPanel() {
        
		JPanel headerPanel = new JPanel(new GridBagLayout());		
		
		GridBagConstraints gbCons = new GridBagConstraints();
       	gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
        gbCons.gridx = 0;
        gbCons.gridy = 0;
		gbCons.gridheight = 1;
		gbCons.gridwidth = 1;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
        gbCons.insets = new Insets(3, 3, 0, 2);
		headerPanel.add(
			new JLabel(VWResource.s_showAvailableColon),
			gbCons);
		gbCons.gridx++;
		gbCons.insets = new Insets(0, 3, 0, 0);
		m_usersRadioButton = new JRadioButton(VWResource.s_Users);
		m_usersRadioButton.setSelected(true);
		m_usersRadioButton.addActionListener(this);
		// The shared ButtonGroup keeps exactly one mode selected.
		ButtonGroup filterGroup = new ButtonGroup();  //group the two radio buttons
		filterGroup.add(m_usersRadioButton);
		headerPanel.add(m_usersRadioButton, gbCons);
			
		
		gbCons.gridx++;
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.weightx = 1.0;
		m_groupsRadioButton = new JRadioButton(VWResource.s_Groups);
 		m_groupsRadioButton.addActionListener(this);
		filterGroup.add(m_groupsRadioButton); 
		headerPanel.add(m_groupsRadioButton, gbCons);
		
		return headerPanel;
	} // getHeaderPanel()		
	
    public WcmUserGroupItem[] getSelectUserGroupItems()
    {		
		try
		{
			// Returns null when nothing is selected or on any error; otherwise it returns each
			// selected item's clone() result, in selection order.
			Object[] selItems = getSelectedItems();
			if ((selItems == null) || (selItems.length <= 0))
				return null;
			
			WcmUserGroupItem[] items = new WcmUserGroupItem[selItems.length];
		
			for (int nIndex = 0; nIndex < selItems.length; nIndex++)
			{
				WcmUserGroupItem selItem = (WcmUserGroupItem)(selItems[nIndex]);
				WcmUserGroupItem item = (WcmUserGroupItem)(selItem.clone());
				items[nIndex] = item;
			}
		
			return items;

		}
		catch (Exception ex) {
			System.out.println("Error occurred in WcmFilteredUsersAndGroupsPanel::getSelectUserGroupItems(): " + ex.getMessage());
			ex.printStackTrace();
			return null;
		} 
    	
    }

	//Protected Methods

	protected void updateAvailableList(WcmUserGroupItem[] userGroupItems) {
		try {
			// The current selection is passed back in, so a new search replaces only the available
			// items.
			initializeLists(userGroupItems, getSelectedItems());				
		} catch (Exception ex) {
			System.out.println(
				"Error occurred in WcmFilteredUsersAndGroupsPanel::updateAvailableList(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	protected Object[] onRemoveItemsAction( Object[] items )
	{
		try
		{
			Vector returnSet = new Vector();
			// Keeps only WcmUserGroupItem entries; a null array throws, and the method then
			// returns null.
			for( int i = 0; i < items.length; i++)
			{
				if( items[i] instanceof WcmUserGroupItem)
					returnSet.add( items[i] );
			}
			
			return returnSet.toArray();
		}
		catch (Exception ex) {
			
			System.out.println("Error occurred in WcmFilteredUsersAndGroupsPanel::onRemoveItemsAction(): " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return null;
	}
}
