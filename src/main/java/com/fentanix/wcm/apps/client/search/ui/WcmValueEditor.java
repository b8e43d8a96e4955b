/*
 * A JTable cell editor for search property rows whose cell values are WcmPropInfo objects. For
 * each edit it reuses the control stored on the WcmPropInfo, or builds one with the table model's
 * control factory. It registers itself to hear when that control stops editing, and attaches any
 * registered key listeners to the control's text field or text area. When the control reports that
 * editing has stopped, the edited WcmPropInfo is written back to the model at the table's selected
 * cell.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmSVCtrl;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmTextAreaPanel;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for search property values.
 */
public class WcmValueEditor extends AbstractCellEditor implements
        TableCellEditor, WcmCtrlfActionListener {

    /**
     * Holds the WcmPropInfo being edited. getCellEditorValue and ctrlEditingStopped both read it.
     */
    private WcmPropInfo currentEditInfo = null;
    private Vector m_keyListener = new Vector();
    private JTable m_table = null;
    /**
     * Set on each editor request from the table's model, which must be a WcmPropertyModel or the
     * cast fails.
     */
    private WcmPropertyModel m_model = null;

    public void addKeyListener(KeyListener kl) {
        m_keyListener.addElement(kl);
    }

    /**
     * Returns null, meaning there is no editor, for values that are not WcmPropInfo, for common
     * condition properties, and when the factory cannot build a control.
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

        Component comp = null;
        m_table = table;
        m_model = (WcmPropertyModel) (table.getModel());
        if (value instanceof WcmPropInfo) {
            WcmUIComponent myComponent = null;
            WcmPropInfo info = null;
            info = (WcmPropInfo) value;

            if (info.getIsCommonCond()) // if you are a common cond property,
                                        // don't allow editing
            {
                return null;
            }
            // The control is built once and stored on the WcmPropInfo, so later edits of the same
            // property reuse it and keep its state.
            if (info.getUIComponent() == null) {
                try {
                    myComponent = m_model.m_controlFactory.getUIComponent(
                            m_model.m_frame,
                            info.getSearchPropertyDescription());

                    info.setUIComponent(myComponent);
                    info.setWrappedComponent((Component) myComponent);
                    comp = (Component) myComponent;
                } catch (Exception e) {
                    System.out.println("Couldn't get the control factory component: "
                            + e.getMessage());
                    return null;
                }
            } else {
                if (info.getWrappedComponent() != null) {
                    comp = info.getWrappedComponent();
                } else {
                    comp = (Component) info.getUIComponent();
                }
            }

            // Removing before adding keeps this editor registered only once on a control that is
            // edited many times.
            info.getUIComponent().removeEditingStoppedListener(this);
            info.getUIComponent().addEditingStoppedListener(this);
            currentEditInfo = info;

            if (comp != null && m_keyListener != null) {
                Iterator it = m_keyListener.iterator();

                // Only three shapes are handled: a plain JTextField, a WcmSVCtrl whose direct
                // children include a JTextField, and a WcmTextAreaPanel whose JScrollPane shows a
                // JTextArea. Other controls get no key listeners.
                if (comp instanceof JTextField) {
                    while (it.hasNext()) {
                        // Each listener is removed and then added again, so repeated edits do not
                        // attach it twice.
                        KeyListener kl = (KeyListener) (it.next());
                        ((JTextField) (comp)).removeKeyListener(kl);
                        ((JTextField) (comp)).addKeyListener(kl);
                    }
                } else if (comp instanceof WcmSVCtrl) {
                    JComponent jcomp = (JComponent) (comp);
                    Component comps[] = jcomp.getComponents();
                    for (int i = 0; i < comps.length; i++) {
                        if (comps[i] instanceof JTextField) {
                            while (it.hasNext()) {
                                KeyListener kl = (KeyListener) (it.next());
                                ((JTextField) (comps[i])).removeKeyListener(kl);
                                ((JTextField) (comps[i])).addKeyListener(kl);
                            }
                        }
                    }
                } else if (comp instanceof WcmTextAreaPanel) {
                    JComponent jcomp = (JComponent) (comp);
                    Component comps[] = jcomp.getComponents();
                    for (int i = 0; i < comps.length; i++) {
                        if (comps[i] instanceof JScrollPane) {
                            Component nextLevelComp = ((JScrollPane) (comps[i]))
                                    .getViewport().getView();
                            if (nextLevelComp instanceof JTextArea) {
                                while (it.hasNext()) {
                                    KeyListener kl = (KeyListener) (it.next());
                                    ((JTextArea) (nextLevelComp)).removeKeyListener(kl);
                                    ((JTextArea) (nextLevelComp)).addKeyListener(kl);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            comp = null;
        }

        // Set the component's orientation so that it matches the table's
        // orientation.
        if (comp != null) {
            comp.setComponentOrientation(table.getComponentOrientation());
        }

        return comp;
    }

    /**
     * Returns the WcmPropInfo object itself, not a plain value; the control has already put the
     * edited value into it.
     */
    public Object getCellEditorValue() {
        if (currentEditInfo != null) {
            return currentEditInfo;
        } else {
            return null;
        }
    }

    /**
     * Writes to the table's selected cell rather than the row and column passed when editing
     * began, so it depends on the edited cell still being selected. It also needs
     * getTableCellEditorComponent to have run first so that m_model and m_table are set.
     */
    public void ctrlEditingStopped(JComponent comp, ActionEvent evt) {
        m_model.setValueAt(currentEditInfo, m_table.getSelectedRow(),
                m_table.getSelectedColumn());
    }

}
