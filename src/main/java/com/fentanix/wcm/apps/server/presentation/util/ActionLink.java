/*
 * Turns an action definition's URL template into a concrete link for one repository object.
 * Callers construct it with an ActionDefinition, fill in object details through the setters and,
 * where needed, setReturnURL or setMultiSelectReturnURL and setTargetURL. They then call
 * getActionURL, which swaps each brace-wrapped placeholder for the stored value. The setters have
 * to run first, since unset strings become empty text and unset numbers become 0. Return and
 * target URLs are encoded when set, and for popup actions are wrapped in a close-window page that
 * carries the encoded address as its refreshUrl parameter.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class ActionLink
{
    private ActionDefinition action;
    private String objectStoreName;
    private String objectID;
    private String objectLabel;
    private String verSerID;
    private String classID;
    private String mimeType;
    private String objectType;
    private String folderID;
    private TimeZone timeZone = null;
    private int majorVersion;
    private int minorVersion;
    private int versionStatus;
    private String returnURL;
    private String targetURL;


    /**
     * Returns the wrapped action's id, so it throws NullPointerException if the link was built
     * with a null action.
     */
    public String toString()
    {
        return action.getId();
    }

    /**
     * Gets the action definition that is wrapped by this object.
     * @return the action definition
     */
    public ActionDefinition getActionDefinition()
    {
        return action;
    }

    public String getActionURL(boolean isMultiselect)
    {
        // The flag only picks which template to use; the same values fill either one, and a
        // missing template yields null instead of a URL.
        String url = (isMultiselect) ? action.getMultiSelectURL() : action.getURL();

        if(url == null)
            return null;

        // Only the object store name and the label go through encodeLabel; ids and the other
        // values are inserted as given. returnURL and targetURL were already encoded by their
        // setters. Example: the template /open.jsp?id={OBJECT_ID}&major={MAJOR_VERSION} with
        // objectID X1 and majorVersion 2 gives /open.jsp?id=X1&major=2.
        url = replace(url,"{OBJECT_STORE_NAME}",WcmEncodingUtil.encodeLabel(objectStoreName));
        url = replace(url,"{OBJECT_ID}",objectID);
        url = replace(url,"{OBJECT_LABEL}",WcmEncodingUtil.encodeLabel(objectLabel));
        url = replace(url,"{VERSION_SERIES_ID}",verSerID);
        url = replace(url,"{CLASS_ID}",classID);
        url = replace(url,"{CONTENT_TYPE}",mimeType);
        url = replace(url,"{OBJECT_TYPE}",objectType);
        url = replace(url,"{MAJOR_VERSION}",Integer.toString(majorVersion));
        url = replace(url,"{MINOR_VERSION}",Integer.toString(minorVersion));
        url = replace(url,"{VERSION_STATUS}",Integer.toString(versionStatus));
        url = replace(url,"{RETURN_URL}",returnURL);
        url = replace(url,"{TARGET_URL}",targetURL);
        url = replace(url,"{FOLDER_ID}",folderID);
        // A null time zone turns the placeholder into an empty string.
        url = replace(url,"{TIME_ZONE}", (timeZone != null)? timeZone.getID():"");

        return url;
    }

    public String getActionURL()
    {
        return getActionURL(false);
    }

    private String replace(String in,String match,String rep)
    {
        // A null value removes the placeholder, so an unset folderID takes {FOLDER_ID} out of the
        // URL rather than leaving it in.
        if(rep == null)
            rep = "";

        return WcmStringEditor.replace(in,match,rep,true);
    }

    public ActionLink(ActionDefinition action)
    {
        this.action = action;
    }
    public void setClassID(String classID)
    {
        this.classID = classID;
    }
    public void setMajorVersion(int majorVersion)
    {
        this.majorVersion = majorVersion;
    }
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    public void setMinorVersion(int minorVersion)
    {
        this.minorVersion = minorVersion;
    }
    public void setObjectID(String objectID)
    {
        this.objectID = objectID;
    }
    public void setObjectLabel(String objectLabel)
    {
        this.objectLabel = objectLabel;
    }
    public void setObjectStoreName(String objectStoreName)
    {
        this.objectStoreName = objectStoreName;
    }
    public void setObjectType(String objectType)
    {
        this.objectType = objectType;
    }
    public void setVersionSeriesID(String verSerID)
    {
        this.verSerID = verSerID;
    }
    public void setVersionStatus(int versionStatus)
    {
        this.versionStatus = versionStatus;
    }
    public void setFolderID(String folderID)
    {
        this.folderID = folderID;
    }
    public void setTimeZone(TimeZone timeZone)
    {
    	this.timeZone = timeZone;
    }
    public void setReturnURL(WcmUiModule module) throws Exception
    {
        this.returnURL = getReturnUrl(module, action.isPopup(), action.getReturnParameters());
    }

    public void setMultiSelectReturnURL(WcmUiModule module) throws Exception
    {
        // Multi-select return URLs use the multi-select popup flag and never carry the action's
        // returnParameters.
        this.returnURL = getReturnUrl(module, action.isPopupInMultiSelect(),null);
    }

    private String getReturnUrl(WcmUiModule module, boolean isPopup, String returnParameters) throws Exception
    {
        String refreshURL;
        // Starts from the module base URL with the controller's window id encoded into it.
        String url = WcmUi.encodeWindowId(module.getController().getWindowId(), module.getBaseUrl());
        String result;

        if(returnParameters != null && returnParameters.length() > 0)
        {
            WcmURLBuilder _refreshUrlBuilder = new WcmURLBuilder(url);

            // A fixed absolute URL is put in front only so WcmURLBuilder can parse the bare query
            // string. Every value of every parameter is then copied onto the refresh URL, so
            // "a=1&a=2" adds a twice.
            WcmURLBuilder _returnParametersurlBuilder = new WcmURLBuilder("http://host/app/page.jsp?" + returnParameters);
            Iterator parametersIter = _returnParametersurlBuilder.getParameterEntrySetIterator();
            while(parametersIter.hasNext())
            {
                Map.Entry param = (Map.Entry) parametersIter.next();
                int len = ((String[])param.getValue()).length;
                for(int i=0;i<len;i++)
                    _refreshUrlBuilder.addParameter((String)param.getKey(),((String[])param.getValue())[i]);
            }

            url = _refreshUrlBuilder.toString();
        }

        // Close window url
        refreshURL = WcmEncodingUtil.encodeURL(url);
        // For popups, the encoded refresh URL goes inside the close-window page's query and the
        // whole string is encoded again, so the refresh address ends up encoded twice; otherwise
        // the singly encoded refresh URL is used.
        if(isPopup)
        {
            result = WcmEncodingUtil.encodeURL(module.getBasePath() +
                                                   "/WcmCloseWindow.jsp?refreshUrl=" +
                                                   refreshURL);
        }
        else
        {
            result = refreshURL;
        }

        return result;

    }

    public void setTargetURL(String targetURL, WcmUiModule module) throws Exception
    {
        String _targetURL = WcmEncodingUtil.encodeURL(targetURL);

        // Chooses by the single-select popup flag, including for multi-select links.
        if(action.isPopup())
        {
            this.targetURL = WcmEncodingUtil.encodeURL(module.getBasePath() + "/WcmCloseWindow.jsp?refreshUrl=" + _targetURL);
        }
        else
        {
            this.targetURL = _targetURL;
        }
    }
}
