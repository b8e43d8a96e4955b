/*
 * Builds Swing-based WcmUIComponent editors for repository property descriptions, choosing the
 * control from the UI mode, the data type, the choice list, the marking set, the property name,
 * the cardinality and the edit flags. The public getUIComponent overloads store their arguments in
 * instance fields (property, parentContainer, searchPropDesc, the value and object type). The
 * private builders then read those fields instead of taking parameters, so an instance is not
 * reentrant, and setMode should be called before building. Several fields persist between calls: a
 * search-style call leaves searchPropDesc set and marking filtering off for every later call on
 * the same factory. Choice lists are flattened into sorted label-to-value TreeMaps before being
 * handed to combo boxes.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionFactory;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionOperators;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionString;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Container;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class WcmCtrlFactory {
    /**
     * Only setMode changes this; a new factory builds simple controls.
     */
    private int mode = WcmCtrlFactoryConstants.SIMPLE_UI;
    /**
     * Bit set of MODE_CREATE, MODE_NOMODIFY and MODE_CHECKIN, read only by isEditable; with the
     * default 0, properties of settability 1 or 2 come out read-only.
     */
    private int flag;

    /**
     * When true, marking-set properties may fall back to a read-only field and their items are
     * filtered; the search overloads switch it off and nothing here switches it back on.
     */
    private boolean m_bFilterMarkings = true;
    /**
     * Set by the three-argument getUIComponent and read only as a String by
     * getMarkingSetComponent; it is not cleared, so later calls reuse the last value.
     */
    private Object m_valueForComponent = null;
    /**
     * Passed to getHasMarkingSet; only the objType search overload sets it, and it persists for
     * later builds.
     */
    private int m_objType = 0;
    /**
     * Handed to the VerbosePropertyDescription used when resolving search-scope choices.
     */
    private String defaultOS;

    /**
     * The property being built; every build call replaces it before any builder reads it.
     */
    private VerbosePropertyDescription property;
    /**
     * Once non-null, any CVL property gets search-scope choices instead of its own choice items.
     */
    private SearchPropertyDescription searchPropDesc;
    /**
     * Frame of the latest build; passed to SV/MV controls and used for the text area's component
     * orientation.
     */
    private Container parentContainer;

    private static final String CREATOR = "Creator";
    private static final String LAST_MODIFIER = "LastModifier";
    private static final String LOCK_OWNER = "LockOwner";

    /**
     * Joins parent and child labels when hierarchical choices are flattened into one path string.
     */
    private static final WcmString wsDelim = new WcmString("client.WcmCtrlFactory.delimitor", " > ");

    public WcmCtrlFactory()
    {
    }

    /**
     * An invalid mode throws and leaves both mode and flag unchanged; flag is stored only together
     * with a valid mode.
     */
    public void setMode(int mode, int flag) throws WcmException
    {
        if (mode == WcmCtrlFactoryConstants.SIMPLE_UI || mode == WcmCtrlFactoryConstants.COMPLEX_UI)
        {
            this.mode = mode;
            this.flag = flag;
        }
        else
            throw new WcmException("client.WcmCtrlFactory.setModeError",
                "Expecting SIMPLE_UI or COMPLEX_UI mode value ");
    }

    public void setDefaultOS(String newDefaultOS)
    {
        defaultOS = newDefaultOS;
    }

    public void setMarkingFilterMode( boolean bMarkingFilterMode )
    {
        m_bFilterMarkings = bMarkingFilterMode;
    }
    
    public boolean getMarkingFilterMode()
    {
        return( m_bFilterMarkings );
    }
   
    /**
     * Rejects a null frame or description, then delegates to initComponent, which has already
     * wrapped any failure in a WcmException.
     */
    public WcmUIComponent getUIComponent(Container frame, PropertyDescription propertyDescr)
            throws WcmException
    {
        // Check for null frame and property description
        if (frame != null && propertyDescr != null)
        {
            WcmUIComponent theComponent = null;
            try
            {
                theComponent = initComponent(frame, propertyDescr);
                return theComponent;
            }
            catch (WcmException e)
            {
                throw e;
            }
        }
        else
            throw new WcmException("client.WcmCtrlFactory.getUIComponent",
                    "Parameters cannot be null");
    }

    public WcmUIComponent getUIComponent(Container frame, PropertyDescription propertyDescr, Object objectValue)
    throws WcmException
    {
        // Stored before building so getMarkingSetComponent can check remove rights against this
        // value.
        m_valueForComponent = objectValue;
        return( getUIComponent(frame, propertyDescr) );
    }
    
    // Creates a single-line text component for a string property.
    public WcmUIComponent getSingleLineTextComponent(Container frame, PropertyDescription propertyDescr, boolean isFldrObj)
            throws WcmException
    {
        // Every failure inside the try, including the invalid-data-type case, is rewrapped as an
        // "Errorencountered" WcmException carrying the inner message.
        if (frame != null && propertyDescr != null)
        {
            WcmUIComponent theComponent = null;
            try
            {
                // These fields must be set first because isEditable reads property and the current
                // flag.
                parentContainer = frame;
                property = VerbosePropertyDescriptionFactory.createVerbosePropertyDescription(propertyDescr);
                if (property.getDataType() == Property.TYPE_STRING)
                {
                    theComponent = new WcmStringTextField(property, isFldrObj);
                    if (theComponent != null)
                        ((JTextComponent)theComponent).setEditable(isEditable());
                }
                else
                    throw new WcmException("client.WcmCtrlFactory.Invaliddatatype", "Invalid data type" );
                return theComponent;
            }
            catch (Exception ex)
            {
                throw new WcmException("client.WcmCtrlFactory.Errorencountered", "Error {0} encountered", ex.getMessage());
            }
        }
        else
            throw new WcmException("client.WcmCtrlFactory.Parameterscannotbenull", "Parameters cannot be null");
    }

    /**
     * Search variant: records the search description so CVL properties use search-scope choices,
     * and turns off marking filtering so marking sets always become full combo boxes.
     */
    public WcmUIComponent getUIComponent(Container frame,
            SearchPropertyDescription propertyDescr) throws WcmException
    {
        // Check for null frame and property description
        if (frame != null && propertyDescr != null)
        {

            WcmUIComponent theComponent = null;
            try
            {
                searchPropDesc = propertyDescr;
                setMarkingFilterMode(false);

                theComponent = initComponent(frame, propertyDescr);
		return theComponent;                
            }
            catch (WcmException e)
            {
                throw e;
            }
        }
        else
            throw new WcmException("client.WcmCtrlFactory.getUIComponent",
                    "Parameters cannot be null");
    }

    public WcmUIComponent getUIComponent(Container frame,
    		SearchPropertyDescription propertyDescr, int objType) throws WcmException
    {
    	// Recorded even when the arguments are null and an exception follows, because it runs
    	// before the null check.
    	m_objType = objType;
    	    	
        // Check for null frame and property description
        if (frame != null && propertyDescr != null)
        {

            WcmUIComponent theComponent = null;
            try
            {
                searchPropDesc = propertyDescr;
                setMarkingFilterMode(false);

                theComponent = initComponent(frame, propertyDescr);
		return theComponent;                
            }
            catch (WcmException e)
            {
                throw e;
            }
        }
        else
            throw new WcmException("client.WcmCtrlFactory.getUIComponent",
                    "Parameters cannot be null");
    }

    /**
     * Builds a combo box of query operator labels; QueryOperatorDescriptions is the only property
     * name accepted.
     */
    public WcmUIComponent getUIComponent(Container frame, Property inProperty,
            PropertyDescription propertyDescr, boolean addIsEqualForOVP) throws WcmException
    {
        // Check for null frame, property and property description
        if (frame != null && inProperty != null && propertyDescr != null)
        {
            WcmUIComponent theComponent = null;
            VerbosePropertyDescription propDesc;
            Object[] values = null;
            try
            {
                // The unsupported-property exception is thrown inside the try, so callers see it
                // wrapped as a getverbosepropdesc error.
                if (inProperty.getName().equals("QueryOperatorDescriptions") == true)
                {
                    propDesc = new VerbosePropertyDescription(propertyDescr);
                    // With addIsEqualForOVP true, object-typed properties get the equal operator
                    // even when it is not reported as supported.
                    values = getQueryOperatorValues(propDesc, addIsEqualForOVP);
                    parentContainer = frame;
                    property = VerbosePropertyDescriptionFactory
                            .createVerbosePropertyDescription(propertyDescr);
                }
                else
                {
                    throw new WcmException("client.WcmCtrlFactory.unsupportedproperty",
                        "Unsupported property");
                }
            }
            catch (Exception ex)
            {
                throw new WcmException(
                        "client.WcmCtrlFactory.getverbosepropdesc", "Error {0} encountered", ex
                                .getMessage());
            }
            // The combo is built from the operator labels alone, without the property description.
            theComponent = new WcmComboBox(values);
            return theComponent;
        }
        else
            throw new WcmException("client.WcmCtrlFactory.getUIComponent",
                    "Parameters cannot be null");
    }

    /**
     * Sets the shared fields every builder reads, then dispatches on mode; both catch blocks wrap
     * any failure in the same initComponent WcmException.
     */
    private WcmUIComponent initComponent(Container frame,
            PropertyDescription propertyDescr) throws WcmException
    {
        WcmUIComponent theComponent = null;

        try
        {
            parentContainer = frame;
            property = VerbosePropertyDescriptionFactory.createVerbosePropertyDescription(propertyDescr);

            if (mode == WcmCtrlFactoryConstants.COMPLEX_UI)
                theComponent = getComplexUI();
            else
                theComponent = getSimpleUI();
            return theComponent;
        }
        catch (RuntimeException ex)
        {
            throw new WcmException("client.WcmCtrlFactory.initComponent", "Error {0} encountered", ex
                    .getMessage());
        }
        catch (Exception ex)
        {
            throw new WcmException("client.WcmCtrlFactory.initComponent", "Error {0} encountered", ex
                    .getMessage());
        }
    }

    private TreeMap getBooleanMap() throws Exception
    {
        // Natural key ordering sorts the localized labels alphabetically, while the values stay
        // "false"/"true".
        TreeMap choiceMap = new TreeMap();
        
        choiceMap.put(WcmUIComponentResource.falseString, "false");
        choiceMap.put(WcmUIComponentResource.trueString, "true");
        
        return(choiceMap);
    }

    private WcmUIComponent getSimpleUI()
    {
        WcmUIComponent theComponent = null;

        if (property != null)
        {
            // Checks run in a fixed order and the first match wins; for example, a date property
            // that also has a CVL gets an SV control because the date test comes first.
            if (property.getDataType() == Property.TYPE_BOOLEAN)
            {
                try {
                    // Try to do internalization
                    theComponent = getComboBoxComponent(getBooleanMap());
                }
                catch (Exception e) {
                    // If building the localized map throws, the combo falls back to the plain
                    // boolean string array.
                    theComponent = getComboBoxComponent(WcmUIComponentResource.boolStrings);
                }
            }
            else if (property.getDataType() == Property.TYPE_DATE)
                theComponent = getSVCtrl();
            else if (property.getHasCVL())
                theComponent = getChoiceComponent();
            else if (property.getHasMarkingSet(m_objType))
                theComponent = getMarkingSetComponent();
            else if (property.getName().compareToIgnoreCase(WcmResourceString.s_versionStatusSymbolicName) == 0)
                theComponent = getVersionStatusComponent();
            else if (property.getName().compareToIgnoreCase(CREATOR) == 0 ||
                     property.getName().compareToIgnoreCase(LAST_MODIFIER) == 0 ||
                     property.getName().compareToIgnoreCase(LOCK_OWNER) == 0)
                theComponent = getSVCtrl();
            else
                theComponent = getTextFieldComponent();
        }
        return theComponent;
    }

    // This method returns control based on the usage of the calling context.
    private WcmUIComponent getComplexUI()
    {
        WcmUIComponent theComponent = null;

        if (property != null)
        {
            // Single-valued properties: editable ones reuse the simple UI; read-only ones become a
            // plain text field or a text area.
            if (property.getCardinality() == 0)
            {
                if (isEditable() == true)
                    theComponent = getSimpleUI();
                else
                {
                    // A read-only string whose maximum length exceeds 80 gets a text area; for
                    // example, a maximum length of 255 gives a text area, while 80 or no maximum
                    // gives a text field.
                    if ((property.getDataType() == Property.TYPE_STRING)
                            && (((VerbosePropertyDescriptionString) property)
                                    .getMaximumLengthString() != null)
                            && (((VerbosePropertyDescriptionString) property)
                                    .getMaximumLengthString().intValue() > 80))
                    {
                        theComponent = getTextAreaComponent();
                        ((WcmTextAreaPanel) theComponent).applyComponentOrientation(parentContainer.getComponentOrientation());
                    }
                    else
                        theComponent = new WcmStringTextField(property);
                    if (theComponent != null)
                    {
                        // Text components are made non-editable; other components are disabled
                        // instead.
                        if (theComponent instanceof JTextComponent)
                            ((JTextComponent) theComponent).setEditable(false);
                        else
                            ((JComponent) theComponent).setEnabled(false);
                    }
                }
            }
            else if (property.getCardinality() == 2
                    || property.getCardinality() == 1)
            {
                if (isEditable() == false)
                {
                    theComponent = getListComponent();
                    ((JComponent) theComponent).setEnabled(false);
                }
                else
                    theComponent = getMVCtrl();
            }
            else
            {
                // Any other cardinality falls back to a text field, with its editability taken
                // from isEditable.
                theComponent = getTextFieldComponent();
                if (theComponent != null)
                    ((JTextComponent) theComponent).setEditable(isEditable());
            }
        }
        return theComponent;
    }

    private WcmUIComponent getTextFieldComponent()
    {
        WcmUIComponent theComponent = null;

        if (property.getDataType() == Property.TYPE_STRING
                || property.getDataType() == Property.TYPE_GUID)
        {
            // The text area branch applies only in COMPLEX_UI for strings longer than 80; GUIDs
            // and shorter strings get a string text field.
            if ((mode == WcmCtrlFactoryConstants.COMPLEX_UI)
                    && (property.getDataType() == Property.TYPE_STRING)
                    && (((VerbosePropertyDescriptionString) property)
                            .getMaximumLengthString() != null)
                    && (((VerbosePropertyDescriptionString) property)
                            .getMaximumLengthString().intValue() > 80))
            {
                theComponent = getTextAreaComponent();
                ((WcmTextAreaPanel) theComponent).applyComponentOrientation(parentContainer.getComponentOrientation());
            }
            else
                theComponent = new WcmStringTextField(property);
        }
        else if (property.getDataType() == Property.TYPE_DOUBLE
                || property.getDataType() == Property.TYPE_INTEGER)
        {
            theComponent = new WcmNumericTextField(property);
            DecimalFormat format = new DecimalFormat();

            // Integers parse with setParseIntegerOnly(true), so parsing stops at the decimal
            // separator; for example, "12.5" parses as 12.
            if (property.getDataType() == Property.TYPE_DOUBLE)
                format.setParseIntegerOnly(false);
            else
                format.setParseIntegerOnly(true);
            ((WcmNumericTextField) theComponent).setFormat(format);
        }
        else
            System.out
                    .println("Control Factory:getTextFieldComponent:Unhandled data type exception ("
                            + property.getDataType() + ")");
        return theComponent;
    }

    private WcmUIComponent getTextAreaComponent()
    {
        WcmUIComponent theComponent = new WcmTextAreaPanel(property);
        return theComponent;
    }

    private WcmUIComponent getListComponent()
    {
        return new WcmListPanel(property);
    }

    private WcmUIComponent getComboBoxComponent(Object[] values)
    {
        WcmUIComponent theComponent = null;

        theComponent = new WcmComboBox(property, values);
        return theComponent;
    }

    private WcmUIComponent getComboBoxComponent(TreeMap values)
    {
        WcmUIComponent theComponent = null;

        theComponent = new WcmComboBox(property, values);
        return theComponent;
    }

    private WcmUIComponent getSVCtrl()
    {
        return new WcmSVCtrl(parentContainer, property);
    }

    private WcmUIComponent getMVCtrl()
    {
        return new WcmMVCtrl(parentContainer, property);
    }

    /**
     * MODE_NOMODIFY overrides everything. Otherwise settability decides: 0 is editable, 1 needs
     * CREATE or CHECKIN, 2 needs CREATE, 3 is never editable, and any other value is editable. For
     * example, flag 4 (CHECKIN) with settability 2 gives false, and flag 3 (CREATE|NOMODIFY) gives
     * false whatever the settability.
     */
    private boolean isEditable()
    {
        boolean bEditable = false;

        if ((flag & WcmCtrlFactoryConstants.MODE_NOMODIFY) != 0)
            bEditable = false;
        else
        {
            int settability = property.getSettability();

            switch (settability)
            {
            case 0:
                bEditable = true;
                break;

            case 1:
                if (((flag & WcmCtrlFactoryConstants.MODE_CREATE) != 0)
                        || ((flag & WcmCtrlFactoryConstants.MODE_CHECKIN) != 0))
                    bEditable = true;
                break;

            case 2:
                if ((flag & WcmCtrlFactoryConstants.MODE_CREATE) != 0)
                    bEditable = true;
                break;

            case 3:
                bEditable = false;
                break;

            default:
                bEditable = true;
            }
        }
        return bEditable;
    }

    /**
     * Returns null instead of throwing if the version status map cannot be built.
     */
    private WcmUIComponent getVersionStatusComponent()
    {
        try
        {
            // Try to do internalization;
            return(getComboBoxComponent(getVersionStatusMap()));
        }
        catch ( Exception e )
        {
            return(null);
        }

    }

    private TreeMap getVersionStatusMap() throws Exception
    {
       // Keys are the localized status labels sorted alphabetically, each mapped to its code "1"
       // to "4".
       TreeMap choiceMap = new TreeMap();
        
        choiceMap.put(WcmResourceString.s_versionStatusReleased,  "1");
        choiceMap.put(WcmResourceString.s_versionStatusInProcess, "2");
        choiceMap.put(WcmResourceString.s_versionStatusReserved,  "3");
        choiceMap.put(WcmResourceString.s_versionStatusSuperseded, "4");

        return(choiceMap);
    }
    
    private WcmUIComponent getCreatorComponent()
    {
        // Built from the search description rather than from the property field.
        WcmUIComponent theComponent = new WcmUserComponent(searchPropDesc);
        return theComponent;
    }

    /**
     * In a search context the combo uses the search-scope map, which is null if that lookup
     * failed. Otherwise a hierarchical CVL gets an SV control and a flat CVL a combo of its choice
     * items.
     */
    private WcmUIComponent getChoiceComponent()
    {
        WcmUIComponent theComponent = null;
        if (searchPropDesc != null)
            theComponent = getComboBoxComponent(getSearchScopeChoice());
        else
        {
            if (property.getIsHierarchicalCVL())
                theComponent = getSVCtrl();
            else
                theComponent = getComboBoxComponent(WcmCtrlFactoryUtil.getChoiceItems(property));
        }
        return theComponent;
    }

    private WcmUIComponent getReadOnlyMarkingSetComponent()
    {
        WcmUIComponent theComponent = null;
        theComponent = new WcmStringTextField(property);

        if (theComponent != null)
            ((JTextComponent) theComponent).setEditable(false);
        return theComponent;
    }

    private WcmUIComponent getMarkingSetComponent()
    {
        WcmUIComponent theComponent = null;
        
        // Only when filtering is on and no remove right exists for the current value is the field
        // made read-only; otherwise a combo with marking items, filtered or not per the flag, is
        // returned.
        if ( (false != m_bFilterMarkings) && (true != WcmCtrlFactoryUtil.hasMarkingItemRemoveRight(property, (String)m_valueForComponent)) )
            theComponent = getReadOnlyMarkingSetComponent();
        else
        {
            theComponent = getComboBoxComponent(WcmCtrlFactoryUtil.getMarkingItems(property, m_bFilterMarkings));
        }
            
        return theComponent;
    }
    
    /**
     * Needs searchPropDesc to supply the session, and looks up a single choice list by ID at the
     * given depth. Returns the first list, or null when the store returns none.
     */
    private ChoiceList getChoiceList(String objectStoreID, String cvlValueID, int depth)
            throws Exception
    {
        Session sess = searchPropDesc.getSession();

        ObjectStore os = ObjectFactory.getObjectStore(objectStoreID, sess);

        Vector vec = new Vector();
        vec.add(cvlValueID);
        ChoiceLists choices = os.getChoiceLists(vec, depth);

        ChoiceList myChoiceList = null;

        if (choices.size() > 0)
            myChoiceList = (ChoiceList) choices.get(0);

        return myChoiceList;
    }

    // Numbers compare in descending numeric order; anything else compares as strings.
    private static class ComparatorWithNum implements Comparator
    {
    
	/**
	 * When both strings parse as Integer they sort in descending order, so "10" comes before "2".
	 * Otherwise they use plain string order. Because a TreeMap treats a result of 0 as the same
	 * key, "01" and "1" collide and the later value replaces the earlier one.
	 */
	public int compare( Object element1, Object element2 )
	{
	   String str1 = element1.toString();
	   String str2 = element2.toString();        
	   
	   // Need to find out if this is number or not.
	   try
	   {
	     Integer Int1 = Integer.valueOf( str1 );
	     Integer Int2 = Integer.valueOf( str2 );
	     
	     return( Int2.compareTo( Int1 ) );
	   } 
	   catch (Exception ex)
	   {
	   }
	   
	   // Not a number
	   return( str1.compareTo(str2) );
	}	
    }

    private TreeMap getChoiceMap(ChoiceList chList, Locale locale) throws Exception
    {
        // Keys are flattened label paths, ordered by ComparatorWithNum.
        TreeMap choiceMap = new TreeMap(new ComparatorWithNum());

        if (chList != null)
        {
            doChoiceList(chList, null, choiceMap, locale);
            return( choiceMap );
        }
            
        // A null list yields a single empty entry, so the combo still has one blank item.
        choiceMap.put("", "");
        
        return( choiceMap );
    }

    /**
     * Walks the list in its stored order; parentValue is the label path accumulated so far, or
     * null at the top level.
     */
    protected void doChoiceList(ChoiceList o, String parentValue, TreeMap choiceMap, Locale locale) 
    	throws Exception
    {
        Choice c;
        int size = o.size();
        
        for (int i = 0; i < size; i++)
        {
        	c = (Choice) o.get(i);
            doChoice(c, parentValue, choiceMap, locale );
        }
    }

    private void doChoice(Choice parentChoice, String parentValue, TreeMap choiceMap, Locale locale) 
    		throws PropertyNotFoundException, Exception
    {
    	String stringValue;    	
        String parentLabel = parentChoice.getLabel();
        
        // Containers add no entry of their own; they only extend the path passed to their
        // children.
        if (parentChoice.hasContainedChoices())
        {
            ChoiceList choiceList = parentChoice.getContainedChoices();

            if (parentValue == null)
                doChoiceList(choiceList, parentLabel, choiceMap, locale);
            else
            {
                // Example: leaf "East" under "North" under "Region" gets the key "Region > North >
                // East" when the delimiter resolves to " > ".
                String label = parentValue + wsDelim.toString(locale) + parentLabel;
                doChoiceList(choiceList, label, choiceMap, locale);
            }
        }
        else
        {
            stringValue = parentChoice.getStringValue();
            if (stringValue == null)
                stringValue = "null";

            String label = parentLabel;
            if (parentValue != null)
            	label = parentValue + wsDelim.toString(locale) + label;
            // A duplicate path replaces the earlier entry's value.
            choiceMap.put(label, stringValue);
        }
    }

    private TreeMap getSearchScopeChoice()
    {
        
        if (searchPropDesc != null)
        {
            String id = null;
            ChoiceList choiceList;
            
            try
            {
                VerbosePropertyDescription vProp = 
                    new VerbosePropertyDescription(searchPropDesc);
                // defaultOS must be set before the standard description is resolved from the
                // search description.
                vProp.setDefaultOS(defaultOS);
                PropertyDescription pDesc = 
                    vProp.getStandardPropDescr(searchPropDesc, 0);
                // Passes depth -1 through unchanged and flattens the result using the default
                // locale.
                choiceList = pDesc.getChoices(-1);
                
                return( getChoiceMap(choiceList, Locale.getDefault() ) );                
            }
            catch (Exception e)
            {
                // On any failure the error is printed and null is returned, leaving the combo with
                // a null map.
                System.out.println("Control Factory:getChoiceListValuesException: "
                        + e.getLocalizedMessage());
            }
        }
        return( null );
    }
    
    /**
     * Returns only the leaf values from getChoices(1) as a flat array, without setting defaultOS.
     * If there are no choices, or the lookup fails, it returns a one-element array holding an
     * empty string.
     */
    private Object[] TJLgetSearchScopeChoice()
    {
        Object[] values = null;
        if (searchPropDesc != null)
        {
            ChoiceList choiceList = null;
            try
            {
                VerbosePropertyDescription vProp = new VerbosePropertyDescription(
                        searchPropDesc);
                PropertyDescription pDesc = vProp.getStandardPropDescr(
                        searchPropDesc, 0);
                choiceList = pDesc.getChoices(1);
            }
            catch (Exception e)
            {
                System.out
                        .println("Control Factory:getChoiceListValuesException: "
                                + e.getLocalizedMessage());
            }
            if (choiceList != null && choiceList.size() > 0)
            {
                values = new String[choiceList.size()];
                Iterator it = choiceList.iterator();
                int i = 0;
                while (it.hasNext())
                {
                    Choice choice = (Choice) it.next();
                    values[i++] = choice.getStringValue();
                }
            }
        }
        if (values == null)
        {
            values = new Object[1];
            values[0] = new String("");
        }
        return values;
    }

    /**
     * Adds labels in a fixed order: equal, not equal, the four comparisons, null checks, like, not
     * like, in. Object-typed properties show defined/not-defined labels for the null checks, and
     * In appears only when cardinality is 2. For example, an object property supporting only
     * isNull, with addIsEqualForOVP true, yields [equal, isDefined].
     */
    private Object[] getQueryOperatorValues(VerbosePropertyDescription propDesc, boolean addIsEqualForOVP)
            throws Exception
    {
        Object[] values = null;
        ArrayList valuesList = new ArrayList();
        Properties queryProps = null;

        boolean bOVP = false;
        if ( propDesc.getDataType() == Property.TYPE_OBJECT )
        	bOVP = true;

        queryProps = propDesc.getQueryOperatorDescriptions();
        // Wraps the operator descriptions so each supports check below reads them directly.
        VerbosePropertyDescriptionOperators vpdo = new VerbosePropertyDescriptionOperators(queryProps);
        
        if ( vpdo.supportsEqual() || (addIsEqualForOVP && bOVP) )
            valuesList.add(new String(WcmResourceString.s_equalStr));
        if (vpdo.supportsNotEqual())
           valuesList.add( new String(WcmResourceString.s_notEqualStr) );
        if(vpdo.supportsGreaterThanOrEqual())
           valuesList.add( new String(WcmResourceString.s_greaterThanEqualStr) );
        if( vpdo.supportsGreaterThen() )
           valuesList.add( new String(WcmResourceString.s_greaterThanStr) );
        if(vpdo.supportsLessnThanOrEqual())
           valuesList.add( new String(WcmResourceString.s_lessThanEqualStr) );
        if( vpdo.supportsLessThan() )
           valuesList.add( new String(WcmResourceString.s_lessThanStr) );
        if( vpdo.supportsIsNull() )
        {
           if ( bOVP )
           	valuesList.add( new String(WcmResourceString.s_isDefinedStr) );
           else
           	valuesList.add( new String(WcmResourceString.s_isNullStr) );       
        }
        if(vpdo.supportsNotNull())
        {
           if ( bOVP )
             valuesList.add( new String(WcmResourceString.s_isNotDefinedStr) );
           else
             valuesList.add( new String(WcmResourceString.s_isNotNullStr) );
        }
        if( vpdo.supportsLike() ) 
           valuesList.add( new String( WcmResourceString.s_likeStr) );
        if( vpdo.supportsNotLike()) 
           valuesList.add( new String( WcmResourceString.s_notLikeStr) );
        if( vpdo.supportsIn() && (propDesc.getCardinality() == 2) )
           valuesList.add( new String( WcmResourceString.s_inStr) );

        values = valuesList.toArray();
        return values;
    }

}
