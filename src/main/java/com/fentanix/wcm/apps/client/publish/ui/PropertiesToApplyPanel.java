package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.BooleanRef;
import com.fentanix.wcm.apps.client.util.ISODateUtil;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.apps.client.util.api.VerboseList;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.DescribedValue;
import com.fentanix.wcm.toolkit.client.ui.WcmPropertiesGridPanel;
import com.fentanix.wcm.toolkit.client.ui.common.WcmNonEditableTextField;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgClassDescItem;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgClassTreeDialog;
import com.fentanix.wcm.toolkit.client.util.WcmClassDescsDom;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tab that decides whether published documents take their properties from the source or from
 * values entered here for a chosen document class. setData reads the choice from the template
 * converter and applyChanges writes it back.
 */
public class PropertiesToApplyPanel extends PublishAuthPanel implements ActionListener, PublishAuthDataListener
{
    //******************************************************************************
    //                 Constructors
    //******************************************************************************

    PropertiesToApplyPanel(PublishAuthController controller)
    {
        this.controller = controller;

        // controller must be assigned first, because initComponents asks it for the parent frame
        // of the grid.
        initComponents();
    }

    // No default constructor
    private PropertiesToApplyPanel()
    {
    }


    //******************************************************************************
    //                 External PublishAuthPanel Methods
    //******************************************************************************

    @Override
    void setData(PublishAuthData data)
    {
        tempTrace("PropertiesToApplyPanel.setData() called");

        PublishTemplateContentConverter converter = data.getContentConverter();

        // Invalidate values if the library has been changed
        if (data.getLibrary() != null)
        {
            // The library is compared by id, ignoring case, and is only cleared on a real change.
            // The invalidation has to come before the fill-in further down, which assigns only
            // while the field is null; in the other order a stale library or class would stay.
            if (currentLibrary != null &&
                currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0)
                invalidateCurrentLibrary();
        }
        else
        {
            invalidateCurrentLibrary();
        }

        // Invalidate values if the doc class has been changed
        if (data.getApplyPropsClassDesc() != null)
        {
            if (selectedDocClassDesc != null &&
                selectedDocClassDesc.getId().compareToIgnoreCase(data.getApplyPropsClassDesc().getId()) != 0)
                invalidateSelectedDocClassDesc();
        }
        else
        {
            invalidateSelectedDocClassDesc();
        }

        // If the properties are specified separately, start from a cleared
        // properties grid.
        if (converter.getNewPublishApplyPropertiesFrom() == 0)
        {
            // applyChanges writes 0 for "specify", and in that case the grid starts empty before
            // the stored values are loaded below.
            propsGridPanel.clear();

            propsGridPanel.setMode(WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_MARKING_NO_FILTER);
        }

        // Set helper member variables
        // Library
        if (currentLibrary == null && data.getLibrary() != null)
            currentLibrary = data.getLibrary();

        // Selected Document Class Description
        if (selectedDocClassDesc == null && data.getApplyPropsClassDesc() != null)
            selectedDocClassDesc = data.getApplyPropsClassDesc();

        // Set up the properties panel to match the desired settings before
        // setting the radio button to make sure that it doesn't fire an event
        // that screws up the settings.
        // If the source is to be used for the apply properties, then we don't
        // need to bother with the contents of the property grid panel.  But
        // if the document properties are to be specified separately, then we
        // DO have to set that up.
        if (converter.getNewPublishApplyPropertiesFrom() != 1 &&
            selectedDocClassDesc != null)
        {
            // Reached for any stored setting other than use-source (1), but only once a class is
            // known; otherwise use-source is shown.
            boolean successful = true;

            // Any exception while rebuilding the stored values, including a stored key the class
            // does not resolve, ends in the catch below. That catch shows the message and reverts
            // to use-source.
            try
            {
                ArrayList descValList = new ArrayList();

                // Loop in the apply properties stored in memory, and build up a
                // set of DescribedValue's to load.
                int propCount = converter.getApplyPropertiesCount();

                // Loop in all the stored properties
                for (int iprop = 0; iprop < propCount; iprop++)
                {
                    // Get the name or symbolic name
                    PublishTemplateContentConverter.NameOrId propNameOrId =
                        converter.getApplyPropertyKey(iprop, null);

                    // Get the correct array member
                    VerbosePropertyDescription vpropdesc;
                    // The flag picks lookup by name or by id. applyChanges always passes the
                    // property name with the flag set to true.
                    if (propNameOrId.isNameOrId)
                        vpropdesc = selectedDocClassDesc.getPropertyDescriptionFromName(propNameOrId.key);
                    else
                        vpropdesc = selectedDocClassDesc.getPropertyDescriptionFromId(propNameOrId.key);

                    Object val;
                    // Single valued property
                    if (!converter.isApplyPropertyMultiValue(iprop))
                    {
                        String strVal = converter.getApplyPropertyValue(iprop);
                        // A stored null stays null, so the grid shows the property without a value
                        // rather than with empty text.
                        if (strVal != null)
                            val = convertValueFromText(strVal, vpropdesc.getDataType());
                        else
                            val = null;
                    }
                    // If it is a multi-valued property then do a loop
                    else
                    {
                        // Each stored item becomes its own Value in a Values collection. Each item
                        // is converted by the same data-type rules as a single value.
                        com.fentanix.wcm.api.Values vals = ObjectFactory.getValues();

                        int mvcnt = converter.getApplyPropertyMultiValueCount(iprop);
                        for (int imv = 0; imv < mvcnt; imv++)
                        {
                            String strVal = converter.getApplyPropertyMultiValueItem(iprop, imv);

                            // Create a new wcm value
                            Value wcmVal = ObjectFactory.getValue();

                            Object objVal = convertValueFromText(strVal, vpropdesc.getDataType());

                            // Load the value into the value.
                            PropertyUtil.setValueObjectValue(wcmVal, objVal);
                            // Store it in the values.
                            vals.add(wcmVal);
                        }

                        val = vals;
                    }

                    // Save the described value in the list
                    descValList.add(new DescribedValue(vpropdesc.getPropertyDescription(), val));
                }

                DescribedValue[] descVals = new DescribedValue[descValList.size()];
                for (int i = 0; i < descValList.size(); i++)
                    descVals[i] = (DescribedValue) descValList.get(i);

                // Load the property panel.
                loadPropsGridPanel(descVals);
                if (selectedDocClassDesc != null)
                    classTextField.setText(selectedDocClassDesc.getDisplayName());
            }
            catch (Exception ex)
            {
                WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
                ex.printStackTrace();
                successful = false;
            }

            // On success the specify button is set directly, so no class load and no modified
            // event happen. On failure the panel falls back to use-source rather than showing
            // "specify" with a grid that did not load.
            if (successful)
                specifyPropsButtonModel.setSelectedDirect(true);
            else
                setButtonSelectedDisarmModifiedFire(optionUseSourceBtn, true);
        }
        else
        {
            // Use the radio button default action to set the values on the form.
            setButtonSelectedDisarmModifiedFire(optionUseSourceBtn, true);
        }

        // Hook up to the incoming data object so we can listen for expected
        // events
        if (this.data != null)
            this.data.removePublishAuthDataListener(this);
        // The listener moves from the previous data object to the new one, so events from an
        // object the panel no longer shows are not handled. dataChanged also ignores any other
        // source.
        data.addPublishAuthDataListener(this);

        this.data = data;

        // Set the up button states
        configureComponents();
    }


    @Override
    boolean canSwitchFrom()
    {
        boolean successful = true;

        // Leaving the tab is checked only in specify mode; use-source always passes.
        if (optionSpecifyPropsBtn.isSelected())
        {
            // Check whether a class has been selected
            successful = checkClassSelected();

            // Validate properties.  If successful so far...
            if (successful)
                successful = propsGridPanel.validateProperties();

            // If there is a problem, draw focus to window so that the user is
            // aware that a problem exists.
            if (!successful)
            {
                // Focus goes back to the parent frame so the user notices the error dialog.
                Frame parentFrame = controller.getParentFrame();
                if (parentFrame != null)
                    parentFrame.requestFocus();
            }
        }

        return successful;
    }


    @Override
    boolean canSwitchTo()
    {
        return true;
    }


    @Override
    boolean calculateModified()
    {
        // With use-source selected, values left in the grid never count as a modification.
        boolean calculatedModified = false;

        // If the properties are being specified and the user has modified his
        // entries then set the modified flag.
        if (optionSpecifyPropsBtn.isSelected() &&
            propsGridPanel.isPropertyValueModified())
            calculatedModified = true;

        return calculatedModified;
    }


    @Override
    public boolean applyChanges()
    {
        tempTrace("PropertiesToApplyPanel.applyChanges() called");

        // Do validation and error messaging here
        // Start by assuming that it'll all work out
        boolean successful = true;
        try
        {
            // props stays null unless specify is selected and both checks pass, and it is read
            // only in the specify branch below.
            Properties props = null;

            // If the properties are to be specified separately, then get those
            // first.
            if (optionSpecifyPropsBtn.isSelected())
            {
                // Check whether a class has been selected
                successful = checkClassSelected();

                if (successful)
                    successful = propsGridPanel.validateProperties();
                if (successful)
                {
                    props = propsGridPanel.getProperties(WcmPropertiesGridPanel.GETPROPSOPT_ALL | WcmPropertiesGridPanel.GETPROPSOPT_INCLUDENULLVALUES);
                }
            }

            if (successful)
            {
                // Now we can start stuffing the properties from the grid (if any)
                // into the converter.
                PublishTemplateContentConverter converter = data.getContentConverter();

                // If apply the source properties has been chosen, then set the
                // value and be done with it.
                if (optionUseSourceBtn.isSelected())
                {
                    // 1 for use-source and 0 for specify are the values setData tests when the
                    // template is loaded again.
                    converter.setNewPublishApplyPropertiesFrom((short) 1);
                }
                // If apply the specified properties has been chosen, then set
                // the correct value, set the class key and set each property.
                else
                {
                    converter.setNewPublishApplyPropertiesFrom((short) 0);
                    // The class is stored by name, and the old apply properties are cleared before
                    // the grid's current ones are written. Properties dropped from the grid
                    // therefore do not survive.
                    converter.setApplyPropertiesClassKey(selectedDocClassDesc.getName(), true);

                    // Clear whatever was there before.
                    converter.clearApplyProperties();

                    // Now transfer all the properties in the grid to the
                    // template converter object.
                    ListIterator it = props.listIterator();
                    int propi = 0;
                    while (it.hasNext())
                    {
                        Property prop = (Property)it.next();

                        // Convert the value, if available
                        Object val = prop.getValue();

if (val != null)
    tempTrace("Value from API Property " + prop.getName() + ": " + val.getClass().getName() + ": " + val);
else
    tempTrace("Value from API Property " + prop.getName() + " is null");

                        // Just a sanity check here, values might be a part of
                        // a null object.
                        if (val != null)
                        {
                            Values vals = null;

                            // If the value is a Values collection, use it as
                            // such.
                            if (val instanceof Values)
                            {
tempTrace("Value of " + prop.getName() + " is Values");
                                // A Values collection marks a multi-valued property; anything else
                                // is stored as a single value.
                                vals = (Values)val;
                            }

                            // If it wasn't values, then it's a single-valued
                            // property.
                            if (vals == null)
                            {
tempTrace("Adding single value property for " + prop.getName());
                                // Add the apply property in the converter
                                converter.addApplyProperty(prop.getName(),
                                                           true,
                                                           convertValueToText(val));
                            }
                            // If it was multivalued, then do a loop over all the
                            // array members.
                            else
                            {
tempTrace("Adding multi-value property for " + prop.getName());
                                // Add the apply property in the converter
                                converter.addMultiValueApplyProperty(prop.getName(),
                                                                     true);

                                Iterator mvit = vals.iterator();
                                while (mvit.hasNext())
                                {
                                    val = mvit.next();
                                    // propi is the position of the current property among those
                                    // added since clearApplyProperties. It goes up once per
                                    // property on every path, so the items go to the entry just
                                    // added. Any new branch that adds a property must still reach
                                    // propi++.
                                    converter.addApplyPropertyMultiValueItem(propi,
                                                                             convertValueToText(val));
                                }
                            }
                        }
                        // No value?  Then it is a null object, so store it
                        // as such.
                        else
                        {
                            // A property without a value is still stored, with null text, so
                            // setData brings it back as an empty entry.
                            converter.addApplyProperty(prop.getName(),
                                                       true,
                                                       null);
                        }

                        propi++;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Basically all exceptions will be reported the same way.  Show them
            // to the user, and keep the dialog up.
            WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
            ex.printStackTrace();
            successful = false;
        }

        return successful;
    }

    //******************************************************************************
    //                 ActionListener/PublishAuthDataListener Methods
    //******************************************************************************

    public void actionPerformed(ActionEvent event)
    {
        // Check for the radio buttons.
        if (event.getSource() == optionUseSourceBtn ||
            event.getSource() == optionSpecifyPropsBtn)
        {
            // Set modified when a radio button action occurs because that will
            // cause the flag to be incorrect.
            fireModified();

            configureComponents();
        }
        else if (event.getSource() == classBrowseButton)
        {
            performBrowseClassTree();
        }

        // Return focus back to the parent frame.
        Frame parentFrame = controller.getParentFrame();
        // Focus returns to the parent frame after every action, including the class browse.
        if (parentFrame != null)
            parentFrame.requestFocus();
    }


    public void dataChanged(PublishAuthDataEvent e)
    {
        // Only react to changes of the attached data object
        if (e.getSource() == data)
        {
            tempTrace("PropertiesToApplyPanel.dataChanged() called for data");
            // Check the type of data that has just changed.
            int changeType = e.getType();

            // If there was an initialization, then reinitialize the properties
            // panel.
            if (changeType == 0)
            {
                // Type 0 means the data was initialised. The grid's modified state is reset so
                // freshly loaded values do not count as user edits.
                if (propsGridPanel != null)
                    propsGridPanel.clearModified();
            }
            // Otherwise, there is something special to do based on the type of
            // change that occurred to the data.
            else
            {
                if ((changeType & 0x10) != 0)
                {
                    // Invalidate the current library if the library has been changed
                    if (data.getLibrary() != null)
                    {
                        if (currentLibrary != null &&
                            currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0)
                            invalidateCurrentLibrary();
                    }
                    else
                    {
                        invalidateCurrentLibrary();
                    }

                    // Specify needs a library to load classes, so losing the library forces
                    // use-source without firing a modified event.
                    if (currentLibrary == null)
                        setButtonSelectedDisarmModifiedFire(optionUseSourceBtn, true);

                    // Set helper member variable if necessary
                    if (currentLibrary == null && data.getLibrary() != null)
                        currentLibrary = data.getLibrary();
                }

                // Set the buttons up according to the new properties
                configureComponents();
            }
        }
    }


    @Override
    protected PublishAuthData getData()
    {
        return data;
    }


    //******************************************************************************
    //                 Private Methods
    //******************************************************************************

    private String convertValueToText(Object val)
    {
        // A Value wrapper is unwrapped first, so a multi-value item is converted by its content
        // and not by the wrapper's own toString.
        String text = null;

        // If it is of type value, then the value is within.
        if (val instanceof com.fentanix.wcm.api.Value)
            val = ((com.fentanix.wcm.api.Value)val).getValue();

        // Dates are written in W3C form, which is the first format convertValueFromText tries, so
        // dates stored here read back without the fallback parsers. Everything else uses toString,
        // and null gives null.
        if (val instanceof java.util.Date)
        {
            java.util.Date valDate = (java.util.Date) val;
            text = ISODateUtil.convertDateToW3CDate(valDate, false);
        }
        else if (val != null)
        {
            text = val.toString();
        }

        return text;
    }


    private Object convertValueFromText(String strVal, int dataType)
        throws WcmException
    {
        Object val;

        // Codes 5 and 8, and any code not listed, keep the text unchanged.
        switch (dataType)
        {
        case Property.TYPE_BOOLEAN :
            val = PropertyUtil.getBoolean(strVal);
            break;

        case Property.TYPE_DATE :
            // First try the W3C date format
            Date dateVal = null;
            // The first two parsers only log their failures, and a null from either one moves on
            // to the next. When both fail, only PropertyUtil.getDate decides the result.
            try
            {
                BooleanRef isDateOnly = new BooleanRef();
                dateVal = ISODateUtil.convertW3CDateToDate(strVal, isDateOnly);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Maybe it's an ISO date string - try to parse it that way
            if (dateVal == null)
            {
                try
                {
                    dateVal = ISODateUtil.convertISODateToDate(strVal);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // If neither format worked then fall back to the general
            // date parser
            if (dateVal == null)
            {
                dateVal = PropertyUtil.getDate(strVal);
            }

            val = dateVal;
            break;

        case Property.TYPE_DOUBLE :
            val = PropertyUtil.getDouble(strVal);
            break;

        case Property.TYPE_GUID :
            val = strVal;
            break;

        case Property.TYPE_INTEGER :
            val = PropertyUtil.getInteger(strVal);
            break;

        case Property.TYPE_STRING :
            val = strVal;
            break;

        default :
            val = strVal;
            break;
        }

        return val;
    }


    private void initComponents()
    {
        // Now on to the appearance
        setLayout(new GridBagLayout());

        // Directions text area
        JComponent directionsFld = PublishAuthUtil.createInstructionsText(PublishAuthResource.s_propertiesToApplyTabDirectionsLabel);
        directionsFld.setBackground(getBackground());

        // Radio buttons for choosing
        applyPropsOptionsBtnGroup = new ButtonGroup();
        optionUseSourceBtn = new JRadioButton();
        optionUseSourceBtn.addActionListener(this);
        optionUseSourceBtn.setText(PublishAuthResource.s_applyPropsUsingSourceLabel);
        Insets margin = optionUseSourceBtn.getMargin();
        // A vertical margin of 1, with the look and feel's own horizontal margins, keeps the two
        // radio buttons close together.
        optionUseSourceBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
        applyPropsOptionsBtnGroup.add(optionUseSourceBtn);

        // The button model has an override to the standard model so that the
        // button select can be trapped before it occurs.
        specifyPropsButtonModel = new SpecifyPropsButtonModel();

        optionSpecifyPropsBtn = new JRadioButton();
        // The custom model must be installed before the button joins the group. ButtonGroup.add
        // registers the group on whatever model the button holds at that moment, so swapping the
        // model later would leave the two radio buttons no longer excluding each other.
        optionSpecifyPropsBtn.setModel(specifyPropsButtonModel);
        optionSpecifyPropsBtn.addActionListener(this);
        optionSpecifyPropsBtn.setText(PublishAuthResource.s_applyPropsAsSpecifiedLabel);
        margin = optionSpecifyPropsBtn.getMargin();
        optionSpecifyPropsBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
        applyPropsOptionsBtnGroup.add(optionSpecifyPropsBtn);

        // The class panel itself
        JPanel classPanel = new JPanel();
        classPanel.setLayout(new GridBagLayout());

        // The label and the textbox
        JLabel classLabel = new JLabel(PublishAuthResource.s_classLabel);
        classTextField = new WcmNonEditableTextField();

        // The browse button
        classBrowseButton = new JButton(PublishAuthResource.s_browseDestinationCaption);
        classBrowseButton.setMnemonic(WcmStringUtil.stringToMnemonic(PublishAuthResource.s_browseMonic));
        classBrowseButton.setMargin(new Insets(0, 4, 0, 4));
        classBrowseButton.addActionListener(this);

        // Start adding the label, text field and button.
        classPanel.add(classLabel,
                       new GridBagConstraints(0, 0,
                                              1, 1,
                                              0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0),
                                              0, 0));
        classPanel.add(classTextField, new GridBagConstraints(1, 0,
                                                              1, 1,
                                                              1, 0,
                                                              GridBagConstraints.CENTER,
                                                              GridBagConstraints.HORIZONTAL,
                                                              new Insets(0, 0, 0, 0),
                                                              0, 0));
        classPanel.add(classBrowseButton,
                       new GridBagConstraints(2, 0,
                                              1, 1,
                                              0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 8, 0, 0),
                                              0, 0));

        // Properties grid panel
        propsGridPanel = new WcmPropertiesGridPanel(controller.getParentFrame());

        propsGridPanel.setMode(WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_MARKING_NO_FILTER);

        // Layout the parts
        add(directionsFld,
            new GridBagConstraints(0, 0,
                                   1, 1,
                                   1, 0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(4, 4, 0, 16),
                                   0, 0));
        add(optionUseSourceBtn,
            new GridBagConstraints(0, 1,
                                   1, 1,
                                   1, 0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(12, 16, 0, 16),
                                   0, 0));
        add(optionSpecifyPropsBtn,
            new GridBagConstraints(0, 2,
                                   1, 1,
                                   1, 0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 16, 0, 16),
                                   0, 0));
        // The left inset of 40 indents the class row and the grid under the radio buttons.
        add(classPanel,
            new GridBagConstraints(0, 3,
                                   1, 1,
                                   1, 0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 40, 0, 16),
                                   0, 0));
        // Weights of 1 in both directions give the grid all extra space when the panel grows.
        add(propsGridPanel,
            new GridBagConstraints(0, 4,
                                   1, 1,
                                   1, 1,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(4, 40, 16, 16),
                                   0, 0));
    }


    private void configureComponents()
    {
        // With neither button selected, the enabled states are left as they are.
        if (optionUseSourceBtn.isSelected())
        {
            classBrowseButton.setEnabled(false);
            propsGridPanel.setEnabled(false);
        }
        else if (optionSpecifyPropsBtn.isSelected())
        {
            classBrowseButton.setEnabled(true);
            propsGridPanel.setEnabled(true);
        }
    }


    private void invalidateCurrentLibrary()
    {
        currentLibrary = null;
        oDoc = null;
        invalidateSelectedDocClassDesc();
    }


    private void invalidateSelectedDocClassDesc()
    {
        selectedDocClassDesc = null;
        classTextField.setText("");
        // Makes the next browse build a new dialog for the current library. oDoc itself is not
        // cleared here.
        oDocIsNew = true;

        // Clear all values in properties grid and reset its mode
        propsGridPanel.clear();

        // Kept identical to the mode set in initComponents and setData, so a cleared grid behaves
        // like a fresh one.
        propsGridPanel.setMode(WcmPropertiesGridPanel.MODE_DEFAULTOVERRIDESNULL | WcmPropertiesGridPanel.MODE_CREATE | WcmPropertiesGridPanel.MODE_EMPTYSTRINGASNULL | WcmPropertiesGridPanel.MODE_MARKING_NO_FILTER);
    }


    protected void performBrowseClassTree()
    {
        Cursor curCursor = controller.setWaitCursor();

        // Ok, now show the dialog and let's see what we get back.
        try
        {
            boolean isFirstTime = false;
            // The dialog is reused between calls and rebuilt only when none exists or the class
            // was invalidated. The DOM is fetched here only if neither an earlier browse nor the
            // specify button loaded it.
            if (browseTreeDlg == null || oDocIsNew)
            {
                if (oDoc == null)
                {
                    oDoc = WcmClassDescsDom.getObjectStoreClassesDOM(controller.getSession(),
                                                                     currentLibrary.getId(),
                                                                     BaseObject.TYPE_DOCUMENT,
                                                                     false);
                }

                if (selectedDocClassDesc == null)
                {
                    // With no class yet, the top class of the DOM becomes the dialog's initial
                    // selection. isFirstTime then forces the grid to load even if the user
                    // confirms that same class.
                    isFirstTime = true;
                    selectedDocClassDesc = new VerboseClassDescription(getTopFirstClass(currentLibrary.getLibrary(), oDoc));
                }

                browseTreeDlg = new WcmDlgClassTreeDialog(controller.getParentFrame(),
                    currentLibrary.getLibrary(),
                    oDoc,
                    selectedDocClassDesc.getClassDescription(),
                    true);
                oDocIsNew = false;
            }

            int retVal = browseTreeDlg.showDialog();
            if (retVal == JOptionPane.OK_OPTION)
            {
                WcmDlgClassDescItem cdItem = browseTreeDlg.getSelected();
                // If it didn't change its selection, then don't bother
                // going through all this rigmarole.
                // Also, if it was the first time then it doesn't matter whether
                // it changed because we'll have to set it up anyways.
                if (cdItem != null &&
                    (cdItem.getId().compareToIgnoreCase(selectedDocClassDesc.getId()) != 0 ||
                     isFirstTime || !propsGridPanel.isLoaded()))
                {
                    try
                    {
                        // A failure while building the class, filling the grid or storing it
                        // clears both the panel and the data object's class, so the two never
                        // disagree.
                        selectedDocClassDesc = new VerboseClassDescription(cdItem.getClassDescription());

                        classTextField.setText(cdItem.getClassName());
                        loadPropsGridPanel(null);

                        // Store the class desc in the data object
                        data.setApplyPropsClassDesc(selectedDocClassDesc);
                    }
                    catch (Exception ex)
                    {
                        WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);

                        // Blank everything out
                        invalidateSelectedDocClassDesc();
                        data.setApplyPropsClassDesc(null);
                    }
                }
            }

            // The cursor is restored on both the normal and the error path, so an exception after
            // setWaitCursor cannot leave the wait cursor showing.
            if (curCursor != null)
                controller.setAppCursor(curCursor);
        }
        catch (Exception ex)
        {
            if (curCursor != null)
                controller.setAppCursor(curCursor);
            WcmErrorUtil.showErrorMessage(this, ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
        }
    }


    private ClassDescription getTopFirstClass(ObjectStore os, Document oDoc)
        throws Exception
    {
        ClassDescription cd = null;

        Element oRoot = oDoc.getDocumentElement();
        Element oCD = WcmClassDescsDom.getChildElement(oRoot, "classdesc");
        // Only the first classdesc child of the root is used; without one the method returns null.
        if (oCD != null)
        {
            Element oId = WcmClassDescsDom.getChildElement(oCD, "id");
            String sGuid = WcmClassDescsDom.getValue(oId);
            cd = (ClassDescription)os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, sGuid);
        }

        return cd;
    }


    private void loadPropsGridPanel(DescribedValue[] descVals)
        throws BaseException, Exception
    {
        // If no values were given, build them from the class description
        if (descVals == null)
        {
            // Get property descriptions from class desc
            VerboseList vpropDescs = selectedDocClassDesc.getPropertyDescriptions();

            ArrayList descValsList = new ArrayList();

            ListIterator it = vpropDescs.listIterator();
            while (it.hasNext())
            {
                VerbosePropertyDescription vpropDesc = (VerbosePropertyDescription)it.next();

                // Only properties the user can set are offered. Hidden, system-generated and
                // read-only ones are skipped, as are the two excluded data types and any symbolic
                // name in filteredOutNames, compared ignoring case.
                if (vpropDesc.getDataType() != Property.TYPE_BINARY &&
                    vpropDesc.getDataType() != Property.TYPE_OBJECT &&
                    !vpropDesc.getIsHidden() && !vpropDesc.getIsSystemGenerated() &&
                    !vpropDesc.getIsReadOnly())
                {
                    boolean bFilteredOut = false;
                    for (int i=0; i<filteredOutNames.length; i++)
                    {
                        if (vpropDesc.getSymbolicName().equalsIgnoreCase(filteredOutNames[i]))
                        {
                            bFilteredOut = true;
                            break;
                        }
                    }
                    if (bFilteredOut)
                        continue;

                    // Add the described value, with a value of null, to the
                    // list of described values
                    descValsList.add(new DescribedValue(vpropDesc.getPropertyDescription(), null));
                }
            }

            descVals = new DescribedValue[descValsList.size()];
            for (int i = 0; i < descValsList.size(); i++)
            {
                descVals[i] = (DescribedValue)descValsList.get(i);
            }
        }

        // Get the name property from the site prefs
        WcmSitePrefs sitePreferences = controller.getSitePreferences();
        String nameProperty = null;

        // Missing site preferences or a failed lookup only print a message; the grid is still
        // loaded, just without a name property.
        if (sitePreferences != null)
        {
            try
            {
                String osName = currentLibrary.getLibrary().getName();

                if (osName != null)
                {
                    nameProperty = sitePreferences.getObjectStorePrefs(osName).getDocumentNameProperty();
                    if (nameProperty != null)
                        propsGridPanel.setNameProperty(nameProperty, false);
                }
            }
            catch (Exception ex)
            {
                System.out.print("Problem getting name property. Error is: " + ex.getMessage());
            }
        }

        // Use the previously created described values to load the properties.
        propsGridPanel.loadProperties(descVals);
    }


    // Dialog to show if no document class has been selected.
    private boolean checkClassSelected()
    {
        boolean successful = true;
        // Both tests are needed. performBrowseClassTree sets the top class before its dialog
        // opens, so a cancelled first browse leaves a class set but no grid loaded.
        if ((selectedDocClassDesc == null) || (!propsGridPanel.isLoaded()))
        {
            // Show a dialog saying that no class has been selected, and
            // that it needs to be browsed for.
            JOptionPane.showMessageDialog(controller.getParentFrame(),
                                          PublishAuthResource.s_errorNoClassSelected,
                                          PublishAuthResource.s_publishAuthTitle,
                                          JOptionPane.ERROR_MESSAGE);

            successful = false;
        }

        return successful;
    }


    //******************************************************************************
    //                 Private Inner Class - Specify Properties Button Model
    //******************************************************************************

    // Inner class so that the button can refuse selection.
    private class SpecifyPropsButtonModel extends JToggleButton.ToggleButtonModel
    {
        /**
         * Refuses the switch to "specify" when the document classes of the current library cannot
         * be loaded, and the group then keeps the previous button. The check runs only on the
         * change from unselected to selected. oDoc is reloaded on every such change, and a missing
         * library also ends in the catch and refuses the selection.
         */
        @Override
        public void setSelected(boolean selected)
        {
            boolean canSelect = true;

            // If there has been a change from non selected to selected, then
            // check to see if the selection will work.
            if (selected && !isSelected())
            {
                try
                {
                    // Load the document classes of the current library; if
                    // that fails the selection is refused.
                    oDoc = WcmClassDescsDom.getObjectStoreClassesDOM(
                        controller.getSession(), currentLibrary.getId(),
                        BaseObject.TYPE_DOCUMENT, false);

                    // Show the name of the selected class
                    if (selectedDocClassDesc != null)
                        classTextField.setText(selectedDocClassDesc.getName());
                }
                catch (Exception ex)
                {
                    WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
                    ex.printStackTrace();
                    canSelect = false;
                }
            }

            if (canSelect)
                super.setSelected(selected);
        }

        // Turn off modified testing
        public void setSelectedDirect(boolean selected)
        {
            // Calls the base setSelected, so it skips both the class load in setSelected above and
            // the modified event. It is meant for restoring stored state, not for user clicks.
            disarmModifiedFire();
            super.setSelected(selected);
            armModifiedFire();
        }
    }


    //******************************************************************************
    //                 Private Data
    //******************************************************************************

    // Controlling authorization controller
    private PublishAuthController controller;
    // Data currently attached to this panel
    private PublishAuthData data;

    // Library chosen
    private VerboseLibrary currentLibrary;

    // The currently selected document class
    private VerboseClassDescription selectedDocClassDesc;

    private JRadioButton optionUseSourceBtn;
    private SpecifyPropsButtonModel specifyPropsButtonModel;
    private JRadioButton optionSpecifyPropsBtn;
    private ButtonGroup applyPropsOptionsBtnGroup;

    private WcmNonEditableTextField classTextField;
    private JButton classBrowseButton;

    /**
     * True until a browse dialog has been built for the current library and class. Invalidation
     * sets it again.
     */
    private boolean oDocIsNew = true;
    private WcmDlgClassTreeDialog browseTreeDlg;
    /**
     * Class-description DOM of the current library, loaded by a browse or when "specify" is
     * selected.
     */
    Document oDoc;

    private WcmPropertiesGridPanel propsGridPanel;

    // Symbolic names of properties that are never shown in the grid
    private String[] filteredOutNames = {"MimeType"};

}  // end class PropertiesToApplyPanel
