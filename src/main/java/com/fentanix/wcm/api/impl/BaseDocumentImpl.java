/*
 * Performs document operations on a remote repository object. Each public method builds a
 * RemoteCommand addressed to the "Document" target with a command name, adds named parameters, and
 * runs it with an execute call that fixes the shape of the reply. The reply is then returned, cast
 * or post-processed. Most mutating calls then make a pC staler call, or call refresh(), only after
 * the command returns, so a command that throws skips that step. Shorter overloads fill in
 * defaults (content element 1, flags 0, false for booleans, an empty property list) and delegate
 * to the fullest form. Several per-element methods reject element numbers of zero or less with a
 * localized BaseRuntimeException before any command is built.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.TransportInputStream;

import java.util.Locale;
import java.util.Vector;

/**
 * Adds Document-specific remote commands on top of the object plumbing inherited from
 * BaseObjectImpl, such as getRemoteCommandObject, getPropertyValue and refresh.
 */
public class BaseDocumentImpl extends BaseObjectImpl 
{
    /**
     * Wraps an existing BaseObjectImpl through the superclass constructor, then sets the
     * serialization object type to "Document". getReservation later reads this tag back through
     * getSerializationObjectType() when it reports a missing property.
     */
    protected BaseDocumentImpl(BaseObjectImpl boi) {
        super(boi);
        if (logger.isDebugEnabled())
            logger.debug("[enter] BaseDocumentImpl BaseObjectImpl:<"+boi+">");
        else
            logger.info("[enter] BaseDocumentImpl");
        setSerializationObjectType("Document");
        logger.info("[exit] BaseDocumentImpl");
    }

    public void cancelCheckout() {
        if (logger.isDebugEnabled())
            logger.debug("[enter] cancelCheckout");
        else
            logger.info("[enter] cancelCheckout");
        // CancelCheckout carries no parameters. The staler call below runs only once the void
        // command has returned without throwing.
        RemoteCommand rCmd = getRemoteCommandObject("Document", "CancelCheckout");
        rCmd.executeExpectingVoid();
        // need not refresh anything.
        pC.stalerCheckinCheckout();
        if (logger.isDebugEnabled())
            logger.debug("[exit] cancelCheckout");
        else
            logger.info("[exit] cancelCheckout");
    }

    public Document checkout() {
        return checkout(0);
    }

    /**
     * The flags are boxed into an Integer under "checkoutFlags", and checkout() sends 0.
     * executeExpectingBO receives this, and its result is cast to Document and returned as is.
     */
    public Document checkout(int checkoutFlags) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] checkout");
        else
            logger.info("[enter] checkout");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "Checkout");
        rCmd.addParameter("checkoutFlags", new Integer(checkoutFlags));
        Document result = (Document) rCmd.executeExpectingBO(this);
            // need not refresh anything.
        pC.stalerCheckinCheckout();
        if (logger.isDebugEnabled())
            logger.debug("[exit] checkout return:<"+result+">");
        else
            logger.info("[exit] checkout");
        return result;
    }

    /**
     * Delegates with minorVersion and takeFederatedOwnership both false. For example,
     * checkin(true) sends AutoClassify=true, minorVersion=false and takeFederatedOwnership=false.
     */
    public void checkin(boolean autoClassify) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] checkin autoClassify:<"+autoClassify+">");
        else
            logger.info("[enter] checkin");
        checkin(autoClassify, false, false);
        if (logger.isDebugEnabled())
            logger.debug("[exit] checkin");
        else
            logger.info("[exit] checkin");
    }

    public void checkin(boolean autoClassify, boolean minorVersion) {
        checkin(autoClassify, minorVersion, false);
    }

    /**
     * Parameter names are passed verbatim, including the capitalized "AutoClassify" that
     * setContent also uses. They are sent as written, with no mapping in this class.
     */
    public void checkin(boolean autoClassify, boolean minorVersion,
            boolean takeFederatedOwnership) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] checkin"
            +" autoClassify:<"+autoClassify+">"
            +" minorVersion:<"+minorVersion+">");
        else
            logger.info("[enter] checkin");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "Checkin");
	    rCmd.addParameter("AutoClassify", autoClassify);
        rCmd.addParameter("minorVersion", minorVersion);
        rCmd.addParameter("takeFederatedOwnership", takeFederatedOwnership);
        rCmd.executeExpectingVoid();
        // A checkin makes two staler calls, while checkout and cancelCheckout make only the first.
        // Both calls happen only after the command succeeds.
        pC.stalerCheckinCheckout(); // invalidate stale data.
        pC.stalerCheckinAddendum(); 
        if (logger.isDebugEnabled())
            logger.debug("[exit] checkin");
        else
            logger.info("[exit] checkin");
    }

    public int[] getContentElementObjectTypes() {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentElementObjectTypes");
        else
	        logger.info("[getter] getContentElementObjectTypes");
        // Uses the holding variant of the command factory with the session passed explicitly.
        // postProcessResults with intArrayFromVector turns the returned Vector into an int[].
        // Every postProcessResults call in this class passes null first and true last.
        RemoteCommand rCmd = getRemoteCommandObjectAndHoldIt("Document", "GetContentElementObjectTypes", getSession());
        Vector result = rCmd.executeExpectingVector();
        return (int[]) rCmd.postProcessResults(null, PostProcessor.intArrayFromVector, result, true);
    }

    public int[] getContentElementSequenceNumbers() {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentElementSequenceNumbers");
        else
	        logger.info("[getter] getContentElementSequenceNumbers");
        // Follows the same request-and-convert pattern as getContentElementObjectTypes and differs
        // only in the command name.
        RemoteCommand rCmd = getRemoteCommandObjectAndHoldIt(
            "Document", "GetContentElementSequenceNumbers", getSession());
        Vector result = rCmd.executeExpectingVector();
        return (int[]) rCmd.postProcessResults(null, PostProcessor.intArrayFromVector, result, true);
    }

    public int getContentReferenceElementSequenceNumber() {
        return getContentReferenceElementSequenceNumber(1);
    }
    
    /**
     * Element numbers start at 1, which is also the default of the no-argument overload.
     */
    public int getContentReferenceElementSequenceNumber(int contentElement) {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentReferenceElementSequenceNumber value:<"+contentElement+">");
        else
	        logger.info("[getter] getContentReferenceElementSequenceNumber");

        // A value of 0 or less throws here, before any remote call. The message text is localized
        // with the session locale, which requires getSession() to be a SessionImpl.
        if ( contentElement <= 0) {
            Locale locale = ((SessionImpl)getSession()).getLocale ();
            WcmString ws = new WcmString (locale, "api.BaseDocumentImpl.getContentReferenceElementSequenceNumber",
              "contentElement argument cannot be zero or less.");
            BaseRuntimeException r
              = new BaseRuntimeException (ws.toString());
            throw r;
        }

        RemoteCommand rCmd = getRemoteCommandObject("Document",
                "GetContentReferenceElementSequenceNumber");
        rCmd.addParameter("contentElement", new Integer(contentElement));
        Vector vResults = rCmd.executeExpectingVector();
        // nthOfVector with integerZero picks element 0 of the reply Vector, which is cast to
        // Integer and unboxed. A reply of [7] therefore returns 7.
        Integer result = (Integer)rCmd.postProcessResults(null, PostProcessor.nthOfVector, 
                new Object[]{vResults, PostProcessor.integerZero}, true);
        return result.intValue();
    }

    public TransportInputStream getContent() {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getContent");
        else
            logger.info("[getter] getContent");
        // Reads the first content element with deferredOpen false, exactly as getContentElement(1,
        // false).
        return getContentElement(1,false);
    }

    public TransportInputStream getContentElement(int contentElement) {
        return getContentElement(contentElement, false);
    }

    public TransportInputStream getContentElement(int contentElement, boolean deferredOpen) {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentElement");
        else
	        logger.info("[getter] getContentElement");
        // The single element number is wrapped in a one-element Vector under the list parameter
        // "contentElements", so getContent() sends [1]. The number is sent as given.
        Vector pv = new Vector(1);
        pv.add(new Integer(contentElement));
        RemoteCommand rCmd = getRemoteCommandObjectAndHoldIt("Document", "GetContent", getSession());
        rCmd.addParameter("contentElements", pv);
        rCmd.addParameter("deferredOpen", deferredOpen);
        Vector rv = rCmd.executeExpectingVector();
        // Element 0 of the reply Vector is cast to the TransportInputStream that is returned. The
        // staler call runs only after that stream has been obtained.
        TransportInputStream t = (TransportInputStream)rCmd.postProcessResults(
                null, PostProcessor.nthOfVector, new Object[]{rv, PostProcessor.integerZero}, true);

        pC.stalerGetContent();
        return t;
    }
    
    public void deleteContentElement(int contentElement) {
        if (logger.isDebugEnabled())
	        logger.debug("[enter] deleteContentElement");
        else
	        logger.info("[enter] deleteContentElement");

        // Same guard as the getters: zero or negative throws before the command is built, using
        // its own message key.
        if ( contentElement <= 0) {
            Locale locale = ((SessionImpl)getSession()).getLocale ();
            WcmString ws = new WcmString (locale, "api.DocumentImpl.deleteContentElement",
               "contentElement argument cannot be zero or less.");
            BaseRuntimeException r
               = new BaseRuntimeException (ws.toString());
            throw r;
        }

        // Unlike setContent and setContentReference, this method makes no staler call or refresh
        // after the command.
        RemoteCommand rCmd = getRemoteCommandObject("Document", "DeleteContentElement");
        rCmd.addParameter("contentElement", new Integer(contentElement));
        rCmd.executeExpectingVoid();
        // need not refresh anything.
        if (logger.isDebugEnabled())
	        logger.debug("[exit] deleteContentElement");
        else
	        logger.info("[exit] deleteContentElement");
    }

    public void setContent(TransportInputStream t,
        boolean doCheckin, boolean doAutoClassify) {
        if (logger.isDebugEnabled())
	        logger.debug("[setter] setContent TransportInputStream:<"+t+">"
            +" doCheckin:<"+doCheckin+">"+" doAutoClassify:<"+doAutoClassify+">");
        else
	        logger.info("[setter] setContent");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "SetContent");
        // Like getContentElement, the single stream goes into a one-element Vector under
        // "contentElements".
        Vector v = new Vector(1);
        v.add(t);
        rCmd.addParameter("contentElements", v);
        // The checkin flag and AutoClassify travel in the same command, so new content and an
        // optional checkin take one remote call.
        rCmd.addParameter("doCheckin", doCheckin);
        rCmd.addParameter("AutoClassify", doAutoClassify);
        rCmd.executeExpectingVoid();
        // setContentReference ends with this same staler call.
        pC.stalerSetContentOrReference(); // invalidate stale data.
    }

    public Document getReservation() {
        logger.info("[getter] getReservation");
        try {
            // Reads through the generic property lookup and casts the value to Document. A
            // PropertyNotFoundException is logged and rethrown as the exception that
            // propertyDisaster builds from the object type and property name.
            return (Document)getPropertyValue("Reservation");
        } catch (PropertyNotFoundException pnfe) {
            Locale locale = ((SessionImpl)getSession()).getLocale();
            ExceptionUtil.logCatch(pnfe);
            throw ExceptionUtil.propertyDisaster(getSerializationObjectType(),
                "Reservation", locale);
        }
    }
    
    public Documents getVersions(String[] propNames) {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getVersions value:<"+Util.arrayAsString(propNames)+">");
        else
	        logger.info("[getter] getVersions");
        // addReturnProperties names the properties each returned version should carry, and
        // getVersions() passes an empty array. executeExpectingBOs receives this, Document.class
        // and false, and its result is cast to Documents.
        RemoteCommand rCmd = getRemoteCommandObject("Document", "Versions");
        rCmd.addReturnProperties(propNames);
	    return (Documents)rCmd.executeExpectingBOs(this, Document.class, false);
    }
        
    public Documents getVersions() {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getVersions");
        else
	        logger.info("[getter] getVersions");
        return getVersions( new String[] {});
    }
	
    public String getVersionsXML(String[] propNames) {
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getVersionsXML value:<"+Util.arrayAsString(propNames)+">");
        else
	        logger.info("[getter] getVersionsXML");
        // Same setup as getVersions, but the VersionsXML command returns its reply as a String
        // through executeExpectingXML.
        RemoteCommand rCmd = getRemoteCommandObject("Document", "VersionsXML");
        rCmd.addReturnProperties(propNames);
        return rCmd.executeExpectingXML();
    }
    
    public void changeLifeCycleState(int state) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] changeLifeCycleState state:<"+state+">");
        else
            logger.info("[enter] changeLifeCycleState");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "ChangeState");
        // Uses the addParameter overload that takes an explicit Integer.class type, unlike the
        // two-argument form used elsewhere.
        rCmd.addParameter("lifecycleState", Integer.class,
                          new Integer(state));
        rCmd.executeExpectingVoid();
        // Refreshes the whole object instead of making a targeted staler call, and only after the
        // command succeeds.
        refresh();
        if (logger.isDebugEnabled())
            logger.debug("[exit] changeLifeCycleState");
        else
            logger.info("[exit] changeLifeCycleState");
    }
    
    public String[] getLifeCycleStates() {
        if (logger.isDebugEnabled())
            logger.debug("[enter] getLifeCycleStates");
        else
            logger.info("[enter] getLifeCycleStates");
        // GetStates takes no parameters, and the String array in the reply is returned unchanged.
        RemoteCommand rCmd = 
            getRemoteCommandObject("Document", "GetStates");
        if (logger.isDebugEnabled())
            logger.debug("[exit] getLifeCycleStates");
        else
            logger.info("[exit] getLifeCycleStates");
        return rCmd.executeExpectingStringArray();
    }

    public boolean canDemoteLifeCycleState() {
        if (logger.isDebugEnabled())
            logger.debug("[enter] canDemoteLifeCycleState");
        else
            logger.info("[enter] canDemoteLifeCycleState");
        // CanDemoteState takes no parameters. The boolean reply is returned directly and no staler
        // call follows.
        RemoteCommand rCmd = 
            getRemoteCommandObject("Document", "CanDemoteState");
        if (logger.isDebugEnabled())
            logger.debug("[exit] canDemoteLifeCycleState");
        else
            logger.info("[exit] canDemoteLifeCycleState");
        return rCmd.executeExpectingBoolean();
    }

    public void freeze() {
        freeze(false);
    }

    /**
     * freeze() sends takeFederatedOwnership=false. stalerFreeze runs only once the command has
     * returned.
     */
    public void freeze(boolean takeFederatedOwnership) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] freeze");
        else
            logger.info("[enter] freeze");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "Freeze");
        rCmd.addParameter("takeFederatedOwnership", takeFederatedOwnership);
        rCmd.executeExpectingVoid();
        pC.stalerFreeze();
        if (logger.isDebugEnabled())
            logger.debug("[exit] freeze");
        else
            logger.info("[exit] freeze");
    }

    public void promoteVersion() {
        promoteVersion(false);
    }

    /**
     * promoteVersion() sends takeFederatedOwnership=false.
     */
    public void promoteVersion(boolean takeFederatedOwnership) {
        if (logger.isDebugEnabled())
            logger.debug("[enter] promoteVersion");
        else
            logger.info("[enter] promoteVersion");
        RemoteCommand rCmd =
            getRemoteCommandObject("Document", "PromoteVersion");
        rCmd.addParameter("takeFederatedOwnership", takeFederatedOwnership);
        rCmd.executeExpectingVoid();
        pC.stalerPromoteDemoteVersion(); 
        if (logger.isDebugEnabled())
            logger.debug("[exit] promoteVersion");
        else
            logger.info("[exit] promoteVersion");
    }
    
    public void demoteVersion() {
        if (logger.isDebugEnabled())
            logger.debug("[enter] demoteVersion");
        else
            logger.info("[enter] demoteVersion");
        // DemoteVersion takes no takeFederatedOwnership parameter, yet it ends with the same
        // staler call as PromoteVersion.
        RemoteCommand rCmd = getRemoteCommandObject("Document", "DemoteVersion");
        rCmd.executeExpectingVoid();
        pC.stalerPromoteDemoteVersion(); 
        if (logger.isDebugEnabled())
            logger.debug("[exit] demoteVersion");
        else
            logger.info("[exit] demoteVersion");
    }

    /**
     * Static, so it is set up when the class loads and is ready before the constructor first logs.
     * Each method writes the detailed message at debug level when debug is enabled and a short one
     * at info level otherwise.
     */
    private static final Logger logger = Logger.getLogger(BaseDocumentImpl.class);

	/**
	 * Location and ContentType use the typed String.class overload of addParameter, and the
	 * element number is boxed as in the per-element getters. The debug log leaves out the
	 * location.
	 */
	public void setContentReference(String location, String mimeType, int contentElement)
	{
        if (logger.isDebugEnabled())
	        logger.debug("[setter] setContentReference" + " mimeType:<"
           +mimeType+">"+" contentElement:<"+contentElement +">");
        else
	        logger.info("[setter] setContentReference");
        RemoteCommand rCmd = getRemoteCommandObject("Document", "SetContentReference");
        rCmd.addParameter("Location", String.class, location);
        rCmd.addParameter("ContentType", String.class, mimeType);
        rCmd.addParameter("contentElement", new Integer(contentElement));
        rCmd.executeExpectingVoid();
        pC.stalerSetContentOrReference();
	}

	public String getContentReferenceLocation()
	{
        // Defaults to content element 1.
        return getContentReferenceLocation(1); 
	}
    
	public String getContentReferenceLocation(int contentElement)
	{
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentReferenceLocation value:<"+contentElement+">");
        else
	        logger.info("[getter] getContentReferenceLocation");

        // Rejects 0 or less before any command is built, as the other per-element getters do.
        if ( contentElement <= 0) {
            Locale locale = ((SessionImpl)getSession()).getLocale ();
            WcmString ws = new WcmString (locale, "api.BaseDocumentImpl.getContentReferenceLocation",
              "contentElement argument cannot be zero or less.");
            BaseRuntimeException r
              = new BaseRuntimeException (ws.toString());
            throw r;
        }

        RemoteCommand rCmd = getRemoteCommandObject(
            "Document", "GetContentReferenceLocation");
        rCmd.addParameter("contentElement", new Integer(contentElement));
	    // The location comes back as a plain String reply.
	    return rCmd.executeExpectingString();
    }

	public String getContentReferenceMimeType()
	{
        // Defaults to content element 1.
        return getContentReferenceMimeType(1);
	}

	public String getContentReferenceMimeType(int contentElement)
	{
        if (logger.isDebugEnabled())
	        logger.debug("[getter] getContentReferenceMimeType value:<"+contentElement+">");
        else
	        logger.info("[getter] getContentReferenceMimeType");

        // Same guard as the other per-element getters, with its own message key.
        if ( contentElement <= 0) {
            Locale locale = ((SessionImpl)getSession()).getLocale ();
            WcmString ws = new WcmString (locale, "api.BaseDocumentImpl.getContentReferenceMimeType",
              "contentElement argument cannot be zero or less.");
            BaseRuntimeException r
              = new BaseRuntimeException (ws.toString());
            throw r;
        }

        RemoteCommand rCmd = getRemoteCommandObject(
            "Document", "GetContentReferenceMimeType");
        rCmd.addParameter("contentElement", new Integer(contentElement));
	    return rCmd.executeExpectingString();
	}

    public String getFilename() {
        // Defaults to content element 1.
        return getFilename(1);
    }

    public String getFilename(int contentElement) {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getFilename value:<"+contentElement+">");
        else
            logger.info("[getter] getFilename");

        // Zero or negative throws before the GetFilename command is built.
        if (contentElement <= 0) {
            Locale locale = ((SessionImpl)getSession()).getLocale();
            WcmString ws = new WcmString (locale, "api.BaseDocumentImpl.getFilename", "contentElement argument cannot be zero or less.");
            BaseRuntimeException r = new BaseRuntimeException (ws.toString());
            throw r;
        }

        RemoteCommand rCmd = getRemoteCommandObject("Document", "GetFilename");
        rCmd.addParameter("contentElement", new Integer(contentElement));

        return rCmd.executeExpectingString();
    }

    public Document getCurrentVersion()
    {
        logger.info("[getter] getCurrentVersion");
        try {
            // A missing CurrentVersion property is logged and translated into the exception built
            // by badCurVer with the session locale.
            return (Document)getPropertyValue("CurrentVersion");
        } catch (PropertyNotFoundException pnfe) {
            ExceptionUtil.logCatch(pnfe);
            Locale locale = ((SessionImpl)getSession()).getLocale();
            throw ExceptionUtil.badCurVer(locale);
        }
    }

    public Document getReleasedVersion()
    {
        logger.info("[getter] getReleasedVersion");
        try {
          // A missing ReleasedVersion property takes the same badCurVer translation as
          // getCurrentVersion.
          return (Document)getPropertyValue("ReleasedVersion");
        } catch (PropertyNotFoundException pnfe) {
          ExceptionUtil.logCatch(pnfe);
          Locale locale = ((SessionImpl)getSession()).getLocale();
          throw ExceptionUtil.badCurVer(locale);
        }
    }

}
