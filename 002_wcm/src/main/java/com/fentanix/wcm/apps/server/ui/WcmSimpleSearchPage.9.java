package com.fentanix.wcm.apps.server.ui;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserQuery;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import org.w3c.dom.Document;

public class WcmSimpleSearchPage extends WcmUiModule
{ 
	protected ToolBar topToolBar = new ToolBar();
	
	protected WcmAnchorTree treeModule;
	
	protected WcmSimpleSearchResultsListView listView;
	protected WcmPageState pageState;
	protected WcmDataStore ds;

	/**
	 * When true and showFull is false, the definition uses only the filter property and row 0.
	 */
	protected boolean filterPage = false;

	public static class WcmPageState implements Cloneable
	{
		public WcmUserQuery queryOS;
		//Search In
		public String searchInObjectType;
		public String searchInObjectStore;
		public String searchInFolderName;
		public String searchInFolderPath;

		public String searchScope;
		public String objectType;
		public String documentContainsValue;
		public String filterClassValue;
		public String filterClassID;
		public String filterClassIncludeSubclasses;
		public String phraseAnd;
		public String sortProp;
		
		public String[][] propValues;
		public String[] propLabels;
		public String[] propTypes;
		public String[] operValues;
		public String[] andValues;
		public String[] multiValues;
		
		public String[] filterpropChoiceList;
		public String[] filterpropChoiceLabels;
		public String[] filterpropMarkingList;
		
		public String filterpropOper;
		public String[][] propChoiceList;
		public String[][] propChoiceLabels;
		public String[][] propMarkingList;
		
		public String relevancyShow;
		public String contentSummary;
		public String range;
		
		public String version;
		public String maxResults;
		public boolean collapsed;
		public boolean showToolbar;
		public boolean setObjectType;
		public boolean showFull;
		
		protected WcmPageState()
		{}

		/**
		 * super.clone is never called, so this never throws CloneNotSupportedException. String
		 * fields end up sharing the same immutable instances. queryOS and the choice, label and
		 * marking arrays are shared by reference, so changing their contents in the clone also
		 * changes the original.
		 */
		public Object clone() throws CloneNotSupportedException
		{
			WcmPageState theClone = new WcmPageState();
			
			//Copy the non-empty references
			theClone.queryOS = queryOS;

			if(searchInObjectType != null)
				theClone.searchInObjectType = searchInObjectType.toString();
			
			if (searchInObjectStore != null)
				theClone.searchInObjectStore = searchInObjectStore.toString();

			if (searchInFolderName != null)
				theClone.searchInFolderName = searchInFolderName.toString();
			
			if (searchInFolderPath != null)
				theClone.searchInFolderPath = searchInFolderPath.toString();
			
			if (searchScope != null)
				theClone.searchScope = searchScope.toString();
			
			if(objectType != null)
				theClone.objectType = objectType.toString();
			
			if(documentContainsValue != null)
				theClone.documentContainsValue = documentContainsValue.toString();
	
			if(filterClassValue != null)
				theClone.filterClassValue = filterClassValue.toString();
			
			if(filterClassID != null)
				theClone.filterClassID = filterClassID.toString();
			
			if(filterClassIncludeSubclasses != null)
				theClone.filterClassIncludeSubclasses = filterClassIncludeSubclasses.toString();
			
			if(phraseAnd != null)
				theClone.phraseAnd = phraseAnd.toString();
			
			if(sortProp != null)
				theClone.sortProp = sortProp.toString();

			// Find the number of non-empty props
			int valueCount = queryOS.getProperties().length;
 			int count = 0;
			
			for(int x = 0; x < valueCount; x++)
			{
				String value = queryOS.getProperties()[x];
				
				// If there's a value, increase the number
				if(value != null && value.length() > 0)
					count++;
			}
			 	
			// Allocate all of the arrays
			theClone.propValues = new String[count][2];
			theClone.propTypes = new String[count];
			theClone.operValues = new String[count];
			theClone.andValues = new String[count];
			theClone.multiValues = new String[count];
			
			for(int x = 0; x < count; x++)
			{
				if(this.propValues[x][0] != null)
					theClone.propValues[x][0] = this.propValues[x][0].toString();
				
				if(this.propValues[x][1] != null)
					theClone.propValues[x][1] = this.propValues[x][1].toString();			
				
				if(this.propTypes[x] != null)
					theClone.propTypes[x] = this.propTypes[x].toString();

				if(this.operValues[x] != null)					
					theClone.operValues[x] = this.operValues[x].toString();
				
				if(this.andValues[x] != null)
					theClone.andValues[x] = this.andValues[x].toString();
				
				if(this.multiValues[x] != null)					
					theClone.multiValues[x] = this.multiValues[x].toString();				
			}
			
			// Shared, not copied.
			theClone.filterpropChoiceList  = this.filterpropChoiceList;
			theClone.filterpropChoiceLabels= this.filterpropChoiceLabels;
			theClone.filterpropMarkingList = this.filterpropMarkingList;
			
			theClone.propChoiceList   = this.propChoiceList;
			theClone.propChoiceLabels = this.propChoiceLabels;
			theClone.propMarkingList  = this.propMarkingList;
			
			if(filterpropOper != null)
				theClone.filterpropOper = this.filterpropOper.toString();
			
			if(relevancyShow != null)
				theClone.relevancyShow = this.relevancyShow.toString();
			
			if(contentSummary != null)
				theClone.contentSummary = this.contentSummary.toString();
			
			if(range != null)
				theClone.range = this.range.toString();
			
			if(version != null)
				theClone.version = this.version.toString();
			
			if(maxResults != null)
				theClone.maxResults = this.maxResults.toString();
			
			// Handle the boolean flags
			theClone.collapsed = this.collapsed;
			theClone.showToolbar = this.showToolbar;
			theClone.setObjectType = this.setObjectType;
			theClone.showFull = this.showFull;
			
			return theClone;
		}
	}

	/**
	 * Add the AND/OR operation to the search definition XML
	 * 
	 * @param text the search definition XML
	 * @param state the page state var
	 * @param andorValueIndex the current property index for checking the andorValue
	 * @param addOperator whether to wrap this level in an AND/OR element
	 * @throws Exception any error which may occur
	 */
	protected void createConjuctionOperation(StringBuffer text, WcmPageState state, int andorValueIndex, boolean addOperator) throws Exception
	{
		// Builds the WHERE tree from the last row back to row 0, where andValues[i-1] joins row
		// i-1 to row i. Any value other than "2" means OR. A new level is nested only where that
		// value changes. With three rows and andValues {"2","1"} the output is <or><and>r0
		// r1</and>r2</or>, so the rows group left to right as (r0 AND r1) OR r2. Entries 0 to
		// andorValueIndex-1 of andValues must be non-null.
		if(andorValueIndex > 0)
		{
 			if (addOperator)
 			{
				String andState = state.andValues[andorValueIndex - 1];

				// A value of 2 means "AND"				
				if(andState.compareToIgnoreCase("2") == 0)
					text.append("<and>");
				else
					text.append("<or>");
 			} 
			
 			if(andorValueIndex == 1)
 			{ // the first row has no AND/OR of its own
 			  createOperator(text,state,0);
 			}	
			else
			{
				// nest a new level only where the AND/OR value changes
			 	createConjuctionOperation(text, state, andorValueIndex - 1, 
				state.andValues[andorValueIndex-1].compareToIgnoreCase(state.andValues[andorValueIndex - 2])!=0);
			}
			
			// Emitted after the recursive call, so rows appear in ascending order inside the
			// element opened above.
			createOperator(text,state,andorValueIndex);
			
			// Close conjuction
			if ((andorValueIndex > 0) && (addOperator == true))
			{
				String andState = state.andValues[andorValueIndex - 1];
				
				if(andState.compareToIgnoreCase("2") == 0)
					text.append("</and>");
				else
					text.append("</or>");
			} 			
		}
		else // last one which has no AND/OR after that.
			createOperator(text,state,andorValueIndex);
	}
	
	/**
	 * Create the basic search clause used for dispatch
	 * 
	 * @param state the page state
	 * @param isTemporarySearch whether the max records setting is shown in the search template
	 * 
	 * @return the stored search document for this search
	 * 
	 * @throws Exception
	 */
	protected Document createDefinitionXML(WcmPageState state, boolean isTemporarySearch) throws Exception
	{
		StringBuffer text = new StringBuffer();

		// Start the document and begin the stored search tag
		text.append("<storedsearch xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");

		// Open a new searchspec
		if (state.version.compareToIgnoreCase("0") == 0)
			text.append("<searchspec versionselection=\"releasedversion\">");
		else
			text.append("<searchspec versionselection=\"currentversion\">");

		// Create searchtype element
		text.append("<searchtype>");
		text.append("<template showandorconditions=\"true\" showmaxrecords=\"");
		
		// The max-records field is offered in the template only for temporary searches.
		if (isTemporarySearch == true)
			text.append("true");
		else
			text.append("false");

		text.append("\" showoperators=\"ture\" />");
		
		text.append("</searchtype>");

		// Add in the text for the object store (only searching on 1 OS)
		text.append("<objectstores mergeoption=\"union\">");
		text.append("<objectstore name= \"");
		text.append(WcmXMLUtil.encodeForXML(state.searchInObjectStore));
		text.append("\" />");
		text.append("</objectstores>");

		// Create the searchcriteria element
		text.append("<searchcriteria>");

		// Append the searchclause
		text.append("<searchclauses>");
		text.append("<searchclause>");

		// Get the select properties
		text.append("<select>");
		text.append("<selectprops>");

		int count = state.queryOS.getProperties().length;
		
		// In filter mode without the full form, only the filter property is selected, whatever the
		// query's property list holds.
		if ((state.showFull == false) && (this.filterPage == true))
			count = 1;
		
		for(int x = 0; x < count; x++)
		{
			// Every user value is run through encodeForXML because the document is built as a
			// string and then parsed. A raw ampersand, quote or angle bracket would break the
			// parse or change the structure.
			String propertyName = WcmXMLUtil.encodeForXML(state.queryOS.getProperties()[x]);
			
 			if ((state.showFull == false) && (this.filterPage == true))
 				propertyName = WcmXMLUtil.encodeForXML(state.queryOS.getFilterprop());
			
			if(propertyName!=null && propertyName.length()>0)
			{
				text.append("<selectprop alignment=\"left\" ");
				
				String displayName = WcmXMLUtil.encodeForXML(PropertyNameUtil.lookupPropertyName(propertyName,this.ds,state.searchInObjectStore));
				
				text.append("name=\"");
				text.append(displayName);
				text.append("\" ");
				
				text.append("symname=\"");
				text.append(propertyName);
				text.append("\" />");
			}
		}
		
		text.append("</selectprops>");
		text.append("</select>");

		// Get the FROM clause
		text.append("<from>");

		// Only "0", "1" and "2" are mapped; any other value leaves the from element empty.
		if (state.objectType.compareToIgnoreCase("0") == 0)
			text.append("<class symname=\"document\" />");
		if (state.objectType.compareToIgnoreCase("1") == 0)
			text.append("<class symname=\"folder\" />");
		if (state.objectType.compareToIgnoreCase("2") == 0)
			text.append("<class symname=\"custom object\" />");

		text.append("</from>");

		// Get the WHERE clause
		text.append("<where>");

		// Create the condition blocks recursively.
				
		int count2 = count-1;
		
		// Skip trailing rows without a selected value
		if 	(state.showFull ||(this.filterPage == false))
		{
			while ((state.queryOS.getProperties()[count2] == null || 
					state.propValues[count2][0] == null || 
					state.propValues[count2][0].compareToIgnoreCase("") == 0 ||
					state.propValues[count2][0].compareToIgnoreCase("[not selected]") == 0) && count2 > 0)
			{
				count2--;
			}
		}
		
		createConjuctionOperation(text, state, count2, true);

		text.append("</where>");

		// Append any document contains
		if(state.documentContainsValue != null && state.documentContainsValue.length() > 0)
		{
			text.append("<veritycontent ");
			
			// "2" gives an inner join and "1" a full outer join. Any other value, or null, omits
			// jointype.
			if((state.phraseAnd != null) && (state.phraseAnd.compareToIgnoreCase("2") == 0))
				text.append("jointype=\"inner\" ");
			else if ((state.phraseAnd != null) && (state.phraseAnd.compareToIgnoreCase("1") == 0))	
				text.append("jointype=\"fullouter\" ");
			
			text.append("rank=\"false\" >" );
			text.append("<verityitem editproperty=\"editable\" groupaction=\"none\" itemid=\"1\" >");
			
			text.append("<usertext>");
			text.append("" + WcmXMLUtil.encodeForXML(state.documentContainsValue));
			text.append("</usertext>");

			text.append("</verityitem>");			
			text.append("</veritycontent>");
		}

		// Append the folders
		text.append("<folders>");
		// The folder element is gated on the folder name but written from the folder path, always
		// including subfolders.
		if(state.searchInFolderName != null && state.searchInFolderName.length() > 0)
		{
			text.append("<folder pathname=\"");
			text.append(WcmXMLUtil.encodeForXML(state.searchInFolderPath));
			text.append("\" searchsubfolders=\"true\">");
			text.append("<objectstore id=\"");
			text.append(WcmXMLUtil.encodeForXML(state.searchInObjectStore));
 			
			text.append("\"/>");
			text.append("</folder>");
		}
		text.append("</folders>");

		// Append any filter classes
		text.append("<subclasses>");
		if(state.filterClassValue != null && state.filterClassValue.length() > 0)
			text.append("<subclass editproperty=\"editable\" itemid=\"1\" name=\"" +
					WcmXMLUtil.encodeForXML(state.filterClassValue) +
					"\" />");
		text.append("</subclasses>");

		text.append("</searchclause>");
		text.append("</searchclauses>");

		// Close the searchcriteria element
		text.append("</searchcriteria>");

		// Append the options
		text.append("<options maxrecords=\"");
		text.append(WcmXMLUtil.encodeForXML(state.maxResults));
		text.append("\" />");

		// Close the searchspec and the search criteria
		text.append("</searchspec>");
		text.append("</storedsearch>");
		
		Document results = WcmXMLUtil.getDocumentFromString(text.toString());
		
		return results;
	}
	
	/**
	 * Empty hook for subclasses; it adds nothing here.
	 */
	protected void addAdditionalDocumentProps(FilterData properties) throws Exception
	{
	}

	/**
	 * Configure toolbar 
	 *  
	 * @throws Exception
	 */
	protected void configToolBar() throws Exception		
	{
		// Sets pageState for the rest of the module. getSearchObjectStore returns null until this
		// has run.
		pageState = (WcmPageState) getModuleProperty("state");
		
		boolean collapsed = pageState.collapsed;
		
		// Check if we're showing the toolbar
		if(pageState.showToolbar == true)
		{
			WcmString anchortitle;
			
			// Icon, event and title all follow collapsed: a collapsed search offers Show, an
			// expanded one offers Hide.
			String image = collapsed ? "images/action/ShowContents16.gif" : "images/action/HideContents16.gif";
			
			String eventName = collapsed ? "ShowSearch" : "HideSearch";
			
			anchortitle = collapsed ? WcmCommandString.SHOW_SEARCH : WcmCommandString.HIDE_SEARCH;
			
			String url = getEventUrl(eventName);
	
			topToolBar.addAnchor(url, anchortitle, image);
		}
	}
	
 	/**
 	 * Set the associated tree component
 	 * 
 	 * @param tree tree component
 	 */
 	public void setTree(WcmAnchorTree tree)
 	{
 		treeModule = tree;
 	}
 	
 	/**
 	 * Returns the number of result objects
 	 * 
 	 * @return the row count
 	 */
 	protected int getCount() throws Exception
 	{
 		// No results yet gives 0. Otherwise every child of objectset is counted except the count
 		// element itself.
 		Document results = (Document) this.getModuleProperty("results");
 		
 		if (results == null)
 			return 0;
 		
 		return WcmXPathUtil.getNodeList(results, "/wcm:response/wcm:objectset/*[name() != 'count']", 
  				WcmXMLUtil.createNamespace(results, "xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0")).getLength();
 	}
 	
	/**
 	 * Gets the associated list view
 	 * 
 	 * @return WcmSimpleSearchResultsListView list view
 	 */
 	public WcmSimpleSearchResultsListView getSimpleSearchResultsListView()
 	{
 		return listView;
 	}

 	/**
 	 * Gets the search OS
 	 * 
 	 * @return String search OS 
 	 */
 	public String getSearchObjectStore()
 	{
 		if (pageState != null)
 		{
 			return(pageState.queryOS.getObjectStoreName());
 		}
 		
 		return(null);
 	}
}
