/*
 * Shows a properties page whose property descriptions are built once per object store and class,
 * then cached in the data provider under a "CFW_classProps" key. getPropertiesXML resolves a
 * missing class id from the selected link. On a cache miss it merges the class properties with the
 * processor list from WebContentDataProvider. onStartPage builds event URLs for four property
 * editor pages, each carrying that same key.
 */
package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * PropertiesInfoPage for Categories implementation
 */
public class WebContentCFWPropertiesInfoPage extends WcmPropertiesInfoPage {

    /**
     * Prefixes the class-property cache keys built in onStartPage and getPropertiesXML, which must
     * produce identical strings.
     */
    public static final String CFW_PROPDESCS_KEY_PREFIX = "CFW_";
    private WebContentDataProvider wcdp = null;

    public WebContentCFWPropertiesInfoPage() throws Exception {
		super(26);
	}

	public void initialize() throws Exception {
		super.initialize();
		// Fails at initialization when no WebContentDataProvider is configured, rather than later
		// in getPropertiesXML where wcdp is used without a null check.
		wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);

		if (wcdp == null) {
			throw new WcmException(locale,
					"server.WebContentCFWPropertiesInfoPage.DataProviderUndefined",
					"DataProviderUndefined undefined: {0}",
					getName());
		}
	}


	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		super.onStartPage(request, response);

        // Same key format as getPropertiesXML: prefix, "classProps", object store name, class id.
        String key = CFW_PROPDESCS_KEY_PREFIX + "classProps" +
                     aState.objectStoreName + aState.classID;
        // Each editor URL is sent through a ChangePage event whose returnUrl points back to this
        // page.
        String eventString = getEventUrl("ChangePage", "returnUrl=" + getBaseUrl());
		String targetUrl = getBasePath() +
						   "/properties/WcmMultiValueDataInput.jsp?" +
						   "propertyDescsXMLKey" + "=" + key;
		// The target URL is URL-encoded, so its own "?" and "=" stay inside the targetUrl
		// parameter instead of splitting the event URL.
		setXSLParameter("multiValueDataInputPage",
						eventString + "&targetUrl=" +
						WcmEncodingUtil.encodeURL(targetUrl));

		targetUrl = getBasePath() +
					"/properties/WcmMultiValueSelect.jsp?" +
					"propertyDescsXMLKey" + "=" + key;
		setXSLParameter("multiValueSelectPage",
						eventString + "&targetUrl=" +
						WcmEncodingUtil.encodeURL(targetUrl));

		targetUrl = getBasePath() +
					"/properties/WcmChoiceNavigationSelect.jsp?" +
					"propertyDescsXMLKey" + "=" + key;
		setXSLParameter("choiceNavigationPage",
						eventString + "&targetUrl=" +
						WcmEncodingUtil.encodeURL(targetUrl));

		targetUrl = getBasePath() +
					"/properties/WcmMultiValueHierSelect.jsp?" +
					"propertyDescsXMLKey" + "=" + key;
		setXSLParameter("multiValueHierSelectPage",
						eventString + "&targetUrl=" +
						WcmEncodingUtil.encodeURL(targetUrl));

		setXSLParameter("createTargetAsMajorSymName", "WcmCreateTargetAsMajor");
		setXSL("info" + File.separator + "WebContentCFWPropertiesInfoPage.xsl");
	}

    public void panelSave(HttpServletRequest request, HttpServletResponse response)
            throws Exception{
        super.panelSave(request, response);
        // Validation runs after the parent's save has handled the request.
        panelValidate();
    }

    /**
     * Overridden with an empty body, so finishing the panel does nothing here.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
                    throws Exception{

    }

	public Document getPropertiesXML() throws Exception {
		// The class id is resolved from the selected link only once, then kept in the shared
		// state.
		if (aState.classID == null) {
            aState.classID = adp.getLinkClassId(aState.objectStoreName, aState.selectedID);
        }

		// For object store "OS1" and class "C9", the key is "CFW_classPropsOS1C9".
		String key = CFW_PROPDESCS_KEY_PREFIX + "classProps" +
                     aState.objectStoreName + aState.classID;
        Document propDescsXML = (Document) adp.getClassProperty(key);
        // On a cache miss, the class properties are merged with the object store's processor
        // choices and stored, so later calls reuse the same Document.
        if (propDescsXML == null) {
            propDescsXML = adp.getClassProperties(aState.objectStoreName,
            		                              aState.classID,
                                                  false);
            String[] processorChoices = wcdp.getProcessors(aState.objectStoreName, false);
            propDescsXML = CFWUtil.getCFWPropDescsXML(propDescsXML, processorChoices);
			adp.setClassProperty(key, propDescsXML, false);
		}
		return propDescsXML;
	}
}
