package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.client.util.BooleanRef;
import com.fentanix.wcm.apps.client.util.ISODateUtil;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmComboBox;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent;
import com.fentanix.wcm.toolkit.client.ui.security.WcmUserGroupItem;
import com.fentanix.wcm.toolkit.client.util.WcmDate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

/**
 * The property info class is used to keep information about each property
 * being displayed.
 */

public class WcmPropInfo {
    /**
     * Search property description this info refers to.
     */
    private SearchPropertyDescription m_sPropDesc = null;

    /**
     * UIComponent object used to keep the correct information.
     */
    private WcmUIComponent m_uiComponent = null;

    /**
     * Wrapped ui component used for the table cell editing.
     */
    private Component m_wrappedComponent = null;

    /**
     * UIComponent object used to keep the query operator.
     */
    private WcmUIComponent m_operatorUIComponent = null;

    /**
     * QueryOperator component used for the table cell editing.
     */
    private Component m_wrappedOperatorComponent = null;

    /**
     * Display name of the property.
     */
    private String m_label = null;

    // Miscellaneous property information.
    private boolean m_isSearchable = false;

    private boolean m_isSelectable = false;

    private boolean m_isOrderable = false;

    private boolean m_isHidden = false;

    /**
     * The codes tested in setConvertStringValueToObject and getValue come from the description's
     * "DataType" property.
     */
    private int m_dataType = 0;

    /**
     * Object type column for condition grid
     */
    private int m_sourceObjType = 1;

    /**
     * This attribute identifies whether this search condition is common to
     * Custom Object and Document
     */
    private boolean m_isCommonProp = false;

    /**
     * This attribute identifies whether this search is out-of-VersionProperty
     * object
     */
    private boolean m_isOVP = false;

    /**
     * Constructor for a new component.
     */
    public WcmPropInfo() {
    }

    /**
     * Construct the object from a search property description.
     */
    public WcmPropInfo(SearchPropertyDescription propDesc) {
        // The description is stored before initProperties runs, so it is kept even if reading its
        // properties fails.
        try {
            this.m_sPropDesc = propDesc;
            initProperties();
        } catch (Exception e) {
            System.out.println("caught error in WcmPropInfo() constructor: " + e.getMessage());
        }
    }

    /**
     * Copy of the original object; the copy shares the original object's
     * property description and components.
     */
    public WcmPropInfo(WcmPropInfo orig) {
        // A null original leaves every field at its default. The components are shared rather than
        // copied, so both infos drive the same controls.
        if (orig != null) {
            m_sPropDesc = orig.m_sPropDesc;
            m_uiComponent = orig.m_uiComponent;
            m_wrappedComponent = orig.m_wrappedComponent;
            m_operatorUIComponent = orig.m_operatorUIComponent;
            m_wrappedOperatorComponent = orig.m_wrappedOperatorComponent;
            m_dataType = orig.m_dataType;
            m_isSearchable = orig.m_isSearchable;
            m_isSelectable = orig.m_isSelectable;
            m_isOrderable = orig.m_isOrderable;
            m_isHidden = orig.m_isHidden;
            m_label = orig.m_label;
            m_sourceObjType = orig.m_sourceObjType;
            m_isCommonProp = orig.m_isCommonProp;
            m_isOVP = orig.m_isOVP;
        }
    }

    /**
     * Set the property.
     */
    public void setPropertyDescription(SearchPropertyDescription propDesc) {
        // Replacing the description rereads the label, data type and flags but keeps the existing
        // components and their values.
        try {
            m_sPropDesc = propDesc;
            initProperties();
        } catch (Exception e) {
            System.out.println("caught error in setPropertyDescription(): " + e.getMessage());
        }
    }

    /**
     * Get the property.
     */
    public SearchPropertyDescription getSearchPropertyDescription() {
        return m_sPropDesc;
    }

    /**
     * Get the property reference
     */
    public PropertyDescription getPropertyDescription() {
        // The search description is returned typed as a PropertyDescription, so both getters give
        // the same object.
        return m_sPropDesc;
    }

    /**
     * Set the control used to get/display information.
     */
    public void setUIComponent(WcmUIComponent comp) {
        m_uiComponent = comp;
    }

    /**
     * Retrieve the control used to get/display information.
     */
    public WcmUIComponent getUIComponent() {
        return m_uiComponent;
    }

    /**
     * This method sets the source object type of this property.
     */
    public void setObjType(int objType) {
        m_sourceObjType = objType;
    }

    /**
     * This method gets the source object type of this property.
     */
    public int getObjType() {
        return m_sourceObjType;
    }

    /**
     * Set the wrapped JComponent from the control passed into the panel.
     */
    public void setWrappedComponent(Component comp) {
        m_wrappedComponent = comp;
    }

    /**
     * Retrieve the wrapped JComponent from the control passed into the panel.
     */
    public Component getWrappedComponent() {
        return m_wrappedComponent;
    }

    /**
     * Set the QueryOperator component.
     */
    public void setOperatorUIComponent(WcmUIComponent comp) {
        m_operatorUIComponent = comp;
    }

    /**
     * Get the QueryOperator component.
     */
    public WcmUIComponent getOperatorUIComponent() {
        return m_operatorUIComponent;
    }

    /**
     * Set the wrapped QueryOperator JComponent from the control passed into the
     * panel.
     */
    public void setWrappedOperatorComponent(Component comp) {
        m_wrappedOperatorComponent = comp;
    }

    /**
     * Get the wrapped QueryOperator JComponent from the control passed into the
     * panel.
     */
    public Component getWrappedOperatorComponent() {
        return m_wrappedOperatorComponent;
    }

    /**
     * Set the isCommonProp indicator.
     */
    public void setIsCommonCond(boolean isCommonCond) {
        m_isCommonProp = isCommonCond;
    }

    /**
     * Get the isCommonProp indicator.
     */
    public boolean getIsCommonCond() {
        return m_isCommonProp;
    }

    /**
     * Set the isOVP indicator.
     */
    public void setIsOVP(boolean isOVP) {
        m_isOVP = isOVP;
    }

    /**
     * Get the isOVP indicator.
     */
    public boolean getIsOVP() {
        return m_isOVP;
    }

    /**
     * Sets the value on the operator component.
     */
    public void setOperator(Object value) throws WcmException {
        // Has the component been created?
        if (m_operatorUIComponent == null)
            throw new WcmException("client.WcmPropInfo.nullUIComponent", "Cannot set the value until the UI component is created.");

        // Set the value.
        try {
            // Any failure is rethrown as a WcmException that carries only the original message.
            m_operatorUIComponent.setValue(value);
        } catch (Exception e) {
            throw new WcmException("client.WcmPropInfo.setValueFailed", "Exception occurred in setValue(): {0}", e.getMessage());
        }
    }

    /**
     * Obtains the operator value from the operator component.
     */
    public Object getOperator() {
        // Has the component been created?
        if (m_operatorUIComponent == null) {
            // A missing component and a failed read both return an empty string, the same as an
            // empty operator value.
            return new String("");
        }

        // Obtain the value.
        try {
            return m_operatorUIComponent.getValue();
        } catch (Exception e) {
            return new String("");
        }
    }

    /* Convert String To Other DataType.
     */
    private Object setConvertStringValueToObject(String inValue) throws WcmException {
        // Needs m_label, which is null until a description has been read, because the numeric
        // branch compares it.
        Object outValue = null;

        //Set the value.
        if (m_dataType == Property.TYPE_INTEGER) { //Numeric or Long.
            if (m_label.compareToIgnoreCase(WcmResourceString.s_versionStatusDisplayName) == 0) {
                //VersionStatus is kept as a string.
                outValue = (Object) inValue;
            } else {
                //Convert to Integer; if not numeric, keep the string.
                try {
                    // A non-numeric or out-of-range string, for example "12x" or "3000000000",
                    // stays a String instead of failing.
                    Integer intValue = new Integer(inValue);
                    outValue = (Object) intValue;
                } catch (Exception e) {
                    outValue = (Object) inValue;
                }
            }
        } else if (m_dataType == Property.TYPE_DOUBLE) { //Float.
            // Unlike the numeric case, a string that does not parse as a Double throws, and
            // setValue rethrows it as a WcmException.
            Double dblValue = new Double(inValue);
            outValue = (Object) dblValue;
        } else if (m_dataType == Property.TYPE_BOOLEAN) { //Boolean.
            // The result is true only for "true" in any letter case; every other string, "yes"
            // included, gives false.
            Boolean boolValue = new Boolean(inValue);
            outValue = (Object) boolValue;
        } else if (m_dataType == Property.TYPE_DATE) { //Date/time.
            // ISODateUtil fills dateOnly while parsing, and the flag is copied onto the WcmDate so
            // the date-only setting is kept.
            BooleanRef dateOnly = new BooleanRef();
            Date date = ISODateUtil.convertW3CDateToDate(inValue, dateOnly);
            WcmDate w3cDate = new WcmDate(date);
            w3cDate.setUseDateOnly(dateOnly.getBoolVal());
            outValue = (Object) w3cDate;
        } else { //STRING.
            outValue = (Object) inValue;
        }
        return outValue;
    }

    /**
     * Sets the value on the UI component, converting string values to the
     * property's data type first.
     */
    public void setValue(Object value) throws WcmException {
        // Has the component been created?
        if (m_uiComponent == null)
            throw new WcmException("client.WcmPropInfo.nullUIComponent", "Cannot set the value until the UI component is created.");

        // Set the value.
        try {
            //Handle if value is a string and value needs to be converted to a different data type.
            if (value instanceof String) {
                // Only String values are converted; other objects reach the component as given.
                value = setConvertStringValueToObject((String) value);
            }
            // A null value leaves the component's current value unchanged rather than clearing it.
            if (value != null) {
                m_uiComponent.setValue(value);
            }
        } catch (Exception e) {
            throw new WcmException("client.WcmPropInfo.setValueFailed", "Exception occurred in setValue(): {0}", e.getMessage());
        }
    }

    /**
     * Obtains the display value from the UI component.
     */
    public Object getDisplayValue() {
        // Has the component been created?
        if (m_uiComponent == null) {
            return new String("");
        }

        // Need to catch the VersionStatus's displayValue.
        if (m_label.compareToIgnoreCase(WcmResourceString.s_versionStatusDisplayName) == 0) {
            //Get the value.
            Object objVal = m_uiComponent.getValue();
            // This branch runs outside the try below, so an exception from getValue here reaches
            // the caller instead of becoming "".
            if (!(objVal instanceof Integer)) return objVal;

            Integer intVal = (Integer) objVal;

            //Translate the Integer w/ VersionStatus_Description.
            switch (intVal.intValue()) {
                // Codes 1 to 4 map to the released, in process, reserved and superseded texts; any
                // other code returns the Integer itself.
                case 1: {
                    return new String(WcmResourceString.s_versionStatusReleased);
                }
                case 2: {
                    return new String(WcmResourceString.s_versionStatusInProcess);
                }
                case 3: {
                    return new String(WcmResourceString.s_versionStatusReserved);
                }
                case 4: {
                    return new String(WcmResourceString.s_versionStatusSuperseded);
                }
                default:
                    return objVal;
            }
        }

        // Obtain the value.
        try {
            // Combo boxes give their display text here rather than the stored value.
            if (m_uiComponent instanceof WcmComboBox) {
                return ((WcmComboBox) m_uiComponent).getDisplayValue();
            } else {
                return m_uiComponent.getValue();
            }
        } catch (Exception e) {
            return new String("");
        }
    } //getDisplayValue

    /**
     * Retrieves the value in a String form, as opposed to Object.
     */
    public String getStringValue() {
        String stringValue = null;

        // Get the object to convert to a String.
        try {
            // Each known type is turned into text. Any other non-String value fails the cast, is
            // printed, and leaves null as the result.
            Object value = getValue();
            if (value instanceof Integer) {
                stringValue = ((Integer) value).toString();
            } else if (value instanceof Double) {
                stringValue = ((Double) value).toString();
            } else if (value instanceof Boolean) {
                stringValue = ((Boolean) value).toString();
            } else if (value instanceof Date) {
                // DateFormat.getInstance uses the default locale's short date and time style, so
                // the text varies by locale.
                stringValue = DateFormat.getInstance().format((Date) value);
            } else if (value instanceof User) {
                // Users are shown by their "ShortName" property and user/group items by their
                // short name.
                stringValue = ((User) value).getPropertyStringValue("ShortName");
            } else if (value instanceof WcmUserGroupItem) {
                stringValue = ((WcmUserGroupItem) value).getShortName();
            } else // String.
            {
                stringValue = (String) value;
            }
        } catch (Exception e) {
            System.out.println("Error in WcmPropInfo::getStringValue(): " + e.getMessage());
        }
        return stringValue;
    } //getStringValue

    /**
     * Obtains the real value from the UI component.
     */
    public Object getValue() {
        // Has the component been created?
        if (m_uiComponent == null) {
            return new String("");
        }

        // Obtain the value.
        try {
            // Do we need to convert the date value?
            if (m_dataType == Property.TYPE_DATE) {
                // Holds the date value.
                WcmDate w3cDate = null;

                // Get the component's value.
                Object componentValue = m_uiComponent.getValue();

                // Is the component's value a Date?
                if (componentValue instanceof Date) {
                    // Both Date and WcmDate values take the same conversion path. A WcmDate keeps
                    // its date-only flag, while a plain Date gets the WcmDate default.
                    w3cDate = new WcmDate((Date) componentValue);
                }// Does the component return a WcmDate?
                else if (componentValue instanceof WcmDate) {
                    w3cDate = (WcmDate) componentValue;
                } else {
                    // Any other component value, null included, lands in the catch below and gives
                    // an empty string.
                    throw new WcmException("client.WcmPropInfo.invalidObject", "Control factory returned an unknown object");
                }

                // Return the date.
                return ISODateUtil.convertDateToW3CDate(w3cDate.getDate(), w3cDate.getUseDateOnly());
            }

            // Get the value for the component.
            return m_uiComponent.getValue();
        } catch (Exception e) {
            return new String("");
        }
    } //getValue

    @Override
    public String toString() {
        // The result is the label and "; ", then each existing component's text; a null label
        // appears as "null".
        String retStr = new String();
        retStr = retStr + m_label + "; ";
        if (m_operatorUIComponent != null) {
            retStr = retStr + m_operatorUIComponent.toString() + "; ";
        }
        if (m_uiComponent != null) {
            retStr = retStr + m_uiComponent.toString();
        }
        return retStr;
    }

    /**
     * This method is used to check whether UI Component's value is valid.
     */
    public String isValid() {
        try {
            // Holds the exception, if one is thrown.
            WcmException result = null;
            // Check if the value is valid.
            if (m_uiComponent != null) {
                // A missing UI component counts as valid, and so does any exception raised while
                // validating.
                result = m_uiComponent.validateValue();
            }

            // Return null if valid.
            if (result == null) {
                return null;
            }

            // Return the error message.
            return result.getMessage();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * m_sPropDesc must be set first. A failure stops the reading at that point and leaves the
     * remaining fields as they were.
     */
    private void initProperties() {
        try {
            // Get the DisplayName.
            m_label = m_sPropDesc.getPropertyStringValue("DisplayName");
            m_dataType = m_sPropDesc.getPropertyIntValue("DataType");

            // Miscellaneous properties.
            m_isSearchable = m_sPropDesc.getPropertyBooleanValue("IsSearchable");
            m_isSelectable = m_sPropDesc.getPropertyBooleanValue("IsSelectable");
            m_isOrderable = m_sPropDesc.getPropertyBooleanValue("IsOrderable");

            try {
                // IsHidden may be absent. In that case the flag keeps its previous value, which is
                // false for a new instance.
                m_isHidden = m_sPropDesc.getPropertyBooleanValue("IsHidden");
            } catch (PropertyNotFoundException e) {
            }
        } catch (Exception e) {
            System.out.println("Error thrown in WcmPropInfo::initProperties(): " + e.getMessage());
        }
    }

    /**
     * Obtains the DisplayName of the property referenced.
     */
    public String getLabel() {
        return m_label;
    }

    /**
     * Obtains the Name of the property referenced.
     */
    public String getName() {
        // Throws NullPointerException when no description has been set.
        return m_sPropDesc.getName();
    }

    /**
     * Get the isSearchable flag
     */
    public boolean getIsSearchable() {
        return m_isSearchable;
    }

    /**
     * Get the isSelectable flag.
     */
    public boolean getIsSelectable() {
        return m_isSelectable;
    }

    /**
     * Get the isHidden flag
     */
    public boolean getIsHidden() {
        return m_isHidden;
    }

    /**
     * Get the isOrderable flag.
     */
    public boolean getIsOrderable() {
        return m_isOrderable;
    }

    /**
     * Get the data type.
     */
    public int getDataType() {
        return m_dataType;
    }
}
