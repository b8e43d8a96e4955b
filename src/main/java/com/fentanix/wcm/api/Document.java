package com.fentanix.wcm.api;

/**
 * Declares the same access, changeClass, link, subscription and raiseEvent members as
 * CustomObject, and adds content, versioning, lifecycle and publishing.
 */
public interface Document extends BaseObject, ContainableObject, VersionableObject, GettableObject, CreatableObject, WorkflowTarget,  WriteableSecurityObject, LockableObject { 
    
     /** indicates length of content stream is unknown */
    public static final long UNKNOWN_CONTENT_LENGTH=-1L;
    /** Lifecycle value indicating no action should be taken */
    public static final int LIFECYCLE_NO_CHANGE=0;
    /** Lifecycle value indicating object should be promoted (ie. advanced to the next state) */
    public static final int LIFECYCLE_PROMOTE=0x100000;
    /** Lifecycle value indicating object should be demoted (ie. reverted to the previous state) */
    public static final int LIFECYCLE_DEMOTE=0x200000;
    /** Lifecycle value indicating an exception has been registered */
    public static final int LIFECYCLE_SET_EXCEPTION=0x300000;
    /** Lifecycle value indicating the most recent exception has been cleared */
    public static final int LIFECYCLE_CLEAR_EXCEPTION=0x400000;
    /** Lifecycle value indicating object state should be reset to the first state and versionable object, to the initiating version */
    public static final int LIFECYCLE_RESET=0x500000;
  
    /**
     * changeAction takes one LIFECYCLE_ constant. The constants are steps of 0x100000, not
     * separate bits: PROMOTE | DEMOTE gives 0x300000, which is SET_EXCEPTION, so never OR them
     * together.
     */
    public void changeLifeCycleState(int changeAction);
    public String[] getLifeCycleStates();
    public boolean canDemoteLifeCycleState();
  
   
    /**
     * Takes no element number; getContentElement below picks one element by contentNumber.
     */
    public TransportInputStream getContent();  
    public TransportInputStream getContentElement(int contentNumber);
    public TransportInputStream getContentElement(int contentNumber, boolean returnUnsyncedChanges);
    public void deleteContentElement(int contentNumber);
    public void setContent(com.fentanix.wcm.api.TransportInputStream tis, boolean forceUpdateToStore, boolean setDefaultProperties);
    /**
     * Overloaded by delete(boolean) below, whose flag decides whether all versions are removed.
     */
    public void delete();
    /**
     * @param removeAllVersions - whether all versions are removed
     */
    public void delete(boolean removeAllVersions);
    /** returns the versions of this Document as an XML string */
    public String getVersionsXML(String[] propNames); 
    
    /**
     *	creates an XML string describing the permissions of this object 
     */
    public String getPermissionsXML();

    /**
     * MimeTypes rejects non-String entries on add and set, so the filter list holds mime type
     * strings.
     */
    public com.fentanix.wcm.api.Documents getPublications(
            com.fentanix.wcm.api.PublicationFilter publicationFilter,
            com.fentanix.wcm.api.MimeTypes mimeTypes, String[] propertyNames);
    public String getPublicationsXML(
            com.fentanix.wcm.api.PublicationFilter publicationFilter,
            com.fentanix.wcm.api.MimeTypes mimeTypes, String[] propertyNames);
    public com.fentanix.wcm.api.PublishTemplates getPublishTemplates(
            com.fentanix.wcm.api.MimeTypes mimeTypes, String[] propertyNames);
    public String getPublishTemplatesXML(
            com.fentanix.wcm.api.MimeTypes mimeTypes, String[] propertyNames);
    public boolean isDependent();
    public boolean isPublication();
    /** returns a PublishRequest object with the status of the publish requested */
    public com.fentanix.wcm.api.PublishRequest publish(
            com.fentanix.wcm.api.PublishTemplate publishTemplate, String comment);
    /**
     * Takes a Document in place of the PublishTemplate that publish takes.
     */
    public com.fentanix.wcm.api.PublishRequest republish(
            com.fentanix.wcm.api.Document doc, String comment);


    /**
     * Sets a reference to content held outside the content store.
     * 
     *  @param contentLocation - location of the content
     *  @param contentType - mime type of the document      
     *  @param contentElementSequenceNumber - identifies the reference within the document
     */
    public void setContentReference(String contentLocation, String contentType, int contentElementSequenceNumber);

    /** 
     *  Returns the location of the referenced content.   
     * @param contentElementSequenceNumber - specifies from which ContentReference the content location is retrieved.
     */   
    public String getContentReferenceLocation(int contentElementSequenceNumber);
    /**
     * This and the other parameterless getContentReference and getFilename getters pair with forms
     * taking contentElementSequenceNumber.
     */
    public String getContentReferenceLocation();

    /** 
     *  Returns the mime type of the referenced content.   
     * @param contentElementSequenceNumber - specifies from which ContentReference the mime type is retrieved.
     */        
    public String getContentReferenceMimeType(int contentElementSequenceNumber);
    public String getContentReferenceMimeType();
    /** 
     *  Returns the name of the file.   
     * @param contentElementSequenceNumber - specifies from which content element the file name is retrieved.
     */
    public String getFilename(int contentElementSequenceNumber);
    public String getFilename();

    public com.fentanix.wcm.api.Permissions getUserAccess();
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName);
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName,
            String proxyGroupName);
    public com.fentanix.wcm.api.VersionSeries getVersionSeries();
    public void changeClass(String className,
            com.fentanix.wcm.api.Properties properties,
            com.fentanix.wcm.api.Permissions permissions);
    public int[] getContentElementObjectTypes();
    public com.fentanix.wcm.api.Links getHeadLinks(String[] propertyNames);
    public com.fentanix.wcm.api.Links getTailLinks(String[] propertyNames);
    public String getSecurityPolicyXML();
    public void applySecurityTemplate(String securityTemplateId);
    /**
     * No-argument overload; CustomObject and Folder only declare the form that takes a template
     * id.
     */
    public void applySecurityTemplate();
    public com.fentanix.wcm.api.Subscriptions getSubscriptions(String[] propertyNames);
    public com.fentanix.wcm.api.Event raiseEvent(String eventClassId, com.fentanix.wcm.api.Properties eventProperties);
    public java.lang.String getHeadLinksXML(java.lang.String[] propertyNames);
    public java.lang.String getTailLinksXML(java.lang.String[] propertyNames);
    
    /**
     * Lists the sequence numbers that the numbered getters, such as getFilename(int) and
     * getContentReferenceLocation(int), accept.
     */
    public int[] getContentElementSequenceNumbers();

    public int getContentReferenceElementSequenceNumber();
    /** 
     *  Returns the Sequence Number of the element
     * @param contentElementSequenceNumber - specifies from which ContentReference the sequence number is retrieved.
     */
    public int getContentReferenceElementSequenceNumber(int contentElementSequenceNumber);

} // end Document interface
