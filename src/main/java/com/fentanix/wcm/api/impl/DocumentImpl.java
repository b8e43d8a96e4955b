package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.MimeTypes;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublicationFilter;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.PublishTemplates;
import com.fentanix.wcm.api.VersionSeries;

import java.util.Locale;
import java.util.Vector;

/**
 * Implementation of Document.
 */
public class DocumentImpl extends BaseDocumentImpl implements Document
{
	/**
	 * Protected constructor.
	 *
	 */
	protected DocumentImpl(BaseObjectImpl boi)
	{
		super(boi);
		if(logger.isDebugEnabled())
			logger.debug("[enter] DocumentImpl BaseObjectImpl:<" + boi + ">");
		else
			logger.info("[enter] DocumentImpl");
		// Subclasses that don't set their own type, such as DocumentExtensionsImpl, are serialized
		// as "Document" too.
		setSerializationObjectType("Document");
		logger.info("[exit] DocumentImpl");
	}
	
	/**
	 * Returns the parent version series of this object.
	 *
	 * @return the parent version series
	 */
	public VersionSeries getVersionSeries()
	{
		if(logger.isDebugEnabled())
			logger.debug("[getter] getVersionSeries");
		else
			logger.info("[getter] getVersionSeries");
		
		// A missing VersionSeries property is only logged. Callers get the propertyDisaster
		// exception, localized for the session.
		try
		{
			return (VersionSeries) getPropertyValue("VersionSeries");
		}
		catch(PropertyNotFoundException e){
			Locale locale = ((SessionImpl)getSession()).getLocale();
			ExceptionUtil.logCatch(e);
            throw ExceptionUtil.propertyDisaster("Document", "VersionSeries", locale);
		}
	}
	
	/**
	 * Retrieves this Document's publications.
	 *
	 * @param publicationFilter A PublicationFilter object; null means uniqueTarget.
	 * @param inMimeTypes A MimeTypes object listing the mime types of the publications to be fetched.
	 * Null is treated as an empty list.
	 * @param properties The array of property names to fetch. 
	 * @return Publications filtered by requested mime type. 
	 */
	public Documents getPublications(PublicationFilter publicationFilter,
									 MimeTypes inMimeTypes,
									 String[] properties)
	{
		MimeTypes mimeTypes = inMimeTypes;
		
		if(logger.isDebugEnabled())
			logger.debug("[getter] getPublications filter:<" + publicationFilter + ">" +
						 " mimeTypes:<"  + mimeTypes + ">" +
						 " propNames:<" + Util.arrayAsString(properties) + ">");
		else
			logger.info("[getter] getPublications");
		
		// A null filter means uniqueTarget. getPublicationsXML applies the same default, so keep
		// the two in step.
		if(publicationFilter == null)
			publicationFilter = PublicationFilter.uniqueTarget;
		
		// A null list becomes an empty one, so the server always gets a mimeTypes Vector and never
		// a null.
		if(mimeTypes == null)
			mimeTypes = new MimeTypes();
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "GetPublications");
		// The filter is sent as its int code, not as the object.
		rCmd.addParameter("filter", new Integer(publicationFilter.asInt()));
		rCmd.addParameter("mimeTypes", new Vector(mimeTypes));
		rCmd.addReturnProperties(properties);
		return (Documents)rCmd.executeExpectingBOs(this, Document.class, false);
	}
	
    /**
     * Returns the XML for this document's publications. 
     * @param publicationFilter The publication filter
     * @param inMimeTypes The mime types 
     * @param properties Array of property names to fetch
     * @return The xml string.
     */
	public String getPublicationsXML(
		PublicationFilter publicationFilter, 
		MimeTypes inMimeTypes, 
		String[] properties)
	{
		MimeTypes mimeTypes = inMimeTypes;
		
		if(logger.isDebugEnabled())
			logger.debug("[getter] getPublicationsXML filter:<" + publicationFilter + ">" +
						 " mimeTypes:<"  + mimeTypes + ">" +
						 " propNames:<" + Util.arrayAsString(properties) + ">");
		else
			logger.info("[getter] getPublicationsXML");
		
		// Same defaults as getPublications, so the XML and object forms see the same request.
		if(publicationFilter == null)
			publicationFilter = PublicationFilter.uniqueTarget;
		
		if(mimeTypes == null)
			mimeTypes = new MimeTypes();
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "GetPublicationsXML");
		rCmd.addParameter("filter", new Integer(publicationFilter.asInt()));
		rCmd.addParameter("mimeTypes", new Vector(mimeTypes));
		rCmd.addReturnProperties(properties);
		return rCmd.executeExpectingXML();
	}
	
	/**
	 * Retrieves the PublishTemplates for this Document.
	 * @param inMimeTypes A MimeTypes object listing the mime types of the Templates to be fetched.
	 * Null is treated as an empty list.
	 * @param properties The array of property names to fetch. 
	 * @return PublishTemplates filtered by requested mime type. 
	 */
	public PublishTemplates getPublishTemplates(MimeTypes inMimeTypes,
												String[] properties)
	{
		MimeTypes mimeTypes = inMimeTypes;
		
		if(logger.isDebugEnabled())
			logger.debug("[getter] getPublishTemplates mimeTypes:<"  + mimeTypes + ">" +
						 " propNames:<" + Util.arrayAsString(properties) + ">");
		else
			logger.info("[getter] getPublishTemplates");
		
		// A null list becomes an empty MimeTypes, as in getPublications.
		if(mimeTypes == null)
			mimeTypes = new MimeTypes();
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "GetPublishTemplates");
		rCmd.addParameter("mimeTypes", new Vector(mimeTypes));
		rCmd.addReturnProperties(properties);
		return (PublishTemplates)rCmd.executeExpectingBOs(this, PublishTemplate.class, false);
	}
	
    /**
     * Returns the XML for the publish templates of this document. 
     * @param inMimeTypes The mime types 
     * @param properties Array of property names to fetch
     * @return The xml string.
     */
	public String getPublishTemplatesXML(
		MimeTypes inMimeTypes, 
		String[] properties)
	{
		MimeTypes mimeTypes = inMimeTypes;
		
		if(logger.isDebugEnabled())
			logger.debug("[getter] getPublishTemplatesXML mimeTypes:<"  + mimeTypes + ">" +
						 " propNames:<" + Util.arrayAsString(properties) + ">");
		else
			logger.info("[getter] getPublishTemplatesXML");
		
		if(mimeTypes == null)
			mimeTypes = new MimeTypes();
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "GetPublishTemplatesXML");
		rCmd.addParameter("mimeTypes", new Vector(mimeTypes));
		rCmd.addReturnProperties(properties);
		return rCmd.executeExpectingXML();
	}
    
    /**
     * Returns TRUE if this object is a dependent. 
     * @return TRUE or FALSE.
     */
	public boolean isDependent()
	{
		// Asks the server on every call; the answer is not cached.
		RemoteCommand rCmd = getRemoteCommandObject("Document", "IsDependent");
		return rCmd.executeExpectingBoolean();
	}
	
	/**
	 * Returns TRUE if this object is a publication. 
	 * @return TRUE or FALSE.
	 */
	public boolean isPublication()
	{
		RemoteCommand rCmd = getRemoteCommandObject("Document", "IsPublication");
		return rCmd.executeExpectingBoolean();
	}
	
	/**
	 * Publishes this object using the given publish template.
	 *
	 * @param publishTemplate previously fetched publishTemplate to be used
	 * @param jobOptions Publish options; only sent when not empty.
	 * @return The PublishRequest object representing the Publish Request.
	 */
	public PublishRequest publish(PublishTemplate publishTemplate, String jobOptions)
	{
		if(logger.isDebugEnabled())
			logger.debug("[enter] publish publishTemplate:<" + publishTemplate + ">"
						 + " publishOptions:<" + jobOptions + ">");
		else
			logger.info("[enter] publish");
		
		// make sure the PublishTemplate is valid for this session
		publishTemplate = (PublishTemplate)Util.thisBaseObject(publishTemplate);
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "Publish");
		rCmd.addParameter("publishTemplate", publishTemplate);
		// A null and an empty options string both leave out publishOptions.
		if(jobOptions != null && jobOptions.length() > 0)
			rCmd.addParameter("publishOptions", jobOptions);
		// If the remote call throws, the cache below is not cleared, because the exception skips
		// that step.
		PublishRequest replyPR = (PublishRequest)rCmd.executeExpectingBO(this); 
		
		// clear down the stale cached publishInfo for this act.
		pC.stalerPublishRepublish();
		
		if(logger.isDebugEnabled())
			logger.debug("[exit] publish return:<" + replyPR + ">");
		else
			logger.info("[exit] publish");
		return replyPR;
	}
	
	/**
	 * Republishes this object as a new version of publishedDocument.
	 *
	 * @param publishedDocument previously generated publication to be republished
	 * @param jobOptions Publish options; only sent when not empty.
	 * @return The PublishRequest object representing the Publish Request.
	 */
	public PublishRequest republish(Document publishedDocument, String jobOptions)
	{
		if(logger.isDebugEnabled())
			logger.debug("[enter] republish publishedDocument:<" + publishedDocument + ">"
						 + " publishOptions:<" + jobOptions + ">");
		else
			logger.info("[enter] republish");
		
		// validate the params for this session context
		publishedDocument = (Document)Util.thisBaseObject(publishedDocument);
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "Republish");
		rCmd.addParameter("publishedDocument", publishedDocument);
		// A null and an empty options string both leave out publishOptions, as in publish.
		if(jobOptions != null && jobOptions.length() > 0)
			rCmd.addParameter("publishOptions", jobOptions);
		// The cached publish info is cleared only after the server returns a request.
		PublishRequest replyPR = (PublishRequest)rCmd.executeExpectingBO(this); 
		
		// clear down the stale cached publishInfo for this act.
		pC.stalerPublishRepublish();
		
		if(logger.isDebugEnabled())
			logger.debug("[exit] republish return:<" + replyPR + ">");
		else
			logger.info("[exit] republish");
		
		return replyPR;
	}
	
	/**
	 * Returns the security policy information as XML.
	 *
	 * @return The xml
	 */
	public String getSecurityPolicyXML(){
		logger.info("[getter] getSecurityPolicyXML");
		
		RemoteCommand rCmd = getRemoteCommandObject("Document", "GetSecurityPolicyXML");
		return rCmd.executeExpectingXML();
	}
	
	private static final Logger logger = Logger.getLogger(DocumentImpl.class);
}
