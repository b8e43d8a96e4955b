package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WcmSearchUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and caches the per-user state of the simple search form, which offers five property rows
 * plus one filter property.
 */
public class WcmSimpleSearchPage extends WcmUiModule

{
    protected static String         CREATORPROP                 = "Creator";
    protected static String         OWNERPROP                   = "Owner";
    protected static String         LASTMODIFIERPROP            = "LastModifier";


    protected WcmController         controller;

    protected WcmWorkplaceConfig    config;
    protected WcmSimpleSearchResultsListView listView;
    protected String[]              choiceList;
    protected String[]              choiceLabels;

    protected String[]              markingList;

    protected WcmSearchDataProvider dp;
    protected WcmNavigationDataProvider     ndp;
    protected WcmSearchState        searchState;

    protected boolean               filterPage      = false;

    /**
     * Get the state of the search page. This can be assumed to be a singleton. Hence it stores all
     * the data in an instance of WcmPageState placed in the module property.
     */
    public WcmPageState loadState(String objType, String searchinos) throws Exception
    {
        WcmPageState state, prevstate;

        config = WcmWorkplaceConfig.getInstance(controller = getController());
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        dp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

        state = prevstate = (WcmPageState) getModuleProperty("state");

        // A null or empty searchinos never discards the cached state, whatever store it was built
        // for.
        if (searchinos != null && searchinos.length() > 0)
        {
            if (prevstate != null && !searchinos.equalsIgnoreCase(prevstate.searchInObjectStore))
            {
                prevstate = null;
            }
        }

        if (searchState == null)
        {
            searchState = WcmSearchState.getGlobalInstance(ndp);
        }

        // Pending preference updates always force a rebuild, even when the store and type match.
        if (searchState.isUpdatePrefs())
        {
            prevstate = null;
        }

        // Returning here skips the rebuild below. A changed object store or an isUpdatePrefs
        // request has already cleared prevstate, so either one forces a fresh state.
        if (prevstate != null && (prevstate.objectType == objType || objType == null))
        {
            return prevstate;
        }

        WcmUserPrefs prefs = config.getUserPrefs();
        int iter = 0;
        boolean changeVerAndType = filterPage;

        state = new WcmPageState();

        if (searchinos != null && searchinos.length() != 0)
        {
            state.searchInObjectStore = searchinos;
        }
        else
            state.searchInObjectStore = prefs.getSearchInObjectStore();

        if (objType != null)
        {
            // objType must parse as an int. A non-numeric value throws NumberFormatException
            // before any state is stored.
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, Integer.parseInt(objType), changeVerAndType);

            state.objectType = objType;
        }
        else if (prefs.getSearchInObjectType().equalsIgnoreCase("2"))
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 2, changeVerAndType);

            state.objectType = "2";
        }
        else if (prefs.getSearchInObjectType().equalsIgnoreCase("1"))
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 1, changeVerAndType);

            state.objectType = "1";
        }
        else
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 0, changeVerAndType);

            state.objectType = "0";
        }

        state.queryOS = WcmSearchUtil.verifyUserQuery(state.queryOS, true, controller);

        state.searchInFolderName = prefs.getSearchInFolderName();
        state.searchInFolderPath = prefs.getSearchInFolderPath();
        if (objType != null && objType.length() > 0)
            state.searchInObjectType = objType;
        else
            state.searchInObjectType = prefs.getSearchInObjectType();

        state.version = "0";
        state.searchScope = prefs.getSearchScope();
        state.range = prefs.getRange();
        state.documentContainsValue = null;
        state.propValues = new String[5][2];
        state.propTypes = new String[5];
        state.operValues = new String[5];
        state.phraseAnd = "2";
        state.andValues = new String[5];
        state.multiValues = new String[5];

        String[] multiVal = state.queryOS.getPropertiesMultiValue();
        int multLen = (multiVal != null) ? multiVal.length : 0;
        // Pads to exactly five rows. Missing, short or null entries default to "2".
        for (iter = 0; iter < 5; iter++)
        {
            if (multiVal != null && iter < multLen && multiVal[iter] != null)
            {
                state.multiValues[iter] = "" + multiVal[iter];
            }
            else
            {
                state.multiValues[iter] = "2";
            }

        }

        String[] propTypes = state.queryOS.getPropertiesTypes();
        int propTypesLen = (propTypes != null) ? propTypes.length : 0;
        // Missing, short or null property types default to "8" for each of the five rows.
        for (iter = 0; iter < 5; iter++)
        {
            if (propTypes != null && iter < propTypesLen && propTypes[iter] != null)
            {
                state.propTypes[iter] = "" + propTypes[iter];
            }
            else
            {
                state.propTypes[iter] = "8";
            }

        }

        for (iter = 0; iter < 5; iter++)
        {
            state.andValues[iter] = "2";
        }

        Session waSession = controller.getDataStore().getServerCredentials().getSession();
        ObjectStore os = ObjectFactory.getObjectStore(state.searchInObjectStore, waSession);

        // Handle Filter Property
        state.filterpropOper = state.queryOS.getFilterpropOper();

        state.filterpropChoiceLabels = null;
        state.filterpropChoiceList = null;

        state.filterpropMarkingList = null;
        String filterpropMarking = state.queryOS.getFilterpropHasMarkingList();
        // A null flag or "2" (case-insensitive) skips the marking lookup and leaves
        // filterpropMarkingList null.
        if (filterpropMarking != null && filterpropMarking.compareToIgnoreCase("2") != 0)
        {
            // The shared field is reset so markings from an earlier property cannot leak into this
            // list.
            markingList = null;

            String propName = state.queryOS.getFilterprop();
            PropertyDescription pd;
            List markings;
            int markingsCount;
            try
            {
                pd = (PropertyDescription) os.getObject(24, propName);

                MarkingSet ms = (MarkingSet) pd.getPropertyValue("MarkingSet");
                markings = (List) ms.getPropertyValuesValue("Markings");
                if (markings != null && markings.size() != 0)
                {
                    // The leading empty entry is added only when the set has at least one marking.
                    // A property with no markings ends up with a null list, not a one-element
                    // list.
                    markingList = addToArray(markingList, "");

                    markingsCount = markings.size();
                    Marking m;
                    String value;
                    for (iter = 0; iter < markingsCount; iter++)
                    {
                        m = (Marking) ((Value) markings.get(iter)).getValue();
                        value = m.getMarkingValue();

                        // addToArray drops values already present (case-insensitive), so duplicate
                        // markings appear once.
                        markingList = addToArray(markingList, value);
                    }

                }
            }
            catch (Exception ex)
            {
                // keep whatever markings were collected before the failure
            }

            // If the lookup threw, this stores the entries collected so far, or null if none were.
            state.filterpropMarkingList = markingList;
        }

        String filterpropChoiceList = state.queryOS.getFilterpropHasCVL();
        if (filterpropChoiceList != null && filterpropChoiceList.compareToIgnoreCase("2") != 0)
        {
            ChoiceList cl = dp.getChoiceList(state.searchInObjectStore, state.queryOS.getFilterpropHasCVL(), -1);

            // Both arrays are reset so a null ChoiceList stores null rather than the previous
            // property's lists.
            choiceList = choiceLabels = null;
            if (cl != null)
            {
                choiceList = addToArray(choiceList, "");

                choiceLabels = addToArray(choiceLabels, "");

                // doChoiceList works through these module properties, so they must be set before
                // the call and read back after it.
                setModuleProperty("choiceList", choiceList);
                setModuleProperty("choiceLabels", choiceLabels);
                doChoiceList(0, cl, null);
                choiceList = (String[]) getModuleProperty("choiceList");
                choiceLabels = (String[]) getModuleProperty("choiceLabels");

            }

            state.filterpropChoiceList = choiceList;
            state.filterpropChoiceLabels = choiceLabels;
        }
        else
        {
            state.filterpropChoiceList = null;
            state.filterpropChoiceLabels = null;
        }

        // Handle Property 1 - 5 choice Lists
        state.propChoiceList = new String[5][];
        state.propChoiceLabels = new String[5][];
        String[] propsChoiceList = state.queryOS.getPropertiesHasCVL();
        int propsChoiceListLen = (propsChoiceList != null) ? propsChoiceList.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            if (propsChoiceList != null && iter < propsChoiceListLen && propsChoiceList[iter] != null && propsChoiceList[iter].compareToIgnoreCase("2") != 0)
            {
                ChoiceList cl = dp.getChoiceList(state.searchInObjectStore, state.queryOS.getPropertiesHasCVL()[iter], -1);

                // The arrays are reset per row for the same reason as the filter property: rows
                // must not share each other's choices.
                choiceList = choiceLabels = null;
                if (cl != null)
                {
                    choiceList = addToArray(choiceList, "");

                    choiceLabels = addToArray(choiceLabels, "");

                    setModuleProperty("choiceList", choiceList);
                    setModuleProperty("choiceLabels", choiceLabels);
                    doChoiceList(0, cl, null);
                    choiceList = (String[]) getModuleProperty("choiceList");
                    choiceLabels = (String[]) getModuleProperty("choiceLabels");

                }

                state.propChoiceList[iter] = choiceList;
                state.propChoiceLabels[iter] = choiceLabels;
            }
            else
            {
                state.propChoiceList[iter] = null;
                state.propChoiceLabels[iter] = null;
            }
        }

        state.propMarkingList = new String[5][];
        String[] propMarkingList = state.queryOS.getPropertiesHasMarkingList();
        int propMarkingListLen = (propMarkingList != null) ? propMarkingList.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            if (propMarkingList != null && iter < propMarkingListLen && propMarkingList[iter] != null
                    && propMarkingList[iter].compareToIgnoreCase("2") != 0)
            {
                // The list starts empty for each row. A failed or empty lookup yields only what
                // this row collected.
                markingList = null;

                String propName = state.queryOS.getProperties()[iter];
                PropertyDescription pd;
                List markings;
                int markingsCount;

                try
                {
                    pd = (PropertyDescription) os.getObject(24, propName);

                    MarkingSet ms = (MarkingSet) pd.getPropertyValue("MarkingSet");
                    markings = (List) ms.getPropertyValuesValue("Markings");
                    if (markings != null && markings.size() != 0)
                    {
                        markingList = addToArray(markingList, "");

                        markingsCount = markings.size();
                        for (int j = 0; j < markingsCount; j++)
                        {
                            Marking m = (Marking) ((Value) markings.get(j)).getValue();
                            String value = m.getMarkingValue();

                            markingList = addToArray(markingList, value);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // keep whatever markings were collected before the failure
                }

                state.propMarkingList[iter] = markingList;
            }
            else
            {
                state.propMarkingList[iter] = null;
            }
        }

        state.sortProp = state.queryOS.getSortProp();
        String[] operValues = state.queryOS.getPropertiesOpers();
        // getPropertiesOpers must return a non-null array of at most five entries, because
        // state.operValues holds exactly five.
        int operValuesLen = operValues.length;
        for (iter = 0; iter < operValuesLen; iter++)
            state.operValues[iter] = operValues[iter];

        String[] propValues = state.queryOS.getProperties();
        int propValuesLen = (propValues != null) ? propValues.length : 0;
        boolean creatorPropTest = false;
        for (iter = 0; iter < propValuesLen; iter++)
        {
            if (propValues != null && propValues[iter] != null)
            {
                if (propValues[iter].compareToIgnoreCase(CREATORPROP) == 0 || propValues[iter].compareToIgnoreCase(OWNERPROP) == 0
                        || propValues[iter].compareToIgnoreCase(LASTMODIFIERPROP) == 0)
                {
                    creatorPropTest = true;
                    break;
                }

            }

        }

        state.filterClassValue = state.queryOS.getFilterClassName();
        state.filterClassID = state.queryOS.getFilterClassID();
        state.filterClassIncludeSubclasses = state.queryOS.getFilterClassIncludeSubclasses();

        state.relevancyShow = prefs.getRelevancyShow();
        state.contentSummary = prefs.getContentSummary();
        state.maxResults = prefs.getMaxResults();
        state.collapsed = false;
        state.showFull = false;
        state.showToolbar = false;
        state.setObjectType = false;

        // Only freshly built states are cached. The early return above hands back the existing
        // object.
        setModuleProperty("state", state);

        // A new state clears any sort column left on the results view from the previous search.
        if (listView != null)
        {
            ((ItemsListView) listView).setSortColumn(null);
        }

        return state;
    }

    /**
     * Returns the first node whose name matches nn exactly (case-sensitive). It returns null for a
     * null list or no match. nn must be non-null.
     */
    protected static Node getNodeNamed(NodeList nl, String nn)
    {
        if (nl != null)
        {
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node n = nl.item(i);

                if (nn.compareTo(n.getNodeName()) == 0)
                    return n;
            }
        }

        return null;
    }

    /**
     * Returns the first entry whose non-empty displayName equals dname, ignoring case. Null
     * entries are skipped. It returns null for a null or empty array.
     */
    protected WcmProperty getProp(String dname, WcmProperty[] props) throws Exception
    {
        int proplen = 0;
        if (props != null)
            proplen = props.length;
        if (props == null || proplen == 0)
            return null;

        for (int i = 0; i < proplen; i++)
        {
            if (props[i] != null && props[i].displayName.length() > 0 && props[i].displayName.compareToIgnoreCase(dname) == 0)
            {
                return props[i];
            }

        }

        return null;
    }

    protected NodeList getPropDescNodeList(String defxml) throws Exception
    {
        Document doc = WcmXMLUtil.getDocumentFromString(defxml);
        // This element only carries the wcm prefix binding so the XPath below can resolve wcm:
        // names. It is never added to the document.
        Element pseudoLoc = doc.createElement("ns");
        pseudoLoc.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
        // Selects property descriptions whose ishidden child equals 0, so hidden properties are
        // left out.
        String xpathpropexpr = "//wcm:propdesc[wcm:ishidden = 0]";

        NodeList retnl = WcmXPathUtil.getNodeList(doc, xpathpropexpr, pseudoLoc);
        return retnl;
    }

    /**
     * Maps one propdesc element to a WcmProperty. A choices child gives hasCVL "1", otherwise "2".
     * A markings child is kept as the element itself.
     */
    protected WcmProperty buildPropertyObject(Element propel) throws Exception
    {
        Element e;
        e = WcmXMLUtil.getChildElement(propel, "choices");
        Element choiceListElem = e;
        e = WcmXMLUtil.getChildElement(propel, "markings");
        Element markingListElem = e;
        e = WcmXMLUtil.getChildElement(propel, "name");
        Element nameElem = e;
        e = WcmXMLUtil.getChildElement(propel, "symname");
        Element symnameElem = e;

        e = WcmXMLUtil.getChildElement(propel, "datatype");
        Element datatypeElem = e;

        e = WcmXMLUtil.getChildElement(propel, "cardinality");
        String tmpstr = WcmXMLUtil.getElementText(e);
        boolean multiVal = false;
        // Cardinality "2" maps to multiValue "1" and anything else maps to "2". Note that the
        // codes are inverted between the XML and WcmProperty.
        if (tmpstr != null && tmpstr.compareToIgnoreCase("2") == 0)
            multiVal = true;

        WcmProperty retProp = new WcmProperty();
        retProp.displayName = WcmXMLUtil.getElementText(nameElem);
        retProp.symbolicName = WcmXMLUtil.getElementText(symnameElem);
        if (multiVal)
        {
            retProp.multiValue = "1";
        }
        else
        {
            retProp.multiValue = "2";
        }

        retProp.dataType = WcmXMLUtil.getElementText(datatypeElem);
        retProp.hasCVL = "2";
        if (choiceListElem != null)
            retProp.hasCVL = "1";

        retProp.hasMarkingList = null;
        if (markingListElem != null)
        {
            retProp.hasMarkingList = markingListElem;
        }

        return retProp;
    }

    protected class WcmProperty implements Comparable
    {
        /*
         * Symbolic name of the property
         */
        private String  symbolicName;
        /*
         * Display name of the property
         */
        private String  displayName;

        /*
         * Expected data type of the property.
         */
        private String  dataType;

        /*
         * whether the property has a choice list.
         */
        private String  hasCVL;

        /*
         * If the property has a marking list, its markings element; null otherwise.
         */
        private Element hasMarkingList;

        /*
         * Whether the Property is a multivalue
         */
        private String  multiValue;

        /**
         * Orders by display name. Any non-WcmProperty argument compares as smaller (-1) regardless
         * of order, so mixed collections do not sort consistently.
         */
        public int compareTo(Object o)
        {
            if (!(o instanceof WcmProperty))
            {
                return -1;
            }

            WcmProperty other = (WcmProperty) o;
            return WcmString.compare(this.displayName, other.displayName);
        }
    }

    /**
     * Returns a new array one element longer. The input array is never modified. A null newval, or
     * one already present ignoring case, returns the input array itself. Example: {"", "A"} plus
     * "a" returns the same array, while {"", "A"} plus "B" gives {"", "A", "B"}.
     */
    protected static String[] addToArray(String[] values, String newval)
    {
        String[] nv = null;

        if (newval == null)
            return values;

        // A null or empty input yields a fresh single-element array.
        if (values != null && values.length > 0)
        {
            nv = new String[values.length + 1];
            for (int i = 0; i < values.length; i++)
            {
                if (newval.equalsIgnoreCase(values[i]))
                    return values;

                nv[i] = values[i];
            }

            nv[values.length] = newval;
        }
        else
        {
            nv = new String[1];
            nv[0] = newval;
        }

        return nv;
    }
}
