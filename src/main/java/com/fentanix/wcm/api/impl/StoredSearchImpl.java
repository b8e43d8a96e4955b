/*
 * Implements stored-search operations for a document-backed object by sending named StoredSearch
 * commands to the server through RemoteCommand. Methods that need the search's object stores or
 * merge option first parse the object's own content with SearchXMLParser. The choice-list methods
 * also swap that store list in for the duration of the call and then restore the previous one.
 * setContent reads the supplied stream fully into a string, detecting its encoding from the first
 * bytes, before sending it. Most failures are logged and rethrown as RemoteServerException.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.SearchPropInfo;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.TransportInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Implementation of StoredSearch interface.
 */
public class StoredSearchImpl extends DocumentExtensionsImpl implements StoredSearch
{
    /**
     * Constructor wrapping the given base object.
     *
     * @invisible
     */
    protected StoredSearchImpl(BaseObjectImpl boi)
    {
        // Passes a localization key and its default message to the parent constructor.
        super(boi,"api.StoredSearchImpl.InvalidMethodError", " The StoreSearch object does not support this method.");

        if(logger.isDebugEnabled())
        {
            logger.debug("[enter] StoredSearchImpl BaseObjectImpl:<" + boi + ">");
        }
        else
        {
            logger.info("[enter] StoredSearchImpl");
        }

        // Serializes under the Document object type rather than a stored-search type.
        setSerializationObjectType("Document");
        logger.info("[exit] StoredSearchImpl");
    }

    /**
     * {@inheritDoc}
     */
    public TransportInputStream getUIContent()
    {
        logger.info("[getter] getUIContent");

        try
        {
            // first try to return the content at the secondary index
            return super.getContentElement(2);
        }
        catch (Exception e)
        {
            // if the above call failed then look at the SearchType to pick the error to report
            ExceptionUtil.logCatch(e);
            Integer searchType = null;
            try
            {
                // SearchType is read only to choose which error to raise; if the property is
                // missing, the original failure's message is reported instead.
                searchType = (Integer) super.getPropertyValue("SearchType");
            }
            catch (PropertyNotFoundException fe)
            {
                ExceptionUtil.logCatch(fe);
                throw new RemoteServerException(e.getLocalizedMessage());
            }

            // SearchType 1 gets a message localized to the session's locale saying there is no UI
            // content; any other value reports the original exception's message.
            if (searchType.intValue() == 1)
            {
                // a ui SearchTemplate without UI content -- fail here
                Locale locale = ((SessionImpl) super.getSession()).getLocale();
                throw new RemoteServerException(WcmString.localize(locale,
                                                                   "api.StoredSearchImpl.getUIContent",
                                                                   "Cannot get UI content from a stored search - it does not have UI content."));
            }
            // otherwise rethrow the original exception.
            throw new RemoteServerException(e.getLocalizedMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public BaseObjects execute(String executeDataXML)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] execute executeDataXML:<" + executeDataXML + ">");
        }
        else
        {
            logger.info("[enter] execute");
        }

        if (executeDataXML == null)
        {
            // A null payload is sent as an empty string, so the parameter is always present.
            executeDataXML = "";
        }
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "Execute");
        rCmd.addParameter("executeData", java.lang.String.class, executeDataXML);
        logger.info("[exit] execute");
        // Unlike executeXML, the reply is parsed into base objects rather than returned as raw
        // XML.
        return rCmd.executeExpectingBOs(this, BaseObject.class, false);
    }

    /**
     * {@inheritDoc}
     */
    public String executeXML(String executeDataXML)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] executeXML executeDataXML:<" + executeDataXML + ">");
        }
        else
        {
            logger.info("[enter] executeXML");
        }

        if (executeDataXML == null)
        {
            executeDataXML = "";
        }
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "ExecuteXML");
        rCmd.addParameter("executeData", java.lang.String.class, executeDataXML);
        logger.info("[exit] executeXML");
        return rCmd.executeExpectingXML();
    }

    /**
     * {@inheritDoc}
     */
    public SearchPropertyDescriptions getContentPropertyDescriptions(String[] propNames)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getContentPropertyDescriptions value:<" + Util.arrayAsString(propNames) + ">");
        }
        else
        {
            logger.info("[getter] getContentPropertyDescriptions");
        }

        // The stored content is parsed first, so a search whose content cannot be read fails
        // before any command is built.
        SearchXMLParser searchXML = checkForSearchMetaData();
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyDescriptions");
        if (propNames == null)
        {
            // Null means an empty name array is sent.
            propNames = new String[0];
        }
        rCmd.addParameter("propertyNames", propNames);
        ObjectStores objectStores = searchXML.getObjectStores(super.getSession());
        String mergeOption = null;
        // An IOException while reading the merge option is reported through ExceptionUtil.badRef
        // in the session's locale.
        try
        {
            mergeOption = searchXML.getMergeOption();
        }
        catch (IOException i)
        {
            ExceptionUtil.logCatch(i);
            Locale locale=((SessionImpl)super.getSession()).getLocale();
            throw ExceptionUtil.badRef(locale);
        }
        return rCmd.executeExpectingSPDs(this, objectStores, mergeOption);
    }

    /**
     * {@inheritDoc}
     */
    public SearchPropertyDescriptions getContentPropertyDescriptions(SearchPropInfo[] propInfo)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getContentPropertyDescriptions propInfo:<" + propInfo + ">");
        }
        else
        {
            logger.info("[getter] getContentPropertyDescriptions");
        }

        SearchXMLParser searchXML = checkForSearchMetaData();
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyDescriptions");
        // Sends class names and property names as two parallel arrays.
        addSearchPropInfoParameter(rCmd, propInfo);
        ObjectStores objectStores = searchXML.getObjectStores(super.getSession());
        String mergeOption = null;
        try
        {
            mergeOption = searchXML.getMergeOption();
        }
        catch (IOException i)
        {
            ExceptionUtil.logCatch(i);
            Locale locale=((SessionImpl)super.getSession()).getLocale();
            throw ExceptionUtil.badRef(locale);
        }
        return rCmd.executeExpectingSPDs(this, objectStores, mergeOption);
    }

    /**
     * {@inheritDoc}
     */
    public ChoiceLists getChoiceLists(String[] propNames)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getChoiceLists value:<" + Util.arrayAsString(propNames) + ">");
        }
        else
        {
            logger.info("[getter] getChoiceLists");
        }

        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyCVLValues");
        if (propNames == null)
        {
            propNames = new String[0];
        }
        rCmd.addParameter("propertyNames", propNames);

        SearchXMLParser searchXML = checkForSearchMetaData();
        ObjectStores objectStores = searchXML.getObjectStores(super.getSession());
        // The current stores are saved so the finally block can restore them whether the command
        // succeeds or throws; the parsed stores are in effect only during executeExpectingBOs.
        ObjectStores previousObjectStores = getSearchObjectStores();
        try
        {
            setSearchObjectStores(objectStores);
            return (ChoiceLists) rCmd.executeExpectingBOs(this, ChoiceList.class, false);
        }
        finally
        {
            // now set the previous object stores
            setSearchObjectStores(previousObjectStores);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ChoiceLists getChoiceLists(SearchPropInfo[] propInfo)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getChoiceLists propInfo:<" + propInfo + ">");
        }
        else
        {
            logger.info("[getter] getChoiceLists");
        }

        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyCVLValues");
        addSearchPropInfoParameter(rCmd, propInfo);
        SearchXMLParser searchXML = checkForSearchMetaData();
        ObjectStores objectStores = searchXML.getObjectStores(super.getSession());
        ObjectStores previousObjectStores = getSearchObjectStores();
        try
        {
            setSearchObjectStores(objectStores);
            return (ChoiceLists) rCmd.executeExpectingBOs(this, ChoiceList.class, false);
        }
        finally
        {
            // now set the previous object stores
            setSearchObjectStores(previousObjectStores);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getChoiceListsXML(String[] propNames)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getChoiceListsXML value:<" + Util.arrayAsString(propNames) + ">");
        }
        else
        {
            logger.info("[getter] getChoiceListsXML");
        }

        // Unlike getChoiceLists, no search metadata is parsed and no object stores are swapped;
        // the XML reply is returned as is.
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyCVLValuesXML");
        if (propNames == null)
        {
            propNames = new String[0];
        }
        rCmd.addParameter("propertyNames", propNames);
        return rCmd.executeExpectingXML();
    }

    /**
     * {@inheritDoc}
     */
    public String getChoiceListsXML(SearchPropInfo[] propInfo)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getChoiceListsXML propInfo:<" + propInfo + ">");
        }
        else
        {
            logger.info("[getter] getChoiceListsXML");
        }

        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "GetPropertyCVLValuesXML");
        addSearchPropInfoParameter(rCmd, propInfo);
        return rCmd.executeExpectingXML();
    }

    /**
     * {@inheritDoc}
     */
    public void setContent(TransportInputStream t, boolean doCheckin)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setContent TransportInputStream:<" + t + ">" + " doCheckin:<" + doCheckin + ">");
        }
        else
        {
            logger.info("[setter] setContent");
        }

        // Delegates with auto-classification off.
        setContent(t, doCheckin, false);
    }

    /**
     * {@inheritDoc}
     */
    public void setContent(TransportInputStream content, boolean doCheckin, boolean doAutoClassify)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setContent content:<" + content + ">" + " doCheckin:<" + doCheckin + ">" + " doAutoClassify:<" + doAutoClassify + ">");
        }
        else
        {
            logger.info("[setter] setContent");
        }

        // The whole stream is read before the command runs. The stream is closed in every case,
        // and an IOException while reading becomes a RemoteServerException.
        RemoteCommand rCmd = getRemoteCommandObject("StoredSearch", "SetContent");
        String contentString = null;
        try
        {
            byte contentBytes[] = new byte[4];
            int index = 0;
            String line = null;
            int count = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps reading until four bytes
            // are collected or read returns 0 or -1; count then holds how many of the four are
            // valid.
            while (count < 4 && (n = content.read(contentBytes, count, 4 - count)) > 0)
            {
                count += n;
            }
            // The encoding taken from the leading bytes is used both by the reader over the rest
            // of the stream and to decode those leading bytes.
            String encoding = XMLDecode.getEncodingString(contentBytes);
            BufferedReader in = new BufferedReader(new java.io.InputStreamReader(content, encoding));
            contentString = new String(contentBytes, 0, count, encoding);
            // For leading bytes "<?xm", index is 0 and all four characters are kept, and the
            // following lines are then appended after them.
            index = contentString.indexOf('<');
            if (index == -1) // This means that 1st line of xml only has encoding (No "<" in it)
            {
                // In this branch the decoded leading bytes are dropped, and the rest of the first
                // line starts the string.
                contentString = in.readLine();
            }
            else
            // the first few chars might be garbage, so we'll strip them out here
            {
                contentString = contentString.substring(index);
            }

            // readLine strips line terminators and the lines are joined directly, so the sent
            // content has no line breaks; for example, lines "<a>" and "</a>" become "<a></a>".
            while ((line = in.readLine()) != null)
            {
                contentString += line;
            }

            in.close();
        }
        catch (java.io.IOException ioE)
        {
            ExceptionUtil.logCatch(ioE);
            throw new RemoteServerException(ioE.getLocalizedMessage());
        }
        finally
        {
            try
            {
                // A close failure is only logged, so it neither masks an earlier read error nor
                // stops the command from being sent.
                content.close();
            }
            catch (java.io.IOException closeE)
            {
                ExceptionUtil.logCatch(closeE);
            }
        }
        rCmd.addParameter("content", contentString);
        rCmd.addParameter("doCheckin", doCheckin);
        rCmd.executeExpectingVoid();
        // The persistent cache is stale now that the content has been set.
        pC.stalerSetContentOrReference();
    }

    /**
     * Parses the object's current content as search XML; any exception, checked or not, is
     * rethrown as a RemoteServerException carrying its message.
     */
    private SearchXMLParser checkForSearchMetaData()
    {
        try
        {
            return new SearchXMLParser(getContent());
        }
        catch (Exception e)
        {
            ExceptionUtil.logCatch(e);
            throw new RemoteServerException(e.getLocalizedMessage());
        }
    }

    /**
     * Splits each SearchPropInfo into a class name and a property name at the same index; for
     * example, one entry (Document, Title) gives classNames [Document] and propertyNames [Title].
     * Null or empty input sends two empty arrays.
     */
    private void addSearchPropInfoParameter(RemoteCommand rCmd, SearchPropInfo[] propInfo)
    {
        String[] classNames, propNames;

        if (propInfo == null || propInfo.length == 0)
        {
            classNames = new String[0];
            propNames = new String[0];
        }
        else
        {
            int count = propInfo.length;
            classNames = new String[count];
            propNames = new String[count];
            for (int ii = 0; ii < count; ii++)
            {
                classNames[ii] = propInfo[ii].getClassName();
                propNames[ii] = propInfo[ii].getPropName();
            }
        }

        rCmd.addParameter("classNames", classNames);
        rCmd.addParameter("propertyNames", propNames);
    }

    private static final Logger logger = Logger.getLogger(StoredSearchImpl.class);
}
