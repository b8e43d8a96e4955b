/*
 * Table cell renderer that turns a wrapped property description into an icon or text. Common
 * properties show a placeholder string. Type codes 1, 2, 15 and 0 show a type icon whose
 * description is the display name, and other codes show the display name as text. Values of any
 * other class go to the default rendering unchanged.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class WcmPropertyCellRenderer extends DefaultTableCellRenderer
{
	public WcmPropertyCellRenderer(  )
	{
		super(  );		
	}

	
	public Component getTableCellRendererComponent( JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column )
	{
		Object internalValue = null;
		
		if ( value instanceof WcmWrappedPD ) {
			ImageIcon propIcon = null;
			WcmWrappedPD info = (WcmWrappedPD)value;
			if ( info != null ) {
				try {
					if ( info.getIsCommonProp() ) {
						internalValue = WcmResourceString.s_commonPlaceholder;
					} else {
						int type = info.getObjType();
						// An unlisted code leaves propIcon null, so the display name is used as
						// plain text.
						switch ( type ) {
						case 1:
							//display document icon
							propIcon = WcmImageLoader.createImageIcon("type/GenericDocument16.gif");
							propIcon.setDescription( info.getDisplayName() );
							break;
							
						case 2:
							//display folder icon
							propIcon = WcmImageLoader.createImageIcon("type/Folder16.gif");
							propIcon.setDescription( info.getDisplayName() );
							break;
						
						case 15:
							//display custom object icon
							propIcon = WcmImageLoader.createImageIcon("type/CustomObject16.gif");
							propIcon.setDescription( info.getDisplayName() );
							break;
							
						case 0:
							//display icon for a property shared by several object types
							propIcon = WcmImageLoader.createImageIcon("action/AddCustomObject16.gif");
							propIcon.setDescription( info.getDisplayName() );
							break;
							
						default:
							break;
						}
						
						if ( propIcon != null ) {
							internalValue = propIcon;
						} else {
							internalValue = info.getDisplayName();
						}
					}
				} catch ( Exception ex ) {
					// An exception while reading the wrapper gives a null value, so the cell is
					// drawn empty.
					internalValue = null;
				}
			} else {
				internalValue = null;
			}
		} else {
			internalValue = value;
		}

		// The superclass renders internalValue; because this one component is reused for every
		// cell, setIcon(null) is also needed for non-icon values so an earlier cell's icon is not
		// carried over, and orientation then follows the table.
		Component component = super.getTableCellRendererComponent(table,
				internalValue, isSelected, hasFocus, row, column);
		// The default setup shows only the icon's description as text, so the icon is set here.
		setIcon( ( internalValue instanceof ImageIcon ) ? (ImageIcon)internalValue : null );
		applyComponentOrientation( table.getComponentOrientation() );

		return component;
	}

}
