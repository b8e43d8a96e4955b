/*
 * Stand-in for the workflow engine toolkit's clipboard content: a text that is given as a string
 * for the string flavor and, for any other text flavor, as clipboard data (IVWCBData) holding the
 * text.
 */
package filenet.vw.toolkit.utils.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class VWTransferable implements Transferable, ClipboardOwner
{
    private final String content;

    public VWTransferable(String content)
    {
        this.content = content;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.stringFlavor.equals(flavor) || (flavor != null && "text".equals(flavor.getPrimaryType()));
    }

    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        if (DataFlavor.stringFlavor.equals(flavor))
            return content;
        return new IVWCBData() {
            private String text = content;

            public String getContent()
            {
                return text;
            }

            public void setContent(String c)
            {
                text = c;
            }

            public DataFlavor getDataFlavor()
            {
                return flavor;
            }
        };
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }
}
