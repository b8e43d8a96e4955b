package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionFactory;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmCtrlFactory;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmCtrlFactoryConstants;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmMVCtrl;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmSVCtrl;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.JTextComponent;

/**
 * A grid panel that displays a collection of properties in a vertical list.
 *
 */
public class WcmPropertiesGridPanel
    extends JPanel
    implements FocusListener
{
    // Option flags for getProperties().
    public static final int GETPROPSOPT_ALL = 1;
    public static final int GETPROPSOPT_ONLYSETTABLE = 2;
    @Deprecated
    public static final int GETPROPSOPT_EMPTYSTRINGASNULL = 4;
    public static final int GETPROPSOPT_INCLUDENULLVALUES = 8;

    public static final int MODE_CREATE = 1;
    public static final int MODE_NOMODIFY = 2;
    public static final int MODE_CHECKIN = 4;
    public static final int MODE_DEFAULTOVERRIDESNULL = 8;
    public static final int MODE_EMPTYSTRINGASNULL = 16;
    public static final int MODE_ONLYSPECIFIED = 32;
    public static final int MODE_MARKING_NO_FILTER = 64;


    private String[] specifiedNames = {
            "DocumentTitle",
            "Description"
    };

    // Properties that are never shown in the grid.
    private String[] filteredOutNames = {
            "MimeType",
            "CompoundDocumentState"
    };

    /**
     * Constructs a properties grid panel.
     * @param frame The frame that is the "parent" of this PropertyGridPanel.
     */
    public WcmPropertiesGridPanel(Container frame)
    {
        super();

        init(frame);
    }

    /**
     * Constructs a properties grid panel.
     */
    public WcmPropertiesGridPanel()
    {
        super();

        init( null );
    }

    /**
     * Sets the title label content of the panel.
     * @param label The title label of the panel.
     */
    public void setGridLabel(String label)
    {
        gridLabel = label;
        // Before the first layout the label does not exist yet. The stored text is used when the
        // layout is built.
        if( propsLabel != null )
        {
            propsLabel.setText( gridLabel );
        }
    }

    /**
     * Sets the UI mode.
     * @param mode The UI mode.
     */
    public void setMode(int mode)
    {
        if( propsData == null )
        {
            // This call is only valid when there is no data loaded.
            this.mode = mode;
        }
    }

    /**
     * Sets the property that will be used as the "name" of the object.
     *  A single-line text control is used to edit this property.
     * Call this before loading properties; it has no effect once data is loaded.
     * @param name The name of the property that will be used as the object's
     *             name, e.g. "DocumentTitle" or "FolderName"
     * @param isFldrObj Pass in true if this is for a Folder object, i.e. this
     *             is the FolderName property, false for a document object
     */
    public void setNameProperty( String name, boolean isFldrObj )
    {
        if( propsData == null )
        {
            // This call is only valid when there is no data loaded.
            nameProperty = name;
            isFolderObj = isFldrObj;
        }
    }

    /**
     * Loads the specified custom properties in the property collection into the grid.
     * If no class description is specified, then it uses the ClassDescription in the
     *  properties collection.
     * If properties have IsValueRequired set to true, the user is required to enter
     *  a non-null value for the property.
     * @param classDesc The description of the properties that should be loaded in the grid.
     * @param props The properties collection of initial values for the properties loaded
     *              in the grid.
     * @throws WcmException
     * @throws Exception
     */
    public void loadCustomProperties( ClassDescription classDesc, Properties props )
        throws WcmException, Exception
    {
        loadProperties( classDesc, props, true );
    }

    /**
     * Loads the specified system properties in the property collection into the grid.
     * If no class description is specified, then it uses the ClassDescription in the
     *  properties collection.
     * @param classDesc The description of the properties that should be loaded in the grid.
     * @param props The properties collection of initial values for the properties loaded
     *              in the grid.
     * @throws WcmException
     * @throws Exception
     */
    public void loadSystemProperties( ClassDescription classDesc, Properties props )
        throws WcmException, Exception
    {
        loadProperties( classDesc, props, false );
    }

    /**
     * Loads the specified properties in the property collection into the grid.
     * @param classDesc The description of the properties that should be loaded in the grid.
     * @param props The properties collection of initial values for the properties loaded
     *              in the grid.
     * @param skipSystemGenerated Pass in true to omit system generated properties,
     *              false to load only system generated properties.
     * @throws WcmException
     * @throws Exception
     */
    public void loadProperties( ClassDescription classDesc, Properties props,
            boolean skipSystemGenerated )
        throws WcmException, Exception
    {
        ArrayList data = new ArrayList();
        PropertyDescription propDesc = null;
        VerbosePropertyDescription vpropDesc = null;
        Object val = null;

        if( classDesc == null )
        {
            // Look for a property named "ClassDescription".

            if( props == null )
            {
                throw new RuntimeException( "Neither class desc nor properties collection passed in!" );
            }

            ListIterator it = props.listIterator();

            while( it.hasNext() )
            {
                Property tempProp = (Property)it.next();

                // The class description is taken from the first property named "ClassDescription",
                // ignoring case. An empty collection ends in the exception below.
                if( tempProp.getName().compareToIgnoreCase( "ClassDescription" ) == 0 )
                {
                    classDesc = (ClassDescription)tempProp.getValue();
                    break;
                }
            }

            if( classDesc == null )
                {
                    throw new RuntimeException( "No class description in properties collection!" );
                }
        }

        PropertyDescriptions propDescs = classDesc.getPropertyDescriptions( false );
        ListIterator it = propDescs.listIterator();
        PropInfo info = null;

        while( it.hasNext() )
        {
            propDesc = (PropertyDescription) it.next();

            vpropDesc = VerbosePropertyDescriptionFactory.createVerbosePropertyDescription( propDesc );

            // The filters run in this order: fixed name filter, only-specified filter,
            // system-generated split, hidden, then the unsupported data types 7 and 1.
            if( isPropFilteredOut( vpropDesc ) )
            {
                continue;
            }

            if( ( ( mode & MODE_ONLYSPECIFIED ) != 0 ) && !isPropSpecified( vpropDesc ) )
            {
                continue;
            }

            // If we are skipping system generated props, skip the
            // current prop, if it is system generated.
            if( skipSystemGenerated & vpropDesc.getIsSystemGenerated() )
            {
                continue;
            }

            // If we are only loading system generated props, skip the
            // current prop, if it is NOT system generated.
            if( ( !skipSystemGenerated) & ( !vpropDesc.getIsSystemGenerated() ) )
            {
                continue;
            }

            // Skip hidden props.
            if( vpropDesc.getIsHidden() )
            {
                continue;
            }

            if( vpropDesc.getDataType() == Property.TYPE_OBJECT )
            {
                // Grid does not support this data type.
                continue;
            }

            if( vpropDesc.getDataType() == Property.TYPE_BINARY )
            {
                // Grid does not support this data type.
                continue;
            }

            val = null;
            // When a properties collection is given, only a matching entry supplies a value. If
            // the name repeats, the last match wins. A property with no matching entry stays null,
            // and the default is not applied.
            if( ( props != null ) && ( props.size() != 0 ) )
            {
                ListIterator propIt = props.listIterator();
                while( propIt.hasNext() )
                {
                    Property p = (Property)propIt.next();
                    if( p.getName().compareToIgnoreCase( vpropDesc.getName() ) == 0 )
                    {
                        val = p.getValue();
                        val = adjustInitialPropValue( vpropDesc, val );
                    }
                }
            }
            else if( ( mode & MODE_DEFAULTOVERRIDESNULL ) != 0 )
            {
                val = adjustInitialPropValue( vpropDesc, null );
            }

            info = new PropInfo( vpropDesc, val );
            data.add( info );
        }

        // The list is replaced as a whole, and the layout is rebuilt from scratch.
        propsData = data;
        initLayout();
    }

    /**
     * Loads the specified properties into the grid.
     * @param vals The properties that should be loaded in the grid.
     *             Each property specified also includes the initial value to be
     *             displayed in the grid.
     * @throws WcmException
     * @throws Exception
     */
    public void loadProperties( DescribedValue[] vals )
        throws
            WcmException,
            Exception
    {
        ArrayList data = new ArrayList();
        VerbosePropertyDescription vpropDesc = null;

        // Unlike the other overload, no name, hidden or system-generated filtering is done here.
        // Each value goes through adjustInitialPropValue, so under MODE_DEFAULTOVERRIDESNULL a
        // null value takes its default.
        for( int i = 0; i < vals.length; i++ )
        {
            vpropDesc =
               VerbosePropertyDescriptionFactory.createVerbosePropertyDescription( vals[i].propDesc );

            if( vpropDesc.getDataType() == Property.TYPE_BINARY )
            {
                // Grid does not support this data type.
                continue;
            }

            if( vpropDesc.getDataType() == Property.TYPE_OBJECT )
            {
                // Grid does not support this data type.
                continue;
            }

            PropInfo info = new PropInfo( vpropDesc, vals[i].value );
            info.propValue = adjustInitialPropValue( vpropDesc, info.propValue );  

            data.add( info );
        }

        propsData = data;

        initLayout();
    }

    /**
     * Checks to see that all grid property values are valid based on the constraints
     * for each property.
     * @return True if the property values in the grid are valid.
     */
    public boolean validateProperties()
    {
        // Stops at the first problem and shows a single error dialog. As a side effect, propValue
        // is refreshed from each control checked before that point.
        boolean isValid = true;
        if( propsData == null )
        {
            return isValid;
        }
        ListIterator it = propsData.listIterator();
        PropInfo info = null;

        while( it.hasNext() )
        {
            info = (PropInfo)it.next();

            // Non-editable properties are skipped entirely, including the required-value check.
            if( isPropEditable( info.vpropDesc ) == false )
            {
                continue;
            }

            if( info.wcmUiComponent != null )
            {
                WcmException ex = info.wcmUiComponent.validateValue();
                if( ex != null )
                {
                    String errMsg =
                        WcmString.localize(
                            "client.WcmPropertiesGridPanel.invalidPropVal",
                            "The value for property \"{0}\" is invalid.  The error is: {1}",
                             info.vpropDesc.getName(),
                             ex.getLocalizedMessage() );
                    WcmErrorUtil.showErrorMessage( this, errMsg, errorTitle );
                    isValid = false;
                    break;
                }
                info.propValue = info.wcmUiComponent.getValue();
                info.propValue = adjustFinalPropValue( info.vpropDesc, info.propValue );                
            }
           
            if( info.vpropDesc.getIsValueRequired() )
            {
                boolean missingVal = false;

                // A required value is missing when it is null or, for cardinality 2, when it is an
                // empty Values collection.
                if( info.propValue == null )
                {
                    missingVal = true;
                }
                else if( info.vpropDesc.getCardinality() == 2 )
                {
                    if( info.propValue instanceof Values )
                    {
                        Values vals = (Values)info.propValue;
                        if( vals.size() == 0 )
                        {
                            missingVal = true;
                        }
                    }
                    else
                    {
                        System.out.println( "Unexpected: multi-value not instanceof Values!" );
                        missingVal = true;
                    }
                }

                if( missingVal )
                {
                    String missingValMsg =
                        WcmString.localize(
                            "client.WcmPropertiesGridPanel.missingPropVal",
                            "A value is required for property \"{0}\"",
                            info.vpropDesc.getName() );
                    WcmErrorUtil.showErrorMessage( this, missingValMsg,
                                              errorTitle );
                    isValid = false;
                    break;
                }
            }
        }

        return isValid;
    }

    /**
     * Checks to see if there have been any modifications to the property
     *  values in the grid.
     * This returns true the first time it finds a property that
     *  has had its value modified.
     * @return True if any property value has been modified.
     */
    public boolean isPropertyValueModified()
    {
        boolean isModified = false;

        // Returns false when nothing has been loaded or when no editable control reports a change.
        if( propsData != null )
        {
            ListIterator it = propsData.listIterator();
            PropInfo info = null;

            while( it.hasNext() )
            {
                info = (PropInfo)it.next();

                if( isPropEditable( info.vpropDesc ) == false )
                {
                    continue;
                }

                if( info.wcmUiComponent != null )
                {
                    isModified = info.wcmUiComponent.isModified();
                    if( isModified == true )
                    {
                        // Once we have found one that has been modified,
                        //  there is no need to look further.
                        break;
                    }
                }
            }
        }

        return isModified;
    }

    /**
     * Retrieves the property collection object that contains the
     *  name-value pairs of properties and values as displayed in the grid.
     * @param option Flags specifying which properties in the grid should
     *        be included in the collection.
     * @return The property collection.
     * @throws WcmException
     */
    public Properties getProperties( int option )
        throws WcmException
    {
        // The deprecated option is folded into the panel mode rather than applied to this call
        // alone. It stays in effect for later calls until clear() resets the mode.
        if( ( option & GETPROPSOPT_EMPTYSTRINGASNULL ) != 0 )
        {
            mode |= MODE_EMPTYSTRINGASNULL;
        }
        
        Properties props = null;
        ListIterator it = null;
        PropInfo info = null;

        // Returns null, not an empty collection, when nothing has been loaded.
        if( propsData != null )
        {
            // First pass: validates and reads back every editable control before any Property is
            // built. A validation failure is thrown with no partial collection returned.
            it = propsData.listIterator();

            while( it.hasNext() )
            {
                info = (PropInfo)it.next();

                if( isPropEditable( info.vpropDesc ) == false )
                {
                    continue;
                }

                if( info.wcmUiComponent != null )
                {
                    WcmException ex = info.wcmUiComponent.validateValue();
                    if( ex != null )
                    {
                        throw ex;
                    }
                    info.propValue = info.wcmUiComponent.getValue();
                    if( info.propValue != null )
                    {
                        tempTrace( "WcmUIComponent.geValue() for " + info.vpropDesc.getName() +
                                   " returned: " + info.propValue.getClass().getName() + ": " + info.propValue );
                    }
                    else
                    {
                        tempTrace( "WcmUIComponent.getValue() for " + info.vpropDesc.getName() +
                                   " returned null" );
                    }


                    info.propValue = adjustFinalPropValue( info.vpropDesc, info.propValue );                    
                }
            }

            props = ObjectFactory.getProperties();
            it = propsData.listIterator();

            while( it.hasNext() )
            {
                info = (PropInfo)it.next();

                // Besides non-editable properties, read-only text controls on marking-set
                // properties count as not settable and are dropped.
                if( ( option & GETPROPSOPT_ONLYSETTABLE ) != 0 )
                {
                    // We only want settable props.

                    if( isPropEditable( info.vpropDesc ) == false )
                    {
                        continue;
                    }

                    if( ( info.editComponent instanceof JTextComponent ) &&
                           info.vpropDesc.getHasMarkingSet() )
                    {
                        JTextComponent jtc = (JTextComponent)info.editComponent;
                        if( ( jtc != null ) && ( jtc.isEditable() == false ) )
                        {
                            continue;
                        }
                    }
                }

                // With GETPROPSOPT_INCLUDENULLVALUES, a null-valued property is still added, but
                // setValue is never called on it.
                if( ( option & GETPROPSOPT_INCLUDENULLVALUES ) == 0 )
                {
                    // We want to skip null values...

                    if( info.propValue == null )
                    {
                        continue;
                    }
                }

                Property prop = ObjectFactory.getProperty( info.vpropDesc.getName() );

                // A value of a type not listed below is still added to the collection, but without
                // any value set.
                if( info.propValue != null )
                {
                    if( info.propValue instanceof Integer )
                    {
                        tempTrace( "Calling setValue with an integer");
                        prop.setValue( (Integer)info.propValue );
                    }
                    else if( info.propValue instanceof String )
                    {
                        tempTrace( "Calling setValue with a string");
                        prop.setValue( (String)info.propValue );
                    }
                    else if( info.propValue instanceof Double )
                    {
                        tempTrace( "Calling setValue with a double");
                        prop.setValue( (Double)info.propValue );
                    }
                    else if( info.propValue instanceof Values )
                    {
                        tempTrace( "Calling setValue with a Values");
                        prop.setValue( (Values)info.propValue );
                    }
                    else if( info.propValue instanceof BaseObject )
                    {
                        tempTrace( "Calling setValue with a WcmObject");
                        prop.setValue( ( (BaseObject)info.propValue ) ) ;
                    }
                    else if( info.propValue instanceof Date )
                    {
                        tempTrace( "Calling setValue with a Date");
                        prop.setValue( (Date)info.propValue );
                    }
                    else if( info.propValue instanceof Boolean )
                    {
                        tempTrace( "Calling setValue with a Boolean");
                        prop.setValue( (Boolean)info.propValue );
                    }
                    else
                    {
                        System.out.println( "Unexpected: value isn't a recognized type to set on Property" );
                    }
                }

                props.add( prop );
            }
        }

        return props;
    }

    /**
     * Clears the grid of any properties that have been loaded into it.
     */
    public void clear()
    {
        gridLabel = WcmString.localize(
                        "client.WcmPropertiesGridPanel.defaultGridLabel",
                        "Properties:" );
        // The default mode for every fresh load is create mode with defaults overriding nulls.
        // setMode and setNameProperty work only after clear() and before the next load.
        mode = MODE_CREATE | MODE_DEFAULTOVERRIDESNULL;
        propsData = null;
        ctrlf = null;
        nameProperty = null;
        isFolderObj = false;

        // Rebuilds the empty layout, which also creates propsLabel, the label used for font
        // measurements.
        initLayout();
    }

    /**
     * Clears the "modified" state flag for all of the properties loaded in the grid.
     */
    public void clearModified()
    {
       if(( propsData != null && propsData.size()>0 ) )
       {
       		try
       		{
       			// The modified state is reset by writing each control's current value back to it.
       			// An exception stops the loop, leaving the remaining controls untouched.
       			for( int i = 0; i < propsData.size(); i++ )
       		    {
       		        PropInfo info = (PropInfo)propsData.get( i );
       		        if(( info.wcmUiComponent != null ) && ( info != null ) )
       		        {
       		        	info.wcmUiComponent.setValue( info.wcmUiComponent.getValue() );
       		        }              
       		    }
       		}
       		catch(WcmException ex)
       		{
       			
       			System.out.println( "Error trying to set value in control factory component! " + ex.getMessage() );
                ex.printStackTrace();
                
       		}

          }
    }


    /**
     * Determines if data has been loaded into the grid.
     * @return True if data has been loaded into the grid.
     */
    public boolean isLoaded()
    {
        return ( propsData != null );
    }

    /**
     * Sets whether this Component is enabled or not.
     *  The setting is also passed on to all of the edit components
     *  held in the grid.
     *
     * @param enabled true to enable this Component, false to disable it.
     * @see java.awt.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // When enabling, the panel is enabled before its child controls. When disabling, it is
        // disabled only after them.
        if( enabled )
        {
            super.setEnabled( true );
        }

        if( propsData != null )
        {
            Iterator it = propsData.iterator();
            PropInfo info = null;

            while( it.hasNext() )
            {
                info = (PropInfo)it.next();
                if( info.editComponent != null )
                {
                    info.editComponent.setEnabled( enabled );
                }
            }
        }

        if( ! enabled )
        {
            super.setEnabled( false );
        }
    }

    /////////////////////////////////////////////////////////////
    ////HELPER and METHODS
    /////////////////////////////////////////////////////////////

    // A property value and the components that display it in the UI.
    protected static class PropInfo
    {
        public VerbosePropertyDescription vpropDesc;
        public boolean isMultiLine;
        public Object propValue;
        public WcmUIComponent wcmUiComponent;
        public JComponent editComponent;

        public PropInfo(
            VerbosePropertyDescription vpropDesc,
            Object propValue )
        {
            this.vpropDesc = vpropDesc;
            this.propValue = propValue;
        }
    }


    protected Object adjustInitialPropValue(
            VerbosePropertyDescription vpropDesc,
            Object propValue )
    {
        if( propValue instanceof String )
        {
            String s = (String)propValue;
            
            if( s.length() == 0 )
            {
                propValue = null;
            }
        }
        
        List mvals = null;

        if( propValue instanceof List )
        {
            mvals = (List)propValue;
        }                    

        // Under MODE_DEFAULTOVERRIDESNULL, a null or empty-list value takes the property's
        // default. An empty-string default counts as no default. Example: a loaded "" with default
        // "Draft" becomes "Draft".
        if( ( ( mode & MODE_DEFAULTOVERRIDESNULL ) !=0 ) &&
                ( ( propValue == null ) ||
                    ( ( mvals != null ) && ( mvals.size() == 0 ) ) ) )
        {
            // In this mode default values take precedence over null values.

            Object defVal = vpropDesc.getDefaultValue();

            if( defVal instanceof String )
            {
                String s = (String)defVal;
                if( s.length() == 0 )
                {
                    defVal=null;
                }
            }

            if( defVal != null )
            {
                if( propValue == null )
                {
                    propValue = defVal;               
                }
                else
                {
                    // For an empty list, the default is wrapped in a Value and appended to the
                    // caller's own list object, which is changed in place.
                    Value val = ObjectFactory.getValue();
                    PropertyUtil.setValueObjectValue( val, defVal );
                    mvals.add( val );
                }
            }
        }

        // Convert single-valued props to the type expected by the UI controls.
        try
        {
            // Only single-valued properties are converted. Cardinality 2 values are passed through
            // untouched. A conversion failure yields null rather than an exception.
            if( ( propValue != null ) && ( vpropDesc.getCardinality() != 2 ) )
            {
                switch( vpropDesc.getDataType() )
                {
                    case Property.TYPE_BOOLEAN:
                        propValue = PropertyUtil.getBoolean( propValue );
                        break;
    
                    case Property.TYPE_DATE:
                        propValue = PropertyUtil.getDate( propValue );
                        break;
    
                    case Property.TYPE_DOUBLE:
                        propValue = PropertyUtil.getDouble( propValue );
                        break;
    
                    case Property.TYPE_GUID:
                        {
                            String guidStr = PropertyUtil.getString( propValue );
    
                            if( ( guidStr != null ) && ( guidStr.length() == 0 ) )
                            {
                                // Empty strings are null.
                                guidStr = null;
                            }
    
                            propValue = guidStr;
                        }
    
                        break;
    
                    case Property.TYPE_INTEGER:
                        propValue = PropertyUtil.getInteger( propValue );
                        break;
    
                    case Property.TYPE_STRING:
                        propValue = PropertyUtil.getString( propValue );
    
                        break;
    
                    default:
                        break;
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println( "Error calling PropertyUtil conversion!" );
            ex.printStackTrace();
            propValue = null;
        }

        return propValue;
    }


    protected Object adjustFinalPropValue(
            VerbosePropertyDescription vpropDesc,
            Object propValue )
    {
        // On the way out, an empty string becomes null only under MODE_EMPTYSTRINGASNULL and only
        // for data type 8. Otherwise the empty string is kept.
        if( ( propValue != null ) &&
                ( propValue instanceof String ) &&
                ( ( mode & MODE_EMPTYSTRINGASNULL ) !=0 ) &&
                ( vpropDesc.getDataType() == Property.TYPE_STRING ) &&
                ( propValue.toString().equalsIgnoreCase( "" ) ) )
        {
            propValue = null;
        }
        
        try
        {
            // Conversion here mirrors adjustInitialPropValue, so any change to the per-type
            // handling should be made in both places. A failure again yields null.
            if( ( propValue != null ) && ( vpropDesc.getCardinality() != 2 ) )
            {
                switch( vpropDesc.getDataType() )
                {
                    case Property.TYPE_BOOLEAN:
                        propValue = PropertyUtil.getBoolean( propValue );
                        break;
    
                    case Property.TYPE_DATE:
                        propValue = PropertyUtil.getDate( propValue );
                        break;
    
                    case Property.TYPE_DOUBLE:
                        propValue = PropertyUtil.getDouble( propValue );
                        break;
    
                    case Property.TYPE_GUID:
                        {
                            String guidStr = PropertyUtil.getString( propValue );
    
                            if( ( guidStr != null ) && ( guidStr.length() == 0 ) )
                            {
                                // Empty strings are null.
                                guidStr = null;
                            }
    
                            propValue = guidStr;
                        }
    
                        break;
    
                    case Property.TYPE_INTEGER:
                        propValue = PropertyUtil.getInteger( propValue );
                        break;
    
                    case Property.TYPE_STRING:
                        
                        propValue = PropertyUtil.getString( propValue );

                        break;
    
                    default:
                        break;
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println( "Error calling PropertyUtil conversion!" );
            ex.printStackTrace();
            propValue = null;
        }

        return propValue;

    }

    // Uses this panel as the parent frame if none is given.
    protected void init(
            Container parent )
    {
        if( parent == null )
        {
            // Controls created by the factory use this as their parent, so the panel itself stands
            // in when no frame is given.
            parentFrame = this;
        }
        else
        {
            parentFrame = parent;
        }

        // Both icons are required. Construction fails at once if either image cannot be loaded.
        requiredIcon = WcmImageLoader.createImageIcon( "state/Required16.gif" );
        if( requiredIcon == null )
        {
            throw new RuntimeException( "Required16.gif not found!" );
        }
        blankIcon = WcmImageLoader.createImageIcon( "state/None16.gif" );
        if( blankIcon == null )
        {
            throw new RuntimeException( "None16.gif not found!" );
        }

        // Sets the default mode and label, then builds the initial empty layout. This must run
        // before any load, since sizing reads propsLabel.
        clear();
    }

    protected void initLayout()
    {
        // Start totally over.

        removeAll();

        setLayout(new GridLayout(1, 1, 5, 5)); ////very simple layout

        // Every layout call creates new panels, label and scroll pane. Edit controls are created
        // only for PropInfo entries that do not have one yet.
        propsPanel = new JPanel();
        propsPanel.setLayout( new GridBagLayout() );
        propsPanel.setBorder( new BevelBorder( BevelBorder.LOWERED ) );

        propsLabel = new JLabel( gridLabel );
        propsPanel.add(
            propsLabel,
            new GridBagConstraints(
                0, 0, //position
                1, 1, //size
                1.0, 0.0, //weight
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(8, 8, 0, 12), 0, 0));

        gridPanel = new JPanel();
        gridPanel.setLayout( new GridBagLayout() );

        ImageIcon imgicon = null;

        if( ( propsData != null ) && ( propsData.size() > 0 ) )
        {
            for (int i = 0; i < propsData.size(); i++)
            {
                PropInfo info = (PropInfo)propsData.get(i);

                if( info.vpropDesc.getIsValueRequired() )
                {
                    imgicon = requiredIcon;
                }
                else
                {
                    imgicon = blankIcon;
                }

                JLabel label = new JLabel( info.vpropDesc.getLabel(), imgicon, JLabel.LEFT );
                        
                // Row i holds the label in column 0 and its control in column 1. Only the control
                // column takes extra width.
                gridPanel.add(
                        label,
                        new GridBagConstraints(
                                0, i, //position
                                1, 1, //size
                                0.0, 0.0, //weight
                                GridBagConstraints.FIRST_LINE_START,
                                GridBagConstraints.NONE,
                                new Insets(4, 8, 4, 4), 0, 0));

                if( info.editComponent == null )
                {
                    loadCellComponent( info );
                }

                // For single- and multi-value ctrls, listen for focus on
                //  their "more" button rather than on the wrapping control.
                if( info.editComponent instanceof WcmSVCtrl )
                {
                    WcmSVCtrl svCtrl = (WcmSVCtrl)info.editComponent;
                    JButton jbut = svCtrl.getMoreButton();
                    if( jbut != null )
                    {
                        jbut.addFocusListener( this );
                    }
                }
                else if( info.editComponent instanceof WcmMVCtrl )
                {
                    WcmMVCtrl mvCtrl = (WcmMVCtrl)info.editComponent;
                    JButton jbut = mvCtrl.getMoreButton();
                    if( jbut != null )
                    {
                        jbut.addFocusListener( this );
                    }
                }
                else
                {
                    info.editComponent.addFocusListener( this );
                }

                gridPanel.add(
                    info.editComponent,
                    new GridBagConstraints(
                            1, i, //position
                            1, 1, //size
                            1.0, 0.0, //weight
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(4, 4, 4, 12), 0, 0));

                // Associate the label with its edit control.
                label.setLabelFor( info.editComponent );
            }

            // Add a filler label.
            gridPanel.add(
                new JLabel( blankIcon ),
                new GridBagConstraints(
                    0, propsData.size(), //position
                    2, 1, //size
                    1.0, 1.0, //weight
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(4, 8, 8, 12), 0, 0));
        }
        else
        {
            // With no properties, a single blank label keeps the grid area from collapsing.
            JLabel label = new JLabel( "", blankIcon, JLabel.LEFT );
                    
            gridPanel.add(
                    label,
                    new GridBagConstraints(
                            0, 0, //position
                            1, 1, //size
                            0.0, 0.0, //weight
                            GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE,
                            new Insets(8, 8, 8, 12), 0, 0));
        }

        gridScrollPane =
            new JScrollPane( gridPanel,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        propsPanel.add(
                gridScrollPane,
                new GridBagConstraints(
                        0, 1, //position
                        1, 1, //size
                        1.0, 1.0, //weight
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        add(propsPanel);

        // Newly built components pick up the current look and feel and the panel's component
        // orientation.
        SwingUtilities.updateComponentTreeUI(this);
        applyComponentOrientation( getComponentOrientation() );
    }

    protected int getDefaultWidth()
    {
        // Computed once from the label font and cached. Example: with 'm' 9 pixels wide, 25 × 9 =
        // 225 pixels.
        if( defaultWidth == 0 )
        {
            // Take the label font, measure the width of the character "m".

            FontMetrics m =
                propsLabel.getFontMetrics( propsLabel.getFont() );

            defaultWidth = NUMCOLUMNS * m.charWidth( 'm' );
        }

        return defaultWidth;
    }

    protected int getMultiLineHeight()
    {
        // Computed once and cached. Example: a 16-pixel line height gives 4 × 16 = 64 pixels.
        if( multiLineHeight == 0 )
        {
            FontMetrics m =
                propsLabel.getFontMetrics( propsLabel.getFont() );

            multiLineHeight = MULTILINENUMLINES * m.getHeight();
        }

        return multiLineHeight;
    }

    protected void loadCtrlf()
        throws WcmException
    {
        WcmCtrlFactory tempCtrlf = new WcmCtrlFactory();

        int cfflags = 0;

        // Only one factory flag is passed, by precedence: MODE_NOMODIFY wins over MODE_CREATE,
        // which wins over MODE_CHECKIN. With none of the three set, no flag is passed.
        if( ( mode & MODE_NOMODIFY ) != 0 )
        {
            cfflags |= WcmCtrlFactoryConstants.MODE_NOMODIFY;
        }
        else if( ( mode & MODE_CREATE ) != 0 )
        {
            cfflags |= WcmCtrlFactoryConstants.MODE_CREATE;
        }
        else if( ( mode & MODE_CHECKIN ) != 0 )
        {
            cfflags |= WcmCtrlFactoryConstants.MODE_CHECKIN;
        }

        tempCtrlf.setMode( WcmCtrlFactoryConstants.COMPLEX_UI, cfflags );

        // The factory is built once and kept. Its mode is fixed from the panel mode in effect at
        // the first cell load; clear() resets it so the next load builds a new one.
        ctrlf = tempCtrlf;
    }


    protected void loadCellComponent(
            PropInfo info )
    {
        Container ourContainer = null;

        // If building the factory fails, ctrlf stays null, so every later cell tries again.
        // Meanwhile each cell falls back to an empty label.
        if( ctrlf == null )
        {
            try
            {
                loadCtrlf();
            }
            catch( Exception ex )
            {
                System.out.println( "Error trying to load control factory!" );
                ex.printStackTrace();
            }
        }

        WcmUIComponent tempWcmUiComp = null;
        JComponent tempComp = null;

        if( ctrlf != null )
        {
            try
            {
                // The single-line text control is used only when the symbolic name matches
                // nameProperty (ignoring case) and the data type is 8. Any other name match gets a
                // standard control.
                if( ( nameProperty != null ) &&
                    ( info.vpropDesc.getDataType() == Property.TYPE_STRING ) &&
                    ( info.vpropDesc.getSymbolicName().compareToIgnoreCase( nameProperty ) == 0 ) )
                {
                    // The name property gets a single-line text component.

                    tempWcmUiComp = ctrlf.getSingleLineTextComponent( parentFrame, info.vpropDesc.getPropertyDescription(), isFolderObj );
                }
                else
                {
                    // It is a normal prop, get a standard UI control,
                    //  but if it is a marking set prop in
                    //  MODE_MARKING_NO_FILTER, turn off the marking filter.

                    if( info.vpropDesc.getHasMarkingSet() &&
                            ( ( mode & MODE_MARKING_NO_FILTER ) != 0 ) )
                    {
                        // This changes the shared factory, so the marking filter also stays off
                        // for every cell loaded after this one.
                        ctrlf.setMarkingFilterMode( false );
                    }

                    // For marking-set properties with a value, the value goes to the factory as
                    // well as to setValue below, so the control can be built with that value.
                    if( info.vpropDesc.getHasMarkingSet() && ( info.propValue != null ) )
                    {
                        tempWcmUiComp = ctrlf.getUIComponent( parentFrame, info.vpropDesc.getPropertyDescription(), info.propValue );
                    }
                    else
                    {
                        tempWcmUiComp = ctrlf.getUIComponent( parentFrame, info.vpropDesc.getPropertyDescription() );
                    }
                }

                tempComp = (JComponent)tempWcmUiComp;

                if( info.propValue != null )
                {
                    tempWcmUiComp.setValue( info.propValue );
                }
            }
            catch( WcmException ex )
            {
                System.out.println( "Error trying to get/initialize ctrl fact UI component! " + ex.getMessage() );
                ex.printStackTrace();
                tempComp = null;
                tempWcmUiComp = null;
            }
        }

        // A fallback label leaves wcmUiComponent null. Validation and getProperties then skip the
        // read-back for this row, so propValue keeps its loaded value.
        if( tempComp == null )
        {
            System.out.println( "Input not supported for property: " + info.vpropDesc.getSymbolicName() );
            tempComp = new JLabel( "" );
        }

        // Every control is forced to the default width. Multi-line controls also get a fixed
        // height of MULTILINENUMLINES text lines.
        if( ( tempWcmUiComp != null ) && tempWcmUiComp.isMultiLine() )
        {
            Dimension dim = new Dimension( getDefaultWidth(), getMultiLineHeight() );

            tempComp.setPreferredSize( dim );
        }
        else
        {
            // getPreferredSize() is taken first so that single-line controls keep their natural
            // height and only the width changes.
            Dimension dim = tempComp.getPreferredSize();
            dim.width = getDefaultWidth();
            tempComp.setPreferredSize( dim );
        }

        info.editComponent = tempComp;
        info.wcmUiComponent = tempWcmUiComp;
    }

    private boolean isPropEditable( VerbosePropertyDescription vpropDesc )
    {
        boolean bEditable = false;
        
        // MODE_NOMODIFY overrides the settability code, so no property is editable in that mode.
        if( ( mode & MODE_NOMODIFY ) != 0 )
        {
            bEditable = false;
        }
        else
        {        
            int settability = vpropDesc.getSettability();
    
            switch( settability )
            {
                case 0:
                    bEditable = true;
                    break;
    
                // Code 1 is editable when creating or checking in. Code 2 is editable only when
                // creating. Code 3 is never editable. Codes not listed here are treated as
                // editable.
                case 1:
                    if( ( ( mode & MODE_CREATE ) != 0 ) ||
                        ( ( mode & MODE_CHECKIN ) != 0 ) )
                    {
                        bEditable = true;
                    }
                    break;
    
                case 2:
                    if( ( ( mode & MODE_CREATE ) != 0 ) )
                    {
                        bEditable = true;
                    }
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


    private boolean isPropSpecified( VerbosePropertyDescription vpropDesc )
    {
        for( int i = 0; i < specifiedNames.length; i++ )
        {
            // Matches on the symbolic name, ignoring case.
            if( vpropDesc.getSymbolicName().equalsIgnoreCase( specifiedNames[i] ) )
            {
                return true;
            }
        }

        return false;
    }

    private boolean isPropFilteredOut( VerbosePropertyDescription vpropDesc )
    {
        for( int i = 0; i < filteredOutNames.length; i++ )
        {
            // Matches on the symbolic name, ignoring case.
            if( vpropDesc.getSymbolicName().equalsIgnoreCase( filteredOutNames[i] ) )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void focusGained( FocusEvent e )
    {
        if( ( gridScrollPane != null ) && ( e.getSource() instanceof JComponent ) )
        {
            JComponent jcomp = (JComponent)e.getSource();

            // Scroll so that the focused component, or the single- or
            //  multi-value control holding it, is visible.
            Rectangle scrollTo;
            Container jParent = jcomp.getParent();

            if( jParent != null && ( jParent instanceof WcmMVCtrl || jParent instanceof WcmSVCtrl ) )
            {
                // this gets the bounds of the parent (container)
                scrollTo = jParent.getBounds();
            }
            else
            {
                // this gets the bounds of the component.
                scrollTo = jcomp.getBounds();
            }

            JViewport vport = gridScrollPane.getViewport();

            // Make the bounds relative to the current view position.
            scrollTo.y -= vport.getViewPosition().y;
            vport.scrollRectToVisible( scrollTo );
        }
    }

    @Override
    public void focusLost( FocusEvent e )
    {
        // Required by FocusListener. Only focus gain is acted on.
        return;
    }

    /**
     * Localized once, when the class is loaded.
     */
    private static final String errorTitle =
        WcmString.localize(
            "client.WcmPropertiesGridPanel.errorTitle",
            "Properties Error" );

    protected static final int NUMCOLUMNS = 25;
    protected static final int MULTILINENUMLINES = 4;

    private String gridLabel;
    /**
     * A bit set of the MODE_ flags. It is reset by clear(), and getProperties can add to it.
     */
    private int mode;
    private String nameProperty;
    private boolean isFolderObj;
    private Container parentFrame;

    private ArrayList propsData;
    private WcmCtrlFactory ctrlf;

    private ImageIcon requiredIcon;
    private ImageIcon blankIcon;
    private JLabel propsLabel;
    private JPanel propsPanel;
    private JScrollPane gridScrollPane;
    private JPanel gridPanel;

    private int defaultWidth = 0;
    private int multiLineHeight = 0;

    private boolean debugOutput = false;

    private void tempTrace( String msg )
    {
        if( debugOutput )
        {
            System.out.println( msg );
        }
    }


}
