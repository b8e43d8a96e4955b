package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.StyleTemplate;

import java.util.Iterator;
import java.util.List;

/**
 * This is a class wrapper for the StyleTemplate interface which
 * formats the display output into something more readable.
 * 
 */
public class VerboseStyleTemplate
{

	/** StyleTemplate associated with this wrapper. */
	private StyleTemplate styleTempl;

	/** The name of the style template */
	private String name;

	/** The description of the style template */
	private String description;

	/** The input formats of the stye template */
	private List inputFormats;

	/** The output format of the style template */
	private String outputFormat;

	/**
	 * Constructor Initialize members.
	 *
	 * @param s The StyleTemplate object to wrap.
	 */
	public VerboseStyleTemplate(StyleTemplate s)
			throws BaseException
	{
		initialize(s);
	}

	/**
	 * Initialize the object with a StyleTemplate object.  This method is used by the
	 * constructor to populate the object.
	 *
	 * @param s StyleTemplate object to use for this object's contents.
	 */
	public void initialize(StyleTemplate s)
			throws BaseException
	{
		// All cached properties are reset before the new template's values are loaded.
		clear();
		styleTempl = s;
		loadProps();
	}

	/**
	 * Get the StyleTemplate name
	 *
	 * @return The name of the StyleTemplate
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the StyleTemplate Id
	 * 
	 * @return The style template id.
	 */
	public String getId()
	{
		// Read from the wrapped template on each call, not cached like the other properties.
		return styleTempl.getId();
	}
	
	/**
	 * Get the StyleTemplate object
	 *
	 * @return The wrapped object.
	 */
	public StyleTemplate getStyleTemplate()
	{
		return styleTempl;
	}

	/**
	 * Get the StyleTemplate description
	 *
	 * @return The StyleTemplate description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Get the List of StyleTemplate input formats.
	 *
	 * @return The List of StyleTemplate input formats.
	 */
	
	public List getInputFormats()
	{
		return inputFormats;
	}
	
	/**
	 * Get the StyleTemplate output format.
	 * 
	 * @return The output format of the StyleTemplate.
	 */
	public String getOutputFormat()
	{
		return outputFormat;
	}
	
	/**
	 * When refreshStyleTempl is true and the template is a ReadableMetadataObject, it is refreshed
	 * before the properties are reloaded. Otherwise the current values are reloaded as they are.
	 */
	public void refresh(boolean refreshStyleTempl)
			throws BaseException
	{
		clear();
		if (refreshStyleTempl) {
			try {
				((ReadableMetadataObject) styleTempl).refresh();
			}
			catch (ClassCastException c){
				// Not refreshable, just load the properties below.
			}
		}
		loadProps();
	}
	
	private void clear()
	{
		name = null;
		description = null;
		inputFormats = null;
		outputFormat = null;
	}

	/**
	 * Property names match ignoring case. A Description, InputFormats or OutputFormat value of the
	 * wrong type is skipped. A Title that is not a String throws ClassCastException.
	 */
	private void loadProps()
			throws BaseException
	{
		// Get the properties of the style template
		Properties propSet = styleTempl.getProperties(
				new String[] { "Title", "Description", "InputFormats", "OutputFormat" });

		// Loop through each property
		Iterator it = propSet.iterator();
		while (it.hasNext())
		{
			Property tempProp = (Property) it.next();

			if (tempProp.getName().compareToIgnoreCase("Title") == 0)
			{
				name = (String) tempProp.getValue();
			}
			else if (tempProp.getName().compareToIgnoreCase("Description") == 0)
			{
				if (tempProp.getValue() instanceof String)
				{
					description = (String) tempProp.getValue();
				}
			}
			else if (tempProp.getName().compareToIgnoreCase("InputFormats") == 0)
			{
				if (tempProp.getValue() instanceof List)
				{
					inputFormats = (List) tempProp.getValue();
				}
			}
			else if (tempProp.getName().compareToIgnoreCase("OutputFormat") == 0)
			{
				if (tempProp.getValue() instanceof String)
				{
					outputFormat = (String) tempProp.getValue();
				}
			}
		}
		// Title is required. Because clear ran first, a Title missing from this load fails here
		// even if an earlier load set it.
		if (name == null) {
			throw new RuntimeException("Name property not returned!");
		}

	}

}
