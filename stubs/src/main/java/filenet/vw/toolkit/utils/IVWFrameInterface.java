/*
 * Stand-in for the workflow engine toolkit's window interface: a window that handles its own
 * closing (see VWWindowAdapter).
 */
package filenet.vw.toolkit.utils;

import java.awt.event.WindowEvent;

public interface IVWFrameInterface
{
    void windowClosing(WindowEvent event);
}
