/*
 * Reads, checks and edits the property XML of content objects held as DOM documents. Most methods
 * take a properties document for the object, a property-descriptions document for its class, and
 * sometimes a choices or class-descriptions document, each wrapped by a toolkit XML helper. Values
 * come from request parameters, a map, a choice or the class defaults, and are written into
 * single-value or list properties. Lists can be reordered, class descriptions swapped, which
 * clears the properties when the class changes, and marking removal is gated by access masks.
 * validate collects one WorkplaceException per problem and writes normalized date and number text
 * back, and openExceptionPage stores such a list in the controller's data store for an exception
 * page. The class has no instance fields, and addDefaultValues alone builds a fresh document
 * instead of editing the one passed in.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * No method reads or writes instance state, so each instance from getPropertiesUtil behaves the
 * same; all results depend only on the documents, request, map and controller passed in.
 */
public class WcmPropertiesUtil
{
    /**
     * Popup size constants used only by openExceptionPage; the height constant is passed to
     * openPopup ahead of the width constant.
     */
    private static final int EXCEPTION_WINDOW_WIDTH = 350;
    private static final int EXCEPTION_WINDOW_HEIGHT = 700;
        
    /**
     * Logger used only in the private updateProp, at high debug level, to record the pattern and
     * converted value of a submitted date/time field.
     */
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmPropertiesUtil.class);
    
    /**
     * Returns a new instance on each call; no setup is needed because the class keeps no fields.
     */
    public static WcmPropertiesUtil getPropertiesUtil()
    throws Exception
    {
        return new WcmPropertiesUtil();
    }
    
    /*---------------------------------------------------------------------------
     * Get the selected class id for a native class selection page
     *---------------------------------------------------------------------------*/
    public String getTopClassId(Document classesXML) throws Exception
    {
        // A missing classes document yields null without touching the helper classes, and so does
        // a response whose fixed classdesc id path finds no element.
        if (classesXML == null)
            return null;
            
        WcmDocumentImpl xmlClasses = WcmDocumentImpl.getDocumentImpl(classesXML);
        Element el = xmlClasses.getElement("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdescs/wcm:classdesc/wcm:id");
        if (el != null)
            return WcmXMLUtil.getElementText(el);
        else
            return null;
    }
    
    /**
     * Reads the CompoundDocumentState property of a document response and returns its value text.
     * When the property is missing or its value is empty, "0" is returned instead, so callers
     * never receive null or an empty string from here.
     */
    public static String getCompoundDocumentState(Document propertiesXML)
    throws Exception
    {
        String cds = null;
        
        Element el = propertiesXML.getDocumentElement();
        // The path is relative to the document element, so it matches property elements under
        // objectset/document/properties whatever the root element is called.
        ArrayList<Node> nodes = XMLNodeUtil.getSelectNodeList(el, "objectset/document/properties/property");
        // Picks the property whose symname child holds CompoundDocumentState; a null result skips
        // the value read and ends in the "0" default.
        Node node = XMLNodeUtil.getChildNodeWithValue(nodes, "symname", "CompoundDocumentState");
        if (node != null)
          cds = XMLNodeUtil.getChildNodeText(node, "value");
          
        if (cds == null || cds.length() == 0) {
          cds = "0";
        }
        return cds;
    }

    /*---------------------------------------------------------------------------
     * Get the value of the property configured as the "Folder name" for this object store
     *---------------------------------------------------------------------------*/
    public String getFolderName(Document propsDoc, WcmWorkplaceConfig config) 
    throws Exception
    {
        // Without a properties document there is nothing to read, so null comes back before config
        // is consulted.
        if (propsDoc == null)
            return null;
            
        WcmXMLProperties oXMLProperties = WcmXMLProperties.getXMLProperties(propsDoc);

        // Get the object store for the folder as we need it to get the folder name property preference
        String objectStoreName = getObjectStoreName(oXMLProperties);

        // Which property acts as the folder name is a preference per object store, so the store
        // name read from the document chooses the preferences; getCustomObjectName and
        // getDocumentName follow the same steps and differ only in the preference read here.
        String propertyName = config.getObjectStorePrefs(objectStoreName).getFolderNameProperty();
        
        // If the object has no property with the configured name, the method falls through to null
        // rather than an empty string.
        Element property = oXMLProperties.getPropertyByName(propertyName);
        if (property != null)
        {
            return WcmXMLUtil.getChildElementText(property, "value");
        }
        
        return null;
    }
    
    /*---------------------------------------------------------------------------
     * Get the value of the property configured as the custom object name for this object store
     *---------------------------------------------------------------------------*/
    public String getCustomObjectName(Document propsDoc, WcmWorkplaceConfig config)
    throws Exception
    {
        // Same flow as getFolderName, except that the custom-object name preference selects the
        // property.
        if (propsDoc == null)
            return null;
            
        WcmXMLProperties oXMLProperties = WcmXMLProperties.getXMLProperties(propsDoc);

        // Get the object store for the custom object as we need it to get the name property preference
        String objectStoreName = getObjectStoreName(oXMLProperties);

        String propertyName = config.getObjectStorePrefs(objectStoreName).getCustomObjectNameProperty();
        
        Element property = oXMLProperties.getPropertyByName(propertyName);
        if (property != null)
        {
            return WcmXMLUtil.getChildElementText(property, "value");
        }
        
        return null;
    }
    
    /*---------------------------------------------------------------------------
     * Get the value of the property configured as the document name for this object store
     *---------------------------------------------------------------------------*/
    public String getDocumentName(Document propsDoc, WcmWorkplaceConfig config) 
    throws Exception
    {
        if (propsDoc == null)
            return null;
            
        WcmXMLProperties oXMLProperties = WcmXMLProperties.getXMLProperties(propsDoc);

        // Get the object store for the document as we need it to get the document name property preference
        String objectStoreName = getObjectStoreName(oXMLProperties);

        // Same flow again, with the document name preference choosing which property's value is
        // returned.
        String propertyName = config.getObjectStorePrefs(objectStoreName).getDocumentNameProperty();
        
        Element property = oXMLProperties.getPropertyByName(propertyName);
        if (property != null)
        {
            return WcmXMLUtil.getChildElementText(property, "value");
        }
        
        return null;
    }
        
    /*---------------------------------------------------------------------------
     * Private method to get the object store name for a properties document
     *---------------------------------------------------------------------------*/
    private static String getObjectStoreName(WcmXMLProperties xmlProps)
    throws Exception
    {    
        // The step *[name()!='count'] skips the count child of objectset and matches whatever
        // object element sits beside it, so one path finds the store name for documents, folders
        // or custom objects alike.
        String sXPath = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:objectstore/wcm:name";
        String objectStoreName = xmlProps.getElementText(sXPath);
        
        return objectStoreName;       
    }
    
    /*---------------------------------------------------------------------------
     * Expresses a value as an XPath string literal
     *---------------------------------------------------------------------------*/
    public static String xpathLiteral(String value)
    {
        // String.valueOf turns a null argument into the text null, so a null value produces the
        // literal 'null' rather than throwing.
        String s = String.valueOf(value);
        // XPath 1.0 string literals have no escape character, so the value is wrapped in whichever
        // quote it does not contain: abc gives 'abc' and it's gives "it's".
        if (s.indexOf('\'') == -1)
            return "'" + s + "'";
        if (s.indexOf('"') == -1)
            return "\"" + s + "\"";
        // A value holding both quote kinds is cut at every apostrophe into a concat() call in
        // which each apostrophe becomes the literal "'"; for example a'b"c yields
        // concat('a',"'",'b"c').
        StringBuffer sb = new StringBuffer("concat(");
        int start = 0;
        int idx;
        while ((idx = s.indexOf('\'', start)) != -1)
        {
            // An apostrophe at the start, or directly after another, adds no empty piece: 'x"
            // gives concat("'",'x"').
            if (idx > start)
                sb.append('\'').append(s.substring(start, idx)).append("',");
            sb.append("\"'\",");
            start = idx + 1;
        }
        // The text after the last apostrophe is always closed as the final argument, even when
        // empty, so the concat call always has at least two arguments.
        sb.append('\'').append(s.substring(start)).append("')");
        return sb.toString();
    }
    
    /*---------------------------------------------------------------------------
     * Determine if we have reached an endpoint when navigating using a Choices document
     *---------------------------------------------------------------------------*/
    public boolean isEndNode(Document choicesDoc, String selectedID) 
    throws Exception
    {
        // Looks up the choice element whose wcm:id equals selectedID; the id goes through
        // xpathLiteral so quotes in it cannot break the path.
        WcmDocumentImpl xmlChoices = WcmDocumentImpl.getDocumentImpl(choicesDoc);
        
        // a choicetype below 2 marks an end node
        String sXPath = "//*[name()='choice']"
                      + "[wcm:id=" + xpathLiteral(selectedID) + "]"
                      + "/wcm:choicetype";
        String choicetype = xmlChoices.getElementText(sXPath);
        // A missing or empty choicetype is treated as not an end node and returns false.
        if (choicetype != null && !choicetype.equals(""))
        {
            // Integer.parseInt throws NumberFormatException on non-numeric text; choicetype 0 or 1
            // returns true, 2 or higher returns false.
            int nChoiceType = Integer.parseInt(choicetype);
            return (nChoiceType < 2);
        }
        else
        {
            return false;
        }        
    }
   /*---------------------------------------------------------------------------
    * Add multiple prop values to an object.
    * The objects properties document is updated with property values from the
    * input array.
    *---------------------------------------------------------------------------*/
    public Document addPropValues(
        Document  outputDoc,
        Document  propDescsDoc,
        String    symname,
        String[]  values,
        Locale    locale)
        throws Exception
    {
        // Null or empty input returns the document unchanged; addAllPropValues relies on this when
        // every choice has been filtered out.
        if (values == null || values.length == 0)
        {
            return outputDoc;
        }
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);        
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        // The description's data type and its requnielem flag steer how addMultiValues writes the
        // values; the first argument is null here, whereas initializeSingleClientProperty passes
        // the description's id in that place.
        String propType = xmlPropDescs.getPropTypeByName(symname);
        boolean bRequnielem = xmlPropDescs.getBooleanPropBySymname(symname, "/wcm:requnielem");
        xmlProperties.addMultiValues(null, symname, propType, values, bRequnielem, locale);
                
        // The wrapper's document is returned as the updated output, and callers chain it into
        // further calls.
        return xmlProperties.getThis();
    }

   /*---------------------------------------------------------------------------
    * Add multiple prop values to an object.
    * The objects properties document is updated with property values from the
    * input node list.
    *---------------------------------------------------------------------------*/
    private Document addPropValues(
        Document  outputDoc,
        Document  propDescsDoc,
        String    symname,
        NodeList  values,
        Locale    locale)
        throws Exception
    {
        // Texts are read in list order so this overload keeps the node order; every item is cast
        // to Element, so the list must hold only elements.
        int len = values.getLength();
        String[] sValues = new String[len];
        for (int i = 0; i < len; i++)
        {
            sValues[i] = WcmXMLUtil.getElementText((Element)values.item(i));
        }
        return addPropValues(outputDoc, propDescsDoc, symname, sValues, locale);        
    }
   /*---------------------------------------------------------------------------
    * Move the property values up or down in the property document
    * sMove is an array of integers stored in string form, each indicating which
    * value index to move to the next slot (either up or down)
    *---------------------------------------------------------------------------*/
    public Document moveUp(Document outputDoc, Document propDescsDoc, String symname, String[] sMove, Locale locale)
    throws Exception
    {
        // A null move list returns the document as is; an empty list runs through and rewrites the
        // values in their current order.
        if (sMove == null)
            return outputDoc;
          
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        // Collects the current values of the named property in document order; the //wcm:value
        // step also reaches value elements nested below wcm:values.
        String xpath = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname=" + xpathLiteral(symname) + "]/wcm:values//wcm:value";
        NodeList chosenValues = xmlProperties.getNodeList(xpath);
        String[] sChosen = new String[chosenValues.getLength()];
        for (int i = 0; i < chosenValues.getLength(); i++)
        {
            sChosen[i] = WcmXMLUtil.getElementText((Element)chosenValues.item(i));
        }
        // A null result means a requested move was impossible, and the document is then returned
        // with its values left in place.
        sChosen = moveUp(sChosen, sMove);
        if (sChosen == null)
            return outputDoc;
            
        // Remove all prop values and then reinsert in correct order
        xmlProperties.removeAllPropValues(symname);
        
        // Writing back through addPropValues reapplies the data type and requnielem setting from
        // the property descriptions to the reordered strings.
        return addPropValues(xmlProperties.getThis(), propDescsDoc, symname, sChosen, locale);
    }
    
    /**
     * sMove holds 1-based positions in rising order; entries that rise by exactly one form a run,
     * and each run moves up one slot by rotating the element just above it to just below it. For
     * [A,B,C,D,E], moves 3,4 give [A,C,D,B,E], while moves 2,4 are two runs and give [B,A,D,C,E].
     * The caller's array is copied, not changed, and null is returned when a run begins at
     * position 1 or lower.
     */
    public String[] moveUp(String[] sArray, String[] sMove)
    throws Exception
    {
        // move up means move the elements of the array up
        int begin = 0, end = 0;
        String sTemp;
        // Working on a copy keeps the caller's array intact even when null is returned partway
        // through.
        String[] sNew = new String[sArray.length];
        int nCount = sMove.length;
        
        for (int i = 0; i < sArray.length; i++)
        {
            sNew[i] = sArray[i];
        }
        
        int j = 0, k = 0, n = 0, nTemp = 0;
        for (int i = 0; i < nCount; i++)
        {
            // begin is the 0-based index of the run's first element; entries are parsed with
            // Integer.parseInt, so non-numeric text throws NumberFormatException.
            begin = Integer.parseInt(sMove[i]) - 1;

            // Can't move up beyond the first element
            if (begin <= 0)
            {
                // Returning null discards every move, including runs already shifted in the copy,
                // so the caller keeps its original order.
                sNew = null;
                break;
            }
            
            nTemp = Integer.parseInt(sMove[i]);
            // n counts the entries from this one to the end; the inner loop extends the run while
            // each later entry equals this entry plus its distance, so 3,4,5 form one run and 3,5
            // stop after 3.
            n = nCount - i;
            
            for (j = 1; j < n; j++)
            {
                k = Integer.parseInt(sMove[i+j]);
                if (nTemp != (k - j))
                {
                    end = Integer.parseInt(sMove[i+j-1]) - 1;
                    break;
                }
            }
            // Leaving the inner loop without a break means the run reaches the last entry, and a
            // lone final entry gives end equal to begin.
            if (j == n)
            {
                end = Integer.parseInt(sMove[nCount-1]) - 1;
            }
            
            j = begin;
            // sTemp keeps the element above the run; the loop shifts each run element up one slot
            // and the saved element fills index end, the slot freed at the bottom.
            sTemp = sNew[begin-1];
            
            for (; j <= end; j++)
            {
                sNew[j-1] = sNew[j];
            }
            sNew[j-1] = sTemp;
            
            i += end - begin;            // skip past the contiguous run just moved
        }
        return sNew;
    }
    
    public Document moveDown(Document outputDoc, Document propDescsDoc, String symname, String[] sMove, Locale locale)
    throws Exception
    {
        // As in moveUp, a null list returns the document untouched, and a null result from the
        // array version below also leaves the values as they were.
        if (sMove == null)
            return outputDoc;
            
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        String xpath = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname=" + xpathLiteral(symname) + "]/wcm:values//wcm:value";
        NodeList chosenValues = xmlProperties.getNodeList(xpath);
        String[] sChosen = new String[chosenValues.getLength()];
        for (int i = 0; i < chosenValues.getLength(); i++)
        {
            sChosen[i] = WcmXMLUtil.getElementText((Element)chosenValues.item(i));
        }
        
        sChosen = moveDown(sChosen, sMove);
        if (sChosen == null)
            return outputDoc;     
          
        // Remove all prop values and then reinsert in correct order
        xmlProperties.removeAllPropValues(symname);
                
        return addPropValues(xmlProperties.getThis(), propDescsDoc, symname, sChosen, locale);
    }
    
    /**
     * Mirror of moveUp: positions are 1-based and rising, runs are found scanning from the last
     * entry backwards, and the element just below each run is rotated to just above it. For
     * [A,B,C,D,E], moves 2,3 give [A,D,B,C,E]. The result is null when a run's lowest element is
     * already the last one in the array.
     */
    public String[] moveDown(String[] sArray, String[] sMove)
    throws Exception
    {
        // move down means move the elements of the array down
        int begin = 0, end = 0;
        String sTemp;
        String[] sNew = new String[sArray.length];
        int nCount = sMove.length;
        
        for (int i = 0; i < sArray.length; i++)
        {
            sNew[i] = sArray[i];
        }
        
        int j = 0, k = 0, m = 0, nTemp = 0;
        for (int i = nCount - 1; i >= 0; i--)
        {
            // begin is the 0-based index of the bottom element of the current run, since scanning
            // starts from the highest position.
            begin = Integer.parseInt(sMove[i]) - 1;
            
            // Can't move down beyond the last element
            if (begin >= (sArray.length - 1))
            {
                sNew = null;
                break;
            }
                      
            nTemp = Integer.parseInt(sMove[i]);
            
            // Walks backwards while each earlier entry equals this entry minus its distance; end
            // becomes the 0-based index of the run's top element.
            for (j = 1; j <= i; j++)
            {
                k = Integer.parseInt(sMove[i-j]);
                if (nTemp != (k + j))
                {
                    end = Integer.parseInt(sMove[i-j+1]) - 1;
                    break;
                }
            }
            // No break means the run stretches back to the first entry.
            if (j > i)
            {
                end = Integer.parseInt(sMove[0]) - 1;
            }
            
            // m is the run length minus one; elements are shifted down starting from the bottom so
            // none is overwritten before it is copied, then the saved element from below the run
            // goes into index begin-m, which equals end.
            m = begin - end;
            sTemp = sNew[begin+1];

            for (j = 0; j <= m; j++)
            {
                sNew[begin+1-j] = sNew[begin-j];
            }
            sNew[begin-m] = sTemp;
            
            i -= m;                // skip past the contiguous run just moved
        }
        
        return sNew;
    }

   /*---------------------------------------------------------------------------
    * Copy all prop values data from the prop descs doc Choices to
    * the output doc.
    *---------------------------------------------------------------------------*/
    public Document addAllPropValues(Document outputDoc, Document propDescsDoc, String symname, int cvlSize, Locale locale)
    throws Exception
    {
        // Copies the values listed under the property's choices or markings in the class
        // description into the output document, minus markings the user may not add.
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        // Get all of the values from the choices section
        String sPath = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc"
                     + "[wcm:symname=" + xpathLiteral(symname) + "]"
                     + "/*[name()='choices' or name()='markings']/*/wcm:value";
        NodeList theValues = xmlPropDescs.getNodeList(sPath);
        
        int nActual = 0;
        // cvlSize caps how many choice values are considered: with 10 choices and cvlSize 4 only
        // the first four are read.
        int nNew = (cvlSize < theValues.getLength())? cvlSize: theValues.getLength();
        String[] inValues = new String[theValues.getLength()];
        String[] outValues;
        
        // When the description has no markings element, no access check is made and every value
        // read is kept.
        Element markings = xmlPropDescs.getPropByName(symname, "/wcm:markings");
        String accessMask;
        for (int i = 0; i < nNew; i++)
        {
            // Writing at i-nActual compacts as it goes, because a skipped value's slot is
            // overwritten by the next one; with choices X,Y,Z where Y may not be added, the first
            // slots end as X,Z and nActual is 1.
            inValues[i - nActual] = WcmXMLUtil.getElementText((Element)theValues.item(i));
            if (markings != null)
            {
                // Markings the user may not add are skipped
                accessMask = xmlPropDescs.getPropValueBySymname(
                    symname
                  , "/wcm:markings/wcm:marking[wcm:value=" + xpathLiteral(inValues[i-nActual]) + "]/wcm:accessmask"
                );
                // A marking with no accessmask is kept; otherwise the mask is parsed as an int and
                // passed to canAddMarking.
                if (accessMask != null)
                {
                    if (!WcmSecurityUtil.canAddMarking(Integer.parseInt(accessMask)))
                    {
                        nActual++;
                    }
                }
            }
        }
            
        // Subtracting the skipped count keeps only the compacted prefix; if every value is
        // skipped, the empty array makes addPropValues return the document unchanged.
        nNew -= nActual;
        outValues = new String[nNew];
        for (int i = 0; i < nNew; i++)
        {
            outValues[i] = inValues[i];
        }
        
        return addPropValues(outputDoc, propDescsDoc, symname, outValues, locale);
    }
  
   /*---------------------------------------------------------------------------
    * Validate the input property values XML Document
    *---------------------------------------------------------------------------*/
    public ArrayList validate(Document outputDoc, Document propDescsDoc, boolean isFolder, Locale locale, String moduleName, WcmController controller)
    throws Exception
    {
        String sValue = null;
        String dataType;
        
        // Validation failures are added to this list rather than thrown, so an empty list means
        // every checked property passed.
        ArrayList strExceptions = new ArrayList();
        int numExceptions = 0;
        
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        // Get array of desired property descriptions
        String sQuery = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc"
                      + "[wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)]";
        // Keeps descriptions that are not system-owned, plus system-owned ones that are neither
        // read-only nor of setability 3; properties outside this set are not checked at all.
        NodeList thePropDescs = xmlPropDescs.getNodeList(sQuery);

        int len = thePropDescs.getLength();

        Element property;
        Element propValue;
        for (int i = 0; i < len; i++)
        {
            // Extract specific elements of each propertyDescription node
            Node propDesc = thePropDescs.item(i);
            dataType = WcmXMLUtil.getChildElementText((Element)propDesc, "datatype");
            // Only the text 1 marks a value as required.
            boolean isValReq = WcmXMLUtil.getChildElementText((Element)propDesc, "isvalreq").equals("1");
            String symName = WcmXMLUtil.getChildElementText((Element)propDesc, "symname");
            String cardinality = WcmXMLUtil.getChildElementText((Element)propDesc, "cardinality");
            String propName = WcmXMLUtil.getChildElementText((Element) propDesc, "name");
            // Properties named Head or Tail are reported under the localized Link To label instead
            // of their own name.
            if ((propName != null) && (propName.equalsIgnoreCase("Head") || propName.equalsIgnoreCase ("Tail")))
            {
                    WcmString linkTo = new WcmString ("server.WcmPropertiesUtil.linkTo", "Link To");
                    propName = linkTo.toString();
            }

            // For data type 1 only the default is checked; the property's value in the properties
            // document is never read.
            if (dataType.equals("1"))
            {
                // Binary --- check if isValReq then use propdef for default, must be non-null
                if (isValReq)
                {
                    String propdef = WcmXMLUtil.getChildElementText((Element)propDesc, "propdef");
                    if (propdef == null || propdef.equals(""))
                    {
                        strExceptions.add(
                          new WorkplaceException(
                            locale, "server.WcmPropertiesUtil.BinRequiredProp", 
                            "A binary property is required and cannot be set.<br/>Please choose another {0}.",
                            LabelConfiguration.getConfiguredLabelResource ("Class", locale),
                            symName, propName
                          )
                        );
                    }
                }
            }
            else
            {
                // bSkip marks a date property already flagged as normalized, so its type
                // validation and write-back are both skipped.
                boolean bSkip = false;
                
                // See if a property exists with this description set
                property = xmlProperties.getElement(
                    "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties"
                  + "/wcm:property[wcm:symname=" + xpathLiteral(symName) + "]"
                );
                
                // Cardinality of list requires the values property to be set
                if (cardinality.equals("2"))
                {
                    // This property is cardinality list
                    if (isValReq)
                    {
                        // Only required list properties are checked, in turn for a property
                        // element, a values child and a value; list values are never
                        // type-validated.
                        if (property == null)
                        {
                            strExceptions.add(
                              new WorkplaceException(
                                locale, "server.WcmPropertiesUtil.validate", 
                                "This Required Property was not set", symName, propName
                              )
                            );
                        }
                        else
                        {
                            Element values = WcmXMLUtil.getChildElement(property, "values");
                            if (values == null)
                            {
                                strExceptions.add(
                                  new WorkplaceException(
                                    locale, "server.WcmPropertiesUtil.validate", 
                                    "This Required Property was not set", symName, propName
                                  )
                                );
                            }
                            else
                            {
                                // Type 7 values hold their reference in an id child, so the id of
                                // the value element is tested; other types test the value text,
                                // and here an empty string passes.
                                if (dataType.equals("7"))
                                {
                                    // Object reference, use id element
                                    Element valueElement = WcmXMLUtil.getChildElement(values, "value");
                                    sValue = (valueElement == null) ? null : WcmXMLUtil.getChildElementText(valueElement, "id");
                                    if (sValue == null)
                                    {
                                        strExceptions.add(
                                          new WorkplaceException(
                                            locale, "server.WcmPropertiesUtil.validate", 
                                            "This Required Property was not set", symName, propName
                                          )
                                        );
                                    }
                                }
                                else
                                {
                                    // value must be non-null
                                    sValue = WcmXMLUtil.getChildElementText(values, "value");
                                    if (sValue == null)
                                    {
                                        strExceptions.add(
                                          new WorkplaceException(
                                            locale, "server.WcmPropertiesUtil.validate", 
                                            "This Required Property was not set", symName, propName
                                          )
                                        );
                                    }
                                }
                            }
                        }
                        
                    }
                }
                else  // Cardinality is single
                {
                    // A single-valued property present in the document goes on to type validation
                    // whether or not it is required; an absent one is checked only for a default.
                    if (property != null)
                    {
                        if (dataType.equals("7"))
                        {
                            Element valueElement = WcmXMLUtil.getChildElement(property, "value");
                            if (valueElement != null)
                            {
                                sValue = WcmXMLUtil.getChildElementText(valueElement, "id");
                            }
                            else
                            {
                                sValue = null;
                            }
                        }
                        else
                        {    
                            sValue = WcmXMLUtil.getChildElementText(property, "value");
                        }
                        
                        if (isValReq)
                        {
                            // For folders, continue exempts Parent from every remaining check,
                            // while FolderName gets a character scan in addition to the emptiness
                            // test below.
                            if (isFolder)
                            {
                                if (symName.equals("Parent"))
                                {
                                    // Skip testing parent
                                    continue;
                                }
                                else if (symName.equals("FolderName"))
                                {
                                    testFolderChars(sValue, locale, symName, propName, strExceptions);
                                }    
                            }
                            // Unlike the list case, an empty string counts as not set here.
                            if (sValue == null || sValue.equals(""))
                            {
                                strExceptions.add(
                                  new WorkplaceException(
                                    locale, "server.WcmPropertiesUtil.validate", 
                                    "This Required Property was not set", symName, propName
                                  )
                                );
                            }
                        }
                        boolean bValid = true;
                        dataType = WcmXMLUtil.getChildElementText((Element)propDesc, "datatype");
                        // A date property whose state element reads 1 is treated as already
                        // normalized and is not validated again.
                        if (dataType.equals("3"))
                        {
                            String propState = WcmXMLUtil.getChildElementText(property, "state");
                            if (propState != null && propState.equals("1"))
                            {
                                bSkip = true;
                            }
                        }
                        if (!bSkip)
                        {
                            try
                            {
                                // Normalizes the value against the description's limits in the
                                // controller's time zone; a WcmException becomes a report carrying
                                // its localized text, and the document keeps the entered value.
                                sValue = validate(propDescsDoc, symName, dataType, sValue, locale, DateControlUtil.getTimeZone(controller));
                            }
                            catch (WcmException e)
                            {
                                bValid = false;
                                ++numExceptions;
                                strExceptions.add(
                                  new WorkplaceException(
                                    locale, "server.WcmPropertiesUtil.invalidateValue",
                                    "{0}",  e.toString(locale), symName, propName
                                  )
                                );
                            }
                        }
                        // Reset to valid value
                        if (bValid && !bSkip && (dataType.equals("3") || dataType.equals("4")))
                        {
                            // The normalized text returned by validate replaces the entered value
                            // only for types 3 and 4; other types keep the entered text even if
                            // validate returned a different string.
                            propValue = WcmXMLUtil.getChildElement(property, "value");
                            if (propValue != null)
                            {
                                WcmXMLUtil.setElementText(propValue, sValue);
                            }
                            // Reset the state, if we have not encountered a validation failure
                            Element state = WcmXMLUtil.getChildElement(property, "state");        
                            if (state != null)
                            {
                                // Because this sets state to 1, a second validate over the same
                                // document skips the date check through bSkip.
                                WcmXMLUtil.setElementText(state, "1");
                            }    
                        }
                    }
                    else
                    {
                        // No property element: a required property passes only when its
                        // description supplies a non-empty default.
                        sValue = null;
                        if (isValReq)
                        {
                            if (isFolder)
                            {
                                if (symName.equals("Parent"))
                                {
                                    // Skip testing parent
                                    continue;
                                }
                                else if (symName.equals("FolderName"))
                                {
                                    // sValue is always null on this branch, so testFolderChars
                                    // adds nothing for FolderName here.
                                    testFolderChars(sValue, locale, symName, propName, strExceptions);
                                }    
                            }
                            // Default value must be non-null
                            String propdef = WcmXMLUtil.getChildElementText((Element)propDesc, "propdef");
                            if (propdef == null || propdef.equals(""))
                            {
                                strExceptions.add(
                                  new WorkplaceException(
                                    locale, "server.WcmPropertiesUtil.validate", 
                                    "This Required Property was not set", symName, propName
                                  )
                                );
                            }
                        }
                    }
                }
            }
        }
        
        // The list is returned even when empty, and it can be passed as is to openExceptionPage.
        return strExceptions;
    }
    
    /**
     * Appends a single report when the text contains any of backslash, /, :, *, ?, double quote,
     * <, > or |; a null text adds nothing, and entries already in the list are kept.
     */
    public void testFolderChars (String chars, Locale locale, String symName, String propName, ArrayList exceptions)
    throws Exception
    {
        if ((chars != null) && (
            (chars.indexOf('\\')!=-1) || (chars.indexOf('/')!=-1) || (chars.indexOf(':')!=-1) ||
            (chars.indexOf('*')!=-1) || (chars.indexOf('?')!=-1) || (chars.indexOf('\"')!=-1) ||
            (chars.indexOf('<')!=-1) || (chars.indexOf('>')!=-1) || (chars.indexOf('|')!=-1)
            ))
        {
                exceptions.add(
                  new WorkplaceException(
                    locale, "server.WcmPropertiesUtil.invalidCharsInFolderName",
                    "Folder Name contains invalid \\ / : * ? \" < > | characters and cannot be created.",
                    symName, propName
                  )
                );
        }
    }
    
    /**
     * Checks one value against its description's limits and returns it in normalized form; null or
     * empty input comes back as given without reading the description.
     */
    public String validate(Document in_propDescsDoc, String symName, String dataType, String propVal, Locale locale, TimeZone tz)
    throws Exception
    {
        String propertyMin;
        String propertyMax;
        
        if (propVal == null || propVal.equals(""))
            return propVal;
        
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(in_propDescsDoc);
        
        propertyMin = xmlPropDescs.getPropValueBySymname(symName, "/wcm:propmin");
        propertyMax = xmlPropDescs.getPropValueBySymname(symName, "/wcm:propmax");
        
        // Only the first character of the data type picks the validator: 3 date/time bounded by
        // propmin and propmax, 4 double, 5 GUID without bounds, 6 integer, 8 string; any other
        // type returns the value unchanged, and validate(Document...) treats a WcmException from
        // these as a failed value.
        switch (dataType.charAt(0))
        {
            case '3':
                propVal = WcmDateUtil.validateISODateTimeNoShift(propVal, propertyMin, propertyMax, locale, tz);
                break;
            case '4':
                propVal = WcmValidate.validateDoubleNoFormat(propVal, propertyMin, propertyMax, locale);
                break;
            case '5':
                propVal = WcmValidate.validateGUID(propVal, locale);
                break;
            case '6':
                propVal = WcmValidate.validateInteger(propVal, propertyMin, propertyMax, locale);
                break;
            case '8':
                // Strings are limited by length, so maxlen replaces propmax as the maximum passed
                // on.
                propertyMax = xmlPropDescs.getPropValueBySymname(symName, "/wcm:maxlen");
                propVal = WcmValidate.validateString(propVal, propertyMax, locale);
                break;
                
            default:
                break;
        }
        
        return propVal;
    }
        
   /*---------------------------------------------------------------------------
    * Add the default values for the specified property to an objects document
    *---------------------------------------------------------------------------*/
    public Document addDefaultValues(Document outputDoc, Document propDescsDoc, String symName, Locale locale)
    throws Exception
    {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        // Get the true class description
        Element classDesc = xmlProperties.getClassdescElement();
        
        // The class id, name, allowinst and selectable values of the object are copied so the new
        // document describes the same class.
        String classId = WcmXMLUtil.getChildElementText(classDesc, "id");
        String className = WcmXMLUtil.getChildElementText(classDesc, "name");
        String allowsInst = WcmXMLUtil.getChildElementText(classDesc, "allowinst");
        String selectable = WcmXMLUtil.getChildElementText(classDesc, "selectable");
        
        // The result is a new properties document, not outputDoc, holding the class description
        // and at most the one property's values.
        WcmXMLProperties xmlValues = WcmXMLProperties.getXMLProperties();
        Element docElement = xmlValues.createDocumentElement();
        // When setClassDescription returns true, the properties of the new document are cleared
        // before values are added, as in updatePropertyClassData.
        boolean bChanged = xmlValues.setClassDescription(docElement, classId, className, allowsInst, selectable);
        if (bChanged)
        {
            xmlValues.removeProperties();
        }

        String xpath = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname=" + xpathLiteral(symName) + "]/wcm:values//wcm:value";
        // Values already set for the property in outputDoc take precedence over the description's
        // default.
        NodeList values = xmlProperties.getNodeList(xpath);
        
        if (values == null || values.getLength() == 0)
        {
            // fall back to the default values from the property description
            xpath = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc"
                + "[wcm:symname=" + xpathLiteral(symName) + "]"
                + "/wcm:propdef";
            values = xmlPropDescs.getNodeList(xpath);
            // When neither source has text, the new document is returned with its class
            // description but no value for the property.
            if (values == null || WcmXMLUtil.getElementText((Element)values.item(0)) == null)
            {
                return xmlValues.getThis();
            }
                
        }
        // Whichever node list was chosen is converted to text and written by addPropValues into
        // the new document.
        return addPropValues(xmlValues.getThis(), propDescsDoc, symName, values, locale);
    }
    
    /*---------------------------------------------------------------------------
     * Update the property values document with the data from the input values doc.
     *---------------------------------------------------------------------------*/
    public boolean updatePropValues(
        Document outputDoc,
        Document propDescsDoc,
        Document valuesDoc,
        String symbolicName,
        Locale locale)
        throws Exception
    {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        WcmXMLPropDescs  xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        if (valuesDoc == null)
        {
            // No values document: remove any existing value for this property
            xmlProperties.removeValuesByName(symbolicName);
            // Removing the values is not reported as a change; false is returned.
            return false;
        }
        
        WcmXMLProperties xmlValues = WcmXMLProperties.getXMLProperties(valuesDoc);

        String markingsXpath = null;
        NodeList outputValues = null;
        NodeList inputValues = null;
        
        // The marking check runs only when the property's description has a markings element and
        // the object's id is longer than 35 characters.
        Element markingsElem = xmlPropDescs.getPropByName(symbolicName, "/wcm:markings");
        if (markingsElem != null)
        {
            String objectId = xmlProperties.getObjectTagValue("id");
            if (objectId != null && objectId.length() > 35)
            {
                // Count each marking value before and after, and check that removed markings may be removed
                markingsXpath = "//wcm:properties/wcm:property[wcm:symname=" + xpathLiteral(symbolicName) + "]/wcm:values/wcm:value";
                // The same path is applied to both documents, so current and submitted markings
                // are compared value by value.
                outputValues = xmlProperties.getNodeList(markingsXpath);
                inputValues = xmlValues.getNodeList(markingsXpath);
                // Each map counts how often a marking value occurs: current values in outMap,
                // submitted ones in inMap.
                Map inMap = new Hashtable();
                Map outMap = new Hashtable();
                int i;
                for (i=0; i<outputValues.getLength(); i++)
                {
                    String key = WcmXMLUtil.getElementText((Element)outputValues.item(i));
                    Integer outNum = (Integer)outMap.get(key);
                    if (outNum != null)
                        outNum = new Integer(outNum.shortValue()+1);
                    else
                        outNum = new Integer(1);
                    outMap.put(key, outNum);
                }
                for (i=0; i<inputValues.getLength(); i++)
                {
                    String key = WcmXMLUtil.getElementText((Element)inputValues.item(i));
                    Integer inNum = (Integer)inMap.get(key);
                    if (inNum != null)
                        inNum = new Integer(inNum.shortValue()+1);
                    else
                        inNum = new Integer(1);
                    inMap.put(key, inNum);
                }
                Iterator outIt = outMap.keySet().iterator();
                String key;
                Integer inNum;
                Integer outNum;
                String accessMask;
                while (outIt.hasNext())
                {
                    key = (String)outIt.next();
                    inNum = (Integer)inMap.get(key);
                    outNum = (Integer)outMap.get(key);
                    // A marking counts as removed when it is missing from the submission or occurs
                    // fewer times; current A,A,B against submitted A flags both A and B. Each
                    // flagged marking with an accessmask is checked with canRemoveMarking, and the
                    // first one the user may not remove aborts with a WcmException before the
                    // output document is touched.
                    if (inNum == null || outNum.compareTo(inNum) > 0)
                    {
                        accessMask = xmlPropDescs.getPropValueBySymname(
                            symbolicName
                          , "/wcm:markings/wcm:marking[wcm:value=" + xpathLiteral(key) + "]/wcm:accessmask"
                        );
                        if (accessMask != null)
                        {
                            if (!WcmSecurityUtil.canRemoveMarking(Integer.parseInt(accessMask)))
                            {
                                throw new WcmException(
                                    locale, "server.WcmPropertiesUtil.cannotRemoveMarking",
                                    "User does not have rights to remove this marking: {0}",
                                    key
                                );
                            }
                        }
                    }
                }
            }
        }
        
        // Transfer the property values from the values doc to the output doc
        String xpath = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname=" + xpathLiteral(symbolicName) + "]/wcm:values//wcm:value";
        NodeList valuesList = xmlValues.getNodeList(xpath);
        
        // With no submitted values, the property's values are removed and false is returned.
        if (valuesList == null || valuesList.getLength() == 0)
        {
            // No values supplied: remove any existing value for this property
            xmlProperties.removeValuesByName(symbolicName);
            return false;
        }
        
        // Replace the existing values and mark the property state if needed
        Element values = xmlProperties.getPropertyByName(symbolicName, "/wcm:values");
        if (values != null)
        {
            // The same path selects the current values of the property in the output document, in
            // order.
            NodeList removeValuesList = xmlProperties.getNodeList(xpath);
            int nCount = removeValuesList.getLength();
            // If they both have same number of children and if same content, 
            // do not update any property which assumes it has been changed.
            if (nCount > 0)
            {
                boolean same = false;
                // Equal counts with equal text at each position mean no change, and false is
                // returned without touching the document; the same values in another order do
                // count as a change.
                if (nCount == valuesList.getLength())
                {
                    same = true;
                    for (int i = 0; i < nCount; i++)
                    {
                        if (!WcmXMLUtil.getElementText((Element)removeValuesList.item(i)).equals(WcmXMLUtil.getElementText((Element)valuesList.item(i))))
                        {
                            same = false;
                            break;
                        }
                    }
                }
                if (same)
                    return false;
                
                // Old values are removed before the submitted ones are added, so the property ends
                // up holding only the new list.
                for (int j = 0; j < nCount; j++)
                {
                    Node toRemove = removeValuesList.item(j);
                    if (toRemove != null)
                    {
                        values.removeChild(toRemove);
                    }
                }
                Element prop = xmlProperties.getPropertyByName(symbolicName);
                Element state = WcmXMLUtil.getChildElement(prop, "state");
                // A state element with text 1 is created only when absent; an existing state
                // element keeps its text.
                if (state == null)
                {
                    xmlProperties.createChildElement(prop, "state", "1");
                }
            }
        }
        // The submitted nodes are converted to text and written into the output document; reaching
        // this point always returns true, also when the property had no values element before.
        outputDoc = addPropValues(xmlProperties.getThis(), xmlPropDescs.getThis(), symbolicName, valuesList, locale);
        return true;
    }
    
    /*---------------------------------------------------------------------------
     * Update the property values document with new choice for a symbolic name
     *---------------------------------------------------------------------------*/
    public boolean updatePropChoice(
        Document outputDoc,
        Document propDescsDoc,
        Document choicesDoc,
        String symName,
        String choiceID,
        Locale locale)
        throws Exception
    {
        boolean bChanged = false;
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        WcmDocumentImpl xmlChoices = WcmDocumentImpl.getDocumentImpl(choicesDoc);
        
        // The choice's value is looked up by its id in the choices document; the id is quoted by
        // xpathLiteral.
        String sValue = xmlChoices.getElementText("//wcm:choice[wcm:id=" + xpathLiteral(choiceID) + "]/wcm:value");
        if (sValue == null)
        {
            // No value for the chosen id: remove the property
            xmlProperties.removePropertyByName(symName);
            // A choice with no value removes the whole property, not only its values, and reports
            // no change.
            return bChanged;
        }
        
        String cardinality = xmlPropDescs.getPropValueBySymname(symName, "/wcm:cardinality");
        
        // A list property gets the value added as a one-element array and the method still returns
        // false; a single-valued one is set through setPropertyElement, whose result is returned.
        if (cardinality.equals("2"))
        {
            String[] sValues = new String[1];
            sValues[0] = sValue;
            addPropValues(xmlProperties.getThis(), xmlPropDescs.getThis(), symName, sValues, locale);
        }
        else // cardinality = single
        {
            String propType = xmlPropDescs.getPropTypeByName(symName);
            bChanged = xmlProperties.setPropertyElement(null, symName, sValue, propType, false, null);
        }
        
        return bChanged;
    }
    
    /*---------------------------------------------------------------------------
     * Update all non-cardinality list properties without a prefix
     *---------------------------------------------------------------------------*/
    public boolean updateProps(Document outputDoc, Document propDescsDoc, HttpServletRequest request, Locale loc, WcmController controller, String moduleName)
    throws Exception
    {
        // Delegates with an empty prefix, so request parameters are looked up under the bare
        // symbolic names.
        return updateProps(outputDoc, propDescsDoc, request, loc, "", controller, moduleName);
    }
    
    /*---------------------------------------------------------------------------
     * Update all non-cardinality list properties
     *---------------------------------------------------------------------------*/
    public boolean updateProps(Document outputDoc, Document propDescsDoc, HttpServletRequest request, Locale loc, String prefix, WcmController controller, String moduleName)
    throws Exception
    {
        boolean bChanged = false;
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        
        // Get non-cardinality list, non read-only property descriptions
        // and process them

        String xpath = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc"
            + "[wcm:setability!=3][wcm:ishidden!=1][wcm:datatype!=1][wcm:datatype!=7][wcm:cardinality=0][wcm:isreadonly!=1]";
        // Only descriptions that are settable, visible, not read-only, of cardinality 0 and of
        // neither type 1 nor type 7 are taken from the request; list properties are not handled
        // here.
        NodeList propDescsList = xmlPropDescs.getNodeList(xpath);
        
        for (int i = 0; i < propDescsList.getLength(); i++)
        {
            Element propDesc = (Element)propDescsList.item(i);
            // |= does not short-circuit, so updateProp runs for every description even after one
            // has reported a change; the result is true if any did.
            bChanged |= updateProp(propDesc, prefix, request, loc, outputDoc);
        }
        
        return bChanged;
    }
        
    /*---------------------------------------------------------------------------
     * Update one non-cardinality list property
     *---------------------------------------------------------------------------*/
    public boolean updateProp(Document outputDoc, Document propDescsDoc, String prefix, String symName, HttpServletRequest request, Locale loc)
    throws Exception
    {
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
        // The description is found by symbolic name, and the private overload then reads the
        // request parameter named prefix plus that name.
        Element propDesc = xmlPropDescs.getPropByName(symName);
        
        return updateProp(propDesc, prefix, request, loc, outputDoc);
    }

    /*---------------------------------------------------------------------------
     * Update one non-cardinality list property
     *---------------------------------------------------------------------------*/
    private boolean updateProp(Element propDesc, String prefix, HttpServletRequest request, Locale loc, Document outputDoc)
    throws Exception
    {
        // Get input data
        String symName      = WcmXMLUtil.getChildElementText(propDesc, "symname");
        // A null prefix is treated as empty; with prefix p_ and symbolic name Title the parameter
        // read is p_Title.
        String elementName  = (prefix == null ? "" : prefix) + symName;
        // A null parameter means the field was not submitted and the property is left alone, while
        // an empty string is still written.
        String newValue     = request.getParameter(elementName);
        boolean showsTime   = false;
        
        // Obtain the data type
        String propType     = WcmXMLUtil.getChildElementText(propDesc, "datatype");
        
        /* if it is a date/time, convert the date and determine if the property is to display date and time or date only */
        if(propType.charAt(0) == '3' && newValue != null)
        {
            // For data type 3 the submitted text is replaced by an ISO date built from this
            // element's request fields, and the field's pattern decides showsTime. Any exception
            // is swallowed: if getISODate fails the raw parameter is kept, and if a later step
            // fails the converted date is kept with showsTime false.
            try
            {
                // Convert the display date/time into an ISO date based on current locale
                newValue = DateTimeControl.getISODate(loc, request, elementName, false);
                
                // get the date/time format
                DateTimeControl.FormValues formValues = DateTimeControl.getFormValues(request, elementName);
                if (formValues != null)
                {
                    String pattern = formValues.getPattern();

                    DateTimeControl.SimplePattern simplePattern = DateTimeControl.SimplePattern.getSimplePattern(loc, pattern, null);
                    showsTime = simplePattern.showsTime();
                    
                    iaLogger.debug(DebugLevel.HIGH, "updateProp(): Date/Time property {0} - Pattern is {1}, value is {2}. {3} displayed"
                        ,symName, pattern, newValue, showsTime ? "Date and Time are " : "Date only is "
                    );
                }
            }
            catch(Exception eShowTime)
            {
                // do nothing
            }
        }
                                
        boolean bChanged = false;
        
        // Only update when a value was submitted
        if (newValue != null)	
        {
            // Only non-empty text is searched for carriage returns.
            if (newValue.length() > 0)
                // Remove '\r' from rich text prior to update
                newValue = WcmStringEditor.replace(newValue, "\r", "", true);
            
            // Load the properties xml doc
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
            
            xmlProperties.getPropertiesElement();     
            // setPropertyElement uses the browser locale from the request and the showsTime flag;
            // its result, whether the stored value changed, becomes the return value.
            bChanged = xmlProperties.setPropertyElement(
                null, symName, newValue, propType, false, request.getLocale(), showsTime 
            );
        }
        
        return bChanged;
    }
       
   /*---------------------------------------------------------------------------
    * Update all property values in the document with new values from
    * properties info and a new controller.
    *---------------------------------------------------------------------------*/
   	public boolean initializeClientProps(Document _output, Document _propertyDescriptions, HttpServletRequest _request, Map _propertyValues, WcmController _controller) throws Exception
    {
   		boolean changed = false;
   		
   		WcmXMLProperties xmlProperties				= WcmXMLProperties.getXMLProperties(_output);
		WcmXMLPropDescs xmlPropDescs				= WcmXMLPropDescs.getXMLPropDescs(_propertyDescriptions);
		
		// Retrieve all non-hidden prop descriptions for the object class
		String xPath								= "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc"
			                                        + "[wcm:setability!=3][wcm:ishidden!=1][wcm:datatype!=1][wcm:datatype!=7]";
																									
		// Settable, visible descriptions other than types 1 and 7, with no read-only filter.
		NodeList propertyDescriptions				= xmlPropDescs.getNodeList(xPath);
		
		// Retrieve all hidden but editable prop descriptions for the object class
		String xPathHiddenEditable					= "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc"
			                                        + "[wcm:setability!=3][wcm:ishidden!=0][wcm:isreadonly!=1][wcm:datatype!=1][wcm:datatype!=7]";
																									
		// Hidden descriptions that are settable and not read-only; with ishidden 0 or 1, a
		// description lands in only one of the two lists.
		NodeList hiddenEditablePropertyDescriptions = xmlPropDescs.getNodeList	(xPathHiddenEditable);
		
		// for each non-hidden property
		for(int index = 0; index < propertyDescriptions.getLength(); index++)
		{
			Element propertyDescriptionElement = (Element) propertyDescriptions.item(index);
			
			// Every description is processed even after a change is found; changed becomes true if
			// any single property reports one.
			boolean trueSwitch = initializeSingleClientProperty(xmlProperties, propertyDescriptionElement, xmlPropDescs, _propertyValues, _controller, _request);
			
			if(trueSwitch == true)
			{
				changed = true;
			}
		}
		
		// for each hidden but editable property
		for(int index = 0; index < hiddenEditablePropertyDescriptions.getLength(); index++)
		{
			// Hidden properties go through the same per-property update, so the map can also set
			// values that are not shown.
			Element propertyDescriptionElement = (Element) hiddenEditablePropertyDescriptions.item(index);
						
			boolean trueSwitch = initializeSingleClientProperty(xmlProperties, propertyDescriptionElement, xmlPropDescs, _propertyValues, _controller, _request);
			
			if(trueSwitch == true)
			{
				changed = true;
			}
		}

		return changed;	
    }

   	/*---------------------------------------------------------------------------------
   	 * Update a single property in the document with new values from
	 * properties info and a new controller
	 *---------------------------------------------------------------------------------*/
  	private static boolean initializeSingleClientProperty(WcmXMLProperties _xmlProperties, Element _propertyDescriptionElement, WcmXMLPropDescs _xmlPropDescs, Map _propertyValues, WcmController _controller, HttpServletRequest _request) throws Exception
 	{
 	   	// Applies the map entry keyed by the description's symbolic name to the properties
 	   	// document and reports whether it wrote anything.
 	   	boolean changed	           		 = false;
		String cardinality               = WcmXMLUtil.getChildElementText(_propertyDescriptionElement, "cardinality");
		String symbolicName              = WcmXMLUtil.getChildElementText(_propertyDescriptionElement, "symname");
		String propertyType              = WcmXMLUtil.getChildElementText(_propertyDescriptionElement, "datatype");
		String id						 = WcmXMLUtil.getChildElementText(_propertyDescriptionElement, "id");
		String updatedValue              = null;									 
		
		// Check to see if a property exists with this description set
		Element property = _xmlProperties.getElement("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties"
			                                        + "/wcm:property[wcm:symname=" + xpathLiteral(symbolicName) + "]"
			); 
			
		// Get the properties element       
		_xmlProperties.getPropertiesElement();
			 	
		// The requnielem flag is only used by addMultiValues in the list branch.
		boolean bRequnielem = _xmlPropDescs.getBooleanPropBySymname(symbolicName, "/wcm:requnielem");

		// A map without an entry for this name leaves the property as it is and returns false.
		if(null == _propertyValues.get(symbolicName))
		{
			return(changed);
		}
		else if(cardinality.equalsIgnoreCase("2"))
		{
			// remove all existing properties values with this symbolic name
			_xmlProperties.removeAllPropValues(symbolicName); 		  
			
			String[] updatedValues = null;
						
			// A list accepts one String or a String[]; the old values were already removed, so an
			// empty array clears the list yet the method returns false.
			if(_propertyValues.get(symbolicName) instanceof String)
			{
		      	updatedValues    = new String[1];
		      	updatedValues[0] = (String) _propertyValues.get(symbolicName);
			}
			else
			{
				updatedValues = (String[]) _propertyValues.get(symbolicName);
								
				if(null == updatedValues || updatedValues.length == 0)
		      	{
		        	updatedValues = null;
		      	}
			}
			
			if(null != updatedValues)
			{
				// add new property values based on input based on data type
				if(Integer.valueOf(propertyType).intValue() == 3)
				{
					// if the property is a date convert the date to local												
					// Set local, timezone, dateFormat and timeFormat
					String localeString = WcmUi.encodeLocale(DateControlUtil.getLocale(_controller));
					// Date values in a list become display text using the controller's locale,
					// time zone and date and time format styles, the styles passed to
					// getDisplayDate as strings; Integer.valueOf above throws
					// NumberFormatException if the datatype text is not numeric.
					String timeZoneString = DateControlUtil.getTimeZone(_controller).getID();
					int DateFormatStyle = DateControlUtil.getDateFormat(_controller);
					int TimeFormatStyle = DateControlUtil.getTimeFormat(_controller);
					
					// Now loop through arrays of form data values and convert the date/time to the users preferences
					for (int y=0; y<updatedValues.length; y++)
					{
						updatedValues[y] = DateTimeControl.getDisplayDate(updatedValues[y], localeString, timeZoneString, Integer.toString(DateFormatStyle), Integer.toString(TimeFormatStyle), true);
					}						
				}
				else if(Integer.valueOf(propertyType).intValue() == 2)
				{
					// Type 2 values become 1 when they read True in any case and 0 otherwise, so
					// text such as yes is stored as 0.
					for (int y=0; y<updatedValues.length; y++)
					{
						updatedValues[y] = updatedValues[y].equalsIgnoreCase("True") ? "1" : "0";
					}
				}
				
				// Values are added under the description's id and the controller's client locale,
				// and any non-empty list counts as a change.
				_xmlProperties.addMultiValues(id,  symbolicName, propertyType, updatedValues, bRequnielem, _controller.getClientLocale());  				  
				changed = true;
				
				// property was looked up before the values were replaced; its state element, when
				// present, is set to 1.
				if(property != null)
				{
					// Set the state element, if it exists
					Element state = WcmXMLUtil.getChildElement(property, "state");			  
					if(state != null)
					{
						WcmXMLUtil.setElementText(state, "1");
					}
				}
			}
		}
		else
		{			  				  
			if(null != _propertyValues.get(symbolicName))
			{
				// A single value is the String itself or the first element of a String[]; an empty
				// array stores an empty string, and any other type leaves updatedValue null so
				// nothing is written.
				if(_propertyValues.get(symbolicName) instanceof String)
				{
					updatedValue = (String) _propertyValues.get(symbolicName);
				}
				else if(_propertyValues.get(symbolicName) instanceof String[])
				{
					String[] valArray = (String[]) _propertyValues.get(symbolicName);
					
					if(valArray.length > 0)
					{
						updatedValue = valArray[0];
					}
					else
					{
						updatedValue = "";
					}
				}
			}
			
			if(updatedValue != null)
			{
				// set new property values based on input
				if(Integer.valueOf(propertyType).intValue() == 2)
				{
					// boolean: convert 'True'/'False' values to 1/0
					updatedValue = updatedValue.equalsIgnoreCase("True") ? "1" : "0";
				}
			
				// Unlike the list branch, this uses the request locale, and only a reported change
				// updates the state element.
				changed = _xmlProperties.setPropertyElement(
						id, symbolicName, updatedValue, propertyType, false, _request.getLocale()); 
  
				// Set the state element, if it exists
				if(changed && property != null)
				{
					Element state = WcmXMLUtil.getChildElement(property, "state");
					if(state != null)
					{
						WcmXMLUtil.setElementText(state, "1");
					}
				}
			}
		}
		
		return changed;
  	}
  	
    /*---------------------------------------------------------------------------
     * Update the classdesc of the document with new values from the corresponding
     * element in the Class Description Document.
     *---------------------------------------------------------------------------*/
    public Document updateDocClass(Document outputDoc, Document docClasses, String sID)
    throws Exception
    {
        // Targets the document element of the properties response; updateClass then looks for sID
        // among the class descriptions.
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        Element documentElement = xmlProperties.getDocument();
        updateClass(xmlProperties, docClasses, documentElement, sID);
        return xmlProperties.getThis();
    }

    /*--------------------------------------------------------------------------------
     * Update the custom object class description
     *--------------------------------------------------------------------------------*/
    public Document updateCustomObjectClass(
        Document outputDoc
      , Document customObjectClasses
      , String sID)
    throws Exception
    {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        // The custom object element is the target of the class update.
        Element customObjectElement = xmlProperties.getCustomObject();
        return updateClass(xmlProperties, customObjectClasses, customObjectElement, sID);
    }

    /*--------------------------------------------------------------------------------
     * Update the link class document with new values from the corresponding
     * element in the Class descriptions doc
     *--------------------------------------------------------------------------------*/
    public Document updateLinkClass(Document outputDoc, Document linkClasses, String ID)
    throws Exception
    {
        // Links are wrapped by XMLLinks and the link element is passed to the shared updateClass.
        XMLLinks xmlLinks = XMLLinks.getXMLLinks(outputDoc);
        Element linkElement = xmlLinks.getLink();
        
        return updateClass(xmlLinks, linkClasses, linkElement, ID);
    }
    
    /*--------------------------------------------------------------------------------
     * Update the folder class document with new values from the corresponding
     * element in the Folder Description Document.
     *--------------------------------------------------------------------------------*/
    public Document updateFolderClass(Document outputDoc, Document folderClasses, String sID)
    throws Exception
    {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        // The folder element is the target of the class update.
        Element folderElement = xmlProperties.getFolder();
        return updateClass(xmlProperties, folderClasses, folderElement, sID);
    }

    /*--------------------------------------------------------------------------------
     * Update the security policy class description
     *--------------------------------------------------------------------------------*/
    public Document updateSecurityPolicyClass(
        Document outputDoc
      , Document securityPolicyClasses
      , String sID)
    throws Exception
    {
        // Security policies are wrapped by WcmXMLSecurityPolicy, and their policy element is
        // passed to updateClass.
        WcmXMLSecurityPolicy xmlSecurityPolicy = WcmXMLSecurityPolicy.getXMLSecurityPolicy(outputDoc);
        Element securityPolicyElement = xmlSecurityPolicy.getSecurityPolicy();
        return updateClass(xmlSecurityPolicy, securityPolicyClasses, securityPolicyElement, sID);
    }

    /*--------------------------------------------------------------------------------
     * Update the component relationship class document
     *--------------------------------------------------------------------------------*/
    public Document updateComponentRelationshipClass(
        Document outputDoc
      , Document relationshipClass)
    throws Exception
    {
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(outputDoc);
        
        // No id is passed here; the first classdesc in relationshipClass supplies both the id and
        // the description.
        Element compRelElement = xmlProperties.getComponentRelationship();
        return updateClass(xmlProperties, relationshipClass, compRelElement);
    }
    
    /*--------------------------------------------------------------------------------
     * Private method to update a classdesc for an object.
     *--------------------------------------------------------------------------------*/
    private static Document updateClass(
        WcmXMLProperties xmlProperties
      , Document classes
      , Element object
      )
    throws Exception
    {
        // A null classes document returns the properties document unchanged.
        if ((classes != null))
        {
        	// Update the object class data based on input data, which should only have one class description
        	Element classDesc = null;
        	// getElementsByTagName matches classdesc elements at any depth; only the first one
        	// found is used.
        	NodeList classDescs = classes.getElementsByTagName("classdesc");
        	if (classDescs.getLength() > 0)
        	{
        	    classDesc = (Element)classDescs.item(0);
        	}
             
        	String classId = XMLNodeUtil.getChildNodeText(classDesc, "id");
        	// The id read from that class description is written into the object together with its
        	// name and flags.
        	updatePropertyClassData(xmlProperties, classDesc, object, classId);
        }
        
        return xmlProperties.getThis();
    }


    /*--------------------------------------------------------------------------------
     * Private method to update a classdesc for an object.
     *--------------------------------------------------------------------------------*/
    private static Document updateClass(
        WcmXMLProperties xmlProperties
      , Document classes
      , Element object
      , String id
      )
    throws Exception
    {
        // classDesc stays null when classes is null or no classdesc has the requested id;
        // updatePropertyClassData still writes the id, with empty name, allowinst and selectable.
        Element classDesc = null;
        if ((classes != null))
        {
        	// Locate the correct class desc element based on classID
        	NodeList classDescs = classes.getElementsByTagName("classdesc");
        	int size = classDescs.getLength();
        	for (int i = 0; i < size; i++)
        	{
        		Element e = (Element)classDescs.item(i);
        		String classId = WcmXMLUtil.getChildElementText(e, "id");
        		// The first class description whose id text equals the requested id is used.
        		if (classId.equals(id))
        		{
        		  classDesc = e;
        		  break;
        		}
        	}
        }
       	return updatePropertyClassData (xmlProperties, classDesc, object, id);
    }
    
    /*--------------------------------------------------------------------------------
     * Worker method to update property class data from class description information.
     * The class description element matching the existing classid should already be
     * determined and the selected class description element passed in.  Property 
     * information is removed when a different class is chosen.
     *--------------------------------------------------------------------------------*/
    private static Document updatePropertyClassData (
                                    WcmXMLProperties xmlProperties
                                  , Element classDesc
                                  , Element object
                                  , String id
                                  )
                                  throws Exception {
        // Empty strings are what gets written when no class description was found.
        String label = "";
        String allowsInst = "";
        String selectable = "";
        
        if (classDesc != null)
        {
          label = WcmXMLUtil.getChildElementText(classDesc, "name");
          allowsInst = WcmXMLUtil.getChildElementText(classDesc, "allowinst");
          selectable = WcmXMLUtil.getChildElementText(classDesc, "selectable");
        }
        // When setClassDescription returns true the object's properties are removed; a false
        // result keeps them.
        boolean changed = xmlProperties.setClassDescription(object, id, label, allowsInst, selectable);

        // Always remove properties if class changes
        if (changed)
        {
          xmlProperties.removeProperties();
        }
        
        return xmlProperties.getThis();
    }

    /*---------------------------------------------------------------------------
     * Open the exceptions page using default properties
     *---------------------------------------------------------------------------*/
    public static void openExceptionPage(List exceptions, WcmController controller, String moduleName)
    throws Exception 
    {
      // Shows the exceptions in a popup with no title and no return URL.
      openExceptionPage(exceptions, controller, moduleName, true, null, null);
    }
    
    /*---------------------------------------------------------------------------
     * Open the exceptions page as a popup or by redirect
     *---------------------------------------------------------------------------*/
    public static void openExceptionPage(
        List exceptions
      , WcmController controller
      , String moduleName
      , boolean isPopUp
      , String pageTitle
      , String returnUrl
      )
    throws Exception 
    {
        // Store the exceptions in the data store for the exception page to pick up
        WcmDataStore dataStore = controller.getDataStore();
        String windowId = controller.getWindowId();
        // The key joins module name and window id, so module browse in window w1 stores under
        // _exceptionsKey.browse.w1 and each window gets its own entry.
        String key = "_exceptionsKey." + moduleName  + '.' + windowId;
        // The list itself stays in the data store; the page receives only the key and the window
        // id.
        dataStore.setValue(key, exceptions);

        // String concatenation turns a missing global.baseUrl entry into the text null at the
        // start of the URL.
        String baseUrl = (String)dataStore.getValue("global.baseUrl");
        
        // The key and title are encoded with encodeLabel, while the return URL uses encodeURL.
        String exeUrl =
            baseUrl + "/utils/ExceptionPage.jsp" + '?'
          + "exceptionKey" + '=' + WcmEncodingUtil.encodeLabel(key)
          + '&' + "windowId" + '=' + windowId;

        if (pageTitle != null) {
            exeUrl = exeUrl + "&" + "title" + "=" + WcmEncodingUtil.encodeLabel(pageTitle);
        }
        if (returnUrl != null) {
            exeUrl = exeUrl + "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);
        }

        // A popup gets a random window name; otherwise the current response is redirected to the
        // exception page.
        if (isPopUp)
        {
            controller.openPopup(
                exeUrl
              , WcmEncodingUtil.getRandomNumber () // window name
              , EXCEPTION_WINDOW_HEIGHT
              , EXCEPTION_WINDOW_WIDTH
              , true) 
              ;
        }
        else
        {
            controller.sendRedirect(exeUrl);
        }
    }
    
    public void openExceptionPage(WcmException exception, WcmController controller, String moduleName)
    throws Exception {
    
        // Wraps one exception in a new list and uses the popup defaults of the three-argument
        // overload.
        ArrayList exceptions = new ArrayList();
        exceptions.add(exception);
        openExceptionPage(exceptions, controller, moduleName);
    }
}
