/*
 * Stand-in for the workflow engine toolkit's window adapter: hands window closing to the window's
 * own handler.
 */
package filenet.vw.toolkit.utils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class VWWindowAdapter extends WindowAdapter
{
    private IVWFrameInterface frame;

    public VWWindowAdapter(IVWFrameInterface frame)
    {
        this.frame = frame;
    }

    public void windowClosing(WindowEvent event)
    {
        frame.windowClosing(event);
    }
}
