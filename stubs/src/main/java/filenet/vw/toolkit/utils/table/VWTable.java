/*
 * Stand-in for the workflow engine toolkit's table: a JTable that can redo its layout and paint
 * after its model or columns changed.
 */
package filenet.vw.toolkit.utils.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class VWTable extends JTable
{
    public VWTable(TableModel model)
    {
        super(model);
    }

    public void refreshUI()
    {
        resizeAndRepaint();
        if (getTableHeader() != null)
            getTableHeader().resizeAndRepaint();
    }
}
