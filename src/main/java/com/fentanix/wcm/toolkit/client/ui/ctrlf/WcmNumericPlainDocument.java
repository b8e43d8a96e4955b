package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

//*****************************************************************************
// Class: WcmNumericPlainDocument
//*****************************************************************************

/**
 *  Document class for WcmNumericTextField.  Parses its text as a number.
 */
class WcmNumericPlainDocument extends PlainDocument
{
    protected DecimalFormat format;
    /**
     * A single position is shared by all parses and must be reset before each one.
     */
    protected ParsePosition parsePos = new ParsePosition(0);
    
    /**
     * Shared by every instance. setFormat gives each document its own clone, so changing one
     * document's format leaves the others alone.
     */
    protected static DecimalFormat defaultFormat = new DecimalFormat();


    //*****************************************************************************
    //  Public Methods
    //*****************************************************************************

    /**
     * Constructs a NumericDocument with default DecimalFormat.
     */
    public WcmNumericPlainDocument()  
    { 
    	setFormat(null);
    }

    /**
     * Constructs a NumericDocument with the specified DecimalFormat.
     */
    public WcmNumericPlainDocument(DecimalFormat format)  
    { 
    	setFormat(format);
    }

    /**
     * Sets DecimalFormat; a copy of the default format is used when null.
     *  @param format  a DecimalFormat object to use
     */
	public void setFormat(DecimalFormat format) 
	{
	    this.format = format != null ? format : (DecimalFormat)defaultFormat.clone();
	}

    /** Gets DecimalFormat.
    * @return     current DecimalFormat.
    */
    public DecimalFormat getFormat() 
    { 
    	return format;
    }

    
    /**
     * Gets numeric value as a Number object.
     *
     * @return text translated into a Number
     * @exception Exception if the value cannot be translated
     */
    public Object getValue() throws Exception 
    {
    	Number result = null;
    	
    	try
    	{
    		result = getNumberValue();
    	}
    	catch( Exception ex)
    	{
    		throw ex;
    	}
    	return result;
    }


    //*****************************************************************************
    //  Internal Methods
    //*****************************************************************************

    /**
     * Gets numeric value as a Number object.
     *
     * @return text translated into a Number
     * @exception Exception if the value cannot be translated
     */
    public Number getNumberValue() throws Exception 
    {
    	String fieldValue = null;
    	
    	try
    	{
    		// Get the value in the field.
    		fieldValue = getText( 0, getLength());
            // DecimalFormat.parse starts at the position's index. Without this reset, a second
            // call would resume where the previous parse stopped.
            parsePos.setIndex(0);
            Number result = format.parse( fieldValue, parsePos);
            // parse stops at the first character it cannot use. Requiring the stop index to equal
            // the length rejects trailing text: "12a" stops at 2 of 3. Empty text gives null,
            // because the index stays at 0, which equals the length.
            if (parsePos.getIndex() != getLength()) 
            	throw new WcmException( "client.WcmNumericPlainDocument.getNumberValue", "Not a valid number");
            return result;
    	}
		catch( BadLocationException ex )
		{ 
			throw new WcmException( "client.WcmNumericPlainDocument.getNumberValue", "Not a valid number");
		}
    }


    /**
     * Gets numeric value as a Integer object.
     *
     * @return text translated into a Integer
     * @exception Exception if the value cannot be translated
     */
    public Integer getIntegerValue() throws Exception 
    {
    	Integer intValue = null;
    	    	
        try 
        {
        	// Get the value in the field.
			String strValue = getText( 0, getLength());
			// Empty text returns null. The Integer constructor throws on text such as "1.5" or
			// text containing grouping separators.
			if( strValue.length() != 0)
			  intValue = new Integer(strValue);
        }
		catch( Exception ex )
		{ 
			throw ex;
		}
		return intValue;
    }


    /**
     * Gets numeric value as a Double object.
     *
     * @return text translated into a Double
     * @exception Exception if the value cannot be translated
     */
    public Double getDoubleValue() throws Exception
    {
    	Double doubleValue = null;
    	
       	try 
       	{
       		Number result = getNumberValue();
       		// result is null for empty text, so null is returned.
       		if( result != null)
       		   doubleValue = new Double( result.doubleValue());
       	}
		catch( Exception ex )
		{ 
			// Every failure, including a parse that stops early, is reported as this one
			// exception.
			throw new WcmException( "client.WcmNumericPlainDocument.getDoubleValue", "Not a valid double");
		}
		return doubleValue;
    }

    /**
     *  Inserts the string unchanged.
     *
     *  @param offset
     *  @param str
     *  @param attr
     *  @exception BadLocationException
     */
    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException  
    {
        super.insertString(offset, str, attr);
        return; 
    }
}
