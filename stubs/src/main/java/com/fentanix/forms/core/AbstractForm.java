// Stand-in for the forms product's form: a template source, data sources applied in order, toolbar
// sources, and the rendering of the template's cells with their values as an HTML form written to the
// user context's response. The rendered form posts back its data in the "params" field (see
// PostbackParameters) as form data XML (see forms.datamodel.Data).
package com.fentanix.forms.core;

import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.forms.api.datamodel.DataCell;
import com.fentanix.forms.api.modifiers.ModifierList;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.pages.PageList;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.api.parameters.ParameterFactory;
import com.fentanix.forms.api.postback.RequestParser;
import com.fentanix.forms.api.sources.DataSource;
import com.fentanix.forms.api.sources.DataSourceCollection;
import com.fentanix.forms.api.sources.InlineToolbarSource;
import com.fentanix.forms.api.sources.SourceFactory;
import com.fentanix.forms.api.sources.TemplateSource;
import com.fentanix.forms.api.templatemodel.Cell;
import com.fentanix.forms.api.templatemodel.CellCollection;
import com.fentanix.forms.api.templatemodel.Page;
import com.fentanix.forms.api.templatemodel.Template;
import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.types.CellEntryType;
import com.fentanix.forms.api.types.FormState;
import com.fentanix.forms.api.types.FormatStyle;
import com.fentanix.forms.api.types.ToolbarPosition;
import com.fentanix.forms.datamodel.Data;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public abstract class AbstractForm
{
    private static final String SCRIPT =
        "function WP_esc(s){return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;');}\n"
        + "function WP_formData(f){var x='<formdata>';for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
        + "var c=e.getAttribute('data-cell');if(!c)continue;var v=[];"
        + "if(e.type=='checkbox'){v.push(e.checked?'true':'false');}"
        + "else if(e.tagName=='SELECT'){for(var j=0;j<e.options.length;j++)if(e.options[j].selected)v.push(e.options[j].value);}"
        + "else if(e.tagName=='TEXTAREA'){if(e.value.length>0)v=e.value.split('\\n');}"
        + "else if(e.value.length>0){v.push(e.value);}"
        + "x+='<cell name=\"'+WP_esc(c)+'\" type=\"'+e.getAttribute('data-type')+'\">';"
        + "for(var k=0;k<v.length;k++)x+='<value>'+WP_esc(v[k])+'</value>';x+='</cell>';}return x+'</formdata>';}\n"
        + "function WP_formSubmit(f){f.elements['params'].value='data='+encodeURIComponent(WP_formData(f));return true;}\n"
        // A toolbar button posts the form data to its url; with validation, required cells (and the named cell) must be filled.
        + "function WP_buttonAction(u,v,c){var f=document.forms['WP_form'];if(!u||u=='null')return;"
        + "if(v){for(var i=0;i<f.elements.length;i++){var e=f.elements[i];var n=e.getAttribute('data-cell');"
        + "if(n&&(e.getAttribute('data-required')=='true'||n==c)&&e.type!='checkbox'&&e.value.length==0){alert(n);e.focus();return;}}}"
        + "WP_formSubmit(f);f.action=u;f.submit();}\n";

    private UserContext userContext;
    private String title;
    private TemplateSource templateSource;
    private Template template;
    private DataSourceCollection dataSources = new DataSourceCollection();
    private Data data;
    private FormState formState = FormState.NewForm;
    private Vector toolbarSources = new Vector();

    protected AbstractForm(UserContext userContext)
    {
        this.userContext = userContext;
    }

    public SourceFactory getSourceFactory()
    {
        return new SourceFactory(userContext);
    }

    public ParameterFactory getParameterFactory()
    {
        return new ParameterFactory(this);
    }

    public RequestParser getRequestParser()
    {
        return new RequestParser(userContext);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTemplateSource(TemplateSource templateSource)
    {
        this.templateSource = templateSource;
        this.template = null;
        this.data = null;
    }

    /** The template read from the template source, or null when no source is set. */
    public Template getTemplate() throws Exception
    {
        if (template == null && templateSource != null)
            template = new Template(templateSource.getXml());
        return template;
    }

    /** A new form shows the template's initial data; an existing form only the data of its sources. */
    public void setFormState(FormState formState)
    {
        this.formState = formState;
        this.data = null;
    }

    public void appendDataSource(DataSource dataSource)
    {
        dataSources.add(dataSource);
        data = null;
    }

    public DataSourceCollection getDataSources()
    {
        return dataSources;
    }

    public void setDataSources(DataSourceCollection dataSources)
    {
        this.dataSources = dataSources;
        data = null;
    }

    /**
     * The form data, built from the template and the data sources and then kept, with the values
     * set on it, until the template source, the data sources or the form state change.
     */
    public Data getData() throws Exception
    {
        if (data == null)
        {
            Template t = getTemplate();
            Data newData = new Data(t, formState == FormState.NewForm);
            for (int i = 0; i < dataSources.count(); i++)
            {
                Element formData = dataSources.get(i).getFormData();
                if (formData != null)
                    newData.read(formData);
            }
            data = newData;
        }
        return data;
    }

    public void appendCustomToolbarSource(InlineToolbarSource source)
    {
        toolbarSources.add(source);
    }

    public void render() throws Exception
    {
        render(getParameterFactory().createHtmlFormParameters(false));
    }

    public void render(HtmlFormParameters parameters) throws Exception
    {
        Template t = getTemplate();
        if (t == null)
            throw new IllegalStateException("The form has no template source.");
        Data d = getData();
        ModifierList modifiers = parameters.getModifiers();
        PrintWriter out = userContext.getResponse().getWriter();

        Vector buttons = new Vector();
        for (int i = 0; i < t.getToolbarButtons().size(); i++)
            buttons.add(((String[]) t.getToolbarButtons().get(i)).clone());
        ToolbarPosition position = t.getToolbarPosition();
        for (int i = 0; i < toolbarSources.size(); i++)
            position = ((InlineToolbarSource) toolbarSources.get(i)).applyTo(buttons, position);

        out.println("<html><head><title>" + escape(title != null ? title : t.getWorkPage().getDisplayName()) + "</title>");
        out.println("<script type=\"text/javascript\">\n" + SCRIPT + "</script></head>");
        out.print("<body");
        if (parameters.isResizeWindow() && parameters.getFrameWidth() > 0)
            out.print(" onload=\"window.resizeTo(" + (parameters.getFrameWidth() + 40) + "," + (parameters.getFrameHeight() + 120) + ")\"");
        out.println(">");
        Notification notification = parameters.getNotification();
        if (notification != null)
            out.println("<div class=\"formNotification" + notification.getLevel() + "\">" + escape(notification.getMessage()) + "</div>");
        out.println("<form name=\"WP_form\" method=\"post\" onsubmit=\"return WP_formSubmit(this);\">");
        if (position == ToolbarPosition.Top || position == ToolbarPosition.Both)
            renderToolbar(out, buttons);
        List pages = getPages(t, parameters);
        for (int i = 0; i < pages.size(); i++)
            renderPage(out, t, d, modifiers, (Page) pages.get(i));
        if (position == ToolbarPosition.Bottom || position == ToolbarPosition.Both)
            renderToolbar(out, buttons);
        out.println("<input type=\"hidden\" name=\"params\" value=\"\"/>");
        out.println("</form></body></html>");
        out.flush();
    }

    /** The listed pages with the start page first, or the work page and the pages with visible tabs. */
    private List getPages(Template t, HtmlFormParameters parameters)
    {
        Vector pages = new Vector();
        PageList pageList = parameters.getPageList();
        if (pageList != null && pageList.count() > 0)
        {
            if (parameters.getStartPage() != null)
                pages.add(parameters.getStartPage());
            for (int i = 0; i < pageList.count(); i++)
            {
                if (!pages.contains(pageList.get(i)))
                    pages.add(pageList.get(i));
            }
        }
        else
        {
            pages.add(t.getWorkPage());
            for (int i = 0; i < t.getPages().count(); i++)
            {
                if (t.getPages().get(i).isTabVisible())
                    pages.add(t.getPages().get(i));
            }
        }
        return pages;
    }

    private void renderToolbar(PrintWriter out, Vector buttons)
    {
        out.print("<div class=\"formToolbar\">");
        for (int i = 0; i < buttons.size(); i++)
        {
            String[] b = (String[]) buttons.get(i);
            out.print("<button type=\"button\" name=\"" + escape(b[0]) + "\"");
            if (b[2] != null)
                out.print(" title=\"" + escape(b[2]) + "\"");
            if (b[4] != null)
                out.print(" onclick=\"" + escape(b[4]) + "\"");
            out.print(">");
            if (b[3] != null)
                out.print("<img src=\"" + escape(b[3]) + "\" alt=\"\"/> ");
            out.print(escape(b[1]) + "</button>");
        }
        out.println("</div>");
    }

    private void renderPage(PrintWriter out, Template t, Data d, ModifierList modifiers, Page page)
    {
        out.println("<fieldset id=\"" + escape(page.getSymbolicName()) + "\"><legend>" + escape(page.getDisplayName()) + "</legend>");
        CellCollection cells = page.getCells();
        for (int i = 0; i < cells.count(); i++)
        {
            Cell cell = cells.get(i);
            String name = cell.getSymbolicName();
            DataCell dataCell = d.getCells().find(name);
            List values = Arrays.asList(dataCell.getValue().isEmpty() ? new String[0] : dataCell.formatValues(FormatStyle.Canonized));
            CellEntryType entryType = cell.getEntryType();
            String listName = cell.getChoiceListName();
            String[] choices = null;
            if (modifiers != null)
            {
                if (modifiers.getCellEntryType(name) != null)
                    entryType = modifiers.getCellEntryType(name);
                if (modifiers.getCellChoiceListName(name) != null)
                    listName = modifiers.getCellChoiceListName(name);
                if (listName != null)
                    choices = modifiers.getChoiceList(listName);
            }
            if (choices == null && listName != null)
                choices = t.getChoiceList(listName);
            boolean readOnly = entryType == CellEntryType.DisplayOnly || (modifiers != null && modifiers.isTemplateReadOnly());
            String attributes = " id=\"cell:" + escape(name) + "\" data-cell=\"" + escape(name) + "\" data-type=\"" + cell.getDataType() + "\""
                    + (entryType == CellEntryType.Required ? " data-required=\"true\"" : "");

            out.print("<div class=\"formCell\"><label for=\"cell:" + escape(name) + "\">" + escape(cell.getDisplayName())
                    + (entryType == CellEntryType.Required ? " *" : "") + "</label> ");
            if (cell.getDataType() == CellDataType.Boolean && !cell.isMultiValue())
            {
                out.print("<input type=\"checkbox\"" + attributes + (values.contains("true") ? " checked=\"checked\"" : "")
                        + (readOnly ? " disabled=\"disabled\"" : "") + "/>");
            }
            else if (choices != null)
            {
                out.print("<select" + attributes + (cell.isMultiValue() ? " multiple=\"multiple\"" : "") + (readOnly ? " disabled=\"disabled\"" : "") + ">");
                if (!cell.isMultiValue())
                {
                    out.print("<option value=\"\"></option>");
                    if (!values.isEmpty() && !Arrays.asList(choices).contains(values.get(0)))
                        out.print("<option value=\"" + escape((String) values.get(0)) + "\" selected=\"selected\">" + escape((String) values.get(0)) + "</option>");
                }
                for (int j = 0; j < choices.length; j++)
                    out.print("<option value=\"" + escape(choices[j]) + "\"" + (values.contains(choices[j]) ? " selected=\"selected\"" : "") + ">" + escape(choices[j]) + "</option>");
                out.print("</select>");
            }
            else if (cell.isMultiValue())
            {
                StringBuffer text = new StringBuffer();
                for (int j = 0; j < values.size(); j++)
                    text.append(j > 0 ? "\n" : "").append(values.get(j));
                out.print("<textarea" + attributes + " rows=\"" + Math.max(cell.getExtent(), 2) + "\"" + (readOnly ? " readonly=\"readonly\"" : "") + ">"
                        + escape(text.toString()) + "</textarea>");
            }
            else
            {
                out.print("<input type=\"text\"" + attributes + " size=\"" + Math.max(cell.getExtent(), 1) + "\" value=\""
                        + escape(values.isEmpty() ? "" : (String) values.get(0)) + "\"" + (readOnly ? " readonly=\"readonly\"" : "") + "/>");
            }
            out.println("</div>");
        }
        out.println("</fieldset>");
    }

    private static String escape(String text)
    {
        if (text == null)
            return "";
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
