/*
 * A non-editable Swing combo box used as a property editor, listing either a plain array of
 * choices or the keys of a sorted map whose values are what gets stored. The constructors that
 * take a property description put a blank first entry in and select it, so index 0 means "no
 * value" and both getters return null for it. setValue maps a stored value back to its label and
 * records it in curValue, which isModified compares with the current selection. Action events from
 * the box are passed on to registered editing-stopped listeners through WcmCtrlFactoryUtil.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.search.ui.BidiComboBoxRenderer;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.EventListenerList;

/**
 * Property Editor control for DisplayableList
 */
@SuppressWarnings({ "unchecked", "serial" })
public class WcmComboBox extends JComboBox implements WcmUIComponent,
        ActionListener {
    // Null when built by a one-argument constructor; the getters then return the selected item's
    // text as it is, with no blank-entry handling or conversion.
    protected VerbosePropertyDescription data;
    protected DefaultComboBoxModel model;

    private EventListenerList listenerList = new EventListenerList();
    // Label last applied by setValue; it starts as a single space, the same as the blank entry, so
    // a freshly built box with the blank selected counts as unmodified.
    private String curValue = new String(" ");
    // Maps display label to stored value; null when built from an array, in which case labels and
    // values are the same strings.
    private TreeMap listMap = null;

    public WcmComboBox(VerbosePropertyDescription theData, Object[] values) {
        this(values);
        this.data = theData;

        // so user can clear selection:
        model.insertElementAt(" ", 0);
        // Resets the selection to the blank entry so the control starts empty rather than on the
        // first real choice.
        model.setSelectedItem(model.getElementAt(0));
    }

    public WcmComboBox(VerbosePropertyDescription theData, TreeMap values) {
        this(values);
        this.data = theData;

        // so user can clear selection:
        model.insertElementAt(" ", 0);
        model.setSelectedItem(model.getElementAt(0));
    }

    public WcmComboBox(Object[] values) {
        data = null;
        model = new DefaultComboBoxModel();
        setModel(model);
        if (values != null)
            for (int i = 0; i < values.length; i++)
                model.addElement(values[i]);

        putClientProperty("JComboBox.lightweightKeyboardNavigation",
                "Lightweight");
        setEditable(false);

        addActionListener(this);

        setRenderer(new BidiComboBoxRenderer());
    }

    public WcmComboBox(TreeMap map) {
        data = null;
        listMap = map;

        Object[] values = null;

        model = new DefaultComboBoxModel();
        setModel(model);
        // TreeMap iterates in key order, so the labels appear sorted by label.
        Iterator iter = map.entrySet().iterator();
        // Get key and value, display key to user instead of value
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String choiceLabel = (String) entry.getKey();
            model.addElement(choiceLabel);
            String choiceValue = (String) entry.getValue();

        }
        putClientProperty("JComboBox.lightweightKeyboardNavigation",
                "Lightweight");
        setEditable(false);

        addActionListener(this);

        setRenderer(new BidiComboBoxRenderer());
    }

    // return display value (can be same as value)
    public Object getDisplayValue() {
        if (data == null) {
            return (getSelectedIndex() >= 0) ? getSelectedItem().toString()
                    : null;
        }

        // Covers both the blank entry at index 0 and no selection at index -1.
        if (getSelectedIndex() <= 0) // "0" is actually the white space
            return null;
        String val = getSelectedItem().toString();
        // The parse only decides the route: a non-integer such as "abc" throws and is returned as
        // text, while an integer string such as "42" goes to WcmCtrlFactoryUtil.getObject for
        // conversion using the property description.
        try {
            // just in case it's numerical
            @SuppressWarnings("unused")
            Integer ii = Integer.valueOf(val);
        } catch (Exception ex) {
            return val;
        }
        return WcmCtrlFactoryUtil.getObject(data, val);
    }

    @Override
    public Object getValue() {
        if (data == null) {
            return (getSelectedIndex() >= 0) ? getSelectedItem().toString()
                    : null;
        }

        if (getSelectedIndex() <= 0) // "0" is actually the white space
            return null;
        String regularval = getSelectedItem().toString();
        String val = null;
        if (listMap != null) {
            // Map keys are unique, so at most one label matches; if none does, val stays null,
            // Integer.valueOf(null) throws NumberFormatException, and null is returned.
            Iterator iter = listMap.entrySet().iterator();
            // find the value belonging to the selected label
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String choiceLabel = (String) entry.getKey();
                String choiceValue = (String) entry.getValue();
                if (choiceLabel != null
                        && choiceLabel.compareTo(regularval) == 0)
                    val = choiceValue;
            }
        } else {
            val = regularval;
        }
        try {
            // just in case it's numerical
            @SuppressWarnings("unused")
            Integer ii = Integer.valueOf(val);
        } catch (Exception ex) {
            return val;
        }
        return WcmCtrlFactoryUtil.getObject(data, val);
    }

    // no validation is done; always valid
    @Override
    public WcmException validateValue() {
        return null;
    }

    @Override
    public void setValue(Object value) throws WcmException {
        // A null value is ignored and leaves the selection and curValue unchanged.
        if (value != null && value instanceof Object) {
            if (listMap == null) {// set selected item directly
                model.setSelectedItem(value.toString());
                curValue = value.toString();
            } else {
                // match object value and set selected item
                Iterator iter = listMap.entrySet().iterator();
                // Get key and value, match to corresponding
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String choiceLabel = (String) entry.getKey();
                    String choiceValue = (String) entry.getValue();
                    // Matching is by stored value, and the loop does not stop at a hit, so if
                    // several labels share a value the last one in key order is selected; with no
                    // match nothing changes.
                    if (choiceValue != null
                            && choiceValue.compareTo(value.toString()) == 0) {
                        model.setSelectedItem(choiceLabel);
                        curValue = choiceLabel;
                    }

                }
            }
        }
    }

    @Override
    public boolean isMultiLine() {
        return false; // this combo is always one line
    }

    @Override
    public boolean isModified() {
        Object selected = getSelectedItem();
        // With no selection the box reports unmodified.
        return selected != null && !selected.equals(curValue);
    }

    @Override
    public void addEditingStoppedListener(WcmCtrlfActionListener listener) {
        listenerList.add(WcmCtrlfActionListener.class, listener);
    }

    @Override
    public void removeEditingStoppedListener(WcmCtrlfActionListener listener) {
        listenerList.remove(WcmCtrlfActionListener.class, listener);
    }

    // React to changes in combo box
    @Override
    public void actionPerformed(ActionEvent evt) {
        // The popup is hidden only for events raised by this box itself.
        if (evt.getSource() == this) {
            hidePopup();
        }
        // Listeners are notified on every action event, not only when the value differs from
        // curValue.
        WcmCtrlFactoryUtil.fireEditingStopped(listenerList, this, evt);
    }

    @Override
    public String toString() {
        return WcmCtrlFactoryUtil.toString(this.getClass().getName(), data);
    }
}
