/*
 * List cell renderer for wrapped property descriptions, sized to a table column. The default list
 * rendering first sets colours and text. For a wrapper it then adds an icon chosen by type code,
 * puts the full display name in the tooltip and shortens the visible text to fit the column. Other
 * values keep the default rendering.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.util.StringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.table.TableColumn;

public class WcmPropertyRenderer extends DefaultListCellRenderer
{    
    /**
     * Its current width limits the visible text; if it is null, the width read throws and the
     * catch blanks the text.
     */
    private TableColumn m_tableColumn;
    
    public WcmPropertyRenderer( TableColumn tableColumn )
    {
        super();        
        m_tableColumn = tableColumn;
    }
    
    public Component getListCellRendererComponent( JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus )
    {
        // Called first so the superclass sets colours and text from value and clears any icon from
        // the item drawn before, as DefaultListCellRenderer does for non-Icon values; the changes
        // below then override that.
        super.getListCellRendererComponent(list, value, index, 
            isSelected, cellHasFocus);

        Object internalValue = value;
 
        // Apply orientation
        applyComponentOrientation(list.getComponentOrientation());
        
        if ( value != null && value instanceof WcmWrappedPD ) {
            ImageIcon propIcon = null;
            WcmWrappedPD info = (WcmWrappedPD)value;
            if ( info != null ) {
                try {
                    int type = info.getObjType();
                    
                    // An unlisted code sets no icon, so a wrapper then shows text only.
                    switch ( type ) {
                    case 1:
                        // Display document icon
                        propIcon = WcmImageLoader.createImageIcon("type/GenericDocument16.gif"); 
                        break;
                        
                    case 2:
                        // Display folder icon
                        propIcon = WcmImageLoader.createImageIcon("type/Folder16.gif");
                        break;
                    
                    case 15:
                        // Display custom object icon
                        propIcon = WcmImageLoader.createImageIcon("type/CustomObject16.gif");
                        break;
                        
                    case 0:
                        // Display icon for a property shared by several object types
                        propIcon = WcmImageLoader.createImageIcon("action/AddCustomObject16.gif"); 
                        break;
                        
                    default:
                        break;
                    }
                    
                    if ( propIcon != null ) {
                        setIcon(propIcon);
                    }
                    
            		// The tooltip gets the full name before truncation, so a cut-off name can
            		// still be read.
            		String text = info.getDisplayName();
            		setToolTipText( text );
            		
            		//Truncate text so that it fits in the column next to the icon
            		//50 is the width of icon plus some slack space
            		int availableWidth = m_tableColumn.getWidth() - 50; 
            		// With a 200-pixel column, truncateText gets 150 as the width, together with
            		// this renderer.
            		text = StringUtil.truncateText(text, availableWidth, this);
            		setText( text );
                    
                } catch ( Exception ex ) {
                  // On any failure the text is blanked instead of keeping the superclass's
                  // toString text.
                  setText( new String("") );
                }
            } else {
                setText( new String("") );
            }
        }            
        
        return this;
    }
}
