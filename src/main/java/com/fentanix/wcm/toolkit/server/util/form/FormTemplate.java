package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.sources.TemplateSource;
import com.fentanix.forms.api.templatemodel.Cell;
import com.fentanix.forms.api.templatemodel.CellCollection;
import com.fentanix.forms.api.templatemodel.Page;
import com.fentanix.forms.api.templatemodel.PageCollection;
import com.fentanix.forms.api.templatemodel.Template;
import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.types.CellEntryType;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;

/**
 * The FormTemplate object is used to store instances of a Form Template and 
 * its Pages and Fields.
 *
 */
public class FormTemplate 
{
	/**
	 * Key to store current instance of FormTemplate in session.
	 */
	public static final String KEY = "_formTemplate";

	/**
	 * Form Template mimetype.
	 */
	public static final String MIME_TYPE = "application/x-filenet-itxformtemplate";
	
	/**
	 * The form must be set before any template method is called, because those methods cast it to
	 * AbstractForm.
	 */
	private Form form;
	private TemplateSource templateSource = null;
	private Template template = null;
	private ArrayList formPages = null;
	private ArrayList formFields = null;
	private PageSize pageSize = null;
	
	/**
	 * Constructor for a FormTemplate.
	 */
	public FormTemplate()
	{

	}
	
	/**
	 * Constructor for a FormTemplate given a Form object.
	 * @param form Instance of a Form.
	 */
	public FormTemplate(Form form)
	{
		this.form = form;
	}
	
	/**
	 * Set the Form object used in this instance.
	 * @param form Instance of a Form.
	 */
	public void setForm(Form form)
	{
		this.form = form;
	}
	
	/**
	 * Clear data stored in this instance.
	 * @param clear Clear the Fields and Pages.
	 */
	public void clearData(boolean clear)
	{
		// Clearing with clear false drops only the template and its source, so the next
		// getFormTemplate fetches again while cached pages, fields and size stay.
		templateSource = null;
		template = null;
		
		if(clear)
		{
			formPages = null;
			formFields = null;
			pageSize = null;
		}
	}
	
	/**
	 * Create a Template Source object from a given path.
	 * @param path The absolute path.
	 * @param fileName The Form Template name without suffix.
	 * @return An instance of a TemplateSource object.
	 * @exception Exception Thrown if unable to create the TemplateSource object.
	 */
	public TemplateSource createTemplateSource(String path, String fileName) throws Exception
	{
		TemplateSource source = null;	
		if(path == null || fileName == null)
			throw new WcmException("server.FormTemplate.invalidArguements", "Invalid arguements");

		// The cached pages, fields and size of the previous template are dropped before the new
		// source is attached.
		clearData(true);
		
		// The source name is path + "." + fileName. For example, "forms/home" and "tpl" give
		// "forms/home.tpl".
		source = ((AbstractForm)form).getSourceFactory().createLocalTemplateSource(path + "." + fileName);
        ((AbstractForm)form).setTemplateSource(source);

		templateSource = source;
		
		return templateSource;
	}

	/**
	 * Get the current Template Source object.
	 * @return An instance of a TemplateSource object.
	 */
	public TemplateSource getTemplateSource()
	{
		return templateSource;
	}

	/**
	 * Get an instance of a Template object set for this instance.
	 * @return An instance of a Template object.
	 * @exception Exception Thrown if unable to create a Template object.
	 */
	public Template getFormTemplate() throws Exception
	{
		// The template is fetched once and cached until clearData runs.
		if(template == null)
		{
			template = ((AbstractForm)form).getTemplate();
		}
		return template;
	}
	
	/**
	 * Get the form Pages defined in the FormTemplate set for this instances.
	 * @return An instance of a ArrayList containing the defined Form Pages.
	 * @exception Exception Thrown if unable to create the Fields of Page objects.
	 */
	public ArrayList getFormPages() throws Exception
	{		
		// The list is built once and cached until clearData(true) runs.
		if(formPages == null)
		{
			getFormTemplate();
		    PageCollection pageCollection = template.getPages();
		    if(pageCollection != null)
		    	formPages = new ArrayList();
		    
		    PageRef pageRef = null;
		    Page page = null;
		    
		    //------------------ Work Page --------------------
		    Page workPage = template.getWorkPage();
			// The work page comes first if its tab is visible, then the other pages in collection
			// order. Pages with hidden tabs are left out.
			if(workPage.isTabVisible())
			{
				pageRef = new PageRef(workPage.getSymbolicName(), workPage.getDisplayName(), workPage.getDescription());
				formPages.add(pageRef);
			}
			
			//------------------ All other pages --------------------
			int pageCnt = pageCollection.count();
            for (int i = 0; i < pageCnt; i++)
            {
            	 page = pageCollection.get(i);
                 if(page.isTabVisible())
	            {
	            	pageRef = new PageRef(page.getSymbolicName(), page.getDisplayName(), page.getDescription());
	            	formPages.add(pageRef);
	            }
            }
		}
		return formPages;
	}
	
	/**
	 * Get the a given Page object from a Form Template.
	 * @param pageName The symbolic name of the Page search for in the Template.
	 * @return An instance of a Page Reference if found.
	 * @exception Exception Thrown if unable to resolve the Page object.
	 */
	public PageRef getPage(String pageName) throws Exception
	{
	    PageRef page = null;
	    
		getFormTemplate();
	    // Named pages are searched first. The work page is checked only when no named page
	    // matches.
	    Page ipage = template.getPages().find(pageName);
	    if(ipage != null)
		{
	    	page = new PageRef(ipage.getSymbolicName(), ipage.getDisplayName(), ipage.getDescription());
		}
	    else
	    {
	    	Page workPage = template.getWorkPage();
	    	// The comparison is case-sensitive and uses the symbolic name.
	    	if(workPage.getSymbolicName().equals(pageName))
	    	{	
		    	//------------- Found Work Page -------------
		    	page = new PageRef(workPage.getSymbolicName(), workPage.getDisplayName(), workPage.getDescription());
	    	}
	    }
	    
	    return page;
	}

	/**
	 * Get the Fields defined in the FormTemplate set for this instances.
	 * @return An instance of a ArrayList containing the defined Fields.
	 * @exception Exception Thrown if unable to create the Fields objects.
	 */
	public ArrayList getFormFields() throws Exception
	{
		// Only published cells are listed. getField below returns unpublished cells too.
		if(formFields == null)
		{
			getFormTemplate();
			
		    CellCollection cells = template.getCells();
		    if(cells != null)
		    	formFields = new ArrayList();

		    FieldRef fieldRef = null;
		    Cell cell = null;
		    
			int cellCnt = cells.count();
			for (int i = 0; i < cellCnt; i++)
            {
            	cell = cells.get(i);
            	
	            //----------------- If Unpublished, skip -------------------
	            if (cell.isPublished())
	            {
		            CellDataType dataType = cell.getDataType();
		            CellEntryType entryType = cell.getEntryType();
		            fieldRef = new FieldRef(cell.getSymbolicName(), cell.getDisplayName(), dataType.toString(), entryType.toString(), cell.isMultiValue(), cell.getExtent(), cell.isPublished());
		            formFields.add(fieldRef);
	            }
            }  
		}
		return formFields;
	}

	/**
	 * Get the a given Field object from a Form Template.
	 * @param fieldName The symbolic name of the Field search for in the Template.
	 * @return An instance of a Field Reference if found.
	 * @exception Exception Thrown if unable to resolve the Field object.
	 */
	public FieldRef getField(String fieldName) throws Exception
	{
	    FieldRef field = null;	    
		getFormTemplate();
	    Cell cell = template.getCells().find(fieldName);
 		if(cell != null)
		{
		    CellDataType dataType = cell.getDataType();
		    CellEntryType entryType = cell.getEntryType();
		    field = new FieldRef(cell.getSymbolicName(), cell.getDisplayName(), dataType.toString(), entryType.toString(), cell.isMultiValue(), cell.getExtent(), cell.isPublished());
		}
	    return field;
	}
	
	/**
	 * Get the default page size defined in the Form Template.
	 * @return An instance of the defined Page size of the template.
	 * @exception Exception Thrown if unable to resolve the size of the Form.
	 */
	public PageSize getPageSize() throws Exception
	{
		if(pageSize == null)
		{
    		getFormTemplate();
		    // The size is taken from the first page in the collection, not from the work page.
		    Page page = template.getPages().get(0);
		    float h = page.getHeight();
		    float w = page.getWidth();
		    // Each dimension is divided by 1152, multiplied by 90, then truncated by the int cast.
		    // For example, a width of 12240 gives 10.625 * 90 = 956.25, so 956.
		    w = (w / 1152) * 90;
		    h = (h / 1152) * 90;
		    pageSize = new PageSize((int)w, (int)h);
		}
	    return pageSize;
	}
	
	/**
	 * Checks if the given field data type is either supported or not by the Form Builder.
	 * @param fieldType The text name of the field data type. (i.e. 'Text', 'Number', ...).
	 * @return true if field data type is support by the Form Builder.
	 */
	public static boolean isLegalFieldType(String fieldType) 
	{
		// Only Text, Number, Boolean, Date, Time, Character and Name return true. The check is
		// case-sensitive. Picture, Signature, null and any other value return false.
		if(fieldType == null)
			return false;
		
		boolean value = false;
		
		if(fieldType.equals("Text"))
			value = true;
		else if(fieldType.equals("Number"))
			value = true;
		else if(fieldType.equals("Boolean"))
			value = true;
		else if(fieldType.equals("Date"))
			value = true;
		else if(fieldType.equals("Time"))
			value = true;
		else if(fieldType.equals("Character"))
			value = true;
		else if(fieldType.equals("Name"))
			value = true;
		else if(fieldType.equals("Picture"))
			value = false;
		else if(fieldType.equals("Signature"))
			value = false;
		return value;
	}	
}
