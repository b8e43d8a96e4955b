/*
 * Describes one reference service: a localizable name, a location, a URL format string, a MIME
 * type, a URI, three flags, and arrays of parameter labels and hints. initialize() pulls all ten
 * settings out of the inherited store and converts the labels and flags. persist() puts each field
 * back under the same ten keys, so a load followed by persist keeps the same entries. The setters
 * change only the fields; the stored values change when persist() runs.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

public class WcmReferenceService extends WcmPrefsObject
{
    private PrefsLabel name;
    private String location;
    private String mimeType;
    private String uri;
    private String urlFormatString;
    private boolean visible;
	private boolean useToken;
	private boolean includeRedirectFlag;
    private PrefsLabel [] parameterLabels;
    private PrefsLabel [] parameterHints;
    
    /**
     * Labels go through convertToPrefsLabel and convertToPrefsLabelArray, and the three flags
     * through the one-argument convertToBoolean. The four plain strings are cast directly, so a
     * stored value of another type there throws ClassCastException.
     */
    protected void initialize()
    {
        Object value = remove("name");
        name = convertToPrefsLabel(value);

        value = remove("parameterLabels");
        parameterLabels = convertToPrefsLabelArray(value);

        value = remove("parameterHints");
        parameterHints = convertToPrefsLabelArray(value);
        
        location = (String) remove("location");
        urlFormatString = (String) remove("urlFormatString");
        mimeType = (String) remove("mimeType");
        uri = (String) remove("uri");
        
        visible = convertToBoolean(remove("visible"));
		useToken = convertToBoolean(remove("useToken"));
		includeRedirectFlag = convertToBoolean(remove("includeRedirectFlag"));
    }

    /**
     * The key names here must match the ones in initialize(), or a saved value would not be found
     * on the next load. Booleans are put as primitives, and the label arrays are put as they are
     * held.
     */
    protected void persist()
    {
        put("name", name);
        put("location", location);
        put("urlFormatString", urlFormatString);
        put("mimeType", mimeType);
        put("uri", uri);
        put("visible", visible);
		put("useToken", useToken);
		put("includeRedirectFlag", includeRedirectFlag);

        put("parameterLabels", parameterLabels);
        put("parameterHints", parameterHints);
    }


    public String getLocation()
    {
        return location;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public PrefsLabel getName()
    {
        return name;
    }

    public PrefsLabel [] getParameterLabels()
    {
        return parameterLabels;
    }

    public void setParameterLabels(PrefsLabel [] parameterLabels)
    {
        this.parameterLabels = parameterLabels;
    }

    public PrefsLabel [] getParameterHints()
    {
        return parameterHints;
    }

    public void setParameterHints(PrefsLabel [] parameterHints)
    {
        this.parameterHints = parameterHints;
    }

        
    public void setName(PrefsLabel name)
    {
        this.name = name;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getURI() 
    {
		return uri;
	}

    public void setURI(String uriScheme) 
    {
		this.uri = uriScheme;
	}

    public String getURLFormatString()
    {
        return urlFormatString;
    }

    public void setURLFormatString(String urlFormatString)
    {
        this.urlFormatString = urlFormatString;
    }

    public boolean isVisible()
    {
        return visible;
    }
    public void setVisible(boolean value)
    {
        this.visible = value;
    }

    public boolean getUseToken()
    {
        return useToken;
    }
	
    public void setUseToken(boolean useToken)
    {
        this.useToken = useToken;
    }
	
	public boolean getIncludeRedirectFlag()
    {
        return includeRedirectFlag;
    }

	public void setIncludeRedirectFlag(boolean includeRedirectFlag)
    {
        this.includeRedirectFlag = includeRedirectFlag;
    }
}
