/*
 * Presents the session's realm users as a combo box, sorted by PropertyUtil.sort and preceded by a
 * one-space String entry, so each combo index equals the user-list index plus one. setValue
 * records a starting User, and isModified compares the current selection against it.
 * selectWithKeyChar jumps to the user found for a typed character. actionPerformed closes the
 * popup for its own events and passes every event on to the editing-stopped listeners.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.toolkit.client.ui.security.SecUserRealm;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

/**
 * WcmUserComponent shows the users of the realm as a combo box, preceded by a
 * blank entry. A typed character selects the first user found for it.
 */
public class WcmUserComponent extends JComboBox implements WcmUIComponent,
		ActionListener
{

	private SearchPropertyDescription m_spDesc = null;

	/**
	 * Holds the listeners added through addEditingStoppedListener; actionPerformed hands every
	 * action event to them.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Stays null until setValue receives a User, so before then any selection, including the blank
	 * entry, counts as modified.
	 */
	private User curValue = null;

	private Users usersList = null;

	public WcmUserComponent(SearchPropertyDescription spDesc)
	{
		m_spDesc = spDesc;

		// create a renderer showing the users' display names
		WcmUserRenderer pRender = new WcmUserRenderer();
		pRender.setVerticalTextPosition(SwingConstants.TOP);
		pRender.setBackground(new Color(255, 255, 255));
		pRender.setOpaque(true);

		setRenderer(pRender);

		// initialize user list
		usersList = SecUserRealm.getRealmUsers(spDesc.getSession());

		// sort the list object
		PropertyUtil.sort(usersList);

		// add blank entry
		addItem(new String(" ")); //$NON-NLS-1$

		// populate the user list
		Iterator it = usersList.iterator();
		while (it.hasNext())
		{

			User aUser = (User) it.next();

			addItem(aUser);
		}
	}

	/**
	 * Null and non-User values are ignored, leaving both the selection and curValue as they were.
	 */
	public void setValue(Object value) throws WcmException
	{
		if (value != null)
		{
			if (value instanceof User)
			{
				this.setSelectedItem(value);
				curValue = (User) value;
			}
		}
	}

	/**
	 * Can return the blank String entry, so the result is not always a User.
	 */
	public Object getValue()
	{
		if (this.getSelectedIndex() >= 0)
		{
			return this.getSelectedItem();
		}
		else
		{
			return null;
		}
	}

	public void addEditingStoppedListener(WcmCtrlfActionListener listener)
	{
		listenerList.add(WcmCtrlfActionListener.class, listener);
	}

	public void removeEditingStoppedListener(WcmCtrlfActionListener listener)
	{
		listenerList.remove(WcmCtrlfActionListener.class, listener);
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this)
		{
			hidePopup();
		}
		WcmCtrlFactoryUtil.fireEditingStopped(listenerList, this, evt);
	}

	public boolean isModified()
	{
		return !getSelectedItem().equals(curValue);
	}

	public boolean isMultiLine()
	{
		return false;
	}

	public WcmException validateValue()
	{
		return null;
	}

	@Override
	public boolean selectWithKeyChar(char keyChar)
	{
		StringBuffer userChar = new StringBuffer();

		userChar.append(keyChar);

		try
		{
			User foundObj = PropertyUtil.findUser(userChar.toString(), usersList);
			int index = usersList.indexOf(foundObj);
			if (index == -1)
			{ // not found
				return false;
			}
			else
			{
				// Example: a user at position 2 of usersList sits at combo index 3.
				index = index + 1; // blank item is first item
				setSelectedIndex(index);

				return true;
			}

		}
		catch (Exception e)
		{
			// Any exception from the lookup is reported as no match.
			return false;
		}

	}

	@Override
	public String toString()
	{
		// Non-User selections are returned as String.valueOf gives them: the blank entry as a
		// single space, and null as the text null. A User shows its DisplayName, or its name if
		// reading that property throws.
		Object selItem = getSelectedItem();
		if (!(selItem instanceof User))
		{
			return String.valueOf(selItem);
		}
		User selObj = (User) selItem;

		try
		{
			return new String(selObj.getPropertyStringValue("DisplayName"));
		}
		catch (Exception e)
		{
			return new String(selObj.getName());
		}
	}

}
