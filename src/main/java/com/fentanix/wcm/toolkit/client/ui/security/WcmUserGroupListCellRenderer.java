package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WcmUserGroupListCellRenderer extends JLabel implements ListCellRenderer
{
protected ImageIcon m_userIcon = null;
protected ImageIcon m_groupIcon = null;
	
	public WcmUserGroupListCellRenderer()
	{
		// Need this for correct highlight behavior.
		setOpaque(true);

		m_userIcon = WcmImageLoader.createImageIcon("type/Users16.gif");
		m_groupIcon = WcmImageLoader.createImageIcon("type/Groups16.gif");
	}
	
	/**
	 * See the ListCellRenderer interface
	 */
	public Component getListCellRendererComponent(
			JList list,
			Object value,            // value to display
			int index,               // cell index
			boolean isSelected,      // is the cell selected
			boolean cellHasFocus)    // the list and the cell have the focus

	{
		setFont(list.getFont());
		setEnabled(list.isEnabled());

		// The following essentially match DefaultListCellRenderer behavior.
		//
		if(isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// For null or other value types, the icon, text and tooltip are reset, because one label
		// is reused for every cell.
		if((value != null) && (value instanceof WcmUserGroupItem))
		{
			// Set up an icon based on the type
			//
	      	switch (((WcmUserGroupItem)value).getType())
	      	{                  
	         	case 0 :   //user
					setIcon(m_userIcon);
					break;
		
	         	case 1 :   //group
					setIcon(m_groupIcon);
		            break;
		
	            default :
					setIcon(null);
		            break;
			}
			
			String strToShow = ((WcmUserGroupItem)value).getDisplayName();
			// A leading quote drops the first and last characters; for example, "\"Admins\"" is
			// shown as Admins.
			if(strToShow != null && strToShow.length() > 0 && strToShow.charAt(0) == '\"')
				strToShow = strToShow.substring(1,strToShow.length()-1);
			setText(strToShow);

			// The tooltip is cleared on each call because the shared label would otherwise keep
			// the previous cell's tooltip.
			setToolTipText(null);
			
			String longName = ((WcmUserGroupItem)value).getLongName();
			if(longName != null && longName.length() > 0)
				setToolTipText(longName);
		}
		else
		{
			setIcon(null);
			setText(value == null ? "" : value.toString());
			setToolTipText(null);
		}
		
		return this;
	}
}
