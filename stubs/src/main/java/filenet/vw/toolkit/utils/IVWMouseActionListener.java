/*
 * Stand-in for the workflow engine toolkit's mouse action interface: what VWMouseAdapter reports
 * (a double click on an item, a popup menu request).
 */
package filenet.vw.toolkit.utils;

import java.awt.event.MouseEvent;

public interface IVWMouseActionListener
{
    void doubleClickedItem(MouseEvent event);

    void createPopup(MouseEvent event);
}
