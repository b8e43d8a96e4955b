package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *   Parse the CE Search TransportStream into the underlying DOM Document
 *   and provide individual segements of data to clients of this object
 */
 
public class SearchXMLParser
{
    /**
     *   constructor does no setup; call setXML to supply the search content
     */
    public SearchXMLParser()
    {
    }
    //
    /**
     *   constructor that accepts an InputStream holding the search content
     *   and loads it into the DOM document
     */
    public SearchXMLParser(TransportInputStream searchContent)
    {
        setXML(searchContent);
    }
    //
    /**
     *   set the XML Content that this object is managing, completely resets object
     *   and causes the XML to be loaded into its DOM document
     */   
    public void setXML(TransportInputStream searchContent)
    {
        // The stream is kept only until the reset below, which clears it again; the parse reads
        // from the searchContent argument instead.
        xmlContent = searchContent;
        // Clearing every cached result makes the lazy getters read from the new document instead
        // of returning values built from the previous one.
        mergeOption = null;
        objectStores = null;
        whereHasCVLPropertyDescriptions = null;
        wherePropertyDescriptions = null;
        xmlContent = null;
        searchSpecNodeList = null;
        
        //  Use the DOM Parser to get the Data
        //  start with a default factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // setFeature throws ParserConfigurationException when the platform parser does not know a
        // feature, so an unsupported parser fails here with BaseRuntimeException rather than
        // parsing.
        try
        {
            // do not resolve external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // This is an Apache parser feature; it keeps the parser from fetching an external DTD
            // even though validation is off.
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			domParser = dbf.newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            throw new BaseRuntimeException( "Unexpected: Problem creating DOM Document: " + e );
        }

        try
        {
            // Malformed XML and read failures both surface as unchecked BaseRuntimeException, so
            // callers of the constructor see no checked exception.
            document = domParser.parse( new InputSource( searchContent ) );
        }
        catch ( SAXException e )
        {
            throw new BaseRuntimeException( "Unexpected: Problem parsing into DOM Document: " + e );
        }
        catch (IOException e)
        {
            throw new BaseRuntimeException( "Unexpected: Problem parsing into DOM Document: " + e );
        }

        rootNode = document.getDocumentElement();

        NodeList nodeList = null;
        //
        nodeList = rootNode.getChildNodes();
        //
        Node searchSpecNode = getNodeNamed( nodeList, SEARCHSPEC_NODE );
        // The root element must have a direct child named exactly "searchspec"; otherwise
        // searchSpecNode is null and this call throws. Every later lookup starts from this list.
        searchSpecNodeList = searchSpecNode.getChildNodes();
    }
    //
    //
    /**
     *   return the object stores that are included in this storedsearch.
     */
    public ObjectStores getObjectStores(Session session)
    {
        // Store ids are resolved against the session passed on the first call; later calls return
        // the cached collection and ignore their session argument.
        Node node;
        //
        if( objectStores == null )
        {
            // get objectstore nodes
            node = getNodeNamed( searchSpecNodeList, OBJECTSTORES_NODE );
            //
            if( node != null )
            {
                // Merge Options?
                mergeOption = getAttributeNamed( node, MERGE_OPTION_NODE );
            }

            // The collection is cached even when it is empty, so a search with no objectstores
            // node is not scanned again.
            objectStores = getObjectStores( searchSpecNodeList, session );
        }

        return objectStores;
    }
    //
    //
    /**
     * Get the merge option from this query
     * @return the merge option, or null if there is no objectstores node
     */
    public String getMergeOption() throws IOException
    {        
        // Returns null when there is no objectstores node, and an empty string when the node has
        // no mergeoption attribute.
        Node node;

        // An empty string is not null, so an absent attribute is cached after the first lookup.
        // The value may already have been set by getObjectStores.
        if( mergeOption == null )
        {
            // get objectstore nodes
            node = getNodeNamed( searchSpecNodeList, OBJECTSTORES_NODE );

            if( node != null )
            {
                // Merge Options?
                mergeOption = getAttributeNamed( node, MERGE_OPTION_NODE );
            }
        }

        return mergeOption;
    }

    //
    /**
     * get propertydescriptons for the an effective whereclause
     * if the flag is set caller requests only properties with CVLs
     * otherwise caller requests all Properties
     *
     * @param bPropsWithCvls true to request only properties with CVLs
     * @return the property descriptions of the where clause
     */
    public PropertyDescriptions getPropertyDescriptions( boolean bPropsWithCvls )
    {
        if( bPropsWithCvls )
        {
            /* only Properties with a CVL Please */
            if( whereHasCVLPropertyDescriptions == null )
            {
                // The searchspec list must contain a "searchclauses" node, or the next line
                // throws. A missing "where" node yields an empty collection.
                Node searchClauseNode = getNodeNamed( searchSpecNodeList, SEARCHCLAUSE_NODE );
                NodeList searchClauseNodeList = searchClauseNode.getChildNodes();
                // Results with and without the CVL filter are cached separately, so switching the
                // flag never returns the other list.
                whereHasCVLPropertyDescriptions = getPropertyDescriptions( getNodeNamed( searchClauseNodeList, WHERE_NODE ), true);
            }
            return whereHasCVLPropertyDescriptions;
        }
        else
        {
            /* All Properties please */
            if( wherePropertyDescriptions == null )
            {
                Node searchClauseNode = getNodeNamed( searchSpecNodeList, SEARCHCLAUSE_NODE );
                NodeList searchClauseNodeList = searchClauseNode.getChildNodes();
                wherePropertyDescriptions = getPropertyDescriptions( getNodeNamed( searchClauseNodeList, WHERE_NODE ), false );
            }

            return wherePropertyDescriptions;
        }
    }
    //
    //
    /**
     *   get propertydescriptons for the an effective whereclause
     *   if the flag is set caller requests only properties with CVLs
     *   otherwise caller requests all Properties
     */
    private PropertyDescriptions getPropertyDescriptions( Node parentList, boolean bPropsWithCVLs )
    {
        // Walks the where tree depth first. Nodes other than whereprop, including text nodes, are
        // descended into, so whereprop elements are found at any nesting depth.
        PropertyDescriptions returnPropDescs = ObjectFactory.getPropertyDescriptions();

        if( parentList != null )
        {
            NodeList nodeList = parentList.getChildNodes();

            if( nodeList != null )
            {
                for( int i = 0; i < nodeList.getLength(); i++ )
                {
                    Node node = nodeList.item( i );

                    // Tag names are compared ignoring case here, while getNodeNamed compares them
                    // exactly.
                    if( node.getNodeName().compareToIgnoreCase( WHEREPROP_NODE ) == 0 )
                    {
                        PropertyDescription propdesc = getWhereProperties( node, bPropsWithCVLs );

                        if( propdesc == null )
                        {
                            // A null from getWhereProperties leaves this property out and the
                            // scan goes on with the next sibling.
                            continue;
                        }

                        returnPropDescs.add( propdesc );
                    }
                    else
                    {
                        PropertyDescriptions propDescs = getPropertyDescriptions( node, bPropsWithCVLs );
                        if( propDescs.size() != 0 )
                        {
                            returnPropDescs.addAll( propDescs );
                        }
                    }
                }
            }
        }

        return returnPropDescs;
    }
    //
    //
    private PropertyDescription getWhereProperties(Node parentNode, boolean bPropsWithCVLs)
    {
        // Without the CVL flag every whereprop yields a description. With the flag, a whereprop
        // that has no propdesc child is still kept.
        PropertyDescriptionImpl returnPropDesc = null;
        boolean            validProp = true;
        
        if( bPropsWithCVLs )
        {
            NodeList childrenNodes = parentNode.getChildNodes();
            Node   propDescNode  = getNodeNamed( childrenNodes, PROPDESC_NODE );

            if ( propDescNode != null )
            {
                String hasCVL = getAttributeNamed( propDescNode, HASCVL_ATTR );
                // The attribute lookup returns "" when haschoices is absent, so a missing
                // attribute excludes the property the same way "false" does.
                if( hasCVL.length() == 0 )
                {
                    validProp = false;
                }
                else if( hasCVL.compareTo( new String( "false" ) ) == 0 )
                {
                    validProp = false;
                }
            }
        }

        //
        if( validProp == true )
        {
            // Each description is created with its symname and the class name "Document". A
            // missing symname gives an empty name, not null.
            returnPropDesc = new PropertyDescriptionImpl( getAttributeNamed( parentNode, SYMNAME_ATTR ), new String( "Document" ) );
        }

        return returnPropDesc;
    }
    //
    //
    /**
     *   parse the incoming XML to gather the objectstore node informaiton
     **/
    private ObjectStores getObjectStores( NodeList parentNodeList, Session session ) 
    {
        try 
        {
            ObjectStores libs = new BaseObjectsImpl();
            Node node = getNodeNamed( parentNodeList, OBJECTSTORES_NODE );

            if( node != null )
            {
                NodeList nodeList = node.getChildNodes();

                for( int i = 0; i < nodeList.getLength(); i++ )
                {
                    node = nodeList.item( i );
                    // Only element children count as stores; whitespace text between them is
                    // skipped. A store element without an id attribute gets "" as its id.
                    if( node.getNodeType() == Node.ELEMENT_NODE )
                    {
                        ObjectStore lib = ObjectFactory.getObjectStore( getAttributeNamed( node, ID_ATTR ), session );
                        libs.add( lib );
                    }
                }
            }

            return libs;
        }
        catch ( Exception e )
        {
            // Any failure, including from the factory, is logged and rethrown with a localized
            // message. The session must be a SessionImpl, or the cast here throws.
            ExceptionUtil.logCatch( e );
            Locale locale = ((SessionImpl) session).getLocale();
            throw new RemoteServerException( WcmString.localize(  
                      locale, 
                      "api.StoredSearchImpl.getObjectStores", 
                      "Failed to get objectStores: {0}", 
                      e.getMessage() ) );
        }
    }
    //
    //
    /**
     *   for a given node get the named attribute value
     **/
    private String getAttributeNamed( Node item, String name )
    {
        //  handle the case where the optional attribute is not present
        String result = new String(""); // put in a non null string
        // Never returns null: a non-element node or an absent attribute gives "". Names match
        // ignoring case, and if several match, the last one wins.
        if( item.getNodeType() ==  Node.ELEMENT_NODE )
        {
            NamedNodeMap attributes = item.getAttributes();

            for( int i = 0; i < attributes.getLength(); i++ )
            {
                if( attributes.item( i ).getNodeName().compareToIgnoreCase( name ) == 0 )
                {
                    result = attributes.item( i ).getNodeValue();
                }
            }
        }

        return result;
    }
    //
    //
    /**
     *   get the node with a given name from the current node list
     *   return null if not present
     */
    private Node getNodeNamed( NodeList nodeList, String name )
    {
        if( nodeList != null )
        {
            for( int i = 0; i < nodeList.getLength(); i++ )
            {
                Node node = nodeList.item( i );

                // Names must match exactly, including case, and the first match is returned. A
                // null list gives null, the same as no match.
                if( name.compareTo( node.getNodeName() ) == 0 )
                {
                    return node;
                }
            }
        }

        return null;
    }

    //  DOM Parsing Material
    private DocumentBuilder       domParser = null; 
    private Document              document = null;
    private Node                  rootNode = null;
    //
    // Return Material
    private String mergeOption = null;
    private ObjectStores objectStores    = null;
    private PropertyDescriptions whereHasCVLPropertyDescriptions = null;
    private PropertyDescriptions wherePropertyDescriptions       = null;
    private TransportInputStream xmlContent = null;
    //
    // Node list for SearchSpec Node so that XPATH node paths need not be used
    private NodeList searchSpecNodeList = null;
    //
    // String constants 
    private static final String OBJECTSTORES_NODE           = "objectstores";
    private static final String MERGE_OPTION_NODE           = "mergeoption";       // used as an attribute
    private static final String STOREDSEARCH_NODE           = "storedsearch";
    private static final String SEARCHSPEC_NODE             = "searchspec";

    private static final String SEARCHCLAUSE_NODE           = "searchclauses";
    private static final String WHERE_NODE                  = "where";
    private static final String WHEREPROP_NODE              = "whereprop";
    private static final String PROPDESC_NODE               = "propdesc";
    //
    private static final String ID_ATTR                     = "id";                // Used for objectstores
    private static final String NAME_ATTR                   = "name";
    private static final String SYMNAME_ATTR                = "symname";
    private static final String HASCVL_ATTR                 = "haschoices";

}
