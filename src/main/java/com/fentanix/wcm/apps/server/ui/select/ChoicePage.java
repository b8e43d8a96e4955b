/*
 * Renders a titled list of choices as radio buttons or check boxes, laid out in one column or one
 * row, and remembers which choice the user picked. The selected choice lives both in a field and
 * in a module property under the module's name; setDefault, initialize and onSelectChoice keep the
 * two in step, and getSelectedItem reads only the property. Each input's onClick submits the form
 * with a SelectChoice event and a parameter carrying the item's label. onSelectChoice then finds
 * the item whose localized text matches that label, case-insensitively, and stores it. Choices are
 * matched by their localized text, not by position.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A control which renders a set of choices as radio buttons or check boxes.
 */
public class ChoicePage extends WcmUiModule
{
    //=================================
    // Constants
    //=================================
	public static final int ALIGN_VERTICAL = 1;
	public static final int ALIGN_HORIZONTAL = 2;
	public static final int TYPE_RADIO = 1;
	public static final int TYPE_CHECKBOX = 2;

	/**
	 * Names the event posted by every choice's onClick; it matches the suffix of onSelectChoice.
	 */
	private static final String EVENT_NAME = "SelectChoice";
	    
    //=================================
    // Member Variables
    //=================================
    private String title = "";
    /**
     * Choice labels in display order; null or empty renders only the title rows.
     */
    private WcmString[] items = null;
    private String formName = "choicevaleform";
    private String paramName = "choicevalue";
    private int align = ALIGN_VERTICAL;
    private int type = TYPE_RADIO;
    private int colPadding = 5;
    /**
     * Per-item flags by index; a null array, or an index past its end, leaves that choice enabled.
     */
    private boolean[] enabled = null;
    
    // persistent
    private WcmString selectedItem;
    
    
    //=================================
    // Public Methods
    //=================================
    
    public ChoicePage(String formName, String title, WcmString[] items) throws Exception
    {
        super();
        setName("ChoicePage");
        this.formName = formName;
        this.title = title;
        this.items = items;
    }

    public void setAlign(int align)
    {
        this.align = align;
    }
    public void setType(int type)
    {
        this.type = type;
    }
    public void setColPadding(int colPadding)
    {
        this.colPadding = colPadding;
    }
    public void setParamName(String paramName)
    {
        this.paramName = paramName;
    }
    public void setFormName(String formName)
    {
        this.formName = formName;
    }
    public void setEnabled(boolean[] enabled)
    {
        this.enabled = enabled;
    }
    public void setDefault(WcmString selectedItem) throws Exception {
		this.selectedItem = selectedItem;
		// Without a data store only the field is set; initialize writes the property later if none
		// is stored yet.
		if (getDataStore() != null) {
			setModuleProperty(getName(), selectedItem);
		}
    }

	public void initialize() throws Exception
	{
		// If a value is stored and no default was given, the stored value wins. If nothing is
		// stored but a default exists, the default is persisted. If both exist, the field keeps
		// the default and the stored value is left as is.
		WcmString value = (WcmString)getModuleProperty(getName());
		if ((value != null) && (selectedItem == null)){
			selectedItem = value;
		}else if ((value == null) && (selectedItem != null)){
			setModuleProperty(getName(), selectedItem);
		}		
	}

	public void render(Writer w) throws Exception
    {
        // write table
        w.write("<br />");
        w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>\n");
        w.write("<tr>\n");
        w.write("<td width='100%' valign='middle' class='wcmPathLabel'>\n");
        w.write(title);
        w.write("</td>\n");
        w.write("</tr>\n");
        w.write("<tr>\n");
        w.write("<td>\n");
        w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
        w.write("<tr>\n");
        w.write("<td class='wcmToolBarTop'><img alt='' src='images/web/common/Spacer.gif' width='1' height='1'></td>\n");
        w.write("</tr>\n");
        w.write("</table>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
        
        // An align value other than the two constants renders only the title and separator rows.
        if (align == ALIGN_VERTICAL)
        {
            writeChoicesVertical(w);
        }
        else if (align == ALIGN_HORIZONTAL)
        {
            writeChoicesHorizontal(w);
        }
        
        // End table
        w.write("</table>");
    }
    
    private void writeChoicesHorizontal(Writer w) throws Exception
    {
        if (items == null || items.length == 0)
            return;
        
        // Integer division spreads the width over the items, e.g. 3 items give 100/3-1 = 32% each.
        int colWidth = (100/items.length)-1;
        // The leftover goes to the leading padding cell, e.g. 100 - 32*3 = 4%, and it overwrites
        // any value from setColPadding, which a later vertical render then uses.
        colPadding = 100 - (colWidth*items.length);
        
        // write choice row
        w.write("<tr>\n");
        w.write("<td width='100%' valign='middle'>\n");
        w.write("<table border='0' cellspacing='0' cellpadding='0' width='100%'>\n");
        w.write("<tr>\n");
        
        // write padding first
        w.write("<td width='" + colPadding+ "%'><img alt='' height='1' width='32' src='images/web/common/Spacer.gif'></td>\n");
        
        for (int i = 0; i < items.length; i++)
        {
            w.write("<td width='" + colWidth + "%' class='wcmFormText'>\n");
            
            if (type == TYPE_RADIO)
            {
                w.write("<input type='radio' ");
            }
            else if (type == TYPE_CHECKBOX)
            {
                w.write("<input type='checkbox' ");
            }
            
            // write selection
            if (selectedItem != null && selectedItem.toString(locale).equalsIgnoreCase(items[i].toString(locale)))
            {
                w.write(" checked ");
            }
            if((enabled ==null) || (enabled.length<=i) || (enabled[i] == true)){
            	//do nothing
        	}else {
        		w.write(" disabled ");
        	}
        	
            // All inputs share the module name, so radio buttons form one group. The clicked
            // item's label is encoded into the paramName parameter that onSelectChoice decodes.
            w.write("name='" + getName() + "' onClick=\"" + getFormSubmitUrl(formName, getName(), EVENT_NAME, paramName + 
					 "=" + WcmEncodingUtil.encodeLabel(items[i].toString(locale))) + "\">");
            w.write(items[i].toString(locale));
            w.write("</input>");
            w.write("</td>\n");
        }
        w.write("</tr>\n");
        w.write("</table>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
    }

    private void writeChoicesVertical(Writer w) throws Exception
    {
        if (items == null || items.length == 0)
            return;
        
        // write choice row
        w.write("<tr>\n");
        w.write("<td width='100%' valign='middle'>\n");
        w.write("<table border='0' cellspacing='0' cellpadding='0' width='100%'>\n");
        
        for (int i = 0; i < items.length; i++)
        {
            w.write("<tr>\n");
            // write padding first
            w.write("<td width='" + colPadding+ "'><img alt='' height='1' width='32' src='images/web/common/Spacer.gif'></td>\n");
            
            w.write("<td width='100%' class='wcmFormText'>\n");
            if (type == TYPE_RADIO)
            {
                w.write("<input type='radio' ");
            }
            else if (type == TYPE_CHECKBOX)
            {
                w.write("<input type='checkbox' ");
            }
            
            // write selection
            if (selectedItem != null && selectedItem.toString(locale).equalsIgnoreCase(items[i].toString(locale)))
            {
                w.write(" checked ");
            }
            if((enabled ==null) || (enabled.length<=i) || (enabled[i] == true)){
            	//do nothing
        	}else {
        		w.write(" disabled ");
        	}
            w.write("name='" + getName() + "' onClick=\"" + getFormSubmitUrl(formName, getName(), EVENT_NAME, paramName + 
					 "=" + WcmEncodingUtil.encodeLabel(items[i].toString(locale))) + " \">");
            w.write("&nbsp;" + items[i].toString(locale));
            w.write("</input>");
            w.write("</td>\n");
            w.write("</tr>\n");
        }
        w.write("</table>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
    }

    
    /**
     * Called when user clicks on this item
     * @throws Exception
     */
    public void onSelectChoice(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A missing or empty parameter leaves the selection unchanged.
        String temp = WcmEncodingUtil.decodeLabel(request.getParameter(paramName));
        if (temp != null && temp.length() > 0 )
        {
            // The loop does not stop at the first match, so when several items match ignoring
            // case, the last one becomes the selection.
            for (int i = 0; i < items.length; i++)
            {
                if (items[i].toString(locale).equalsIgnoreCase(temp))
                {
                    selectedItem = items[i];
                    // persist
                    setModuleProperty(getName(), selectedItem);
                }
            }
        }

    }
    
    public WcmString getSelectedItem() throws Exception
    {
        // Reads the persisted property rather than the field, so the result is null until a
        // default or a click has been stored.
        return (WcmString)getModuleProperty(getName());
    }
}
