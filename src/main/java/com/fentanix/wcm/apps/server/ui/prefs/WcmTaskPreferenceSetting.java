package com.fentanix.wcm.apps.server.ui.prefs;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <P>Used to render preferences tables in the Content Manager Workplace
 * 
 * <P>This class is used to render preferences tables in the Content Manager 
 * Workplace.  To use this class, set the contents of the cells in the table by 
 * calling the corresponding set and add methods, then immediately call the 
 * render method.  After calling the render method, the cell contents are 
 * automatically cleared to prepare the preference setting module to render the
 * next row.
 */
public class WcmTaskPreferenceSetting extends WcmUiModule
{

	//#####################################
	// Constructor
	//#####################################

	/** Creates a new instance and sets the locale. */
	public WcmTaskPreferenceSetting(Locale locale)
	{
		// Text passed to the WcmString setters is resolved with this locale when the setter is
		// called, so a locale must be in place before any of them run.
		this.locale = locale;
	}
	
	//#####################################
	// Global vars
	//#####################################

	private String			sDescriptionColumn;
	private String			sDefaultColumn;
	private List			lstListBoxItems;
	private String			sSelectedListBoxItem;
	/**
	 * This is the only cell setting that clear() leaves alone, so it carries over from row to row
	 * until setRenderDefaultsColumn changes it.
	 */
	private boolean			bRenderDefaultsColumn	= true;
	private String			sInputFieldName;

	private String			sInput2FieldName;
	private List			lstListBox2Items;
	private String			sSelectedListBox2Item;
	private String			sTextBoxValue;

	//#####################################
	// WcmModule Overrides
	//#####################################
	public void initialize() throws Exception
	{
		super.initialize();
		locale = super.locale;
	}
	
	/**
	 * Resets every per-row value. render() calls this after each row so one instance can be reused
	 * for the next row, and any cell not set again renders blank.
	 */
	public void clear()
	{
		sDescriptionColumn = null;
		sDefaultColumn = null;
		lstListBoxItems = null;
		sSelectedListBoxItem = null;
		sInputFieldName = null;
		sInput2FieldName = null;
		lstListBox2Items = null;
		sSelectedListBox2Item = null;
		sTextBoxValue = null;
	}

	//#####################################
	// Public methods
	//#####################################
	
	/**
	 * Sets the render defaults. 
	 * <p>For instance, if you set the defaults column on the first few rows, then 
	 * the defaults column will remail showing until you explicitly set it, or call 
	 * this method. </p>
	 * @param on Whether to render the defaults column.
	 */
	public void setRenderDefaultsColumn(boolean on)
	{
		this.bRenderDefaultsColumn = on;
	}

	/**
	 * Set the text of the text box (for a row with an editable text box).
	 * @param sValue The text to be enetered.
	 */
	public void setTextBoxValue(String sValue)
	{
		sTextBoxValue = sValue;
	}

	/**
	 * Set the text of the description column (the first two columns).
	 * @param wsText A <code>WcmString</code> containing the text to be a left 
	 * 			column heading.
	 */
	public void setDescriptionColumnText(WcmString wsText)
	{
		// The text is fixed with the current locale at call time; a later locale change does not
		// alter text already stored.
		this.sDescriptionColumn = wsText.toString(locale);
	}
	/**
	 * Set the text of the description column (the first two columns).
	 * @param sText A <code>String</code> containing the text to be a left column
	 * 			heading.
	 */
	public void setDescriptionColumnText(String sText)
	{
		this.sDescriptionColumn = sText;
	}

	/**
	 * Set the text of the default column (the rightmost column).
	 * @param sText A string containing the text to be displayed (or not) in the 
	 *			right column.
	 */
	public void setDefaultColumnText(String sText)
	{
		this.sDefaultColumn = sText;
	}
	/**
	 * Set the text of the default column (the rightmost column).
	 * @param wsText A <code>WcmString</code> containing the text to be displayed 
	 * 			(or not) in the right column.
	 */
	public void setDefaultColumnText(WcmString wsText)
	{
		this.sDefaultColumn = wsText.toString(locale);
	}

	/**
	 * Add an item to the list box.
	 * @param wsDisplayText A <code>WcmString</code> containing the text to be shown 
	 * 			in the list.
	 * @param sValue The value of the item.
	 * @see #setSelectedListBoxItem(String)
	 */
	public void addListBoxItem(WcmString wsDisplayText, String sValue)
	{
		addListBoxItem(wsDisplayText.toString(locale), sValue);
	}
	
	/**
	 * Set a name for the form input of the first list box.
	 * @param sName The name of the input field.
	 * @see	#setInput2FieldName(String)
	 */
	public void setInputFieldName(String sName)
	{
		this.sInputFieldName = sName;
	}
	
	/**
	 * Add an item to the list box.
	 * @param sDisplayText A <code>String</code> containing the text to be shown 
	 * 			in the list.
	 * @param sValue The value of the item.
	 * @see #setSelectedListBoxItem(String)
	 */
	public void addListBoxItem(String sDisplayText, String sValue)
	{
		// The list is created on first use. While it is null, render() writes no select element
		// for this column at all.
		if (lstListBoxItems == null)
			lstListBoxItems = new ArrayList();

		WcmListBoxItem oItem = new WcmListBoxItem();
		oItem.displayText = sDisplayText;
		oItem.value = sValue;
		lstListBoxItems.add(oItem);
	}

	/**
	 * Add an item to the list box.
	 * @param wsDisplayText The text to be shown in the list.
	 * @param value The value of the item.
	 * @see #setSelectedListBoxItem(String)
	 */
	public void addListBoxItem(WcmString wsDisplayText, int value)
	{
		addListBoxItem(wsDisplayText, Integer.toString(value));
	}

	/**
	 * Identify which item of the list box to display selected. 
	 * <P>Search the list for the specified item and display it selected to the user.
	 * @param value The value of the item to select.
	 */
	public void setSelectedListBoxItem(String value)
	{
		// render() compares this value with each item's value using exact, case-sensitive equals.
		// If no item matches, no option is marked selected and the browser shows the first one.
		sSelectedListBoxItem = value;
	}

	/**
	 * Identify which item of the list box to display selected.  
	 * <P>Search the list for the specified item and display it selected to the user.
	 * @param value The value of the item to select.
	 */
	public void setSelectedListBoxItem(int value)
	{
		// The number is compared as its decimal string, so it pairs with addListBoxItem(WcmString,
		// int); for example, 5 matches an item added with value 5.
		setSelectedListBoxItem(Integer.toString(value));
	}
	/**
	 * Identify which item of the list box to display selected.  
	 * <P>Search the list for the specified item and display it selected to the user.
	 * @param value The value of the item to select.
	 */
	public void setSelectedListBoxItem(boolean value)
	{
		// The flag is stored as "true" or "false", so it only matches items whose values are
		// exactly those lowercase strings.
		setSelectedListBoxItem(value ? "true" : "false");
	}

	/**
	 * Set a name for the form input (for an editable text box).  
	 * <P>Set both the List Box and the text box name.
	 * @param sName The name of the input field.
	 * @see #setInputFieldName(String)
	 */
	public void setInput2FieldName(String sName)
	{
		this.sInput2FieldName = sName;
	}
	
	/**
	 * Identify which item of the list box to display selected.  
	 * <P>Search the list for the specified item and display it selected to the user.
	 * @param value The value of the item to select.
	 */
	public void setSelectedListBox2Item(String value)
	{
		sSelectedListBox2Item = value;
	}

	/**
	 * Add an item to the list box.
	 * @param wsDisplayText The text to be shown in the list.
	 * @param sValue The value of the item.
	 * @see #setSelectedListBox2Item(String)
	 */
	public void addListBox2Item(WcmString wsDisplayText, String sValue)
	{
		addListBox2Item(wsDisplayText.toString(locale), sValue);
	}
	
	/**
	 * Add an item to the list box.
	 * @param sDisplayText The text to be shown in the list.
	 * @param sValue The value of the item.
	 * @see #setSelectedListBox2Item(String)
	 */
	public void addListBox2Item(String sDisplayText, String sValue)
	{
		if (lstListBox2Items == null)
			lstListBox2Items = new ArrayList();

		WcmListBoxItem oItem = new WcmListBoxItem();
		oItem.displayText = sDisplayText;
		oItem.value = sValue;
		lstListBox2Items.add(oItem);
	}
	
	/**
	 * Start a preference settings table.
	 * <P>Use the render methods to render a preferences table.
	 * @param w The writer to write to.
	 */
	public void renderStartTable(Writer w) throws Exception
	{
		// The first row of empty cells fixes the five column widths (30, 23, 10, 18 and 15
		// percent, 96 in total). Every later row writes five cells so that it lines up with these
		// columns.
		w.write("<div class='wcmPrefsBorder'>\n");
		w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
		w.write("<tr>\n");
		w.write("<td width='30%'/>");
		w.write("<td width='23%'/>");
		w.write("<td width='10%'/>");
		w.write("<td width='18%'/>");
		w.write("<td width='15%'/>");
		w.write("</tr>\n");
	}
	/**
	 * End a preference settings table.
	 * <P>Use the render methods to render a preferences table.
	 * @param w The writer to write to.
	 */
	public void renderEndTable(Writer w) throws Exception
	{
		w.write("</table>\n");
		w.write("</div>\n");
	}
	
	/**
	 * Renders an empty row. 
	 * <p>This method renders a vertical space row. Use this to make 
	 * the table look nicer when grouping logical settings.</p>
	 * @param w The writer to write to.
	 */
	public void renderSpacer(Writer w) throws Exception
	{
		w.write("<br>\n");
	}
	
	/**
	 * Renders the main header text.
	 * @param w The writer to write to.
	 */
	public void renderMainHeader(Writer w, WcmString wsText) throws Exception
	{
		w.write("<div class='wcmPrefsMainHeader'>");
		w.write(wsText.toString(locale));
		w.write("</div>");
	}
	
	/**
	 * Renders a row with cell text.
	 * @param w The writer to write to.
	 */
	public void renderSubHeader(Writer w, WcmString wsFirstTwoColumns, WcmString wsThirdColumn, WcmString wsFourthColumn, WcmString wsDefaultColumn) throws Exception
	{
		w.write("<tr>\n");
		w.write("<td class='wcmPrefsRow wcmPrefsHeader'>" + wsFirstTwoColumns.toString(locale) + "</td>\n");
		w.write("<td class='wcmPrefsRow wcmPrefsHeader'>" + wsThirdColumn.toString(locale) + "</td>\n");
		// This third cell stays empty so that it lines up with the spacer column that render()
		// writes between the two value columns.
		w.write("<td class='wcmPrefsRow wcmPrefsHeader'></td>\n"); // empty spacer
		w.write("<td class='wcmPrefsRow wcmPrefsHeader'>" + wsFourthColumn.toString(locale) + "</td>\n");
		w.write("<td class='wcmPrefsRow wcmPrefsHeader wcmPrefsDefaults'>" + wsDefaultColumn.toString(locale) + "</td>\n");
		w.write("</tr>\n");
	}
	
	/**
	 * Renders a row with a list box or a text box.
	 * 
	 * <p>Render a row with a list box or a text box, depending on the last state
	 * of your call to setInputFieldName and setInput2FieldName. To render a 
	 * list box, call setInputFieldName. To render a text box, call 
	 * setInput2FieldName.</p>
	 * <p>Note that if you call this method and neither InputFieldName 
	 * (or neither InputFieldName nor InputField2Name) has been set, nothing 
	 * will be rendered in the field adjacent to the description.</p>
	 * @see #setInputFieldName(String)
	 * @see #setInput2FieldName(String)
	 * @see #setTextBoxValue(String)
	 * @param w The <code>Writer</code> to render the text box to.
	 */
	public void render(Writer w) throws Exception
	{
		// Render a row
		w.write("<tr>\n");

		// Description column
		w.write("<td class='wcmPrefsRow  wcmPrefsDescription' scope='row' width='30%'>" + WcmEncodingUtil.encodeHTML(this.sDescriptionColumn) + "</td>\n");

		// Value column - select box
		w.write("<td class='wcmPrefsRow' width='23%' class='wcmFormText'>");
		// If no items have been added, this cell stays empty even when a field name has been set.
		if (lstListBoxItems != null)
		{
			w.write("<select size='1' style='width:200' class='wcmFormMenu' name='" + sInputFieldName + "'>\n");
			Iterator iter = lstListBoxItems.iterator();
			while (iter.hasNext())
			{
				WcmListBoxItem oItem = (WcmListBoxItem) iter.next();
				w.write("<option value='" + oItem.value +"' ");
				// Do they want to forcably select an pre-specified item
				if ((sSelectedListBoxItem != null) && (sSelectedListBoxItem.equals(oItem.value)))
					w.write("selected ");
				w.write(">" + WcmEncodingUtil.encodeHTML(oItem.displayText.toString()) + "</option>\n");
			}
			w.write("</select>\n");
		}
		w.write("</td>\n");

		// Value column - middle column (between setting value and combo box)
		w.write("<td class='wcmPrefsRow' width='10%' class='wcmFormText'>");
		w.write("</td>\n");

		// Value column 2 - combo or text (right setting value)
		w.write("<td class='wcmPrefsRow' width='20%' class='wcmFormText'>");
		// For the second column, list items take precedence over the text box. The text box
		// appears only when there are no list items and sInput2FieldName is set.
		if (lstListBox2Items != null)
		{
			w.write("<select size='1' class='wcmFormMenu' name='" + sInput2FieldName + "'>\n");
			Iterator iter = lstListBox2Items.iterator();
			while (iter.hasNext())
			{
				WcmListBoxItem oItem = (WcmListBoxItem) iter.next();
				w.write("<option value='" + oItem.value +"' ");
				// Do they want to forcably select an pre-specified item
				if ((sSelectedListBox2Item != null) && (sSelectedListBox2Item.equals(oItem.value)))
					w.write("selected ");
				w.write(">" + WcmEncodingUtil.encodeHTML(oItem.displayText.toString()) + "</option>\n");
			}
			w.write("</select>\n");
		}
		// else render a text box
		else if (sInput2FieldName != null)
		{
			// A missing value is shown as an empty text box rather than the text null.
			if (sTextBoxValue == null)
				sTextBoxValue = "";

			w.write("<input type='text' class='wcmFormText' size='25' name='" + sInput2FieldName + "' value=\"" +
					WcmEncodingUtil.encodeHTML(sTextBoxValue) + "\">\n");
		}
		else
		{
			// Need to fill up the column with white space
			w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		w.write("</td>\n");

		// Defaults column - right fixed column
		w.write("<td width='15%' class='wcmPrefsRow  wcmPrefsDefaults'>");

		// The defaults cell is always written so that each row keeps five cells. When the column
		// is hidden, or the text is null or empty, it holds a non-breaking space instead.
		if (bRenderDefaultsColumn)
		{
			if (sDefaultColumn != null && sDefaultColumn.length() != 0) {
				w.write(WcmEncodingUtil.encodeHTML(sDefaultColumn));
			}
			else
			{
				w.write("&nbsp;");
			}
		}
		else
		{
			w.write("&nbsp;");
		}
		w.write("</td>\n");
		// The row is complete at this point. The clear() below wipes the per-row values, so each
		// row must be fully set again before the next render().
		w.write("</tr>\n");

		// Clear the contents since the cells can easily be recalculated
		clear();
	}

	//#####################################
	// Inner Classes
	//#####################################

	/**
	 * Allows storing listbox data internally
	 */
	private static class WcmListBoxItem
	{
		/**
		 * The display text is HTML-encoded at render time. The value is written into the option's
		 * value attribute exactly as stored.
		 */
		private String displayText;
		private String value;
	}

}
