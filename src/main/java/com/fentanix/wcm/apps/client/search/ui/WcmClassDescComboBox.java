/*
 * Shows a sorted list of class descriptions in a combo box, each drawn with a type icon and a
 * display name cut to fit the box width. Both constructors and setClassDescriptions go through
 * init, which installs a new renderer, clears the items and refills them from the list.
 * selectWithKeyChar relies on the items having been added in the same order as the stored list.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.apps.client.util.StringUtil;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * This class is a class chooser combo box. Typing a character selects the matching class.
 *
 */
public class WcmClassDescComboBox extends JComboBox
{
	/**
	 * Rebuilt on every init call; it holds this box so its width can be measured when truncating
	 * text.
	 */
	private WcmClassRenderer m_renderer = null;
	/**
	 * The list as shown, sorted or not; its order matches the item indexes that selectWithKeyChar
	 * selects.
	 */
	private ClassDescriptions m_classes = null;

	public WcmClassDescComboBox() {
		init(null);
	}
	
	public WcmClassDescComboBox(ClassDescriptions classes) {
		init(classes);
	}
	
	public void setClassDescriptions(ClassDescriptions classes) {
		init(classes);
	}
	
	//return our custom list cell renderer class
	public WcmClassCellRenderer getClassCellRenderer() {
		return new WcmClassCellRenderer();
	}

	/**
	 * Installs the renderer and fills the combo box with the sorted class descriptions.
	 * 
	 * @param classes
	 */
	private void init(ClassDescriptions classes) {
		m_renderer = new WcmClassRenderer(this);
		m_renderer.setVerticalTextPosition(SwingConstants.TOP);
		m_renderer.setBackground(new java.awt.Color(255, 255, 255));
		m_renderer.setOpaque(true);
		setRenderer(m_renderer);
		// Clearing first means a later call replaces the old items instead of appending to them.
		removeAllItems();
		
		//sort the list
		try
		{
			// If sorting throws, the unsorted input is kept so the box still fills; with null or
			// empty input no items are added.
			m_classes = PropertyUtil.sort(classes);
		}
		catch (Exception ex)
		{
			System.out.println("Couldn't sort the class descriptions.  Displaying them as is.  Exception: " + ex.getMessage());
			m_classes = classes;
		}
		
		
		//add the properties to the combo box
		if (m_classes != null && m_classes.size() > 0)
		{
			Iterator it = m_classes.iterator();
			while (it.hasNext())
			{
				ClassDescription cDesc = (ClassDescription)it.next();
				try
				{
					addItem(cDesc);
				}
				catch (Exception ex) {}
			}
		}

	}
	
	@Override
	public boolean selectWithKeyChar(char aKeyChar)
	{
		StringBuffer userChar = new StringBuffer();
		userChar.append(aKeyChar);
		
		try
		{
			// The match for the typed character is found by PropertyUtil, and its index in
			// m_classes is used as the combo index because init added items in that order.
			ClassDescription foundObj = PropertyUtil.findClassDesc(userChar.toString(), m_classes);

			int index = m_classes.indexOf(foundObj);
			if (index == -1) return false;
			
			setSelectedIndex(index);
			return true;
		}
		catch (Exception ex)
		{
			// Any failure, including a null list, reports no match so the key is left unhandled.
			return false;
		}
	}
	
	public class WcmClassRenderer extends DefaultListCellRenderer
	{
		private JComboBox comboBox;
		
		public WcmClassRenderer(JComboBox comboBox)
		{
			this.comboBox = comboBox;
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			ImageIcon propIcon = null;
			
			// The superclass first sets colors, font and a string form of the value; the code
			// below then replaces icon and text for class descriptions.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			Object internalValue = value;

			if (value != null && value instanceof ClassDescription)
			{
				ClassDescription info = (ClassDescription) value;

				if (info != null)
				{
					((BaseObjectImpl)info).getSearchObjectStores();

					//get the class type icon
					int nObjType = -1;
					try {
						// InstanceType picks the icon; any other type, or a failed read, keeps the
						// icon the superclass left.
						nObjType = info.getPropertyIntValue("InstanceType");
						
						if (nObjType == BaseObject.TYPE_DOCUMENT)
						{
							propIcon = (WcmImageLoader.createImageIcon("type/GenericDocument16.gif"));
						}
						else if (nObjType == BaseObject.TYPE_FOLDER)
						{
							propIcon = (WcmImageLoader.createImageIcon("type/Folder16.gif"));
						}
						else if (nObjType == BaseObject.TYPE_CUSTOMOBJECT)
						{
							propIcon = (WcmImageLoader.createImageIcon("type/CustomObject16.gif"));
						}
						
						//set the icon and name
						if (propIcon != null) setIcon(propIcon);
					}
					catch (Exception ex) {}
					

					String text = null;
					try {
						// A missing DisplayName shows as empty text and an empty tooltip.
						text = info.getPropertyStringValue("DisplayName");
					}
					catch (PropertyNotFoundException ex) {
						text = "";
					}
					// The tooltip keeps the full name while the cell text may be shortened.
					setToolTipText(text);
					
					//get the text width
					int availableWidth = comboBox.getWidth() - 50;
					
					//truncate the text
					text = StringUtil.truncateText(text, availableWidth, this);
					
					// The text was cut to the box width less 50 pixels, so a box 250 pixels wide
					// leaves 200 pixels for the name.
					setText(text);
					
				}
				else
					setText(new String(""));
			}
			return this;
		}
	}

}
