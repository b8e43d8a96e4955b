/*
 * Stand-in for the workflow engine toolkit's sorted list model: a list model that keeps the
 * elements added to it in order of their text, ignoring case.
 */
package filenet.vw.toolkit.utils.table;

import javax.swing.DefaultListModel;

public class VWSortedListModel extends DefaultListModel
{
    public VWSortedListModel()
    {
    }

    public void addElement(Object element)
    {
        String text = String.valueOf(element);
        int i = 0;
        while (i < size() && String.valueOf(get(i)).compareToIgnoreCase(text) <= 0)
            i++;
        add(i, element);
    }
}
