package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionFloat64;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescriptionInteger32;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;

//*****************************************************************************
// Class: WcmNumericTextField
//*****************************************************************************

/**
 *  JTextField semantically oriented toward numeric input and output
 *  (data type 6 is handled as integer, data type 4 as double)
 */
class WcmNumericTextField extends JTextField implements WcmUIComponent, ActionListener 
{     
    // Members
       private EventListenerList listenerList = new EventListenerList();
       /**
        * Holds the text last set by setValue. isModified compares the current text against it.
        */
       private String curValue = new String("");	// Used in isModified to store text of this textfield

    // Property description edited by this field
    protected VerbosePropertyDescription data;
    
    /*
     *  Constructor
     */
    public WcmNumericTextField( VerbosePropertyDescription propertyDescr)
    { 
    	data = propertyDescr;
    	
        // Add ActionListener to the text field
        addActionListener( this);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent#getValue()
     */
    public Object getValue()
    {
    	// Other data types, and empty text, return the raw text.
    	Object objValue = getText();
    	
    	try
    	{
    		// Get content of this text field as a java object.
    		if( data.getDataType() == Property.TYPE_INTEGER && ((String)objValue).length() > 0)
    		   objValue = ((WcmNumericPlainDocument)getDocument()).getIntegerValue();
    		else if( data.getDataType() == Property.TYPE_DOUBLE && ((String)objValue).length() > 0)
     		   objValue = ((WcmNumericPlainDocument)getDocument()).getDoubleValue();
    	}
        catch( Exception ex ) 
        {
        	// On a parse failure the raw text String is returned instead of a number.
        	System.out.println( "WcmNumericTextField:getValue:Not a valid number: " + ex.getMessage());
        }        
        return objValue;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent#validateValue()
     */
    public WcmException validateValue()
    {
       	// The range is checked only after the text parses. A format error is returned as it is.
       	WcmException err = validateNumericFormat();
       	if( err == null)
       	{	// Let's check if the value is within range
       		Object value = getValue();
       		// Empty text skips the range check.
       		if( value != null && value.toString().length() != 0)
       		{
	       		if( data.getDataType() == Property.TYPE_INTEGER)
	       			err = WcmCtrlFactoryUtil.checkIntegerRange( data, value.toString());
	       		else if( data.getDataType() == Property.TYPE_DOUBLE)
	       			err = WcmCtrlFactoryUtil.checkDoubleRange( data, value.toString());
       		}
       	}
       	
       	return err;
     }

    /**
     * Set the property value
     * 
     * @param objValue The value of this property
     */
    public void setValue(Object objValue) throws WcmException
    {
    	// null leaves both the text and curValue unchanged.
    	if( objValue != null)
        { 
        	if( objValue instanceof Value)
        	{
        		Value value = (Value)objValue;
        		
	        	// Display the formatted output
	        	if( data.getDataType() == Property.TYPE_INTEGER)
	        	{
	        		DecimalFormat intFormat = (DecimalFormat)getFormat().clone();
	        		intFormat.setGroupingUsed( false);
	        		setText( intFormat.format( value.getValue()));
	        	}
	        	else
	        		setText( getFormat().format( value.getValue()));
        	}
        	else 
        	{
        		String strValue = null;
        		
        		// Convert object to String and set the received data into the text field
        		if( data.getDataType()== Property.TYPE_INTEGER && objValue instanceof Integer)
        		   strValue = ((Integer)objValue).toString();
        		else if( data.getDataType() == Property.TYPE_DOUBLE && objValue instanceof Double)
        		{
        		   DecimalFormat doubleFormat = (DecimalFormat)getFormat().clone();
        		   doubleFormat.setMaximumFractionDigits( 340);
        		   strValue = doubleFormat.format( objValue);
        		}
        		else
        		   strValue = objValue.toString();
        		   
        		// Store as a String object and string to be displayed
            	setText( strValue);
            }
        	
        	// Save current value of property
        	curValue = getText();
        }        
    }

	 
    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent#isMultiLine()
     */
    public boolean isMultiLine()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmUIComponent#isModified()
     */
    public boolean isModified()
    {
    	String value = getText() ;
    	return !value.equals( curValue);
    }
	 
    /*
     *  Method used mainly for debugging
     */
    @Override
    public String toString() 
    {
    	return WcmCtrlFactoryUtil.toString( this.getClass().getName(), data);
    }

    /**
     * Sets the DecimalFormat used to do the parsing/formatting to the new format.
     * 
     * @param format The DecimalFormat object to use
     */
    public void setFormat(DecimalFormat format) 
    {
        ((WcmNumericPlainDocument)getDocument()).setFormat(format);
    }

    /**
     * Gets DecimalFormat set on this WcmNumericTextField 
     * 
     * @return current DecimalFormat
     */
    public DecimalFormat getFormat() 
    {
    	return ((WcmNumericPlainDocument)getDocument()).getFormat();
    }

    public void formatChanged() 
    {
        // Passes the current format back in. Since it is non-null, it is stored as it is rather
        // than cloned.
        setFormat( getFormat());
    }

    @Override
    protected Document createDefaultModel()  
    {
        // JTextField calls this while it is being constructed, which makes the document a
        // WcmNumericPlainDocument. Every cast to that class here depends on it.
        return new WcmNumericPlainDocument();
    }


    /**
     * Add an ActionListener to the listener list
     * 
     * @param listener The ActionListener to add
     */
    public void addEditingStoppedListener(WcmCtrlfActionListener listener) 
    {
        listenerList.add( WcmCtrlfActionListener.class, listener);
    }

    
    /**
     * Remove an ActionListener from the listener list
     * 
     * @param listener The ActionListener to remove
     */
    public void removeEditingStoppedListener(WcmCtrlfActionListener listener)
    {
        listenerList.remove( WcmCtrlfActionListener.class, listener);
    }

    
    /**
     * Listen for accepted edits
     * 
     * @param evt
     */
    public void actionPerformed( ActionEvent evt)
    {
    	// Runs when the user presses Enter. Any failure ends in a beep, and listeners are not
    	// notified.
    	try
    	{
    		// Check text validity.
    		WcmException err = validateNumericFormat();
         
    		if( err == null)
    		{
    			// Get the value in the text field and take a hold of its content. Make it normal
    			Object value = getValue();
    			// Setting the parsed value back rewrites the text in its normal form and updates
    			// curValue before listeners are told.
    			setValue(value);

    			//Tell the listeners that the user has finished editing the cell.
    			WcmCtrlFactoryUtil.fireEditingStopped(listenerList, this, evt);
    		}
    		else
    		{
    			// Beep...       	   
    			Toolkit.getDefaultToolkit().beep();
    		}
        }
		catch( Exception ex )
		{
			// Beep when the entered value cannot be handled.
			Toolkit.getDefaultToolkit().beep();
		}
    }

    /**
     * Validate the numerical format of this text field.
     * @return A WcmException if the value entered is invalid.
     */
    public WcmException validateNumericFormat()
    {
    	// Empty text passes for type 6, because getIntegerValue returns null for it.
    	if( data.getDataType() == Property.TYPE_INTEGER)
    	{	// Is this an integer number?
    		try
            {
               ((WcmNumericPlainDocument)getDocument()).getIntegerValue();
            }
    		catch( Exception ex)
    		{
    			// Value entered is not an integer, return an error.
    			Integer minValue = ((VerbosePropertyDescriptionInteger32)data).getPropertyMinimumInteger32();
    			Integer maxValue = ((VerbosePropertyDescriptionInteger32)data).getPropertyMaximumInteger32();
    		    if( maxValue != null && minValue != null)
    		       return new WcmException( "client.WcmNumericTextField.ValidateIntegerValueRangeError", 
    				                        "Not a valid integer. The value must be an integer within the range of {0} to {1}.",
                                            minValue, maxValue);
           	   else
    		       return new WcmException( "client.WcmNumericTextField.ValidateIntegerValueError", "Not a valid integer.");
    		}
    	}
    	else if( data.getDataType() == Property.TYPE_DOUBLE)
    	{	// Is this an float?
    		try
            {
               ((WcmNumericPlainDocument)getDocument()).getDoubleValue();
            }
    		catch( Exception ex)
    		{
    			// Value entered is not a floating, return an error.
    			Double minValue = ((VerbosePropertyDescriptionFloat64)data).getPropertyMinimumFloat64();
    			Double maxValue = ((VerbosePropertyDescriptionFloat64)data).getPropertyMaximumFloat64();
    		    if( maxValue != null && minValue != null)
    		    	return new WcmException( "client.WcmNumericTextField.ValidateDoubleValueRangeError",  
    		    		                     "Not a valid number. The value must be a double within the range of {0} to {1}.",
    		    			                minValue, maxValue);
    		    else
    		       return new WcmException( "client.WcmNumericTextField.ValidateDoubleValueError", "Not a valid number.");
    		}
    	}  	
    	
    	// Data types other than 6 and 4 are never rejected here.
    	return null;
    }
}
