package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.WcmUserQuery;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;
import org.w3c.dom.Document;

//
// Description: Simple Search State bean class.
//

public class SimpleSearchState implements Cloneable
{
	// the saved query containing all of the search state
	public WcmUserQuery query;
	// the objectStoreName
	public String objectStoreName;
	// the folderPath
	public String folderPath;
	// The folder ID
	public String folderID;
	// the ObjectType
	public String objectType;
	// the ContentContains string
	public String contentContains;
	// the FilterClass value
	public String filterClassValue;
	// the FilterClass ID
	public String filterClassID;
	// the FilterClass Symbolic Name
	public String filterClassSymName;
	// True if FilterClass Includes Subclasses
	public boolean includeSubclasses;
	// The filter criteria property values
	public String[] propValues;
	// The information needed for special handling of String and Date property values
	public String[] propSpecialValues;
	// The property datatypes for the search criteria
	public String[] propTypes;
	// an array of multivalue lists, one for each property criteria
	public String[] multiValues;
	// an array of comparison operators, one for each property
	public String[] operators;
	// a boolean array for the HCVL criteria, one per criteria
	public boolean[] hcvls;
	// an array of marking lists, one List for each property
	public List[] propMarkingList;
	// an array of choice lists, one List for each property
	public List[] propChoiceLists;
	// Filter Value property choice list
	public List filterpropChoiceList;
	// Filter Value property marking list
	public List filterpropMarkingList;
	// Filter Value property operator
	public String filterpropOper;
	// Is the Filter Value property HCVL enabled?
	public boolean filterpropHcvl;
	// show relevancy score
	public boolean relevancyShow;
	/**
	 * Primitive and String fields such as this one become independent after clone(). Reassigning
	 * them on the copy does not affect the original.
	 */
	public int version;
	// maxResults for search results
	public int maxResults;
	// is criteria collapsed?
	public boolean collapsed;
	// is hide criteria link shown?
	public boolean showHideCriteriaLink;
	// set object type box checked?
	public boolean setObjectType;
	// fully qualified class name checked?
	public boolean showFull;
	// set of previously checked check boxes
	public Set checkBoxes;
	// is UI refresh needed at restore?
	public boolean updateNeeded;
	// saved select star (*) properties
	public ListOrderedSet selectProps;
	// saved select star (*) detailed property sets
	public ListOrderedSet detailedPropSet;
	// this document contains the information for the previous search
	public Document results;
	// limit search to current Obj Store
	public boolean limitToObjectStore;
	// show the property template choice list or the system defined choice list
	public boolean usePropertyTemplateChoiceList;
	// true if the choice list was obtained from an XML source
	public boolean isChoiceListFromXML;
	// stores document id for search choice list docs
	public String searchChoiceListDocId;
	// properties for selected Class
	public List classList;
	/**
	 * These options are kept as strings, so an option that was never set is null rather than a
	 * default value.
	 */
	public String searchOption;
	public String caseSensitive;
	public String searchOperator;
	public String searchRange;
	public String searchOperationText;

	/**
	 * This clone method uses the default implementation, producing a shallow copy.
	 *
	 * @return A clone of this SimpleSearchState object
	 * @exception java.lang.CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// This works only because the class implements Cloneable. The copy shares query, results,
		// every array, List and Set with the original. Changing propValues[0] or checkBoxes
		// through either object changes both, so deep-copy any of these before changing them in
		// place.
		return super.clone();
	}
}
