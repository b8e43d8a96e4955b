/*
 * Stand-in for the workflow engine toolkit's add/remove panel: a list of available items and a
 * list of selected items with buttons (and double clicks) that move items between them. Flag 2
 * of the constructor lets several items be picked at once; enableSorting with any non-zero value
 * keeps both lists in order of the items' text.
 */
package filenet.vw.toolkit.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import filenet.vw.toolkit.utils.table.VWSortedListModel;

public class VWAddRemovePanel extends JPanel implements ActionListener, ListSelectionListener, IVWMouseActionListener
{
    private static final String AVAILABLE = "Available ";
    private static final String SELECTED = "Selected ";
    private static final int MULTIPLE_SELECTION = 2;

    protected JLabel m_availableLabel;
    protected JLabel m_selectedLabel;
    protected JList m_availableList;
    protected JList m_selectedList;

    private JButton m_addButton;
    private JButton m_removeButton;
    private int m_flags;
    private int m_sortFlags;
    private ListCellRenderer m_renderer;

    public VWAddRemovePanel(int flags)
    {
        super(new GridBagLayout());
        m_flags = flags;
        m_availableLabel = new JLabel(AVAILABLE + ":");
        m_selectedLabel = new JLabel(SELECTED + ":");
        addControls();
    }

    /** Lays out the labels, the two lists and the buttons between them. */
    protected void addControls()
    {
        m_availableList = new JList(new VWSortedListModel());
        m_selectedList = new JList(new VWSortedListModel());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(m_availableLabel, c);
        c.gridx = 2;
        add(m_selectedLabel, c);
        c.gridy = 1;
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(new JScrollPane(m_availableList), c);
        c.gridx = 2;
        add(new JScrollPane(m_selectedList), c);
        c.gridx = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        add(createAddRemoveButtonPanel(), c);
        listen(m_availableList);
        listen(m_selectedList);
    }

    private void listen(JList list)
    {
        list.addListSelectionListener(this);
        list.addMouseListener(new VWMouseAdapter(this));
    }

    /** The panel with the add and remove buttons. */
    protected JPanel createAddRemoveButtonPanel()
    {
        JPanel panel = new JPanel(new GridLayout(2, 1, 0, 5));
        m_addButton = new JButton("Add >");
        m_removeButton = new JButton("< Remove");
        m_addButton.addActionListener(this);
        m_removeButton.addActionListener(this);
        m_addButton.setEnabled(false);
        m_removeButton.setEnabled(false);
        panel.add(m_addButton);
        panel.add(m_removeButton);
        return panel;
    }

    /** Names the items both lists show, as in "Available users:" and "Selected users:". */
    public void setItemName(String name)
    {
        m_availableLabel.setText(AVAILABLE + name + ":");
        m_selectedLabel.setText(SELECTED + name + ":");
    }

    public void setAvailableItemName(String text)
    {
        m_availableLabel.setText(text);
    }

    public void setSelectedItemName(String text)
    {
        m_selectedLabel.setText(text);
    }

    public void setListCellRenderer(ListCellRenderer renderer)
    {
        m_renderer = renderer;
        applySettings();
    }

    public void enableSorting(int flags)
    {
        m_sortFlags = flags;
    }

    private void applySettings()
    {
        JList[] lists = { m_availableList, m_selectedList };
        for (int i = 0; i < lists.length; i++)
        {
            if (lists[i] == null)
                continue;
            if (m_renderer != null)
                lists[i].setCellRenderer(m_renderer);
            lists[i].setSelectionMode((m_flags & MULTIPLE_SELECTION) != 0
                ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        }
    }

    /** Fills the lists: the selected items, and the available ones that are not selected. */
    public void initializeLists(Object[] available, Object[] selected)
    {
        applySettings();
        List sel = selected == null ? new ArrayList() : new ArrayList(Arrays.asList(selected));
        List avail = new ArrayList();
        for (int i = 0; available != null && i < available.length; i++)
            if (available[i] != null && !sel.contains(available[i]))
                avail.add(available[i]);
        fill(m_availableList, avail.toArray());
        fill(m_selectedList, sel.toArray());
        updateButtons();
    }

    private void fill(JList list, Object[] items)
    {
        if (list == null)
            return;
        DefaultListModel model = model(list);
        model.clear();
        for (int i = 0; i < items.length; i++)
            add(model, items[i]);
    }

    private DefaultListModel model(JList list)
    {
        ListModel m = list.getModel();
        if (m instanceof DefaultListModel)
            return (DefaultListModel)m;
        DefaultListModel model = new VWSortedListModel();
        for (int i = 0; i < m.getSize(); i++)
            model.addElement(m.getElementAt(i));
        list.setModel(model);
        return model;
    }

    private void add(DefaultListModel model, Object item)
    {
        if (m_sortFlags != 0)
            model.addElement(item);
        else
            model.add(model.size(), item);
    }

    public Object[] getSelectedItems()
    {
        if (m_selectedList == null)
            return new Object[0];
        return model(m_selectedList).toArray();
    }

    /** Moves the items picked in one list to the other; removed items go through onRemoveItemsAction. */
    private void move(JList from, JList to, boolean removing)
    {
        Object[] picked = from.getSelectedValuesList().toArray();
        if (picked.length == 0)
            return;
        DefaultListModel source = model(from);
        for (int i = 0; i < picked.length; i++)
            source.removeElement(picked[i]);
        Object[] moved = removing ? onRemoveItemsAction(picked) : picked;
        DefaultListModel target = model(to);
        for (int i = 0; moved != null && i < moved.length; i++)
            if (!target.contains(moved[i]))
                add(target, moved[i]);
        updateButtons();
    }

    /** The removed items that go back to the available list. */
    protected Object[] onRemoveItemsAction(Object[] items)
    {
        return items;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == m_addButton)
            move(m_availableList, m_selectedList, false);
        else if (event.getSource() == m_removeButton)
            move(m_selectedList, m_availableList, true);
    }

    public void doubleClickedItem(MouseEvent event)
    {
        if (event.getSource() == m_availableList)
            move(m_availableList, m_selectedList, false);
        else if (event.getSource() == m_selectedList)
            move(m_selectedList, m_availableList, true);
    }

    public void createPopup(MouseEvent event)
    {
    }

    public void valueChanged(ListSelectionEvent event)
    {
        updateButtons();
    }

    private void updateButtons()
    {
        if (m_addButton != null && m_availableList != null)
            m_addButton.setEnabled(!m_availableList.isSelectionEmpty());
        if (m_removeButton != null && m_selectedList != null)
            m_removeButton.setEnabled(!m_selectedList.isSelectionEmpty());
    }

    /** Detaches the panel from its buttons and lists. */
    public void removeReferences()
    {
        if (m_addButton != null)
            m_addButton.removeActionListener(this);
        if (m_removeButton != null)
            m_removeButton.removeActionListener(this);
        JList[] lists = { m_availableList, m_selectedList };
        for (int i = 0; i < lists.length; i++)
        {
            if (lists[i] == null)
                continue;
            lists[i].removeListSelectionListener(this);
            MouseListener[] ml = lists[i].getMouseListeners();
            for (int j = 0; j < ml.length; j++)
                if (ml[j] instanceof VWMouseAdapter)
                    lists[i].removeMouseListener(ml[j]);
        }
    }
}
