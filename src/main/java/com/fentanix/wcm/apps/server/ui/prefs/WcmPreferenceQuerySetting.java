/*
 * Builds an HTML preferences table and writes it to a Writer one row at a time. A caller opens the
 * table with renderStartTable, may add header rows with renderMainHeader or renderSubHeader, and
 * closes it with renderEndTable. For each setting row, the caller first loads the row's fields
 * through the setters and the addListBoxItem methods, then calls render. render writes a five-cell
 * row and then calls clear, so the next row starts from empty fields. Localized strings are turned
 * into text with the instance's locale at the moment each setter or render method is called.
 */
package com.fentanix.wcm.apps.server.ui.prefs;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WcmPreferenceQuerySetting extends WcmUiModule
{
    private   String  sDescriptionColumn = null;
    private   String  sDefaultColumn = null;
    private   String  sAdditionalText = null;
    private   String  sAdditionalLinks = null;
    private   String  sUrl = null;
    private   String  sUrlTitle = null;
    private   String  sTextBoxValue = null;
    /**
     * Holds WcmListBoxItem entries in insertion order. Null means render writes no select box;
     * once the first item is added, a select box is written even if later code leaves it with only
     * that item.
     */
    private   List    lstListBoxItems = null;
    private   String  sSelectedListBoxItem = null;
    private   List    lstListBox2Items = null;
    private   String  sSelectedListBox2Item = null;
    private   String  sInputFieldName = null;
    private   String  sInput2FieldName = null;
    private   String  sInput2HardValue = null;
    private   String  sHardValue = null;
    private   String  sRadioValue = null;
    private   String  sRadioLabel = null;
    private   String  sRadioFieldName = null;

    /**
     * Unlike the other flags, clear does not reset this one, so a value set for one row carries
     * over to every later row until it is set again.
     */
    private   boolean bRenderDefaultsColumn = true;
    private   boolean bRenderRadio = false;
    private   boolean bRadioCheck = false;

    /**
     * Every WcmString-taking method converts with this locale. Setters convert at call time, so
     * text already stored is not affected by a later change here.
     */
    protected Locale locale = null;

    /**
     * Pairs the text shown for an option with the value submitted. render compares the value with
     * the selected string to decide which option gets the selected attribute.
     */
    private static class WcmListBoxItem
    {
        private String displayText;
        private String value;
    }

    public WcmPreferenceQuerySetting(Locale l)
    {
        locale = l;
    }

    /**
     * Replaces the locale given to the constructor with the base module's locale after the base
     * class has initialized. Any WcmString setter called before this method has already used the
     * constructor's locale.
     */
    public void initialize() throws Exception {
      super.initialize();
      locale = super.locale;
    }

    /**
     * Called at the end of render so each set of fields applies to a single row. It resets the
     * radio flags but leaves bRenderDefaultsColumn as it was.
     */
    public void clear()
    {
        sDescriptionColumn = null;
        sDefaultColumn = null;
        sAdditionalText = null;
        sAdditionalLinks = null;
        sHardValue = null;
        sInput2HardValue = null;
        sRadioValue = null;
        sRadioLabel = null;
        sTextBoxValue = null;
        lstListBoxItems = null;
        sSelectedListBoxItem = null;
        lstListBox2Items = null;
        sSelectedListBox2Item = null;
        sRadioFieldName = null;
        sInputFieldName = null;
        sInput2FieldName = null;
        sUrl = null;
        sUrlTitle = null;

        bRadioCheck = false;
        bRenderRadio = false;
    }

    public void setRenderDefaultsColumn(boolean bValue)
    {
        bRenderDefaultsColumn = bValue;
    }

    public void setRenderRadio(boolean bValue)
    {
        bRenderRadio = bValue;
    }

    public void setCheckRadio(boolean bValue)
    {
        bRadioCheck = bValue;
    }

    public void setDescriptionColumnText(WcmString s)
    {
        sDescriptionColumn = s.toString(locale);
    }

    public void setUrl(String s)
    {
        sUrl = s;
    }

    public void setUrlTitle(WcmString s)
    {
        sUrlTitle = s.toString(locale);
    }

    public void setDescriptionColumnText(String s)
    {
        sDescriptionColumn = s;
    }

    public void setDefaultColumnText(String s)
    {
        sDefaultColumn = s;
    }

    public void setDefaultColumnText(WcmString s)
    {
        sDefaultColumn = s.toString(locale);
    }        

    public void setAdditionalText(String s)
    {
        sAdditionalText = s;
    }

    public void setAdditionalLinks(String s)
    {
        sAdditionalLinks = s;
    }

    public void setTextBoxValue(String s)
    {
        sTextBoxValue = s;
    }

    public void setRadioValue(String s)
    {
        sRadioValue = s;
    }

    public void setRadioLabel(String s)
    {
        sRadioLabel = s;
    }

    public void setRadioFieldName(String s)
    {
        sRadioFieldName = s;
    }

    public void setHardValue(String s)
    {
        sHardValue = s;
    }

    public void setInput2HardValue(String s)
    {
        sInput2HardValue = s;
    }

    /**
     * Stores the decimal form, for example 30 becomes "30". Any non-null value, even an empty
     * string, makes render write a text input.
     */
    public void setTextBoxValue(int i)
    {
        sTextBoxValue = Integer.toString(i);
    }

    public void addListBoxItem(WcmString displayText, String val)
    {
        addListBoxItem(displayText.toString(locale), val);
    }

    /**
     * Creates the list on first use. Duplicates are kept, and options appear in the order of the
     * calls.
     */
    public void addListBoxItem(String displayText, String val)
    {
        if (lstListBoxItems == null) {
            lstListBoxItems = new ArrayList();
        }

        WcmListBoxItem newItem = new WcmListBoxItem();
        newItem.displayText = displayText;
        newItem.value = val;
        lstListBoxItems.add(newItem);
    }

    public void addListBox2Item(WcmString displayText, String val)
    {
        addListBox2Item(displayText.toString(locale), val);
    }

    public void addListBox2Item(String displayText, String val)
    {
        if (lstListBox2Items == null) {
            lstListBox2Items = new ArrayList();
        }

        WcmListBoxItem newItem = new WcmListBoxItem();
        newItem.displayText = displayText;
        newItem.value = val;
        lstListBox2Items.add(newItem);
    }

    /**
     * Converts the int to a string so it can match setSelectedListBoxItem(int). For example, value
     * 5 becomes "5", and setSelectedListBoxItem(5) then selects that option.
     */
    public void addListBoxItem(WcmString displayText, int val)
    {
        addListBoxItem(displayText, Integer.toString(val));
    }

    public void setSelectedListBoxItem(String s)
    {
        sSelectedListBoxItem = s;
    }

    public void setSelectedListBoxItem(int val)
    {
        setSelectedListBoxItem(Integer.toString(val));
    }

    /**
     * Maps the flag to "true" or "false", so it only selects an item whose value was added as
     * exactly one of those strings.
     */
    public void setSelectedListBoxItem(boolean bSelect)
    {
        setSelectedListBoxItem(bSelect ? "true" : "false");
    }

    public void setSelectedListBox2Item(String s)
    {
        sSelectedListBox2Item = s;
    }

    public void setSelectedListBox2Item(int val)
    {
        setSelectedListBox2Item(Integer.toString(val));
    }

    public void setSelectedListBox2Item(boolean bSelect)
    {
        setSelectedListBox2Item(bSelect ? "true" : "false");
    }

    /**
     * render uses this one name for both the first select box and the text box in the second cell.
     */
    public void setInputFieldName(String sName)
    {
        sInputFieldName = sName;
    }

    public void setInput2FieldName(String sName)
    {
        sInput2FieldName = sName;
    }

    /**
     * The first row holds only empty cells, which set the widths of the five columns: 30, 23, 10,
     * 18 and 15 percent, 96 in total. Every later row is laid out against those five columns.
     */
    public void renderStartTable(java.io.Writer out) throws Exception
    {
        // start private preferences table
        out.write("<div class='wcmPrefsBorder'>\n");
        out.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
        out.write("<tr>\n");
        out.write("<td width='30%'/>");
        out.write("<td width='23%'/>");
        out.write("<td width='10%'/>");
        out.write("<td width='18%'/>");
        out.write("<td width='15%'/>");
        out.write("</tr>\n");
    }

    /**
     * Closes the table and the wrapping div opened by renderStartTable, so the two calls must be
     * paired.
     */
    public void renderEndTable(java.io.Writer out) throws Exception
    {
        // end private preferences table
        out.write("</table>\n");
        out.write("</div>\n");

    }

    public void renderSpacer(java.io.Writer out) throws Exception
    {
        out.write("<br>\n");
    }

    public void renderMainHeader(java.io.Writer out, WcmString headerStr) throws Exception
    {
        // write out the table header
        out.write("<div class='wcmPrefsMainHeader'>");
        out.write(headerStr.toString(locale));
        out.write("</div>");
    }

    public void renderSubHeader(java.io.Writer out, WcmString headerStr) throws Exception
    {
        renderSubHeader(out, headerStr, null);
    }

    /**
     * The first label spans the first four columns. The second label fills the fifth column only
     * when it is not null; otherwise the row holds just the spanning cell.
     */
    public void renderSubHeader(java.io.Writer out, WcmString first,WcmString second) throws Exception
    {
        // write out the table header
        out.write("<tr>\n");
        out.write("<td class='wcmPrefsRow wcmPrefsHeader' colspan='4'>" + first.toString(locale) + "</td>\n");
        if (second != null)
            out.write("<td class='wcmPrefsRow wcmPrefsHeader wcmPrefsDefaults'>" + second.toString(locale) + "</td>\n");
        out.write("</tr>\n");
    }

    /**
     * Fills the three middle header cells from the values given. With pin set, they are val, def,
     * pin. With only val set, they are val, def and a blank. With neither, they are a blank, def
     * and a blank. descLabel, def and defLabe are always converted, so they must not be null, and
     * val must also be set whenever pin is.
     */
    public void renderSubHeader(java.io.Writer out, WcmString descLabel, WcmString val, WcmString pin, WcmString def,WcmString defLabe) throws Exception
    {
        out.write("<tr>\n");
        out.write("<td class='wcmPrefsRow wcmPrefsHeader' >"+descLabel.toString(locale)+"</td>\n");
        // write out the table header
        if(pin != null)  {
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+val.toString(locale)+"</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+def.toString(locale)+"</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+pin.toString(locale)+"</td>\n");
        } else if(val != null) {
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+val.toString(locale)+"</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+def.toString(locale)+"</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader' >&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
        }  else {
           out.write("<td class='wcmPrefsRow wcmPrefsHeader' >&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader'>"+def.toString(locale)+"</td>\n");
           out.write("<td class='wcmPrefsRow wcmPrefsHeader' >&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
        }         
        
        out.write("<td class='wcmPrefsRow wcmPrefsHeader wcmPrefsDefaults'>"+defLabe.toString(locale)+"</td>\n");
        out.write("</tr>\n");
    }

    /**
     * The first cell shows a link when sUrl is non-empty, with an empty title if none was set;
     * otherwise it shows the HTML-encoded description.
     */
    public void render(java.io.Writer out) throws Exception
    {
        out.write("<tr>\n");

        if( sUrl!= null && sUrl.length() > 0)
        {
          out.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='30%'>\n");
          out.write("<a class='wcmFormLink' href=\"" + sUrl + "\">"+ (sUrlTitle != null ? sUrlTitle : "") + "</a>");
          out.write("</td>\n");
        }
        else
          out.write("<td class='wcmPrefsRow  wcmPrefsDescription' scope='row' width='30%'>"+ WcmEncodingUtil.encodeHTML(sDescriptionColumn) +"</td>\n");

        // render current value
        out.write("<td class='wcmPrefsRow' width='23%' class='wcmFormText'>");

       // The second cell can hold several items in sequence: the hard value, the select box, the
       // text box, the additional text and the additional links, each written only when set.
       if(sHardValue != null && sHardValue.length() >0)
          out.write(WcmEncodingUtil.encodeHTML(sHardValue));

        if (lstListBoxItems != null)
        {
            out.write("<select size='1' style='width:200' class='wcmFormMenu' name='" + sInputFieldName + "'>\n");
            Iterator i = lstListBoxItems.iterator();
            while (i.hasNext())
            {
                WcmListBoxItem item = (WcmListBoxItem)i.next();

                out.write("<option value='" + item.value + "' ");
                // Matching is exact string equality. For example, a selected value of "5" marks
                // only options whose value is "5", and if nothing matches, no option is marked.
                if ((sSelectedListBoxItem != null) && sSelectedListBoxItem.equals(item.value))
                {
                    out.write("selected ");                    
                }
                out.write(">" + WcmEncodingUtil.encodeHTML(item.displayText.toString()) + "</option>\n");
            }
            out.write("</select>\n");
        }

        if (sTextBoxValue != null) {
            out.write("<input type='text' class='wcmFormText' size='20' name='" + sInputFieldName + "' value='" + WcmEncodingUtil.encodeHTML(sTextBoxValue) + "'>\n");
        }

        if(sAdditionalText != null) {
            out.write(WcmEncodingUtil.encodeHTML(sAdditionalText));
        }

        if(sAdditionalLinks != null) {
            out.write(sAdditionalLinks);
        }

        out.write("</td>\n");

        // When set, this text fills one cell spanning two columns, in place of the pin cell and
        // the second select cell. The row therefore still covers five columns.
        if(sInput2HardValue != null) {
              out.write("<td class='wcmPrefsRow' width='30%' colspan='2' class='wcmFormText'>");
              out.write(sInput2HardValue);
              out.write("</td>\n");
        } else {
           // render pin column
           out.write("<td class='wcmPrefsRow' width='10%' class='wcmFormText'>");

           // render pin radio button if we are told to render it
           if(bRenderRadio) {
               // The radio button gets the checked attribute only when bRadioCheck is true. Its
               // value and name come from the radio fields, and the label is written only when
               // set.
               out.write("<center><input type='radio' ALIGN='CENTER' ");
               if (bRadioCheck) out.write(" checked ");
               out.write(" value='"+sRadioValue+"'");
               out.write(" name='"+sRadioFieldName+"' >");
               if (sRadioLabel != null) out.write(sRadioLabel);
               out.write("</input></center>\n");
           }
           out.write("</td>\n");

           // render displayed column value
           out.write("<td class='wcmPrefsRow' width='20%' class='wcmFormText'>");
           // Without second-list items, a run of non-breaking spaces keeps the cell from
           // collapsing.
           if (lstListBox2Items != null)
           {
               out.write("<select size='1' class='wcmFormMenu' name='"+ sInput2FieldName + "'>\n");
               Iterator i = lstListBox2Items.iterator();
               while (i.hasNext())
               {
                   WcmListBoxItem item = (WcmListBoxItem) i.next();

                   out.write("<option value='" + item.value + "' ");
                   if ((sSelectedListBox2Item != null) && sSelectedListBox2Item.equals(item.value))
                   {
                       out.write("selected ");
                   }
                   out.write(">" + WcmEncodingUtil.encodeHTML(item.displayText.toString())+ "</option>\n");
               }
               out.write("</select>\n");
           }
           else
           {
               out.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
           } 
            out.write("</td>\n");
        }
       // render the defaults column
        out.write("<td width='15%' class='wcmPrefsRow  wcmPrefsDefaults'>");
        // The defaults cell is always written so the row keeps its fifth cell. It shows encoded
        // text only when the flag is on and the text is non-empty; otherwise it shows a single
        // space.
        if (bRenderDefaultsColumn)
        {
            if ((sDefaultColumn == null) || (sDefaultColumn.length() == 0))
            {
                out.write("&nbsp;");
            }
            else
            {
                out.write(WcmEncodingUtil.encodeHTML(sDefaultColumn));
            }
        }
        else
        {
            out.write("&nbsp;");
        }
        out.write("</td>\n");

        // end of row
        out.write("</tr>\n");

        // Resets the fields so the same instance can be loaded again for the next row.
        clear();
    }
}
