package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for the query operator column. It returns the operator component cached on
 * each WcmPropInfo and creates it on first use. When that component reports editing stopped, the
 * edited WcmPropInfo is written back to the model at the selected cell.
 */
public class WcmOperatorEditor extends AbstractCellEditor implements TableCellEditor, WcmCtrlfActionListener {

    private WcmPropInfo currentEditInfo = null;
    private JTable m_table = null;
    private WcmPropertyModel m_model = null;

    /**
     * This method is called by the table's prepareEditor method to obtain the
     * correct property's control factory component.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        // Holds the returned control factory component.
        Component comp = null;

        // Save the table for later use.
        m_table = table;

        // Save the model.
        m_model = (WcmPropertyModel) table.getModel();

        // Is the object passed in a WcmPropInfo?
        if (value instanceof WcmPropInfo) {

            // Holds the control factory component to use.
            WcmUIComponent myComponent = null;

            // Holds the property being edited.
            WcmPropInfo info = null;

            // Set the info object.
            info = (WcmPropInfo) value;

            // Is the object valid?
            if ((info.getSearchPropertyDescription() == null) || (info.getPropertyDescription() == null)) {
                // Both descriptions are needed to build the operator control, so without them the
                // table gets no editor component.
                return null;
            }

            // Does this object have a control factory component?
            if (info.getOperatorUIComponent() == null) {

                // Create the control factory component and return it for
                // this call.
                try {

                    // Holds the query operators.
                    String[] propName = { "QueryOperatorDescriptions" };

                    // Holds the queryOperators.
                    Properties prop = info.getSearchPropertyDescription().getProperties(propName);

                    // Holds an iterator to go through the properties.
                    Iterator propIter = prop.iterator();

                    // Get the query operator.
                    if (propIter.hasNext()) {

                        // Get the UI Component.
                        myComponent = m_model.m_controlFactory.getUIComponent(m_model.m_frame, (Property) propIter.next(),
                                info.getSearchPropertyDescription(), true);

                        // Save the control factory component.
                        info.setOperatorUIComponent(myComponent);

                        // Set the wrapped component.
                        info.setWrappedOperatorComponent((Component) myComponent);

                        // Return the newly created component.
                        comp = info.getWrappedOperatorComponent();
                    }
                    else {
                        // Only the first property returned for "QueryOperatorDescriptions" is
                        // used. If none comes back, nothing is cached and the next call tries
                        // again.
                        System.out.println("Could not find the query operator description.");
                    }
                }

                catch (Exception e) {
                    // A failure is only printed; the info keeps no operator component, so a later
                    // call repeats the creation.
                    System.out.println("Couldn't get the control factory component: " + e.getMessage());
                }
            }

            // Has the control factory component already been created?
            else if (info.getWrappedOperatorComponent() != null) {

                // Set the component.
                comp = info.getWrappedOperatorComponent();
            }

            // Get the control factory component.
            else {

                // Set the component.
                comp = (Component) info.getOperatorUIComponent();
            }

            // Add the listener.
            if (info.getOperatorUIComponent() != null) {
                // The call that creates the component returns it at once; later calls return the
                // cached component. The listener is removed first, so it is registered once
                // however often the cached component is edited.
                info.getOperatorUIComponent().removeEditingStoppedListener(this);
                info.getOperatorUIComponent().addEditingStoppedListener(this);
            }

            // Set the object being edited.
            currentEditInfo = info;
        }
        else {
            // A value that is not a WcmPropInfo gets no editor and leaves currentEditInfo
            // unchanged.
            comp = null;
        }

        if (comp != null) {
            // Gives the editor the same orientation as the table, for example right-to-left.
            comp.applyComponentOrientation(table.getComponentOrientation());

        }

        // Return the component.
        return comp;
    }

    /**
     * Called by the table to obtain the results of an edit session...
     */
    public Object getCellEditorValue() {

        // Are we currently editing a field?
        if (currentEditInfo != null) {

            // Return the current field.  We pass back the information object
            // and let the table model take care of which operator value to use.
            return currentEditInfo;
        }

        // Return null by default.
        return null;
    }

    /**
     * Called by the control factory components when editing is stopped.  Sets
     * the value in the table model for the selected cell.
     */
    public void ctrlEditingStopped(JComponent comp, ActionEvent evt) {

        // Store the edited object in the model.
        m_model.setValueAt(currentEditInfo, m_table.getSelectedRow(), m_table.getSelectedColumn());
    }
}
