package com.fentanix.wcm.apps.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserQuery;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.SearchChoiceListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains methods which are common usages by 
 * SearchTool, etc
 */
public class WcmSearchUtil 
{

    private static final InternalApplicationLogger iaLogger 
        = new InternalApplicationLogger(WcmSearchUtil.class);

    /**
     * Load the data needed to show the choose lists for various search query fields.
     * The data is stored in the state object.
     * <p/>
     * There are 3 source types for these chooseService lists
     * - Get the list from property template
     * - Get the list from the object store
     * - Get the list from the specified XML file.
     *
     * The SearchChoiceListUtility has everything we need for obtain and process
     * the XML file
     * <p/>
     *
     * Updates the field propChoiceLists[]
     *
     * @param pageState - pageState
     * @param dp - WcmSearchDataProvider instance to be be used to get data from data store
     * @throws Exception in cases where we cannot load the data for the search choose lists
     */
    public static void configChoiceLists(SimpleSearchState pageState, WcmSearchDataProvider dp)
            throws Exception
    {
        SearchChoiceListUtil sclUtil = null;

        // Note: a 'null' SearchChoiceListUtil is used when
        // usePropertyTemplateChoiceList is true
        if (! pageState.usePropertyTemplateChoiceList)
        {
            sclUtil = new SearchChoiceListUtil(dp.getDataStore(), WcmConfiguration.getBootstrapPrefs());
            // Must run before the null check below, because a change of choice list source clears
            // propChoiceLists and forces a reload.
            validateChoiceListData(sclUtil, pageState);
        }

        // Override global
        if (WcmConfiguration.getBootstrapPrefs().getUsePropertyTemplateChoices())
            pageState.propChoiceLists = null;

        // The bootstrap preference clears the cached lists above, so with it set they are reloaded
        // on every call; otherwise lists already loaded are reused.
        if (pageState.propChoiceLists == null)
        {
            if (pageState.isChoiceListFromXML)
                getChoiceListFromXML(pageState, sclUtil);
            else
                getChoiceListFromServer(pageState, dp);
        }
    }

    private static void getChoiceListFromServer(SimpleSearchState pageState, WcmSearchDataProvider dp)
            throws Exception
    {
        // Entries line up by index with getProperties() and getPropertiesTypes(). There must be at
        // most 5, the size of the arrays allocated below.
        String[] propsWithCVLs = pageState.query.getPropertiesHasCVL();

        // Note: at most 5 query properties
        pageState.propChoiceLists = new ArrayList[5];
        pageState.hcvls = new boolean[5];

        for (int i =0; i < propsWithCVLs.length; i++)
        {
            String cvl = propsWithCVLs[i];
            // A null or "2" ID yields null here, and neither branch runs. That slot keeps a null
            // list and a false flag.
            Object o = getChoiceListFlat(cvl, pageState.objectStoreName, dp);

            // List is a flat choice list
            if (o instanceof List)
            {
                // The choice list ID from the property template replaces the query's list. If the
                // template yields no list, the query's list is kept.
                if (WcmConfiguration.getBootstrapPrefs().getUsePropertyTemplateChoices())
                {
                    iaLogger.debug(DebugLevel.HIGH, "getChoiceListFromServer() - usePropertyTemplateChoices = true; will obtain CVL Id from Property template.");

                    String prop = pageState.query.getProperties()[i];
                    String propType = pageState.query.getPropertiesTypes()[i];
                    String ptChoiceListId = dp.getChoiceListIdFromPropertyTemplate(pageState.objectStoreName, prop, propType);
                    Object oChoice = getChoiceListFlat(ptChoiceListId, pageState.objectStoreName, dp);
                    if (oChoice != null)
                        o = oChoice;
                }

                pageState.propChoiceLists[i] = (List) o;
                pageState.hcvls[i] = false;
            }
            // List is hierarchical
            else if(o instanceof Boolean)
            {
                // Hierarchical lists carry no items here; only the flag marks the slot.
                pageState.propChoiceLists[i] = null;
                pageState.hcvls[i] = true;
            }
        }
    }

    private static void getChoiceListFromXML(SimpleSearchState pageState, SearchChoiceListUtil sclUtil)
            throws Exception
    {
        // The same 5-slot limit applies. The class list is loaded lazily, so nothing is fetched
        // when no property has a choice list entry.
        String[] propsWithCVLs = pageState.query.getPropertiesHasCVL();
        pageState.hcvls = new boolean[5];

        List classList = null;
        List[] choiceLists = new ArrayList[5];

        for (int i = 0; i < propsWithCVLs.length; i++)
        {
            // A null result means no filter class is set, and the lookup is repeated for the next
            // property.
            if (classList == null)
                classList = getFilterClassList(sclUtil, pageState);

            // Looked up by property name; the value of the choice list entry at this index is not
            // consulted.
            choiceLists[i] = getChoiceListFlatFromXML(sclUtil, pageState.objectStoreName,
                    classList, pageState.query.getProperties()[i]);

            // Drops any previously selected value when the property has no XML choices.
            if (choiceLists[i] == null)
                pageState.propValues[i] = null;

            // XML choice lists are always flat.
            pageState.hcvls[i] = false;

            // Caching the list lets getFilterClassList return it immediately on later calls.
            if (pageState.includeSubclasses)
                pageState.classList = classList;
        }

        pageState.propChoiceLists = choiceLists;
    }

    /**
     * Load a list of SearchChoiceListUtil.ClassDescriptorItem associated with a
     * particular SearchChoiceListUtil and SimpleSearchState
     * @param sclUtil
     * @param pageState
     * @return null if no filterClassValue in pageState, else the class list for this filter
     * @throws Exception in cases whenever SearchChoiceListUtil.getClassDescriptionList fails
     */
    private static List getFilterClassList(SearchChoiceListUtil sclUtil, SimpleSearchState pageState)
            throws Exception
    {
        SearchChoiceListUtil.ClassDescriptionRef cdRef;

        if (pageState.filterClassValue != null && pageState.filterClassValue.length() > 0)
        {
            if (pageState.includeSubclasses)
            {
                // If pageState.classList has already been set, then return right away. This is the
                // case when includeSubclasses == true
                if (pageState.classList != null)
                    return pageState.classList;

                cdRef = new SearchChoiceListUtil.ClassDescriptionRef(pageState.filterClassID, pageState.includeSubclasses);
            }
            else
            {
                if (pageState.filterClassSymName == null)
                    pageState.filterClassSymName = sclUtil.getClassName(pageState.objectStoreName, pageState.filterClassID);

                cdRef = new SearchChoiceListUtil.ClassDescriptionRef(pageState.filterClassSymName, pageState.includeSubclasses);
            }

            return sclUtil.getClassDescriptionList(pageState.objectStoreName, Arrays.asList(new SearchChoiceListUtil.ClassDescriptionRef[] { cdRef }));
        }

        return null;
    }

    /**
     * Get subclass list
     * @param pageState
     * @param dp
     * @return Sublcass list
     * @throws Exception
     */
    public static List getClassSubClassList(SimpleSearchState pageState, WcmSearchDataProvider dp)
        throws Exception {
    
        SearchChoiceListUtil.ClassDescriptionRef cdRef;
        SearchChoiceListUtil sclUtil = null;
        sclUtil = new SearchChoiceListUtil(dp.getDataStore(), WcmConfiguration.getBootstrapPrefs());
        List classList = null;        
        if (pageState.filterClassValue != null)
            {
                // If pageState.classList has already been set, then return right away.
                if (pageState.classList != null)
                    return pageState.classList;

                cdRef = new SearchChoiceListUtil.ClassDescriptionRef(pageState.filterClassID, true);
                                
                 pageState.classList = sclUtil.getClassDescriptionList(pageState.objectStoreName, Arrays.asList(new SearchChoiceListUtil.ClassDescriptionRef[] { cdRef }));
            }
        return pageState.classList;
    }
    
    
    public static void configFilterPropChoiceList(SimpleSearchState pageState, WcmSearchDataProvider dp)
            throws Exception
    {
        // When usePropertyTemplateChoiceList is set, sclUtil stays null. Validation then treats
        // the source as non-XML.
        SearchChoiceListUtil sclUtil = null;

        // Note: a 'null' SearchChoiceListUtil is used when
        // usePropertyTemplateChoiceList is true
        if (! pageState.usePropertyTemplateChoiceList)
            sclUtil = new SearchChoiceListUtil(dp.getDataStore(), WcmConfiguration.getBootstrapPrefs());

        validateChoiceListData(sclUtil, pageState);

        // A cached filter property list is reused. It is reloaded only after validation clears it.
        if (pageState.filterpropChoiceList == null)
        {
            Object obj = null;

            // Obtain choice list from XML store, if available
            if (pageState.isChoiceListFromXML)
            {
                List classList = null;

                if (pageState.filterClassValue != null)
                {
                    /* if there is a filterClass selected, get its descriptionList */
                    classList = getFilterClassList(sclUtil, pageState);
                }

                obj = getChoiceListFlatFromXML(sclUtil, pageState.objectStoreName, getFilterClassList(sclUtil, pageState), pageState.query.getFilterprop());

                if (pageState.includeSubclasses)
                    pageState.classList = classList;
            }
            // Obtain choice list from server
            else if (pageState.query.getFilterpropHasCVL() != null
                    && ! pageState.query.getFilterpropHasCVL().equals("2"))
            {
                obj = getChoiceListFlat(pageState.query.getFilterpropHasCVL(), pageState.objectStoreName, dp);
            }

            // If obj is a List, then obj is a flat list of choice items, else 
            // it is a boolean object indicating a hierarchical list
            if (obj != null)
            {
                if (obj instanceof List)
                {
                    pageState.filterpropChoiceList = (List) obj;
                    pageState.filterpropHcvl = false;
                }
                else if (obj instanceof Boolean)
                {
                    pageState.filterpropChoiceList = null;
                    pageState.filterpropHcvl = true;
                }
            }
        }
    }

    /**
     * When the source switches between XML and server, every cached list and selected value is
     * reset. propSpecialValues and propValues restart as 5 empty slots.
     */
    private static void validateChoiceListData(SearchChoiceListUtil sclUtil, SimpleSearchState pageState)
    {
        // Reset the cached choice list data when its source (XML or not) has changed
        boolean isChoiceListFromXML = (sclUtil != null) && sclUtil.isSearchChoiceListXMLExisted();
        if (pageState.isChoiceListFromXML != isChoiceListFromXML)
        {
            pageState.filterpropChoiceList = null;
            pageState.propChoiceLists = null;
            pageState.propSpecialValues = new String[5];
            pageState.propValues = new String[5];
            pageState.isChoiceListFromXML = isChoiceListFromXML;
        }
    }

    private static List getChoiceListFlatFromXML(SearchChoiceListUtil clUtil, String objectStoreName, List classList, String propName)
            throws Exception
    {
        // The blank first item is inserted into the list returned by the util itself. An empty
        // result becomes null, so callers test for null rather than for size.
        List choiceList = clUtil.getChoiceValuesList(objectStoreName, classList, propName);
        if (choiceList.size() > 0)
            choiceList.add(0, new SearchChoiceListUtil.ChoiceListItem());
        else
            choiceList = null;

        return choiceList;
    }

    /**
     * Get a ChoiceList for object store from the server. The list is converted to the
     * native format for WCM.
     * @param choiceListID
     * @param objectStoreName
     * @param dp
     * @return Boolean.TRUE for a hierarchical list, a flat List of items otherwise,
     *         or null if no choice list ID is given
     * @throws Exception
     */
    public static Object getChoiceListFlat(String choiceListID, String objectStoreName, WcmSearchDataProvider dp)
            throws Exception 
    {
        if (choiceListID != null && ! choiceListID.equals("2"))
        {
            // Fetched again on every call; this method keeps no cache of its own.
            ChoiceList cl = dp.getChoiceList(objectStoreName, choiceListID, 1);

            // hierarchical lists are signalled with Boolean.TRUE
            if (isHierarchical(cl))
                return Boolean.TRUE;
            else
            {
                // convert choice list to a WCM list
                List choiceList = new ArrayList();
                choiceList.add(new SearchChoiceListUtil.ChoiceListItem());
                int size = cl.size();
                for (int i = 0; i < size; i++)
                {
                    Choice choice = (Choice) cl.get(i);

                    SearchChoiceListUtil.ChoiceListItem clItem = new SearchChoiceListUtil.ChoiceListItem();
                    clItem.name = choice.getLabel();
                    clItem.value = choice.getStringValue();
                    choiceList.add(clItem);
                }
                return choiceList;
            }
        }
        return null;
    }

    /**
     * Used for testing a ChoiceList for a level of hierarchy
     * @param cl
     * @return true if any choice contains further choices
     */
    private static boolean isHierarchical(ChoiceList cl) {
        int size = cl.size();
        for (int i = 0; i < size; i++)
        {
            Choice choice = (Choice) cl.get(i);
            if (choice.hasContainedChoices())
                return true;
        }
        return false;
    }

    /**
     * Used to escape characters in the ranking field
     * @param rank
     * @return the encoded value
     */
    public static String encodeRank(String rank) {
        return FilterData.encodeRank(rank);
    }
    
    /**
     * Constructs an array of List objects.
     * Each List contains the set of marking strings associated with each search query property.
     * @param pageState
     * @param objectStore
     */
    @SuppressWarnings("unchecked")
    public static void configMarkingLists(SimpleSearchState pageState,
        ObjectStore objectStore) 
    {
        // All 5 slots are visited. A slot stays null unless its property has a choice list entry
        // other than null or "2" and a non-empty marking set.
        pageState.propMarkingList = new ArrayList[5];
        String[] markingListProps = pageState.query.getPropertiesHasMarkingList();
        // len guards against a shorter array; later slots are treated as having no marking list.
        int len = markingListProps != null ? markingListProps.length : 0;
        for (int i = 0; i < 5; i++) 
        {
            if (markingListProps != null
                    && i<len
                    && markingListProps[i] != null 
                    && ! markingListProps[i].equals("2") )
            {
                String symname = pageState.query.getProperties()[i];
                try {
                    PropertyDescription pd = (PropertyDescription) objectStore.getObject(
                            BaseObject.TYPE_PROPERTYDESCRIPTION, symname);
                    MarkingSet markingSet = (MarkingSet) pd.getPropertyValue("MarkingSet");
                    Values values = markingSet.getPropertyValuesValue("Markings");
                    List markingList = new ArrayList();
                    // A blank first entry precedes the markings, so 2 markings give ["", m1, m2].
                    if (values != null && values.size() != 0) 
                    {
                        markingList.add("");
                        int size = values.size();
                        for(int j=0; j < size; j++)
                        {
                            Value value =(Value)values.get(j);
                            Marking m = (Marking)value.getValue();
                            String markingValue = m.getMarkingValue();
                            markingList.add(markingValue);
                        }
                        pageState.propMarkingList[i] = markingList;
                    }
                }
                catch (Exception e) 
                {
                    /* do nothing */
                }
            }
        }
    }

    /**
     * Puts a List of markings into the object in the case where a marking list is associated with 
     * the query property in question. 
     * If no markings are associated, the value is left null.
     * @param pageState - page state object
     * @param objectStore - object store
     */
    @SuppressWarnings("unchecked")
    public static void configFilterPropMarkingList(SimpleSearchState pageState, ObjectStore objectStore) 
    {
        String hasMarkingList = pageState.query.getFilterpropHasMarkingList();
        // Reset first, so a failure or an absent marking set never leaves an earlier list in
        // place.
        pageState.filterpropMarkingList = null;
        
        if (hasMarkingList != null && ! hasMarkingList.equals("2") )
        {
            List markingList = new ArrayList();
            String symname = pageState.query.getFilterprop();
            try
            {
                PropertyDescription pd = (PropertyDescription)objectStore.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, symname);
                MarkingSet mSet = (MarkingSet)pd.getPropertyValue("MarkingSet");
                Values vals = mSet.getPropertyValuesValue("Markings");
                if (vals != null && vals.size() != 0)
                {
                    markingList.add("");
                    int size = vals.size();
                    for( int j=0; j<size; j++ )
                    {
                        Value value =(Value)vals.get(j);
                        Marking m = (Marking)value.getValue();
                        String markingValue = m.getMarkingValue();
                        markingList.add(markingValue);
                    }
                    pageState.filterpropMarkingList = markingList;
                }
            }
            catch( Exception e )
            {
                /* do nothing */
            }
        }
    }

    /**
     * Checks a saved query against its object store before a search form is built from it. A
     * property row whose property the store does not describe is emptied (no property, no choice
     * list, no marking list), so neither the form nor the search statement uses it; with
     * checkFilterProperty the filter property is checked the same way. The query is returned as it
     * is when everything checks out, else a corrected copy, so the saved preferences stay unchanged.
     */
    public static WcmUserQuery verifyUserQuery(WcmUserQuery query, boolean checkFilterProperty, WcmController controller)
            throws Exception
    {
        String objectStoreName = query.getObjectStoreName();
        if (objectStoreName == null || objectStoreName.length() == 0)
            return query;
        WcmDataStore ds = controller.getDataStore();
        WcmUserQuery verified = query;

        String[] properties = query.getProperties();
        int count = (properties != null) ? properties.length : 0;
        for (int i = 0; i < count; i++)
        {
            if (properties[i] != null && properties[i].length() > 0 && !isDescribed(properties[i], ds, objectStoreName))
            {
                if (verified == query)
                    verified = (WcmUserQuery) query.clone();
                // New arrays are set, so the saved query that shares the old ones keeps them.
                verified.setProperties(replaceEntry(verified.getProperties(), i, null));
                verified.setPropertiesHasCVL(replaceEntry(verified.getPropertiesHasCVL(), i, "2"));
                verified.setPropertiesHasMarkingList(replaceEntry(verified.getPropertiesHasMarkingList(), i, "2"));
            }
        }

        String filterProperty = query.getFilterprop();
        if (checkFilterProperty && filterProperty != null && filterProperty.length() > 0
                && !isDescribed(filterProperty, ds, objectStoreName))
        {
            if (verified == query)
                verified = (WcmUserQuery) query.clone();
            verified.setFilterprop(null);
            verified.setFilterpropHasCVL("2");
            verified.setFilterpropHasMarkingList("2");
        }
        return verified;
    }

    /**
     * Whether the object store describes a property of this symbolic name; looking up its display
     * name fails when it does not.
     */
    private static boolean isDescribed(String symbolicName, WcmDataStore ds, String objectStoreName)
    {
        try
        {
            PropertyNameUtil.lookupPropertyName(symbolicName, ds, objectStoreName);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * A copy of the array with one entry replaced; null, or an array too short for the index, is
     * returned as it is.
     */
    private static String[] replaceEntry(String[] values, int index, String value)
    {
        if (values == null || index >= values.length)
            return values;
        String[] copy = values.clone();
        copy[index] = value;
        return copy;
    }
}
