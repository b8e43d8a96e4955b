/*
 * Stand-in for the workflow engine toolkit's modal dialog: a modal JDialog that keeps its owner.
 */
package filenet.vw.toolkit.utils.dialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class VWModalDialog extends JDialog
{
    protected Window m_parent;

    public VWModalDialog(Frame parent)
    {
        super(parent, true);
        m_parent = parent;
    }

    public VWModalDialog(Dialog parent)
    {
        super(parent, true);
        m_parent = parent;
    }

    /** The frame holding the container (or the container itself), else the shared owner frame. */
    public static Frame getParentFrameUsingContainer(Container container)
    {
        for (Container c = container; c != null; c = c.getParent())
            if (c instanceof Frame)
                return (Frame)c;
        return JOptionPane.getRootFrame();
    }
}
