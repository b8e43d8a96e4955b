/*
 * Renders the HTML pieces of a search form into a Writer: the "Search In" path with a link that
 * opens a folder-picker popup, the object type selector, groups of option checkboxes, the version
 * option, the filter class, one row per property criterion, and the content search row.
 * initialize() reads the data store, the authoring data provider, the site preferences, the time
 * zone, the date and time formats and the class labels from the controller, and registers the path
 * view as a child module. Every render method reads the shared SimpleSearchState in state.
 * initialize() does not set it, so it must be assigned before any render method runs. Property
 * rows are built by renderSingleProperty, which calls renderLabelAndOperator, then renderOperator,
 * then renderAndOrValue. Operator codes travel as their decimal strings and are turned into labels
 * through operatorLabels.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.SearchConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SimpleSearchRenderingModule extends WcmUiModule
{
	/**
	 * Operator codes. Callers pass them as their decimal string forms ("0" to "11"), and those
	 * strings are the keys of operatorLabels.
	 */
	protected final static int EQ 			= 0;
	protected final static int GT 			= 1;
	protected final static int LT 			= 2;
	protected final static int NEQ			= 3;	
	protected final static int GTEQ			= 4;
	protected final static int LTEQ			= 5;
	protected final static int LIKE			= 6;
	protected final static int ISNULL		= 7;
	protected final static int ISNOTNULL	= 8;
	protected final static int IN			= 9;
	protected final static int STARTS_WITH	= 10;
	protected final static int ENDS_WITH	= 11;

	// Values sent in prefs file
	protected final static String HIDE	    = "2";
	/**
	 * getFilterClassShow() and getPhraseShow() must return exactly this string for the filter
	 * class row and the content row to render. Any other value, including null, suppresses those
	 * rows.
	 */
	protected final static String SHOW	    = "1";

	// Values for object type
	protected static final String OBJTYPE_DOCUMENT		= Integer.toString( 0 );
	/**
	 * Object type codes "0", "1" and "2". They are compared with state.objectType and written as
	 * option values of objectClassSelect, so a submitted selection comes back in the same form.
	 */
	protected static final String OBJTYPE_FOLDER		= Integer.toString( 1 );
	protected static final String OBJTYPE_CUSTOM_OBJECT	= Integer.toString( 2 );	

	/**
	 * Passed as parentFormId to the Search In popup and used to build the submit URL when the
	 * object type changes. It must match the name of the form on the page.
	 */
	protected static final String FORM_NAME		= "simpleSearchForm";

	// Version values for Version Option
	protected static final int RELEASED_VERSION = 0;
	/**
	 * Written as the option values of versionOptionSelect and compared with state.version to
	 * choose the selected option or the read-only label.
	 */
	protected static final int CURRENT_VERSION  = 1;
	protected static final int ALL_VERSIONS     = 2;

	// Strings with placeholders
	protected static final WcmString wsFilterByClass 	= new WcmString( "server.SimpleSearchModule.filterByClass", "Filter by {0} " );
	protected static final WcmString wsIncludeSubclasses 	= new WcmString( "server.SimpleSearchModule.includesubclasss", "Include {0} " );

	protected static final WcmString wsDocument		= new WcmString( "server.SimpleSearchModule.document", "Documents" );
	protected static final WcmString wsFolder 		= new WcmString( "server.SimpleSearchModule.folder", "Folders" );
	protected static final WcmString wsCustomObject	= new WcmString( "server.SimpleSearchModule.customObject", "Custom Objects" );		

	// Operator and value labels
	private static final WcmString wsEQ		= new WcmString( "server.SimpleSearchModule.eq" , "is equal to");
	private static final WcmString wsLT	 	= new WcmString( "server.SimpleSearchModule.lt" , "is less than");
	private static final WcmString wsGT	 	= new WcmString( "server.SimpleSearchModule.gt" , "is greater than");
	private static final WcmString wsLTEQ	= new WcmString( "server.SimpleSearchModule.lteq" , "is less than or equal to");
	private static final WcmString wsGTEQ	= new WcmString( "server.SimpleSearchModule.gteq" , "is greater than or equal to");
	private static final WcmString wsNEQ	= new WcmString( "server.SimpleSearchModule.neq" , "is not equal to");
	private static final WcmString wsLIKE	= new WcmString( "server.SimpleSearchModule.like" , "contains");
	private static final WcmString wsStartsWith	= new WcmString( "server.SimpleSearchModule.startsWith" , "starts with");
	private static final WcmString wsEndsWith	= new WcmString( "server.SimpleSearchModule.endsWith" , "ends with");
	private static final WcmString wsISNULL	= new WcmString( "server.SimpleSearchModule.isnull" , "is null");
	private static final WcmString wsISNOTNULL	= new WcmString( "server.SimpleSearchModule.isnotnull" , "is not null");
	/**
	 * renderContentCriteria fills {0} with the join word plus a space, which gives "AND Content
	 * Contains". When the join is hidden, only the space is inserted.
	 */
	private static final WcmString wsContentContains	= new WcmString( "server.SimpleSearchModule.contentContain" , "{0}Content Contains" );
	private static final WcmString wsSelectSearchIn	= new WcmString( "server.SimpleSearchModule.selectsearchin" , "Change Search In" );
	private static final WcmString wsSearchIn	= new WcmString( "server.SimpleSearchModule.searchin" , "Search In" );
	private static final WcmString wsIN	= new WcmString( "server.SimpleSearchModule.in" , "in" );
	private static final WcmString wsTrue		= new WcmString( "server.SimpleSearchModule.true", "True");
	private static final WcmString wsFalse		= new WcmString( "server.SimpleSearchModule.false", "False");
	

	// Strings for form labels
	private static final WcmString wsSearchFor	= new WcmString( "server.SimpleSearchModule.searchFor" , "Search for" );
	private static final WcmString wsFilterFor	= new WcmString( "server.SimpleSearchModule.filterFor" , "Filter for" );
	private static final WcmString wsAnd	= new WcmString( "server.SimpleSearchModule.and" , "AND" );
	private static final WcmString wsOr		= new WcmString( "server.SimpleSearchModule.or" , "OR" );
	private static final WcmString wsVersionOption	= new WcmString( "server.SimpleSearchModule.versionOpt" , "Version Option" );
	private static final WcmString wsFiledVersion	= new WcmString( "server.SimpleSearchModule.filedVersion" , "Filed Version" );

	private static final WcmString wsReleasedVersion	= new WcmString( "server.SimpleSearchModule.releasedVersion" , "Released Version" );
	private static final WcmString wsCurrentVersion	= new WcmString( "server.SimpleSearchModule.currentVersion" , "Current Version" );
	private static final WcmString wsAllVersions	= new WcmString( "server.SimpleSearchModule.allVersiona" , "All Versions" );
    private static final WcmString wsNotSelected	= new WcmString( "server.SimpleSearchModule.notSelected","[not selected]");

	private static final WcmString wsSearchExactPhrase =
        		new WcmString( "server.SimpleSearchModule.ExectPhrase" , "Exact phrase" );
	private static final WcmString wsSearchExactWords =
        		new WcmString( "server.SimpleSearchModule.ExactWords" , "Exact words" );
	private static final WcmString wsSearchWords =
        		new WcmString( "server.SimpleSearchModule.Words" , "Words" );

	private static final WcmString wsSearchCaseSensitive =
	    		new WcmString( "server.SimpleSearchModule.CaseSensitive" , "Case sensitive" );
	private static final WcmString wsSearchAllWords =
	    		new WcmString( "server.SimpleSearchModule.AllWords" , "All words" );
	private static final WcmString wsSearchAnyWords =
	    		new WcmString( "server.SimpleSearchModule.AnyWords" , "Any of words" );
	private static final WcmString wsSearchAll =
				new WcmString( "server.SimpleSearchModule.All" , "All" );
	private static final WcmString wsSearchAny =
				new WcmString( "server.SimpleSearchModule.Any" , "Any" );
	private static final WcmString wsSearchNear =
				new WcmString( "server.SimpleSearchModule.Near" , "Near" );
	private static final WcmString wsSearchRange =
				new WcmString( "server.SimpleSearchModule.Range" , "Range" );
	private static final WcmString wsSearchClear =
				new WcmString( "server.SimpleSearchModule.Clear" , "Clear" );
	private static final WcmString wsOk =
				new WcmString( "server.SimpleSearchModule.OK" , "OK" );
	private static final WcmString wsOptions =
				new WcmString( "server.SimpleSearchModule.Options" , "Options" );
	private static final WcmString wsMatch =
				new WcmString( "server.SimpleSearchModule.Match" , "Match" );

	/**
	 * Maps each operator code string to its label. Every code looked up in renderOperator or
	 * getOperatorLabel must be a key here, because a missing key returns null and the following
	 * toString call then fails.
	 */
	private static final Map operatorLabels = new Hashtable();

	/**
	 * Fills operatorLabels once when the class loads, with the same Integer.toString form that
	 * callers use for operator codes.
	 */
	static
	{
        operatorLabels.put( Integer.toString(EQ), wsEQ );
        operatorLabels.put( Integer.toString(GT), wsGT );
        operatorLabels.put( Integer.toString(LT), wsLT );
        operatorLabels.put( Integer.toString(NEQ), wsNEQ );
        operatorLabels.put( Integer.toString(GTEQ), wsGTEQ );
        operatorLabels.put( Integer.toString(LTEQ), wsLTEQ );
        operatorLabels.put( Integer.toString(LIKE), wsLIKE );
        operatorLabels.put( Integer.toString(ISNULL), wsISNULL );
        operatorLabels.put( Integer.toString(ISNOTNULL), wsISNOTNULL );
        operatorLabels.put( Integer.toString(IN), wsIN );
    	operatorLabels.put( Integer.toString(STARTS_WITH), wsStartsWith );
    	operatorLabels.put( Integer.toString(ENDS_WITH), wsEndsWith );
    }

	/**
	 * In the shown code, this logger only writes the debug message about the Word checkbox label.
	 */
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger( SimpleSearchRenderingModule.class );

	// Helper modules 
	private PathView pathModule = new PathView();
	
	// State data
	protected WcmSitePrefs sitePrefs;
	protected WcmController controller;
	protected WcmWorkplaceConfig config;
	protected TimeZone timezone;
	/**
	 * dateFormat and timeFormat are passed, together with timezone, to
	 * DateTimeControl.getDisplayDate when date property values are shown.
	 */
	protected int dateFormat;
	protected int timeFormat;
    protected PrefsLabel classLabel;
    protected PrefsLabel subclassesLabel;
	/**
	 * Set in initialize() and used by renderLabelAndOperator to look up display names of
	 * properties. renderCheckboxes declares its own local ds instead.
	 */
	protected WcmDataStore ds;
	/**
	 * Holds the query and the user's selections for every render method. It is not set anywhere in
	 * the shown code, so it must be assigned before rendering.
	 */
	protected SimpleSearchState state;
	protected WcmAuthoringDataProvider adp;
	
	public SimpleSearchRenderingModule()
	{
		super();
	}

	public void initialize() throws Exception
	{
		super.initialize();
		
		// Look up the authoring data provider
		ds = getDataStore();
		// The provider is looked up by its fully qualified class name. It is needed later to turn
		// VersionStatus values into labels.
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// Register modules
		addChild( pathModule, "pathModule" );

		// Get various state objects from the controller
		controller = getController();
		// This depends on controller, which is assigned on the line above, so the two steps cannot
		// be swapped.
		config = WcmWorkplaceConfig.getInstance( controller );
		sitePrefs = config.getSitePrefs();
        timezone = DateControlUtil.getTimeZone( controller );	            
        dateFormat = DateControlUtil.getDateFormat( controller );
        timeFormat = DateControlUtil.getTimeFormat( controller );
        // Configured display labels for "Class" and "Subclasses". They fill the placeholders in
        // the filter class row.
        classLabel = LabelConfiguration.getConfiguredLabel( "Class" );
        subclassesLabel = LabelConfiguration.getConfiguredLabel( "Subclasses" );
	}

	protected void renderPathAndToolBar( Writer w, boolean hideSearchIn,
		ToolBar topToolBar ) throws Exception
	{
		//
		// Prepare "Search in" link unless it is hidden
		//
		if ( !hideSearchIn )
		{
			// Builds the URL of the folder-picker popup. Once the user selects a location, the
			// popup returns to the SetSearchIn event URL.
			WcmURLBuilder url =
				new WcmURLBuilder( getBasePath() +
										  "/operations/SelectInTree.jsp" );
			// The event URL is encoded because it is carried as a parameter inside another URL.
			String returnURL = WcmEncodingUtil.encodeURL( getEventUrl( "SetSearchIn" ) );
			url.addParameter( "returnUrl", returnURL );
			// When the search is limited to one object store, the store name is passed and added
			// to the window id, so each store gets its own picker window, for example
			// "simpleSearchStoreA".
			if ( state.limitToObjectStore )
			{
				url.addParameter( "objectStoreName", state.objectStoreName, true );
				url.addParameter( "requestedWindowId", "simpleSearch" +
					 state.objectStoreName );
			}
			else
				url.addParameter( "requestedWindowId", "simpleSearch" );
			url.addParameter( "parentFormId", FORM_NAME );
			url.addParameter( "canSelectObjectStores", true );
		        
			String destinationUrl = url.toString();
			// The popup is opened from script with a 700 by 450 window. The trailing "return
			// false" stops the browser from following the anchor's "#" href.
			String onclick =
				"createNewWindow('" + destinationUrl +
						"', '_blank', 'no', 'no', 'yes', 'yes', " +
						 " 700, 450, 'center', 'middle', 'yes'); return false;";
    
			WcmAnchor searchIn = new WcmAnchor( "#", wsSelectSearchIn.toString(locale) );
			searchIn.setOnClick( onclick );
			pathModule.setActionAnchor( searchIn );
		}
		
		//
		// Prepare selected path
		//

		// Select object store
		WcmAnchor objectStoreAnchor = new WcmAnchor( (String)null, state.objectStoreName );
		// The object store anchor and the folder anchors are disabled, so the path is display-only
		// and only the action anchor is clickable.
		objectStoreAnchor.setDisabled( true );
		pathModule.addAnchor( objectStoreAnchor );
		pathModule.setTitle( wsSearchIn );
		
		// Select folder path
		if ( state.folderPath != null )
		{
			// StringTokenizer skips empty segments, so "/Docs//Reports/" produces the anchors
			// "Docs" and "Reports". Only "Reports", as the last segment, gets the folder icon.
			StringTokenizer st = new StringTokenizer( state.folderPath, "/" );
			while ( st.hasMoreTokens() )
			{
				String name = st.nextToken();
				// A segment is last when no token follows it. Only that segment is drawn with the
				// folder icon.
				boolean last = !( st.hasMoreTokens() );
				WcmAnchor folderAnchor;
				if ( last )
				{
					folderAnchor = new WcmIconAnchor( null, name,
						"images/type/Folder16.gif" );
				}
				else
					folderAnchor = new WcmAnchor( (String)null, name );
				folderAnchor.setDisabled( true );
				pathModule.addAnchor( folderAnchor );
			}
		}

		// Render path
		pathModule.render( w );
		
		//
		// Render top toolbar
		//
		if ( topToolBar != null )
			topToolBar.render( w );

		// Separates the path and toolbar from whatever is rendered next. It is written whether or
		// not a toolbar was given.
		w.write( "<br>\n" );
	}

	protected static void renderSeparator( Writer w )
		throws IOException
	{
		// A blank spacer row that spans three columns. Callers must write it inside an open table.
		w.write( "<tr><td colspan='3' class='wcmSearchFormText'><br><br></td></tr>\n" );
	}

	/**
	 * Renders the configured search option checkboxes, grouped and split
	 * into three columns per group.
	 */
	protected void renderCheckboxes( Writer w, boolean readOnly ) throws Exception
	{
		//
		// Instantiate group checkboxes
		//
		String objType = "document";
        // Maps the object type code to the type name that SearchConfig expects. An unrecognized
        // code keeps "document". state.objectType must not be null, because equals is called on
        // it.
        if( state.objectType.equals(OBJTYPE_DOCUMENT) )
            objType = "document";
		if( state.objectType.equals(OBJTYPE_FOLDER) )
		    objType = "folder";
		if( state.objectType.equals(OBJTYPE_CUSTOM_OBJECT) )
		    objType = "customobject";
		
		// Options are filtered per group by object store, object type and the user's access roles,
		// so a group can end up with no options and be skipped.
		List groups = SearchConfig.getSearchOptionGroups();
		WcmDataStore ds = getDataStore();
		AccessRoles roles = AccessRoles.getInstance( ds );
        int size = groups.size();

   	    // The spacer is written in its own table so it appears only when at least one group is
   	    // configured.
   	    if(size != 0)  {
  		   w.write( "<table cellpadding='0' cellspacing='0' border='0'>\n" );
   		   renderSeparator(w);
  		   w.write( "</table>\n" );
      }

        for ( int i = 0; i < size; i++ )
        {
			SearchConfig.Group group = (SearchConfig.Group)groups.get( i );
			List options = SearchConfig.getSearchOptions( group, state.objectStoreName, objType, roles);
			if( options != null && options.size() != 0 ){
					
			// Splits the options into three columns of ceil(n/3) items for the first column and
			// items up to ceil(2n/3) for the second. With n = 7, that gives 3, 2 and 2. With n =
			// 4, it gives 2, 1 and 1. With n = 1, the second and third columns are written empty.
			double size1 = options.size();
			double oneThirdSize = size1/3.0;
			
			// Divide options into three groups
			int listSize = (int)Math.ceil(oneThirdSize);
			List first = new ArrayList(listSize);
			List second = new ArrayList(listSize);
			List third = new ArrayList(listSize);
            // The upper bound, exclusive, of the second column. Every index from c2 onward goes to
            // the third column.
            int c2 = (int)Math.ceil(oneThirdSize*2.0);

			for (int j = 0; j < size1; j++ )
			{
	    		Object o = options.get(j);
				// First set
				if ( j < listSize ) 
					first.add( o );
				// Second Set
				else if ( j >= listSize && j < c2)
					second.add( o );
				// Third Set
				else
					third.add( o );
			}
			
			w.write( "<div class='wcmSearchFormHeader'>" );
			// The group heading is resolved in the request locale.
			w.write( group.getLabel().getResource(locale) );
			w.write( "</div>\n" );
							
			w.write( "<table cellpadding='0' cellspacing='0' " +
							  "border='0' width='100%' " +
							  "style='margin-left: 32px;'>\n" );
			w.write( "<tr>\n" );
			renderCheckBoxColumn( w, first, readOnly );
			renderCheckBoxColumn( w, second, readOnly );
			renderCheckBoxColumn( w, third, readOnly );
			w.write( "</tr>\n" );
			w.write( "</table>\n" );
            // The break is written after each rendered group except a group at the last index.
            // Groups with no options write nothing at all, not even a break.
            if ( i != (size-1) )
				w.write( "<br>\n" );
            }
		}	
	}


    protected boolean renderVersionOptionDropDown(Writer w,  boolean readOnly) throws Exception
	{
		 // Returns true only when the row was written, which requires the query to allow showing
		 // the version and the object type to be documents.
		 boolean showVersion = state.query.getShowVersion();
 				 
		 if ( showVersion && state.objectType.equals(OBJTYPE_DOCUMENT) )
		 {
			 renderSeparator(w);
			 w.write("<tr>\n");
			 w.write("<td class='wcmSearchFormText' nowrap style='padding-right: 20px;' width='1%'>");
			 w.write(wsVersionOption.toString(locale));
			 w.write("</td>\n");
			 w.write("<td class='wcmSearchFormText'>" );
			 
			 // With no folder path, the user chooses released, current or all versions. With a
			 // folder path, the fixed text "Filed Version" is shown instead.
			 if( (state.folderPath == null) || (state.folderPath.length() == 0))
			 {
				 if( !readOnly )
				 {
					 w.write("<select size='1' class='wcmSearchFormInput' name='versionOptionSelect'>\n");
					 // Each option is written as an open tag, then an optional "selected" marker,
					 // then the label, so exactly the option that matches state.version is
					 // preselected.
					 w.write( new StringBuffer()
                                .append("<option  value='").append(RELEASED_VERSION).append( "' ")
                                .toString() );
					 if(state.version == RELEASED_VERSION )
					 {
						 w.write( "selected " );
					 }
					 w.write( new StringBuffer()
			                .append(" >").append(wsReleasedVersion.toString(locale)).append( "</option>\n")
			                .toString() );

					 w.write( new StringBuffer()
		                .append("<option  value='").append(CURRENT_VERSION).append( "' ")
		                .toString() );
					 if(state.version == CURRENT_VERSION )
					 {
						 w.write( "selected " );
					 }
					 w.write( new StringBuffer()
                        .append(" >").append(wsCurrentVersion.toString(locale)).append( "</option>\n")
                        .toString() );
					 
					 
					 w.write( new StringBuffer()
		                .append("<option  value='").append(ALL_VERSIONS).append( "' ")
		                .toString() );
					 if(state.version == ALL_VERSIONS )
					 {
						 w.write( "selected " );
					 }
					 w.write( new StringBuffer()
                        .append(" >").append(wsAllVersions.toString(locale)).append( "</option>\n")
                        .toString() );
			         			         
					 w.write("</select>\n");
				 }
				 else
				 {
					 // In read-only mode only the label for the current version is written. A
					 // value outside 0 to 2 leaves the cell empty.
					 if(state.version == RELEASED_VERSION ){
						 w.write( wsReleasedVersion.toString(locale) );						 
					 }
					 else if(state.version == CURRENT_VERSION ){
						 w.write( wsCurrentVersion.toString(locale) );
					 }
					 else if(state.version == ALL_VERSIONS ){
						 w.write( wsAllVersions.toString(locale) );
					 }
				 }
			 }
			 else
			 {
				 w.write( wsFiledVersion.toString(locale) );
			 }
			 w.write( "</td>\n" );
	         w.write( "</tr>\n" );       
			 
			 return true;
		 }
		return false;
     }
    
			
	private void renderCheckBoxColumn( Writer w, List options, boolean readOnly ) throws IOException
	{

	        w.write("<td valign='top' width='33%'>");
            w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");
			// Each column is a nested table with one row per option. An empty list produces an
			// empty 33% cell, which keeps three columns in the row.
			int size = options.size();
			for ( int i = 0; i < size; i++ )
			{
				SearchConfig.SearchOption option =
					(SearchConfig.SearchOption)options.get( i );
				int id = option.getId();
				String cur = Integer.toString( id );
				// state.checkBoxes holds option ids as strings, so each id is converted with
				// Integer.toString before contains is checked. A null set leaves every box
				// unchecked.
				String checked =
					( state.checkBoxes != null &&
					  state.checkBoxes.contains( cur ) ) ? " checked " : "";
				// Disabled checkboxes are not submitted by the browser, so a read-only form sends
				// no checkbox values.
				String disabled =  readOnly ? " disabled='true' " : "";
				String label = "";
				
				String symName = option.getSymname();
				String localizationKey = option.getLabel().getLocalizationKey();	
				// Only the MimeType option whose label key is "server.SimpleSearch.word" gets this
				// treatment. Its label is resolved with a fixed en_US Locale instead
				// of the request locale.
				if ( symName!=null && symName.equalsIgnoreCase( "MimeType" ) && 
				     localizationKey!=null  && 
				     localizationKey.equalsIgnoreCase( "server.SimpleSearch.word" ) ) 
				{  
					iaLogger.debug( DebugLevel.HIGH, "renderCheckBoxColumn(): Forcing rendering code to use en_US locale to obtain " +
						"the label for Word check box" ); 
					label = option.getLabel().getResource( new Locale( "en", "US" ) );
				}
				else				
					label = option.getLabel().getResource( locale );
				
	            w.write("<tr>\n");
			    w.write("<td>");
                // All checkboxes share the name "checkbox" and carry their option id as the value.
                // The id attribute "checkbox"+id is what the label's "for" attribute below points
                // to.
                w.write( new StringBuffer()
                             .append("<input type='checkbox' name='checkbox' id='checkbox" ).append(id)
                             .append("' value='").append(id).append('\'')
                             .append(checked).append(disabled).append('>')
                             .toString() );
                w.write("</td>\n");
                w.write("<td class='wcmSearchFormText'>");
				w.write( new StringBuffer()
                             .append("<label for='checkbox").append(id)
                             .append("'>&nbsp;").append(label)
                             .append("</label>")
                             .toString() );
                w.write("</td>\n");
				w.write("</tr>\n");
            }
	    w.write("</table>\n");
        w.write("</td>\n");
	}

	protected void renderObjectTypeDropDown( Writer w, String objectType,
											 boolean simpleSearchMode,
											 boolean readOnly )
        throws Exception
	{
    	// The first cell reads "Search for" in simple search mode and "Filter for" otherwise.
    	w.write( "<tr>\n" );
		w.write( "<td class='wcmSearchFormText' width='1%' nowrap>" );
		if ( simpleSearchMode )
			w.write( wsSearchFor.toString(locale) );
		else
			w.write( wsFilterFor.toString(locale) );
		w.write( "</td>\n" );
		w.write("<td class='wcmSearchFormText wcmPrefsRow'>");

		if (!readOnly)
		{
			// Changing the selection submits FORM_NAME with the ChangeObjectType event, so the
			// page is rebuilt for the new type.
			String formSubmitUrl = getFormSubmitUrl( FORM_NAME, "ChangeObjectType", null);
			w.write( new StringBuffer()
				.append("<select size='1' onchange=\"").append(formSubmitUrl)
				.append("\" + class='wcmSearchFormInput' name='objectClassSelect'>\n")
				.toString() );
	        w.write("<option value='" + OBJTYPE_DOCUMENT +"' ");
			if ( objectType.equals( OBJTYPE_DOCUMENT ) )
				w.write( "selected " );
			w.write( new StringBuffer()
				.append(" >").append( wsDocument.toString(locale) )
				.append("</option>\n")
				.toString() );
                
			// The folder option appears only in simple search mode. Documents are always offered,
			// and custom objects depend on the site preferences.
			if  ( simpleSearchMode )
			{
				w.write("<option value='" + OBJTYPE_FOLDER  +"' ");
				if ( objectType.equals( OBJTYPE_FOLDER ) )
					w.write("selected ");
				w.write(" >");
				w.write(wsFolder.toString(locale));
				w.write("</option>\n");
			}

			// Show custom objects only if enabled in the site preferences
			if ( sitePrefs.getShowCustomObjects() )
			{
				w.write("<option value='" + OBJTYPE_CUSTOM_OBJECT + "' ");
				if ( objectType.equals( OBJTYPE_CUSTOM_OBJECT ) )
					w.write( "selected ");
				w.write(" >");
				w.write(wsCustomObject.toString(locale));
				w.write("</option>\n");
			}

            w.write("</select>\n");
		}
		else
		{
			// In read-only mode the label for the type is written. An unrecognized code writes
			// nothing.
			if ( objectType.equals( OBJTYPE_DOCUMENT ) )
				w.write( wsDocument.toString(locale) );
			else if  ( objectType.equals( OBJTYPE_FOLDER ) )
				w.write( wsFolder.toString(locale) );
			else if ( objectType.equals( OBJTYPE_CUSTOM_OBJECT ) )
				w.write( wsCustomObject.toString(locale) );
        }

        w.write("</td>\n");
        w.write("</tr>\n");

		// Filler row for visual appeal
        w.write("<tr>\n");
		w.write("<td class='wcmSearchFormText'>&nbsp;</td>\n");
        w.write("</tr>\n");

	}

	/**
	 * Renders the filter class for a read-only display. If the filter class is
	 * not to be shown, returns <code>false</code>. If no filter class has been
	 * selected, a "not selected" marker is rendered instead.
	 */
	protected boolean renderFilterClassReadOnly(Writer w)
		throws Exception
	{
		// Rendering requires the query's filter class flag to equal SHOW. Otherwise nothing is
		// written and false tells the caller that the row was skipped.
		String queryFilterClassShow = state.query.getFilterClassShow();
		boolean showFilterClass =
			( queryFilterClassShow != null &&
			  queryFilterClassShow.equals( SHOW ) );

		// First, bail if we shouldn't render class filter
		if ( !showFilterClass )
			return false;

		// Render invite
		w.write("<tr>\n");
		w.write("<td class='wcmSearchFormText' nowrap width='1%'>");
		w.write( wsFilterByClass.toString( locale,
			classLabel.getResource( locale ) ) );
		w.write("</td>\n");
		
		// Render class filter (if set already).
		w.write("<td>");
		w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");
		w.write("<tr>\n");
		// A null or empty filter class shows the italic "[not selected]" marker instead of the
		// value and the subclass checkbox.
		if (state.filterClassValue != null &&
			state.filterClassValue.length() != 0 )
		{
			w.write("<td class='wcmSearchFormText'>");
			// The class value is HTML-encoded before it is written because it comes from state.
			w.write( WcmEncodingUtil.encodeHTML( state.filterClassValue ) );
			w.write( "&nbsp;</td>\n" );

			// The checkbox only reflects includeSubclasses. It is always disabled, so it cannot be
			// changed or submitted from here.
			String checkedString = state.includeSubclasses ? "checked" : "";
			
			w.write("<td class='wcmSearchFormText'>" );
			w.write("&nbsp;<input DISABLED type='checkbox' ");
			w.write( checkedString );
			w.write("></td>\n");

			w.write("<td class='wcmSearchFormText'>");
            String includesubclasses = wsIncludeSubclasses.toString( locale, subclassesLabel.getResource( locale ) );
            includesubclasses = "&nbsp;" + includesubclasses;
			w.write(includesubclasses);
			w.write("</td>\n");
		}
		else
		{
			w.write("<td class='wcmSearchFormText'><i>");
			w.write( wsNotSelected.toString(locale) );
			w.write("</i></td>\n");
		}
		w.write("</tr>\n");
		w.write("</table>\n");
		w.write("</td>\n");
		w.write("</tr>\n");

		return true;
	}

	/**
	 * Renders property criteria. If property criteria are not available, i.e.
	 * there are no properties, <code>false</code> will be returned.
	 */
	protected boolean renderPropertyCriteria(Writer w)
		throws Exception
	{
		// properties and types are parallel arrays, and the state arrays (operators, multiValues,
		// propValues and the others) are indexed by the same position i.
		String[] properties = state.query.getProperties();
		String[] types = state.query.getPropertiesTypes();
        
		// See if actual properties exist
		int len = 0;
		// last becomes the index of the last non-empty property. len counts the non-empty entries,
		// and only that count decides the return value.
		int last = -1;
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] != null && properties[i].length() > 0)
			{
				len++;
				last = i;
			}
		}	
        
		// Render pair
		for ( int i = 0; i < properties.length; i++) 
		{
			String symName = properties[i];
			if (symName != null && symName.length() > 0)
			{
				String propType = types[i];			
				String operValue = state.operators[i];
				String multiValue = state.multiValues[i];
				List myMarkingList = state.propMarkingList[i];
				List myChoiceList = state.propChoiceLists[i];
				String propDisplayValue = state.propValues[i];
				// The choice-list id is taken from the query only when the state flag for that
				// position is set. Otherwise null is passed.
				String hcvlId = state.hcvls[i]? state.query.getPropertiesHasCVL()[i] : null;
            		
				// last+1 is passed as the length, so renderAndOrValue writes a join cell for every
				// non-empty property except the one at index last. For ["A", "", "B"], last is 2,
				// so "A" gets a join and "B" does not.
				renderSingleProperty( propType, w, multiValue, operValue, symName, 
					propDisplayValue, i, myMarkingList, myChoiceList, hcvlId, last + 1 );
			}
		}
		
		// false when every property name is null or empty, including when the array is empty.
		return (len != 0);
	}

	/**
	 * Renders the property which is to be the filter class, if defined.
	 */	
	protected void renderFilterProperty(Writer w)
		throws Exception
	{
		// Nothing is rendered when the query defines no filter property.
		String propSymName = state.query.getFilterprop();
		if ( propSymName != null && propSymName.length() > 0)
		{
			String filterpropType = state.query.getFilterpropType();
			// The filter property reuses slot 0 of multiValues and propValues, the same slot as
			// the first property criterion.
			String multiValue = state.multiValues[0];
			String propDisplayValue = state.propValues[0];
			String hcvlId = state.filterpropHcvl ? state.query.getFilterpropHasCVL() : null;
            		
			// Passing index 0 with length 1 makes renderAndOrValue skip the join cell, so the
			// filter property row never shows AND or OR.
			renderSingleProperty( filterpropType, w, multiValue, state.filterpropOper,
				propSymName, propDisplayValue, 0, state.filterpropMarkingList,
				state.filterpropChoiceList, hcvlId, 1 );
		}
	}

	protected void renderContentCriteria( Writer w, boolean readOnly,
		boolean showJoin )
		throws Exception
	{
		// Render content search section
		String phraseShow = state.query.getPhraseShow();
		// The row is written only for documents, and only when the query's phrase flag equals
		// SHOW.
		if ( phraseShow != null && phraseShow.equals( SHOW ) &&
			 state.objectType.equals( OBJTYPE_DOCUMENT) )
		{
			w.write( "<tr>\n" );
			w.write("<td class='wcmSearchFormText' nowrap width='1%'>");
						
			// "1" joins with OR, anything else with AND
			String contentAndOr = state.query.getContentAndOr();
			// A missing join setting defaults to "2", which renders as AND.
			if ( contentAndOr == null )
				contentAndOr = "2";

			String join;
			if ( !showJoin )
				join = "";
			else if ( contentAndOr.equals( "1" ) )
				join = wsOr.toString(locale);
			else
				join = wsAnd.toString(locale);
			// A space always follows the join, so the label reads "AND Content Contains", or
			// starts with a single space when showJoin is false.
			String params = join + " ";
			
			w.write( wsContentContains.toString(locale, params) );
			w.write("&nbsp;</td>\n");
			w.write("<td class='wcmSearchFormText wcmPrefsRow' width='20' >");
			String displayValue = ( state.contentContains == null ?
									"" : state.contentContains );
            // The read-only field is sized to the text length, capped at 80, and has no name, so
            // it is not submitted.
            if (readOnly) {		
               int size = displayValue.length();
             if ( size > 80 )
		         size = 80;
               w.write( new StringBuffer()
                            .append("<input readonly value=\"").append(WcmEncodingUtil.encodeHTML(displayValue))
                            .append("\" type='text' size='").append(size).append("' class='wcmSearchFormInput'>")
                            .toString() );
            }
            else {
  			// The editable field is submitted as documentcontains with a fixed size of 80. The
  			// value is HTML-encoded inside the double-quoted attribute.
  			w.write( new StringBuffer()
                        .append("<input value=\"").append(WcmEncodingUtil.encodeHTML(displayValue))
                        .append("\" type='text' name='documentcontains' size='80' class='wcmSearchFormInput'>")
                        .toString() );
            } 
			w.write("</td>");
			w.write("</tr>\n");
		}
	}

	private void renderSearchControl(Writer w)
		throws Exception
	{
	}

	protected static String getCVLlistboxValue(String listvalue) throws Exception
	{
		// Returns the text before the last '|'. For example, "Red|3" gives "Red". Null or empty
		// input gives "".
		if (listvalue == null || listvalue.length() == 0)
			return "";
		try
		{
			// Without a '|', ind is -1 and substring(0, -1) throws. The catch then returns "".
			int ind = listvalue.lastIndexOf('|');
			String value = listvalue.substring(0, ind); //gives the string upto bar
			return value;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	protected static int getCVLlistboxIndex(String listvalue) throws Exception
	{
		if (listvalue == null || listvalue.length() == 0)
			return -1;
		try
		{
			// Parses the text after the last '|'. "Red|3" gives 3. Without a bar the whole string
			// is parsed, so "5" gives 5, while non-numeric text gives -1.
			int ind = listvalue.lastIndexOf('|');
			int returnval = Integer.parseInt(listvalue.substring(ind + 1)); //gives the string after bar
			return returnval;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	protected void renderSingleProperty( String propType, Writer w, String multiValue, 
		String oper, String symName, String propertyValue, int i, List markingList, 
		List choiceList, String hcvl, int len ) throws Exception
	{
		// propType must be a decimal string or null. A non-numeric value makes parseInt throw out
		// of this method.
		boolean isBoolean = false;
		boolean isDate = false;
		if ( propType != null )
		{
			// 2 is a boolean property, 3 a date property
			switch (Integer.parseInt(propType))
			{
				case 2:
					isBoolean = true;
					break;
				case 3:
					isDate = true;
					break;
				default:
			}
		}

		w.write("<tr>\n");

		renderLabelAndOperator( multiValue, oper, i, symName, w );
			
		w.write("<td>");
		w.write("<table border='0' cellpadding='0' cellspacing='0'>\n<tr>\n");  

		w.write("<td class='wcmPrefsRow'>");
	        
		// displayValue is chosen in this order: the VersionStatus label, the localized True or
		// False, the formatted date, then the choice-list text or the raw value.
		String displayValue = null;
		String choiceValue = null;
			
		// Version status is shown by its lookup label
		if ( symName.equals("VersionStatus") )
		{
			// A stored VersionStatus value is an index into the lookup labels of the current
			// object store.
			String[] myStatusLabels = adp.getVersionStatusLookups(
				state.objectStoreName);
				
			if ( (propertyValue != null) &&
				 (propertyValue.length() > 0) )
			{
				// The value must parse as an integer within the bounds of the labels array,
				// otherwise this line throws.
				int value = Integer.parseInt(propertyValue);
				displayValue = myStatusLabels[value];
			}
		}
		else if ( isBoolean )
		{
	        // Only the exact strings "True" and "False" are localized. Any other value leaves
	        // displayValue null, and it is shown as empty.
	        if ( propertyValue != null && propertyValue.equals("True") )
				displayValue = wsTrue.toString(locale);
	        if ( propertyValue != null && propertyValue.equals("False") )
	        	displayValue = wsFalse.toString(locale);
		}
		else if ( isDate )
		{
	        if ( propertyValue != null && propertyValue.length() > 0 )
			{
				// Dates are formatted with the time zone and formats read in initialize().
				displayValue = DateTimeControl.getDisplayDate( propertyValue,
					locale, timezone, dateFormat, timeFormat, false );
			}
		}
		else
		{
			// Render choiceList binding values (if any).
			if(choiceList != null)
			{
				// For choice-list properties the text before '|' in state.propValues[i] is shown.
				// A non-null special value for the same index replaces it.
				displayValue = SimpleSearchRenderingModule.getCVLlistboxValue( state.propValues[i] );
				if( state.propSpecialValues[i] != null)
				{
					displayValue = state.propSpecialValues[i];
				}
			}
			else
			{
				displayValue = propertyValue;
			}
		}

		// A null display value becomes "", so the field is rendered empty.
		if( displayValue == null )
			displayValue = "";
		int size = displayValue.length();
		if ( size > 80 )
			size = 80;
		// Every criterion value is shown read-only here, sized to its length and capped at 80. For
		// a 120-character value the size is 80.
		w.write( new StringBuffer()
			.append("<input readonly value=\"").append(WcmEncodingUtil.encodeHTML(displayValue))
			.append("\" type='text' size='").append(size).append("' class='wcmSearchFormInput'>")
			 .toString() );
		 
		// Show the user what choiceValue is for this item (if it's XML based property)
		if (choiceValue!= null && state.isChoiceListFromXML)
		{
		    w.write("&nbsp;");
		    w.write("<i>value is</i>");
			w.write("&nbsp;&nbsp;");
		
			w.write( new StringBuffer()
							.append("<input readonly value=\"").append(choiceValue).append("\" type='text' size='30'")
							.append(" class='wcmSearchFormInput'/>")
							.toString() );
		}
		w.write("</td>\n");
		// Must be called inside the inner table row, because it adds one more cell next to the
		// value cell.
		renderAndOrValue( i, len, w );

		w.write("</tr>\n</table>\n");
		w.write("</td>\n");
		w.write("</tr>\n");   
	}

	protected void renderAndOrValue( int i, int len, Writer w )
		throws IOException
	{
	    // AND OR Term		
		if (i != len -1)
		{	
			// Writes the join only for positions other than len-1, using the query's per-position
			// join word.
			w.write("<td class='wcmSearchFormText'>&nbsp;");
			// The join defaults to "and" when the query supplies no per-position values.
			String value = "and";
			String[] propertiesAndValues=state.query.getPropertiesAndValues();
			// A non-empty array is indexed at i, so it must be at least as long as the properties
			// array.
			if(propertiesAndValues != null && propertiesAndValues.length != 0)
				value=propertiesAndValues[i];
			// Only the exact value "or" renders OR. Anything else, including null, renders AND.
			if(value != null && value.equals("or"))
				w.write(wsOr.toString(locale));
			else
				w.write(wsAnd.toString(locale));
			w.write("</td>\n");
		}
	}

	protected void renderLabelAndOperator( String multiValue, String oper,
		int i, String symName, Writer w ) throws Exception
	{
		
		// Field Name
		String label =
		WcmPropertyNameUtil.lookupPropertyName( symName, ds, state.objectStoreName );
		// The property's display name is looked up through ds for the current object store and
		// HTML-encoded before it is written.
		w.write("<td class='wcmSearchFormText' nowrap width='1%'>");
		w.write( WcmEncodingUtil.encodeHTML(label) );


		// Field Operator
		w.write("&nbsp;");
		// The operator label is written in the same cell, right after the property name.
		renderOperator( multiValue, oper, i, symName, w );

		w.write("&nbsp;</td>");
	}

	protected void renderOperator( String multiValue, String oper, int i,
		String symName, Writer w ) throws Exception
	{
		// oper must be one of the string codes in operatorLabels. The other parameters are not
		// used for the label.
		w.write( new StringBuffer()
				 .append( "<span class='wcmSearchFormOperator'>" )
				 .append( ((WcmString)operatorLabels.get(oper)).
					 toString( locale ) )
				 .append("</span>\n")
				 .toString() );
	}

	protected String getOperatorLabel( String oper )
	{
		// Same lookup as renderOperator, but returns the localized label instead of writing it.
		return ((WcmString)operatorLabels.get(oper)).toString( locale );
	}

}
