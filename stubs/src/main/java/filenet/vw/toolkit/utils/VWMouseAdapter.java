/*
 * Stand-in for the workflow engine toolkit's mouse adapter: reports double clicks with the left
 * button and popup triggers to its listener.
 */
package filenet.vw.toolkit.utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class VWMouseAdapter extends MouseAdapter
{
    private IVWMouseActionListener listener;

    public VWMouseAdapter(IVWMouseActionListener listener)
    {
        this.listener = listener;
    }

    public void mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
            listener.doubleClickedItem(e);
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.isPopupTrigger())
            listener.createPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger())
            listener.createPopup(e);
    }
}
