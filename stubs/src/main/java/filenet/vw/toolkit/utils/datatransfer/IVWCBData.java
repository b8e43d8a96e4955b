/*
 * Stand-in for the workflow engine toolkit's clipboard data: text content under a data flavor.
 */
package filenet.vw.toolkit.utils.datatransfer;

import java.awt.datatransfer.DataFlavor;

public interface IVWCBData
{
    String getContent();

    void setContent(String content);

    DataFlavor getDataFlavor();
}
