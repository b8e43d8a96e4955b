/*
 * Builds an XML response for a content engine API by appending tags and text to one StringBuffer,
 * one object at a time. Each public add method opens an element with startCollection, writes child
 * elements through the typed addElement overloads (text is escaped and booleans become 1 or 0),
 * often nests the owning object store and class description, and then closes the element;
 * getXMLResponse finally wraps everything in a namespaced response root and a named collection.
 * State shared across calls: the buffer, a reusable XmlFilterMap that methods clear and refill
 * just before a fetch or refresh, and a choice-list cache that addSearchRows creates. Several
 * per-object writers save the buffer length and cut back to it when access is denied, so a skipped
 * object leaves no partial tags; other engine errors are wrapped and rethrown. Wrapper elements
 * such as classdescs or users open lazily through an inCollection flag, so an empty set writes no
 * wrapper.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.AuditDefinition;
import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.ClassWorkflowSubscriptionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.InstanceWorkflowSubscriptionSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.SecurityPolicySet;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.core.Subscribable;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.events.ClassWorkflowSubscription;
import com.fentanix.api.events.Event;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.InstanceWorkflowSubscription;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionBinary;
import com.fentanix.api.meta.PropertyDescriptionDateTime;
import com.fentanix.api.meta.PropertyDescriptionFloat64;
import com.fentanix.api.meta.PropertyDescriptionInteger32;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.meta.PropertyDescriptionString;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.Marking;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.api.security.PermissionDescription;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.security.SecurityTemplate;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.SessionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class XmlHelper {

	/**
	 * The single output buffer. Every add method appends to it, and getXMLResponse inserts the
	 * root in front of it and returns this same object. Each call to getXMLResponse adds another
	 * root pair around it.
	 */
	private StringBuffer xml = null;
	/**
	 * Request context used to reach the credentials session (for the locale), the configuration
	 * session (for character substitution) and the domain used to resolve grantees and realms.
	 */
	private MiContext mctx = null;
    
	/**
	 * Starts as the JVM default, but the constructor replaces it with the session locale. It is
	 * passed to ExceptionUtil so thrown messages are localized.
	 */
	private Locale locale = Locale.getDefault();

	/**
	 * Extra property names that addProperties checks after the requested ones. An entry equal to
	 * IsolatedRegion, ignoring case, makes the IsolatedRegionNumber property appear under the
	 * alias IsolatedRegion. While it is null, this step is skipped.
	 */
	String[] depProps = null;
	
	/**
	 * Set when the NonXMLUnicode configuration item exists. The string addElement then handles
	 * characters outside the XML range by writing strUnicodeXML in their place, or nothing when
	 * that string is null or empty. While the flag is false, such characters are copied unchanged.
	 */
	private boolean subUnicodeXML = false;
	private String strUnicodeXML = null;

	/**
	 * Element names shared with callers. Each value is the literal tag text written into the XML,
	 * so renaming a value changes the response format that clients parse.
	 */
	public static final String CLASSDESC = "classdesc";
	public static final String CLASSSUB = "classsubscription";
	public static final String COUNT = "count";
	public static final String CUSTOMOBJECT = "customobject";
	public static final String DOCUMENT = "document";
	public static final String FOLDER = "folder";
	public static final String ID = "id";
	public static final String INSTANCESUB = "instancesubscription";
	public static final String LINK = "link";
	public static final String NAME = "name";
	public static final String OBJECT = "object";
	public static final String OBJECTSTORE = "objectstore";
	public static final String OBJTYPE = "objecttype";
	public static final String PERMISSION = "permission";
	public static final String PERMISSIONS = "permissions";
	public static final String PROPDESCS = "propdescs";
	public static final String PROPDESC = "propdesc";
	public static final String PUBLISHTEMPLATE = "publishtemplate";
	public static final String REALM = "realm";
	public static final String RELATIONSHIP = "relationship";
	public static final String SECURITYPOLICY = "securitypolicy";
	public static final String STOREDSEARCH = "storedsearch";
	public static final String WORKFLOWSUB = "workflowsubscription";

	/**
	 * A property name rather than a tag. The private addFolder reads it to leave out hidden
	 * containers when includeHidden is false.
	 */
	public final static String ISHIDDENCONTAINER = "IsHiddenContainer";

	/**
	 * Attribute text placed inside the response start tag by getXMLResponse.
	 */
	private static final String NAMESPACE = "xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"";
	private static final String RESPONSE = "response";
	private static final String OBJECTSET = "objectset";

	private static final String ACCESSMASK = "accessmask";
	private static final String ACCESSTYPE = "accesstype";
	private static final String ALIAS = "alias";
	private static final String ALIASES = "aliases";
	private static final String ALLOWINST = "allowinst";
	private static final String ALLOWSFOREIGNOBJECT = "allowsforeignobject";
	private static final String ANNOTATION = "annotation";
	private static final String APPLYSTATEID = "applystateid";
	/**
	 * The audit definition's own id goes in auditid. AUDITEVENTCLASSID reuses the plain id tag for
	 * the event class id inside the same eventdesc element.
	 */
	private static final String AUDITDEF = "eventdesc";
    private static final String AUDITDEFID = "auditid";
	private static final String AUDITDEFS = "eventdescs";
	private static final String AUDITFAILURE = "auditfailure";
	private static final String AUDITSUCCESS = "auditsuccess";
	private static final String AUDITEVENTCLASSID = "id";
	private static final String AUDITEVENTNAME = "name";
	private static final String AUDITEVENTSYMNAME = "symname";
	private static final String CARDINALITY = "cardinality";
	private static final String CHOICELIST = "choicelist";
	private static final String CHOICE = "choice";
	private static final String CHOICES = "choices";
	private static final String CHOICETYPE = "choicetype";
	private static final String CHOICENAME = "choicename";
	private static final String CLASSDESCS = "classdescs";
	private static final String CODE = "code";
	private static final String CONTAINMENT_NAME = "containmentname";
	private static final String CONSTRAINTMASK = "constraintmask";
	private static final String DATATYPE = "datatype";
	private static final String DESCTEXT = "desctext";
	private static final String DESCRIPTION = "description";
	private static final String DISPNAME = "dispname";
	private static final String DISTINGUISHEDNAME = "distinguishedname";
	private static final String DOMAIN = "domain";
	private static final String DRCR = "dynamicreferentialcontainmentralationship";
	private static final String EVENT = "event";
	private static final String EVENTACTION = "eventaction";
	private static final String EXCEPTION = "exception";
	private static final String EXPRESSION = "expression";
	private static final String FEATURE_ADDON = "featureAddon";
	private static final String FILTEREXPRESSION = "filterexpression";
	private static final String GRANTEEID = "granteeid";
	private static final String GRANTEENAME = "granteename";
	private static final String GRANTEETYPE = "granteetype";
	private static final String GROUP = "group";
	private static final String GROUPS = "groups";
	private static final String INHERITDEPTH = "inheritdepth";
	private static final String INHERITED = "inherited";
	private static final String ISCURVER = "iscurver";
	private static final String ISENABLED = "isenabled";
	private static final String ISHIDDEN = "ishidden";
	private static final String ISHIERARCHICAL = "ishierarchical";
	private static final String ISORDERABLE = "isorderable";
	private static final String ISMANLAUNCH = "ismanlaunch";
	private static final String ISPUBLICATION = "ispublication";
	private static final String ISREADONLY = "isreadonly";
	private static final String ISRESERVED = "isreserved";
	private static final String ISSEARCHABLE = "issearchable";
	private static final String ISSECURITYPROXY = "issecurityproxy";
	private static final String ISSELECTABLE = "isselectable";
	private static final String ISOREGION = "isoregion";
	private static final String ISSYSGEN = "issysgen";
	private static final String ISSYSOWNED = "issysowned";
	private static final String ISVALREQ = "isvalreq";
	private static final String ISVERENABLED = "isverenabled";
	private static final String MAJORVERNUM = "majorvernum";
	private static final String MARKING = "marking";
	private static final String MARKINGS = "markings";
	private static final String MARKINGSET = "markingset";
	private static final String MAXLEN = "maxlen";
	private static final String MIMETYPE = "mimetype";
	private static final String MINORVERNUM = "minorvernum";
	private static final String NAMEVALUE = "namevalue";
	private static final String PERMISSIONSOURCE = "permissionsource";
	private static final String PRESERVEDIRECTPERMS = "predirectperms";
	/**
	 * Same tag text as PROPDESC, so the element from addPropertyDescription and the one from
	 * addPropertyDescriptionObject share the name propdesc but differ in content.
	 */
	private static final String PROPDESCOBJ = "propdesc";
	private static final String PROPDEF = "propdef";
	private static final String PROPERTIES = "properties";
	private static final String PROPERTY = "property";
	private static final String PROPERTYDISPLAYNAME = "propertydisplayname";
	private static final String PROPMAX = "propmax";
	private static final String PROPMIN = "propmin";
	private static final String PUBLISHREQUEST = "publishrequest";
	private static final String PUBLICATIONINFO = "publicationinfo";
	private static final String RCR = "referentialcontainmentralationship";
	private static final String REQCLASS = "reqclass";
	private static final String REQUNIQUEELEM = "requnielem";
	private static final String SECURITYPOLICIES = "securitypolicies";
	private static final String SECURITYTEMPLATE = "securitytemplate";
	private static final String SECURITYTEMPLATES = "securitytemplates";
	private static final String SELECTABLE = "selectable";
	private static final String SETABILITY = "setability";
	private static final String SHORTNAME = "shortname";
	private static final String SOURCE = "source";
	private static final String STYLETEMPLATE = "styletemplate";
	private static final String SUBJECT = "subject";
	private static final String SUBSCRIPTION = "subscription";
	private static final String SYMNAME = "symname";
	private static final String TARGET = "target";
	private static final String TEXT = "text";
	private static final String USER = "user";
	private static final String USERS = "users";
	private static final String USESLONGCOLUMN = "useslongcolumn";
	private static final String VALUE = "value";
	private static final String VALUES = "values";
	private static final String VERSERID = "verserid";
	private static final String VERSER = "versionseries";
	private static final String VERSIONSTATUS = "verstatus";
	private static final String VWVERSION = "vwversion";
    
    // Used for Document metadata search only
    private static final String CONTENT_RANK_ALIAS = "content.rank"; 
    /**
     * The _ALIAS constants are property keys looked up in search rows. The _TAG constants are the
     * element names those values are written under.
     */
    private static final String CONTENT_RANK_TAG = "contentranking"; 
    private static final String CONTENT_SUMMARY_ALIAS = "content.contentsummary";
    private static final String CONTENT_SUMMARY_TAG = "contentsummary";
    
	/**
	 * Fixed grantee ids that addPermission writes for the two pseudo-grantees #CREATOR-OWNER and
	 * #AUTHENTICATED-USERS, in place of a user or group lookup.
	 */
	private static final String PRINCIPAL_ID_CREATOR_OWNER  = "S-1-3-0";
	private static final String PRINCIPAL_ID_AUTHENT_USERS  = "S-1-5-11";
	
	/**
	 * One reusable filter builder. Each use clears it (in most places), sets the needed filter
	 * properties and then passes getPropertyFilter() to a fetch, search or refresh. Because nested
	 * calls such as addClassDefCanCreateInstance clear it again, each caller builds its filter
	 * immediately before use rather than relying on earlier settings.
	 */
	XmlFilterMap filterMap = new XmlFilterMap();

	/**
	 * Null until addSearchRows creates it. getChoiceList reads and fills it only while it is
	 * non-null, so writers used outside a search do no caching.
	 */
	private HashMap choiceListCache = null;    // cache of CVL used during search result generation.

	// filter used to refresh the Id and DisplayName of an object store
	private static final PropertyFilter OS_PF = new PropertyFilter();

	static {
		// Built once when the class loads and shared by all instances. It lists only Id and
		// DisplayName, the two values addObjectStore writes.
		OS_PF.addIncludeProperty(0, null, null, "Id DisplayName", null);
	}
	
	// ************************************************************************
	// Constructors
	// ************************************************************************

	public XmlHelper(MiContext mctx) {
		super();
		this.mctx = mctx;
		// The locale comes from the credentials session, so error text follows the caller's
		// session rather than the server default.
		this.locale = mctx.rctx.getSessionForCredentials().getLocale();

		this.xml = new StringBuffer();
		
		// Any failure while reading the configuration leaves substitution switched off, and
		// element text is then written as it stands.
		try {
          	SessionImpl sessionConf = mctx.rctx.getSessionForConfiguration();
          	// A result above -1 is taken to mean the item is configured. The value read next may
          	// still be null or empty, and addElement then drops invalid characters instead of
          	// replacing them.
          	if(sessionConf.testConfigItemValue("NonXMLUnicode", null) > -1){
          		this.subUnicodeXML = true;
          		this.strUnicodeXML = sessionConf.getConfigItemValue("NonXMLUnicode", null, null);
          	}
		} catch (Exception e) {
			//do nothing if the value is not found, the default behavior will remain the same
		}
	}

	// ************************************************************************
	// Response Methods
	// ************************************************************************

	public StringBuffer getXMLResponse() {
		// Uses objectset as the inner collection name.
		return this.getXMLResponse(OBJECTSET);
	}
	
	public StringBuffer getXMLResponse(String collection) {
		// Root and collection start tags go in at position 0, ahead of all content written so far,
		// and the end tags go at the end. With the default, the result is a newline, the response
		// start tag with its xmlns attribute, a newline and tab, objectset, the content, then the
		// two end tags. The live buffer is returned, not a copy.
		this.xml.insert(0, "\n<" + RESPONSE + " " + NAMESPACE + ">" +
				"\n\t<" + collection + ">");
		this.xml.append("</" + collection + ">" + "</" + RESPONSE + ">");
		return this.xml;
	}

	// ************************************************************************
	// Add Methods
	// ************************************************************************

	// ************************************************************************
	// AddOn
	// ************************************************************************
	/**
	 * Start a new FeatureAddOn element in the response stream.
	 * 
	 * @param addOn
	 * @return
	 */
	public boolean addAddOn(AddOn addOn) {
		// Writes the id, display name, the numeric AddOnType value and the ScriptType. The last
		// two tags keep their mixed-case literal names. The method returns true whenever it
		// completes.
		this.startCollection(FEATURE_ADDON);
		this.addElement(ID, addOn.get_Id());
		this.addElement(NAME, addOn.get_DisplayName());
		this.addElement("AddOnType", addOn.get_AddOnType().getValue());
		this.addElement("ScriptType", addOn.get_ScriptType());
		this.endCollection(FEATURE_ADDON);
		
		return true;
	}
	
	// ************************************************************************
	// Annotation
	// ************************************************************************
	/**
	 * Start a new Annotation element in the response stream.
	 * 
	 * @param objectStore
	 * @param anno
	 * @param reqProps
	 * @return
	 */
	public boolean addAnnotation(ObjectStore objectStore, Annotation anno, String[] reqProps) {

		// Order of children: name, id, class description, object store, then properties. A
		// non-null reqProps writes properties, and an empty array means all of them (see
		// addProperties). Errors propagate, and nothing already appended is removed.
		this.startCollection(ANNOTATION);
		this.addElement(NAME, anno.get_Name());
		this.addElement(ID, anno.get_Id());
		this.addClassDescription(anno.get_ClassDescription(), null);
		this.addObjectStore(objectStore, null, null);
		if (reqProps != null) {
			Properties props = null;
			if( (props = anno.getProperties()) == null )
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			this.addProperties(objectStore, props, reqProps, anno);
		}
		this.endCollection(ANNOTATION);
		
		return true;
	}
	
    // ************************************************************************
	// AuditDefinition
	// ************************************************************************
	/**
	 * Start a new <eventdesc> element in the response stream.  If the
	 * AuditEventClass can't be accessed then it will not be added to the
	 * XML.
	 * 
	 * @param auditDef - the AuditDefinition to add
	 * @return - true if the <eventdesc> could be added and false
	 * 				otherwise
	 */
	private boolean addAuditDefinition(AuditDefinition auditDef, boolean checkInherited) {
		// Returns false, writing nothing, when the event class cannot be read. addAuditDefinitions
		// then leaves that definition out of its total.
		boolean returnVal = false;
		ClassDefinition eventClass = null;
		try {
			// A failure here is absorbed so that one unreadable event class does not abort the
			// whole list.
			eventClass = auditDef.get_EventClass();
		} catch (Exception e) {
			// could be not enough privileges to access the event class
		}
		if (eventClass != null) {
			this.startCollection(AUDITDEF);
			this.addElement(AUDITDEFID, auditDef.get_Id());
			this.addElement(AUDITFAILURE, auditDef.get_AuditFailure());
			this.addElement(AUDITSUCCESS, auditDef.get_AuditSuccess());
			// The inherited flag is 1 for definitions that came from a superclass of the class
			// being described.
			this.addElement(INHERITED, checkInherited ? Boolean.TRUE : Boolean.FALSE);
			this.addElement(AUDITEVENTCLASSID, eventClass.get_Id());
			this.addElement(AUDITEVENTNAME, eventClass.get_Name());
			this.addElement(AUDITEVENTSYMNAME, eventClass.get_SymbolicName());
			this.endCollection(AUDITDEF);
			
			returnVal = true;
		}
		return returnVal;
	}
	
	/**
	 * Add the audit definitions of a class and of its superclasses
	 * 
	 * @param classDef
	 * 			 the ClassDefinition for which to gather the audit
	 * 			 definitions
	 * @return the number of audit definitions added
	 */
	public long addAuditDefinitions(	ClassDefinition classDef) {

		// Walks from the given class up through its superclasses, writing each level's audit
		// definitions into one eventdescs wrapper. For a class C whose superclass is B, C's
		// definitions are written with inherited 0, then B's with inherited 1, except those of B
		// that have IncludeSubclassesRequested false. The result counts only eventdesc elements
		// actually written.
		long total = 0;
		boolean inCollection = false;
		boolean checkInherited = false;
		// The class definition must be a SubscribableClassDefinition, and the superclass casts
		// below rely on the same.
		SubscribableClassDefinition subClassDef = (SubscribableClassDefinition)classDef;
		while (subClassDef != null) {
			AuditDefinitionList auditDefs = subClassDef.get_AuditDefinitions();
			Iterator iter = auditDefs.iterator();
			while (iter.hasNext()) {
				boolean include = true;
				AuditDefinition auditDef  = (AuditDefinition)iter.next();
				// The IncludesSubclassesRequested attribute is set true/false
				// must check to skip if false
				if (checkInherited) {
					Boolean boolVal = auditDef.get_IncludeSubclassesRequested();
					if (boolVal != null && !boolVal)
						include = false;
				}
				if (include) {
					// The wrapper opens as soon as one definition passes the filter, whether or
					// not its event class turns out to be readable.
					this.startCollection(AUDITDEFS, inCollection);
					inCollection = true;
					if (this.addAuditDefinition(auditDef, checkInherited)) {
						total++;
					}
				}
			}
			subClassDef = (SubscribableClassDefinition)subClassDef.get_SuperclassDefinition();
			if (subClassDef != null) {
				// The superclass is refreshed with the audit definition property set before the
				// next loop reads get_AuditDefinitions from it.
				this.filterMap.clear();
				this.filterMap.setFilterProperty("AuditDefinitionProps", 0);
				subClassDef.refresh(this.filterMap.getPropertyFilter());
			}
			checkInherited = true;

		}
		this.endCollection(AUDITDEFS, inCollection);
		return total;
	}
	
	// ************************************************************************
	// Choice List
	// ************************************************************************
	public boolean addChoiceListObj(ObjectStore objectStore, ChoiceList choiceList, String[] reqProps) {
		boolean returnVal = false;
		if (choiceList != null) {
			// Buffer length before any tag of this element. On access denied the catch block cuts
			// the buffer back to this point.
			int start = this.xml.length();
			try {
				Id id = choiceList.get_Id();
				this.startCollection(CHOICELIST);
				String clname = "";
				// Name prefers the Name property, then DisplayName, and is written as an empty
				// element when neither is loaded.
				if (choiceList.getProperties().isPropertyPresent("Name")) {
					clname = choiceList.get_Name();
				} else if (choiceList.getProperties().isPropertyPresent("DisplayName")) {
					clname = choiceList.get_DisplayName();
				}
				this.addElement(NAME, clname);
				this.addElement(ID, id);
				this.addClassDescription(choiceList.get_ClassDescription(), null);
				this.addObjectStore(objectStore, null, null);
				if (reqProps != null) {
					Properties props = null;
					if( (props = choiceList.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, choiceList);
				}
				this.endCollection(CHOICELIST);
				returnVal = true;
			} catch (EngineRuntimeException e) {
				// Only access denied is skipped, returning false. The tags already appended for
				// this element are taken out of the buffer.
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}				
				this.xml.setLength(start);
			}
		}
		return returnVal;
	}
	
	/**
	 * Add the ChoiceValues to the response stream.
	 * 
	 * @param choiceList
	 * @param depth
	 * @param cvlId - the Id of the choice that contains this sub choice
	 */
	public void addChoices(com.fentanix.api.collection.ChoiceList choiceList, int depth, Id cvlId) {
		
		// Each choices element starts with the id of the list or choice that owns it, so a client
		// can tell where a nested level belongs.
		this.startCollection(CHOICES);
		this.addElement(ID, cvlId);
		Iterator iter = choiceList.iterator();
		while (iter.hasNext()) {
			this.startCollection(CHOICE);
			Choice choice = (Choice)iter.next();
			this.addElement(CHOICETYPE, choice.get_ChoiceType().getValue());
			this.addElement(ID, choice.get_Id());
			this.addElement(NAME, choice.get_DisplayName());
			ChoiceType type = choice.get_ChoiceType();
			// Integer and string leaves carry their typed value. Mid-node choices put their Name
			// in the value element and may nest their own choices element inside this choice
			// before it closes.
			if (type == ChoiceType.INTEGER) {
				this.addElement(VALUE, choice.get_ChoiceIntegerValue());
			} else if (type == ChoiceType.STRING) {
				this.addElement(VALUE, choice.get_ChoiceStringValue());
			} else if (type == ChoiceType.MIDNODE_INTEGER || type == ChoiceType.MIDNODE_STRING) {
				this.addElement(VALUE, choice.get_Name());
				com.fentanix.api.collection.ChoiceList  cvlValues = choice.get_ChoiceValues();
				// depth limits how many levels are written. With depth 2 the top level and one
				// sub-level appear; the sub-call gets 1 and does not descend further. A depth of 0
				// falls to -1, -2 and so on and never equals 1, so the whole tree is written.
				if (depth != 1) {
					Iterator iter2 =  cvlValues.iterator();
					// A mid-node with no children writes no nested choices element.
					if (iter2.hasNext())
						this.addChoices(cvlValues, depth - 1, choice.get_Id());
				}
			}
			this.endCollection(CHOICE);
		}
		this.endCollection(CHOICES);
	}

	// ************************************************************************
	// Class Description
	// ************************************************************************
	public void addClassDescription(ClassDescription classDesc, String[] reqProps) {

		// Writes only the id and name unless properties of the class description itself are asked
		// for.
		this.startCollection(CLASSDESC);
		this.addElement(ID, classDesc.get_Id());
		this.addElement(NAME, classDesc.get_Name());

		// For any non-null reqProps, the class description's own properties are written with no
		// object store and no owning object. addProperty then has no class description for
		// display-name lookup, so engine property names are used.
		if (reqProps!=null && reqProps.length >=0) {
			Properties props = null;
			if( (props = classDesc.getProperties()) == null )
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			this.addProperties(null, props, reqProps);
		}
		this.endCollection(CLASSDESC);
	}

   /*
    * This method is called recursively until the end of the class tree is reached.
    */
	private void addClassDescriptions(	ObjectStore objectStore, 
										ClassDescriptionSet classDescs, 
										boolean recursive,
										boolean getAll) {

		// Sorts the visible subclasses by name, ignoring case, then writes each one with its own
		// subclasses nested inside it, producing a tree of classdesc elements.
		if (classDescs != null) {
			Iterator iter = classDescs.iterator();
			List sortedList = new ArrayList();
			// put class descriptions in alpha order by name
			while (iter.hasNext()) {
				// The first accepted entry goes straight into the empty list. A hidden first entry
				// is skipped while getAll is false, and the list stays empty for the next one.
				if (sortedList.size() > 0) {
					boolean added = false;
					ClassDescription classDesc = (ClassDescription)iter.next();
					String name = classDesc.get_Name();
					if (getAll || !classDesc.get_IsHidden()) {
						for (int i = 0; i < sortedList.size(); i++) {
							ClassDescription cd = (ClassDescription)sortedList.get(i);
							String cdName = cd.get_Name();
							// Insertion sort. An entry goes before the first existing one whose
							// lower-cased name is equal or greater. Inserting beta into the list
							// Alpha, Gamma gives Alpha, beta, Gamma. Equal names go ahead of the
							// earlier entry.
							if (name.toLowerCase().compareTo(cdName.toLowerCase()) <= 0) {
								sortedList.add(i, classDesc);
								added = true;
								break;
							}
						}
						if (!added) {
							sortedList.add(classDesc);
						}
					} 
				} else {
					ClassDescription first = (ClassDescription)iter.next();
					if (getAll || !first.get_IsHidden())
						sortedList.add(first);
				}
			}
			// The classdescs wrapper opens only when at least one class passed the filter.
			boolean inCollection = false;

			iter = sortedList.iterator();
			while (iter.hasNext()) {
				ClassDescription classDesc = (ClassDescription)iter.next();
				
				this.startCollection(CLASSDESCS, inCollection);
				inCollection = true;
				
				this.startCollection(CLASSDESC);

				this.addElement(ALLOWINST, classDesc.get_AllowsInstances());
				this.addElement(ID, classDesc.get_Id());
				this.addElement(NAME, classDesc.get_Name());
				this.addElement(SYMNAME, classDesc.get_SymbolicName());
				this.addElement(DESCRIPTION, classDesc.get_DescriptiveText());
				// Adds the selectable flag, which needs a separate fetch of the class definition
				// for each class written.
				this.addClassDefCanCreateInstance(objectStore,classDesc.get_Id());
				this.addElement(ISHIDDEN,classDesc.get_IsHidden());

				// The recursive call writes the subclasses before this classdesc is closed, which
				// is what nests them.
				if (recursive) {
					this.addClassDescriptions(objectStore, classDesc.get_ImmediateSubclassDescriptions(), 
																	recursive, getAll);
				}
				this.endCollection(CLASSDESC);
			}
			this.endCollection(CLASSDESCS, inCollection);
		}
	}

	// ************************************************************************
	// Custom Object
	// ************************************************************************
	/**
	 * Start a new CustomObject element in the response stream.
	 * 
	 * @param objectStore
	 * @param customObj
	 * @param reqProps
	 * @return
	 */
	public boolean addCustomObject(ObjectStore objectStore, CustomObject customObj, String[] reqProps) {
		// A null object writes nothing and returns false.
		boolean returnValue = false;

		if (customObj != null) {
			this.startCollection(CUSTOMOBJECT);
			this.addElement(ID, customObj.get_Id());
			this.addClassDescription(customObj.get_ClassDescription(), null);
			this.addObjectStore(objectStore, null, null);

			if (reqProps != null) {
				if (reqProps.length > 0) {
					boolean otherProps = false;
					AccessPermissionList perms = null;
					// The first Permissions entry triggers one fetch of the permissions. A
					// repeated Permissions entry, or any other name, sets otherProps.
					for (int i = 0; i < reqProps.length; i++) {
						if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
							if( (perms = customObj.get_Permissions()) == null )
									throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
						} else {
							otherProps = true;
						}
					}
					// Always writes a permissions element. It is empty when permissions were not
					// requested, because perms is still null.
					this.addPermissions(perms);
					if (otherProps) {
						Properties props = null;
						if( (props = customObj.getProperties()) == null )
								throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
						this.addProperties(objectStore, props, reqProps, customObj);

					}
				} else {
					Properties props = null;
					if( (props = customObj.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, customObj);
				}
			}
			this.endCollection(CUSTOMOBJECT);
			returnValue = true;
		}
		return returnValue;
	}

	// ************************************************************************
	// Document
	// ************************************************************************
	/**
	 * Start a new Document element in the response stream.
	 * 
	 * @param objectStore
	 * @param document
	 * @param reqProps
	 * @return
	 */
	public boolean addDocument(	ObjectStore objectStore, Document document, String[] reqProps,
					ReferentialContainmentRelationship rcr) {
	    // Chooses the element tag: the class name is matched, ignoring case, against document,
	    // storedsearch and publishtemplate. If it matches none, the superclass names are checked
	    // in array order and the first match wins. Anything else stays document. A class whose
	    // superclass list holds StoredSearch before Document therefore becomes storedsearch.
	    String sObjectType = DOCUMENT;
        String sClassName = document.getClassName();
        if (sClassName.compareToIgnoreCase(DOCUMENT)==0)
        	sObjectType = DOCUMENT; 
        else if (sClassName.compareToIgnoreCase(STOREDSEARCH)==0)
            sObjectType = STOREDSEARCH; 
        else if (sClassName.compareToIgnoreCase(PUBLISHTEMPLATE)==0)
            sObjectType = PUBLISHTEMPLATE; 
        else {
    		String[] sClasses = document.getSuperClasses();
    		if (sClasses != null)
    		{
    			for (int i=0; i<sClasses.length; i++)
    			{
    	    		if (sClasses[i].compareToIgnoreCase(DOCUMENT)==0)
    	    		{
    	            	sObjectType = DOCUMENT; 
    	            	break;
    	    		}
    	    		else if (sClasses[i].compareToIgnoreCase(STOREDSEARCH)==0)
    	    		{
    	            	sObjectType = STOREDSEARCH; 
    	            	break;
    	    		}
    	    		else if (sClasses[i].compareToIgnoreCase(PUBLISHTEMPLATE)==0)
    	    		{
    	            	sObjectType = PUBLISHTEMPLATE; 
    	            	break;
    	    		}
    	    	}
    		}
        }
		return this.addDocument(objectStore, document, reqProps, rcr, sObjectType);
	}
	
	private boolean addDocument(	ObjectStore objectStore, Document document, String[] reqProps,
					    ReferentialContainmentRelationship rcr, String objTypeName) {
		// A null document writes nothing and returns false. Any error propagates with whatever
		// tags were already appended.
		boolean returnVal = false;
		if (document != null) {
			this.startCollection(objTypeName);
			// The versioning fields come first, ahead of the class description and object store.
			this.addDocumentMetaProps(document);
			this.addClassDescription(document.get_ClassDescription(), null);
			this.addObjectStore(objectStore, null, null);

			if (reqProps != null) {
				if (reqProps.length > 0) {
					boolean otherProps = false;
					AccessPermissionList perms = null;
					for (int i = 0; i < reqProps.length; i++) {
						if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
							if( (perms = document.get_Permissions()) == null )
									throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
						} else if (reqProps[i].compareTo("ContainmentName") == 0 && rcr!=null) {
							this.addElement(CONTAINMENT_NAME, rcr.get_ContainmentName());
						} else {
							otherProps = true;
						}
					}
					this.addPermissions(perms);
					if (otherProps) {
						Properties props = null;
						if( (props = document.getProperties()) == null )
								throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
						this.addProperties(objectStore, props, reqProps, document);
					}
				} else {
					Properties props = null;
					if( (props = document.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, document);
				}
			}
			this.endCollection(objTypeName);
			returnVal = true;
		}
		return returnVal;
	}
	
	private void addDocumentMetaProps(Document document) {
		// Writes the id, versioning flags, MIME type, version numbers and version series id, as
		// used by the document writers.
		this.addElement(ID, document.get_Id());
		this.addElement(ISCURVER, document.get_IsCurrentVersion());
		this.addElement(ISRESERVED, document.get_IsReserved());
		int versionStatus = document.get_VersionStatus().getValue();
		this.addElement(VERSIONSTATUS, versionStatus);
		// Publication is reported as 0 here. addSearchRows computes it from publicationinfo
		// instead.
		this.addElement(ISPUBLICATION, "0");
		this.addElement(ISVERENABLED, document.get_IsVersioningEnabled());
		String mimeType = "";
		if (document.getProperties().isPropertyPresent("MimeType"))
		{
			mimeType = document.get_MimeType();
		}
		// When the version status value is 3 and no MIME type is available on this object, the
		// MIME type is taken from the current version, provided CurrentVersion is loaded and set.
		if ( (versionStatus == 3) && ((mimeType == null) || (mimeType.length() == 0)) ) //checked out
		{
			Versionable verDoc = null;
			if (document.getProperties().isPropertyPresent("CurrentVersion")) {
				verDoc = document.get_CurrentVersion();
			}
			if (verDoc != null) {
				mimeType = ((Document) verDoc).get_MimeType();
			}
		}
		this.addElement(MIMETYPE, mimeType);

		this.addElement(MAJORVERNUM, document.get_MajorVersionNumber());
		this.addElement(MINORVERNUM, document.get_MinorVersionNumber());
		// The version series id is written only when that property is loaded and non-null.
		if (document.getProperties().isPropertyPresent("VersionSeries")) {
			VersionSeries vs = document.get_VersionSeries();        	
			if (vs != null) {
				this.addElement(VERSERID, vs.get_Id());	        
			}
		}
	}

	/**
	 * Add a number of Document objects to the response stream.
	 * 
	 * @param objectStore
	 * @param documents
	 * @param reqProps
	 * @return
	 */
	public long addDocuments(ObjectStore objectStore, EngineCollection documents, String[] reqProps, String objTypeName) {
		// Every document is written under the tag chosen by the caller, with no containment
		// relationship. The result counts the documents written; null entries are skipped and not
		// counted.
		long total = 0;
		Iterator iter = documents.iterator();
		while (iter.hasNext()) {
		    Document document  = (Document)iter.next();
			if (this.addDocument(objectStore, document, reqProps, null, objTypeName)) {
				total++;
			}
		}
		return total;
	}

	// ************************************************************************
	// Domain
	// ************************************************************************
	public boolean addDomain(com.fentanix.api.core.Domain dapDomain, String[] reqProps) {
		// The domain element holds only the name and is closed at once. The properties element
		// that follows is its sibling, and it is written even when reqProps is null, in which case
		// it is empty.
		boolean returnVal = false;
		if (dapDomain != null) {
			this.startCollection(XmlHelper.DOMAIN);
			this.addElement(XmlHelper.NAME, dapDomain.get_Name());
			
			this.endCollection(XmlHelper.DOMAIN);
			
			this.startCollection(XmlHelper.PROPERTIES);
			if (reqProps != null) {
				// An empty request is treated as a request for Name only.
				if (reqProps.length == 0) {
					String[] tmpProps = { "Name"};
					reqProps = tmpProps;
				}			
				for (int i = 0; i < reqProps.length; i++) {
					if (reqProps[i].compareTo("Name") == 0) {
						this.startCollection(XmlHelper.PROPERTY);
						this.addElement(XmlHelper.NAME, "Name");
						this.addElement(XmlHelper.VALUE, dapDomain.get_Name());
						this.endCollection(XmlHelper.PROPERTY);
					} else if (reqProps[i].compareTo("Users") == 0) {
						// Users and Groups each fetch the current realm from the domain connection
						// and search it with a fixed 1000 argument and the matching props filter.
						// The result is written in full, inside the properties element. Other
						// names are ignored.
						Realm realm = Factory.Realm.fetchCurrent(dapDomain.getConnection(), null);
						this.filterMap.clear();
						this.filterMap.setFilterProperty("UserProps", 1);
						UserSet users = realm.findUsers(null, null, null, null, new Integer(1000),
							this.filterMap.getPropertyFilter());
						this.addUsers(users, null);
					} else if (reqProps[i].compareTo("Groups") == 0) {
						Realm realm = Factory.Realm.fetchCurrent(dapDomain.getConnection(), null);
						this.filterMap.clear();
						this.filterMap.setFilterProperty("GroupProps", 1);
						GroupSet groups = realm.findGroups(null, null, null, null, new Integer(1000),
							this.filterMap.getPropertyFilter());
						this.addGroups(groups, null);
					}
				}
			}
			this.endCollection(XmlHelper.PROPERTIES);
			returnVal = true;
		}
		return returnVal;
	}
	
	// ************************************************************************
	// Event
	// ************************************************************************
	/**
	 * Start a new Event element in the response stream.
	 * 
	 * @param objectStore
	 * @param event
	 * @param reqProps
	 * @return
	 */
	public boolean addEvent(ObjectStore objectStore, Event event, String[] reqProps) {

		// Same layout as addAnnotation: name, id, class description, object store, then the
		// requested properties.
		this.startCollection(EVENT);
		this.addElement(NAME, event.get_Name());
		this.addElement(ID, event.get_Id());
		this.addClassDescription(event.get_ClassDescription(), null);
		this.addObjectStore(objectStore, null, null);

		if (reqProps != null) {
			Properties props = null;
			if( (props = event.getProperties()) == null )
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			this.addProperties(objectStore, props, reqProps, event);
		}
		this.endCollection(EVENT);

		return true;
	}
	
	// ************************************************************************
	// EventAction
	// ************************************************************************
	public boolean addEventAction(ObjectStore objectStore, EventAction eventAction, String[] reqProps) {
		boolean returnVal = false;
		if (eventAction != null) {
			// Buffer length before any tag of this element. The catch block cuts the buffer back
			// to this point when access is denied, so no partial eventaction remains.
			int start = this.xml.length();
			try {
				Id id = eventAction.get_Id();
				this.startCollection(EVENTACTION);
				String actname = "";
				// Name falls back from Name to DisplayName, and is written empty when neither is
				// loaded.
				if (eventAction.getProperties().isPropertyPresent("Name")) {
					actname = eventAction.get_Name();
				} else if (eventAction.getProperties().isPropertyPresent("DisplayName")) {
					actname = eventAction.get_DisplayName();
				}
				this.addElement(NAME, actname);
				this.addElement(ID, id);
				this.addClassDescription(eventAction.get_ClassDescription(), null);
				this.addObjectStore(objectStore, null, null);
				if (reqProps != null) {
					Properties props = null;
					if( (props = eventAction.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, eventAction);
				}
				this.endCollection(EVENTACTION);
				returnVal = true;
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}
				this.xml.setLength(start);
			}
		}
		return returnVal;
	}
	
	// ************************************************************************
	// Folder
	// ************************************************************************
	/**
	 * Start a new Folder element in the response stream.
	 * 
	 * @param objectStore
	 * @param folder
	 * @param reqProps
	 * @return
	 */
	public boolean addFolder(ObjectStore objectStore, Folder folder, String[] reqProps) {
		// The public form includes hidden containers.
		return this.addFolder(objectStore, folder, reqProps, true);
	}
	
	/**
	 * Start a new Folder element in the response stream.
	 * 
	 * @param objectStore
	 * @param folder
	 * @param reqProps
	 * @return
	 */
	private boolean addFolder(ObjectStore objectStore, Folder folder, String[] reqProps, boolean includeHidden) {
		// A folder that is skipped because it is hidden, or because access is denied, returns
		// false and leaves nothing in the buffer.
		boolean returnVal = false;
		if (folder != null) {
			int start = this.xml.length();
			try{
				// Properties are read before anything is appended. The hidden check and the later
				// property output both use this one object.
				Properties props = folder.getProperties();
				if (props == null)
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
				// With includeHidden false, a folder whose IsHiddenContainer is true returns
				// before any tag is written. Any exception while reading that flag counts as not
				// hidden.
				if (!includeHidden) {
					try {
						Boolean isHiddenCont = props.get(XmlHelper.ISHIDDENCONTAINER).getBooleanValue();
						if (isHiddenCont != null && isHiddenCont) {
							return returnVal;
						}
					} catch (Exception e) {
						// if it's not present then it must not be hidden
					}
				}
				Id id = folder.get_Id();
				this.startCollection(FOLDER);
				this.addElement(ID, id);
				this.addClassDescription(folder.get_ClassDescription(), null);
				this.addObjectStore(objectStore, null, null);
				if (reqProps != null) {
					if (reqProps.length > 0) {
						boolean otherProps = false;
						AccessPermissionList perms = null;
						for (int i = 0; i < reqProps.length; i++) {
							if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
								if( (perms = folder.get_Permissions()) == null )
										throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
							} else {
								otherProps = true;
							}
						}
						this.addPermissions(perms);
						if (otherProps) {
							// Uses the properties read at the top instead of fetching them again.
							this.addProperties(objectStore, props, reqProps, folder);
						}
					} else {
						this.addProperties(objectStore, props, reqProps, folder);
					}
				}
				this.endCollection(FOLDER);
				returnVal = true;
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}
				// Removing everything appended since start keeps the output well formed after an
				// access-denied skip.
				this.xml.setLength(start);
			}
		}
		return returnVal;
	}

	/**
	 * Add a number of Folder objects to the response stream.  The generic type
	 * can either be an array of Folders or an array of RCR's.  If the object is 
	 * an RCR then the Tail is expected to be a Folder.
	 * 
	 * @param objectStore
	 * @param folders
	 * @param reqProps
	 * @return
	 */
	public long addFolders(ObjectStore objectStore, EngineCollection folders, String[] reqProps) {
		// Hidden containers are included.
		return this.addFolders(objectStore, folders, reqProps, true);
	}
	
	/**
	 * Add a number of Folder objects to the response stream.  The generic type
	 * can either be an array of Folders or an array of RCR's.  If the object is 
	 * an RCR then the Tail is expected to be a Folder.
	 * 
	 * @param objectStore
	 * @param folders
	 * @param reqProps
	 * @return
	 */
	public long addFolders(ObjectStore objectStore, EngineCollection folders, String[] reqProps, boolean includeHidden) {
		// Entries can be containment relationships, whose tail is taken as the folder, or folders.
		// Any other kind is passed over silently. The result counts folders written.
		long total = 0;
		Iterator iter = folders.iterator();
		while (iter.hasNext()) {
			// Decouple wrt exception handling
			try{
				com.fentanix.api.core.Folder folder = null;
				EngineObject eo = (EngineObject)iter.next();
				if(eo instanceof ReferentialContainmentRelationship)
				{
					folder = (com.fentanix.api.core.Folder)((ReferentialContainmentRelationship)eo).get_Tail();
				}
				else if(eo instanceof com.fentanix.api.core.Folder)
				{
					folder = (com.fentanix.api.core.Folder)eo;
				}
				if (folder != null) {
					if (this.addFolder(objectStore, folder, reqProps, includeHidden)) {
						total++;
					}
				}
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}
			}
			
		}
		return total;
	}

	// ************************************************************************
	// Group
	// ************************************************************************
	public boolean addGroup(Group group, String[] reqProps) {
		
		// The group element is written in every case, but the method returns true only when a
		// non-empty reqProps was given.
		boolean returnVal = false;
		this.startCollection(GROUP);
		this.addElement(ID, group.get_Id());
		this.addElement(NAME, group.get_Name());
		this.addElement(DISPNAME, group.get_DisplayName());
		String shortName = "";
		// Short name is written empty unless the property is loaded.
		if (group.getProperties().isPropertyPresent("ShortName")) 
			{shortName = group.get_ShortName();
		}
		this.addElement(SHORTNAME, shortName);

		if (reqProps != null && reqProps.length>0) {
			boolean otherProps = false;
			for (int i = 0; i < reqProps.length; i++) {
				// Users, Groups and MemberOfGroups write nested users or groups elements inside
				// this group. Any other name sets otherProps.
				if (reqProps[i].compareTo("Users") == 0) {
					this.addUsers(group.get_Users(), null);
				} else if (reqProps[i].compareTo("Groups") == 0) {
					this.addGroups(group.get_Groups(), null);
				} else if (reqProps[i].compareTo("MemberOfGroups") == 0) {
					this.addGroups(group.get_MemberOfGroups(), null);
				} else {
					otherProps = true;
				}
			}
			if (otherProps) {
				this.startCollection(PROPERTIES);
				for (int i = 0; i < reqProps.length; i++) {
					// Entries are compared with the lower-case tag constants, so the recognized
					// keys are id, name, dispname, shortname and distinguishedname. Each one is
					// written as a property whose id element carries the engine property name.
					// Other entries add nothing, although the properties element is still opened.
					if (reqProps[i].compareTo(ID.toLowerCase()) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "Id");
						this.addElement(VALUE, group.get_Id());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(NAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "Name");
						this.addElement(VALUE, group.get_Name());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(DISPNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "DisplayName");
						this.addElement(VALUE, group.get_DisplayName());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(SHORTNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "ShortName");
						this.addElement(VALUE, group.get_ShortName());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(DISTINGUISHEDNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "DistinguishedName");
						this.addElement(VALUE, group.get_DistinguishedName());
						this.endCollection(PROPERTY);
					}
				}
				this.endCollection(PROPERTIES);
			}
			returnVal = true;
		}
		this.endCollection(GROUP);
		
		return returnVal;
	}
	
	/**
	 * maxResults selects the mode only. When it is positive, just the first page from the page
	 * iterator is written, whatever its size. Otherwise every group is written, and a null entry
	 * throws a server-object-failed error. The groups wrapper opens only if a group is written.
	 */
	public void addGroups(GroupSet groups, Integer maxResults) {

		boolean inCollection = false;
		if (maxResults != null && maxResults.intValue() > 0) {
			com.fentanix.api.collection.PageIterator pi = groups.pageIterator();
			if (pi.nextPage()) {
				Object[] currentPage = pi.getCurrentPage();
				for (int i=0; i<currentPage.length; i++) {
					com.fentanix.api.security.Group group = (Group)currentPage[i];
					this.startCollection(GROUPS, inCollection);
					inCollection = true;
					this.addGroup(group, null);
				}
			}
		} else {
			Iterator iter = groups.iterator();
			while (iter.hasNext()) {
				com.fentanix.api.security.Group group = (com.fentanix.api.security.Group)iter.next();
				if (group == null)
					throw ExceptionUtil.getServerObjectFailed(this.locale, BaseObject.TYPE_GROUP);
				this.startCollection(GROUPS, inCollection);
				inCollection = true;
				this.addGroup(group, null);
			}
		}	
		this.endCollection(GROUPS, inCollection);
	}

	// ************************************************************************
	// Link
	// ************************************************************************
	public boolean addLink(ObjectStore objectStore, Link link, String[] reqProps) {
		// Same skip-on-denial pattern as addFolder, with the name written before the id.
		boolean returnVal = false;
		if (link != null) {
			int start = this.xml.length();
			try {
				Id id = link.get_Id();
				this.startCollection(LINK);
				this.addElement(NAME, link.get_Name());
				this.addElement(ID, id);
				this.addClassDescription(link.get_ClassDescription(), null);
				this.addObjectStore(objectStore, null, null);
				if (reqProps != null) {
					boolean otherProps = false;
					AccessPermissionList perms = null;
					for (int i = 0; i < reqProps.length; i++) {
						if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
							if( (perms = link.get_Permissions()) == null )
									throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
						} else {
							otherProps = true;
						}
					}
					//This will be null if the permissions were not requested.
					this.addPermissions(perms);
					// Unlike the document and folder writers, an empty reqProps still writes an
					// empty permissions element and then all properties. Permissions alone, with
					// no other names, write no properties.
					if (reqProps.length==0 || otherProps ) {
						Properties props = null;
						if( (props = link.getProperties()) == null )
								throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
						this.addProperties(objectStore, props, reqProps, link);
					}
				}
				this.endCollection(LINK);
				returnVal = true;
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}
				this.xml.setLength(start);
			}
		}
		return returnVal;
	}
	
	/**
	 * Public entry to the long element writer, used for counts and numeric results.
	 */
	public void addLong(String name, long value) {

		this.addElement(name, value);
	}

	/**
	 * Public entry to the escaping string writer, so callers can add plain text elements.
	 */
	public void addString(String name, String value) {

		this.addElement(name, value);
	}

	
	// ************************************************************************
	// Marking Set
	// ************************************************************************
	private boolean addMarking(Marking marking) {

		// Writes the constraint mask, value and id. The accessmask element carries
		// MarkingUseGranted.
		this.startCollection(MARKING);
		this.addElement(CONSTRAINTMASK, marking.get_ConstraintMask());
		this.addElement(VALUE, marking.get_MarkingValue());
		this.addElement(ID, marking.get_Id());
		this.addElement(ACCESSMASK, marking.get_MarkingUseGranted());
		this.endCollection(MARKING);
		
		return true;
	}
	
	public boolean addMarkingSet(ObjectStore objectStore, com.fentanix.api.security.MarkingSet markingSet, String[] reqProps) {
		// Unlike most object writers, no object store element is nested here.
		this.startCollection(MARKINGSET);
		this.addElement(NAME, markingSet.get_DisplayName());
		this.addElement(ID, markingSet.get_Id());
		this.addClassDescription(markingSet.get_ClassDescription(), null);
		if (reqProps != null) {
			Properties props = null;
			if( (props = markingSet.getProperties()) == null )
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			this.addProperties(objectStore, props, reqProps, markingSet);
		}
		this.endCollection(MARKINGSET);

		return true;
	}
						
	// ************************************************************************
	// ObjectStore
	// ************************************************************************
	public long addObjectStores(ObjectStoreSet objectStores, String[] reqProps) {

		// Writes only the stores that pass the access check and returns how many were written.
		long count = 0;
		Iterator iter = objectStores.iterator();
		while (iter.hasNext()) {
			ObjectStore objectStore = (ObjectStore)iter.next();
	    	Integer access = objectStore.getAccessAllowed();
	    	boolean canLogon = true;
	    	// A store is skipped when AccessAllowed is non-null and lacks bit 0x100000. An access
	    	// of 0x100001 keeps the store, 0x000001 drops it, and a null value keeps it.
	    	if (access != null && (access.intValue() & 0x100000) != 0x100000) {
	    		canLogon = false;
	    	}
	    	if (canLogon && this.addObjectStore(objectStore, reqProps, null))
				count++;
		}
		return count;
	}
		
	public boolean addObjectStore(ObjectStore objectStore, String[] reqProps, Object[] types) {
		// getAll defaults to true, so hidden classes and properties are included.
		return this.addObjectStore(objectStore, reqProps, types, true);
	}
	
	public boolean addObjectStore(ObjectStore objectStore, String[] reqProps, Object[] types, boolean getAll) {
		boolean returnVal = false;

		if (objectStore != null) {
			this.startCollection(OBJECTSTORE);
			// A store reached through a reference may not have its Id and DisplayName loaded. They
			// are fetched with the shared two-property filter before being written.
			if (!objectStore.getProperties().isPropertyPresent("Id") || !objectStore.getProperties().isPropertyPresent("DisplayName"))
			{
				objectStore.refresh(OS_PF);
			}
			this.addElement(ID, objectStore.get_Id());
			this.addElement(NAME, objectStore.get_DisplayName());

			if (reqProps != null) {
				if (reqProps.length > 0) {
					Realm realm = null;
					boolean otherProps = false;
					for (int i = 0; i < reqProps.length; i++) {
						// The realm is fetched at most once per call and shared by the Users and
						// Groups entries. The filter map is rebuilt for the realm fetch and again
						// for each search, because one object serves both.
						if (reqProps[i].compareTo("Users") == 0) {
							if (realm == null) {
								Domain dapDomain = this.mctx.getDomain();
								this.filterMap.clear();
								this.filterMap.setFilterProperty("Name", 0);
								realm = Factory.Realm.fetchCurrent(dapDomain.getConnection(),
									this.filterMap.getPropertyFilter());
							}
							this.filterMap.clear();
							this.filterMap.setFilterProperty("Users", 1);
							this.filterMap.setFilterProperty("UserProps", 1);
							UserSet users = realm.findUsers(null,null,null,null,null,
								this.filterMap.getPropertyFilter());
							this.addUsers(users, null);
						} else if (reqProps[i].compareTo("Groups") == 0) {
							if (realm == null) {
								Domain dapDomain = this.mctx.getDomain();
								this.filterMap.clear();
								this.filterMap.setFilterProperty("Name", 0);
								realm = com.fentanix.api.core.Factory.Realm.fetchCurrent(dapDomain.getConnection(),
									this.filterMap.getPropertyFilter());
							}
							this.filterMap.clear();
							this.filterMap.setFilterProperty("Groups", 1);
							this.filterMap.setFilterProperty("GroupProps", 1);
							GroupSet groups = realm.findGroups(null,null,null,null,null,
								this.filterMap.getPropertyFilter());
							this.addGroups(groups, null);
						} else if (reqProps[i].compareTo("ClassDescriptions") == 0) {
							this.addClassDescsMain(objectStore, types, getAll);
						} else if (reqProps[i].compareTo("PropertyDescriptions") == 0) {
							this.addPropDescsMain(objectStore, types, getAll);
						} else if (reqProps[i].compareTo("SecurityPolicies") == 0) {
							this.addSecurityPolicies(objectStore, types, getAll);
						} else {
							otherProps = true;
						}
					}
					if (otherProps) {
						Properties props = null;
						if( (props = objectStore.getProperties()) == null )
								throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
						this.addProperties(objectStore, props, reqProps, objectStore);
					}
				} else {
					// An empty reqProps writes all properties of the store.
					Properties props = null;
					if( (props = objectStore.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, objectStore);
				}
			}
			this.endCollection(OBJECTSTORE);
			returnVal = true;
		}
		return returnVal;
	}
	
	/**
	 * Add an object store element containing the property descriptions of the
	 * given types.
	 * 
	 * @param os
	 */
	public boolean addObjectStorePropertyDescriptions(	ObjectStore os, Object[] types, 
														boolean getAll) {
		// A single-entry request, so the objectstore element holds only its id, name and the
		// propdescs for the given types.
		return this.addObjectStore(os, new String[] {"PropertyDescriptions"}, types, getAll);
	}
	
	// ************************************************************************
	// Permission
	// ************************************************************************
	public void addPermission(com.fentanix.api.security.AccessPermission perm, String collectionName) {
		// A permission whose grantee name cannot be read, or is null, writes nothing at all.
		String granteeName = null;
		try {
			granteeName = perm.get_GranteeName();
		} catch (Exception e) {
			// a permission whose grantee cannot be read is not added
			return;
		}
		if (granteeName != null) {
			this.startCollection(collectionName);
			this.addElement(ACCESSMASK, perm.get_AccessMask().longValue());
			this.addElement(ACCESSTYPE, perm.get_AccessType().getValue());
			this.addElement(GRANTEENAME, granteeName);
			// The grantee type decides below whether a user or a group is looked up to fill in the
			// id and display name.
			int objType = BdUtil.getGranteeType(perm, this.mctx);
			this.addElement(GRANTEETYPE, objType);
			this.addElement(INHERITDEPTH, perm.get_InheritableDepth().intValue());

			// The permission source is optional, and a failure while reading it leaves the element
			// out.
			try
			{
				this.addElement(PERMISSIONSOURCE, perm.get_PermissionSource().getValue());
			}
			catch (Exception e)
			{
				// NPE thrown by api for Default instance permissions
				// so just leave it out
			}
			// add grantee id and grantee display name
			String granteeId = "";
			String displayName = "";

			// The two pseudo-grantees get fixed ids and an empty display name, with no lookup.
			if(granteeName.compareTo("#CREATOR-OWNER")==0){
				granteeId = PRINCIPAL_ID_CREATOR_OWNER;
			}
			else if(granteeName.compareTo("#AUTHENTICATED-USERS")==0){
				granteeId = PRINCIPAL_ID_AUTHENT_USERS;
			}
			else{		
				if (this.mctx != null) {					
					Domain dapDomain = this.mctx.getDomain();
					// Type 2000 is resolved as a user and 2001 as a group, fetched by grantee name
					// through the domain connection. Any other type leaves the id and display name
					// empty. A fetch failure propagates to the caller.
					if (objType == 2000) {
						User usr = Factory.User.fetchInstance(dapDomain.getConnection(), granteeName, null);
						granteeId = usr.get_Id();	
						displayName = usr.get_DisplayName();
					}
					else if (objType == 2001) {
						Group grp = Factory.Group.fetchInstance(dapDomain.getConnection(), granteeName, null);
						granteeId = grp.get_Id();
						displayName = grp.get_DisplayName();
					}
				}
			}
			this.addElement(GRANTEEID, granteeId);
			this.addElement(DISPNAME, displayName);
			this.endCollection(collectionName);
		}
	}

	// ************************************************************************
	// PropertyDescription
	// ************************************************************************
	private void addPropertyDescription(PropertyDescription propDesc, ObjectStore objectStore) {
		// Writes one propdesc element with the description's flags, limits, default value, choice
		// list, required class, aliases and markings.
		Properties props = propDesc.getProperties();
		ClassDescription classDesc = null;
		// The required class is resolved through the metadata cache. Any failure leaves it null,
		// and the objecttype and reqclass parts are then left out.
		if (props.isPropertyPresent("RequiredClass")) {
			Property prop = props.get("RequiredClass");
			if (prop != null) {
				try {
					classDesc = (ClassDescription)prop.getObjectValue();
					if (classDesc != null) {
						classDesc = MC.getCachedCD(classDesc);
					}
				} catch (Exception e) {
				}
			}
		}
		this.startCollection(PROPDESCOBJ);
		this.addElement(CARDINALITY, propDesc.get_Cardinality().getValue());
		this.addElement(DATATYPE, propDesc.get_DataType().getValue());
		if (classDesc != null) {
			// The instance type is looked up in the object store. If that fails and the class is
			// Site, the lookup is repeated against the store's domain; a second failure is
			// ignored.
			try {
				int objType = MC.getCdInstanceType(objectStore, classDesc.get_SymbolicName());
				this.addElement(OBJTYPE, objType);
			} catch (Exception e) {
				// the Site class is looked up on the domain instead
				if (classDesc.get_SymbolicName().equalsIgnoreCase("Site")) {
					try {
					Domain dom = objectStore.get_Domain();
					int objType = MC.getCdInstanceType(dom, classDesc.get_SymbolicName());
					this.addElement(OBJTYPE, objType);
					} catch(Exception e2) {
						// do nothing
					}
				}
			}
		}
		this.addElement(DESCTEXT, propDesc.get_DescriptiveText());
		this.addElement(ID, propDesc.get_Id());
		this.addElement(ISHIDDEN, propDesc.get_IsHidden());
		this.addElement(ISORDERABLE, propDesc.get_IsOrderable());
		this.addElement(ISREADONLY, propDesc.get_IsReadOnly());
		this.addElement(ISSEARCHABLE, propDesc.get_IsSearchable());
		this.addElement(ISSELECTABLE, propDesc.get_IsSelectable());
		this.addElement(ISSYSGEN, propDesc.get_IsSystemGenerated());
		this.addElement(ISVALREQ, propDesc.get_IsValueRequired());
		this.addElement(ISSYSOWNED, propDesc.get_IsSystemOwned());
		this.addElement(REQUNIQUEELEM, propDesc.get_RequiresUniqueElements());
		this.addElement(SETABILITY, propDesc.get_Settability().getValue());

		// Limits are read by casting to the subclass for the data type. A failed cast, or a null
		// Float64 maximum, throws inside this try and leaves out the rest of the limits for that
		// type.
		TypeID type = propDesc.get_DataType();
		try {
			if (type == TypeID.STRING) {
				this.addElement(MAXLEN, ((PropertyDescriptionString)propDesc).get_MaximumLengthString());
				this.addElement(USESLONGCOLUMN, ((PropertyDescriptionString)propDesc).get_UsesLongColumn());
			} else if (type == TypeID.BINARY) {
				this.addElement(MAXLEN, ((PropertyDescriptionBinary)propDesc).get_MaximumLengthBinary());
			} else if (type == TypeID.DATE) {
				this.addElement(PROPMAX, ((PropertyDescriptionDateTime)propDesc).get_PropertyMaximumDateTime());
				this.addElement(PROPMIN, ((PropertyDescriptionDateTime)propDesc).get_PropertyMinimumDateTime());
			} else if (type == TypeID.LONG) {
				this.addElement(PROPMAX, ((PropertyDescriptionInteger32)propDesc).get_PropertyMaximumInteger32());
				this.addElement(PROPMIN, ((PropertyDescriptionInteger32)propDesc).get_PropertyMinimumInteger32());
			} else if (type == TypeID.DOUBLE) {
				this.addElement(PROPMAX, ((PropertyDescriptionFloat64)propDesc).get_PropertyMaximumFloat64().doubleValue());
				this.addElement(PROPMIN, ((PropertyDescriptionFloat64)propDesc).get_PropertyMinimumFloat64().doubleValue());
			} else if (type == TypeID.OBJECT) {
				this.addElement(ALLOWSFOREIGNOBJECT, ((PropertyDescriptionObject)propDesc).get_AllowsForeignObject());
				this.addElement(ISSECURITYPROXY, ((PropertyDescriptionObject)propDesc).get_SecurityProxyType().getValue());
			}
		} catch (Exception e) {
			// do nothing - the type may be incorrect.
		}

		this.addElement(NAME, propDesc.get_Name());
		String defPropName = null;
		// Maps the data type value to the name of the matching default-value property. These are
		// the same codes addProperty assigns: 1 binary up to 8 string. Values outside 1 to 8 write
		// no default.
		switch(type.getValue()) {
			case 1:
				defPropName = "PropertyDefaultBinary";
				break;
			case 2:
				defPropName = "PropertyDefaultBoolean";
				break;
			case 3:
				defPropName = "PropertyDefaultDateTime";
				break;
			case 4:
				defPropName = "PropertyDefaultFloat64";
				break;
			case 5:
				defPropName = "PropertyDefaultId";
				break;
			case 6:
				defPropName = "PropertyDefaultInteger32";
				break;
			case 7:
				defPropName = "PropertyDefaultObject";
				break;
			case 8:
				defPropName = "PropertyDefaultString";
				break;
		}
		// propdef appears only when the default property is loaded. A null default produces an
		// empty propdef element.
		if (defPropName != null && props.isPropertyPresent(defPropName)) {
			Object defVal = props.getObjectValue(defPropName);
			if (defVal != null) {
				// Object defaults are nested. Users and groups give a name and id, and other
				// objects go through addPropGenericObject, which can also add an objectstore
				// element.
				if (defVal instanceof EngineObject) {
					this.startCollection(PROPDEF);
					if (defVal instanceof User) {
						User user = (User)defVal;
						this.addString(NAMEVALUE, user.get_Name());
						this.addString(ID, user.get_Id().toString());
					} else if (defVal instanceof Group) {
						Group group = (Group)defVal;
						this.addString(NAMEVALUE, group.get_Name());
						this.addString(ID, group.get_Id().toString());
					} else {
						EngineObject eo = (EngineObject)defVal;
						this.addPropGenericObject(objectStore, eo);
					}
					this.endCollection(PROPDEF);
				} else if (defVal instanceof Boolean) {
					Boolean bValue = (Boolean)defVal;
					this.addElement(PROPDEF, bValue);
				} else if (defVal instanceof java.util.Date) {
                    java.util.Date dateval = (java.util.Date)defVal;
                    this.addElement(PROPDEF, dateval);
                } else {
                    String defStringVal = null;
                    // Binary defaults become text with new String(byte[]), which decodes using the
                    // platform default charset.
                    if (defVal instanceof byte[])
                    {
                        byte[] defBin = (byte[]) defVal;
                        defStringVal = new String(defBin);                        
                    }
                    else
                        defStringVal = defVal.toString();                    
					this.addElement(PROPDEF, defStringVal);
				}
			} else {
				this.addElement(PROPDEF, "");
			}
		}
		this.addElement(SYMNAME, propDesc.get_SymbolicName());
		// Depth 0 makes addChoices write the whole choice tree.
		if (props.isPropertyPresent("ChoiceList")) {
			ChoiceList choiceList = null;
			if( (choiceList = propDesc.get_ChoiceList()) != null )
			{
				this.addElement(ISHIERARCHICAL, choiceList.get_HasHierarchy());
				this.addChoices(choiceList.get_ChoiceValues(), 0, choiceList.get_Id());
			}
		}
		if (classDesc != null) {
			this.startCollection(REQCLASS);
			this.addElement(SYMNAME, classDesc.get_SymbolicName());
			this.addElement(DISPNAME, classDesc.get_DisplayName());
			this.endCollection(REQCLASS);
		}
		// Ids after the first are written as aliases. With three ids, the second and third become
		// alias elements, and with one id no aliases element appears.
		IdList ids = propDesc.get_Ids();
		if (ids.size() > 1) {
            this.startCollection(ALIASES);
            for (int i=1; i<ids.size(); i++)
            {
            	this.addElement(ALIAS, ((Id)ids.get(i)).toString());
            }
            this.endCollection(ALIASES);
		}

		// This can only exist for a Property of type string
		if (type == TypeID.STRING && props.isPropertyPresent("MarkingSet")) {
			MarkingSet markingSet = ((PropertyDescriptionString)propDesc).get_MarkingSet();
			if (markingSet != null) {
				this.startCollection(MARKINGS);
				this.addElement(ID, markingSet.get_Id());
				Iterator iter = markingSet.get_Markings().iterator();
				while (iter.hasNext()) {
					try {
						Marking marking = (Marking) iter.next();
						this.addMarking(marking);
					} catch (EngineRuntimeException e) {
						ExceptionCode code = e.getExceptionCode();
						// this is ok if it is simply not set
						if ( !(code == ExceptionCode.E_VALUE_NOT_SET) ) {
							RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
									e.getLocalizedMessage());
							ExceptionUtil.initCause(re, e);
							throw re;
						}					
					}
				}
				this.endCollection(MARKINGS);
			}
		}				
		this.endCollection(PROPDESCOBJ);
	}

	public boolean addPropertyDescriptionObject(ObjectStore objectStore, PropertyDescription propDesc, String[] reqProps) {

		// Same skip-on-denial pattern as addFolder. Properties are written with no owning object,
		// so engine names are used instead of display names.
		boolean returnVal = false;
		if (propDesc != null) {
			int start = this.xml.length();
			try {
				this.startCollection(PROPDESC);
				this.addElement(NAME, propDesc.get_Name());
				this.addElement(ID, propDesc.get_Id());
				this.addClassDescription(propDesc.get_ClassDescription(), null);
				if (reqProps != null) {
					Properties props = null;
					if( (props = propDesc.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps);
				}
				this.endCollection(PROPDESC);
				returnVal = true;
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// an object that may not be accessed is skipped, any other error is rethrown
				if ( !(code == ExceptionCode.E_ACCESS_DENIED) )
				{
					RuntimeException re = ExceptionUtil.contentEngineServerException(locale,
							e.getLocalizedMessage());
					ExceptionUtil.initCause(re, e);
					throw re;
				}
				this.xml.setLength(start);
			}
		}
		return returnVal;
	}
	
	/**
	 * Add the property descriptions of a class description, limited to the
	 * requested properties when any are given.
	 *  @param os/objectstore
	 *  @param cd/classdescription
	 */
	public void addClassDescPropertyDescriptions(	ObjectStore os, ClassDescription cd, 
													String[] reqProps, boolean getAll) {

		// Writes an objectstore element holding one classdesc with its property descriptions,
		// limited to reqProps when that is non-empty. reqProps must not be null, because its
		// length is read in the loop.
		Properties props = os.getProperties();
		// The store's id and name must be loaded before they are written, so a store missing
		// either is refreshed first.
		if (!props.isPropertyPresent("Id") || !props.isPropertyPresent("DisplayName")) {
			this.filterMap.setFilterProperty("ObjectStoreProps");
			os.refresh(this.filterMap.getPropertyFilter());
		}
		this.startCollection(OBJECTSTORE);

		this.addElement(ID, os.get_Id());
		this.addElement(NAME, os.get_DisplayName());

		this.startCollection(CLASSDESC);
		this.addElement(ID, cd.get_Id());
		this.addElement(NAME, cd.get_DisplayName());

		PropertyDescriptionList pds = cd.get_PropertyDescriptions();
		Iterator iter = pds.iterator();
		boolean add = false;
		int total = 0;
		boolean inCollection = false;
		// A requested entry matches a property description by symbolic name or by id string,
		// ignoring case.
		while (iter.hasNext()) {
			PropertyDescription pd = (PropertyDescription)iter.next();
			String symName = pd.get_SymbolicName();
			String id = pd.get_Id().toString();
			for (int i = 0; i < reqProps.length; i++) {
				if (symName.compareToIgnoreCase(reqProps[i]) == 0 ||
					id.compareToIgnoreCase(reqProps[i]) == 0) {
					add = true;
					break;
				}
			}
			// An empty reqProps takes every description. Hidden ones are written only when getAll
			// is true.
			if (add || reqProps.length == 0) {
				if (getAll || !pd.get_IsHidden()) {
					this.startCollection(PROPDESCS, inCollection);
					inCollection = true;
    				this.addPropertyDescription(pd, os);
				}
				// total counts matches, including hidden ones that were not written. Once it
				// reaches the number of requested names the loop stops; with Title and Owner
				// requested, it ends right after the second match.
				add = false;
				total ++;
				if (reqProps.length > 0 && total == reqProps.length)
					break;
			}
		}
		this.endCollection(PROPDESCS, inCollection);

		this.endCollection(CLASSDESC);
		this.endCollection(OBJECTSTORE);
	}
	
	/**
	 * Add the object store, name value and id of an object valued property value.
	 *  @param os/objectstore
	 *  @param eo/EngineObject
	 *  @return int/objecttype
	 */
	private int addPropGenericObject(ObjectStore objectStore, EngineObject eo) {
		// Writes a reference to an object value and returns the object type computed by BdUtil,
		// which callers write as objecttype.
		Properties props = eo.getProperties();
		int objType = BdUtil.getBuzzObjectType(eo);
		// Generally, these objects should have an object store...
		if (eo instanceof RepositoryObject) {
			RepositoryObject ro = (RepositoryObject)eo;
			ObjectStore rObjectStore = ro.getObjectStore();
			// check to see if it's the same object store...
			if (rObjectStore == null || rObjectStore.equals(objectStore))
				rObjectStore = objectStore;
			if (rObjectStore != null) {
				try {
					this.addObjectStore(rObjectStore, null, null);
				} catch (Exception e) {
					// don't handle errors at this time.
				}
			}
		}
				try{
					// Each object kind writes its own name and id elements. Others fall back to
					// the Name and Id properties. A failure part-way leaves whatever was appended
					// before it.
					if (eo instanceof ClassDefinition) {
						ClassDefinition classDef = (ClassDefinition)eo;
						ObjectStore objStore = classDef.getObjectStore();
                        ClassDescription classDesc = MC.getCachedCD(objStore, classDef.get_Id().toString());
                        this.addElement(NAMEVALUE, classDesc.get_Name());
                        this.addElement(ID, classDesc.get_Id());
                    }
					else if (eo instanceof PermissionDescription) {
						PermissionDescription permDesc = (PermissionDescription)eo;
						this.addElement(NAMEVALUE, permDesc.get_DisplayName());
					} else if(eo instanceof Marking) {
						com.fentanix.api.security.Marking marking = (com.fentanix.api.security.Marking)eo;
						this.addElement(ID, marking.get_Id());
						this.addElement(VALUE, marking.get_MarkingValue());
					} else if (eo instanceof com.fentanix.api.security.ActiveMarking) {
						com.fentanix.api.security.ActiveMarking activeMarking = (com.fentanix.api.security.ActiveMarking)eo;
						this.addElement(PROPERTYDISPLAYNAME, activeMarking.get_PropertyDisplayName());
						this.addElement(ID, activeMarking.get_Marking().get_Id());
						this.addElement(VALUE, activeMarking.get_Marking().get_MarkingValue());
					} else if (eo instanceof com.fentanix.api.security.MarkingSet) {
						com.fentanix.api.security.MarkingSet markingSet = (com.fentanix.api.security.MarkingSet)eo;
						this.addElement(NAMEVALUE, markingSet.get_DisplayName());
						this.addElement(ID, markingSet.get_Id());
					} else if ( eo instanceof com.fentanix.api.events.SubscribedEvent) {
						com.fentanix.api.events.SubscribedEvent oSE = (com.fentanix.api.events.SubscribedEvent)eo;
						this.addElement(NAMEVALUE, oSE.get_EventClass().get_DisplayName());
						this.addElement(ID, oSE.get_EventClass().get_Id());
					} else {
						try {
							String nameValue = props.getStringValue("Name"); 
							this.addElement(NAMEVALUE, nameValue);
						} catch (Exception e) {
							// This could happen for a custom object
						}
						Id id =  props.getIdValue("Id"); 
						this.addElement(ID, id);
					}
				}catch (Exception e) {
					// let's leave out the name value and the id if it can't be retrieved
				}
		return objType;
	}
    /**
     * Add a PublishRequest 
     * 
     * @param objectStore
     * @param pubReq
     * @param reqProps
     * @return
     */
    public boolean addPublishRequest(ObjectStore objectStore, CustomObject pubReq, String[] reqProps,
                    ReferentialContainmentRelationship rcr) {
        // Permissions and the requested properties are written in every case, so reqProps must be
        // non-null; addProperties reads its length. ContainmentName is matched here ignoring case,
        // unlike addDocument. Returns true when it completes.
        boolean returnVal = false;
    	this.startCollection(PUBLISHREQUEST);
        this.addElement(ID, pubReq.get_Id());
        this.addClassDescription(pubReq.get_ClassDescription(), null);
        this.addObjectStore(objectStore, null, null);
        if (rcr!=null)
        {
        	for (int i=0; i<reqProps.length; i++)
        	{
        		if (reqProps[i].compareToIgnoreCase("ContainmentName") != 0)
        			continue;
                this.addElement(CONTAINMENT_NAME, rcr.get_ContainmentName());
                break;
        	}
        }
		this.addPermissions(pubReq.get_Permissions());	
        this.addProperties(objectStore, pubReq.getProperties(), reqProps, pubReq);
    	this.endCollection(PUBLISHREQUEST);
        returnVal = true;
        return returnVal;
    }

	// ************************************************************************
	// Subscription
	// ************************************************************************
	/**
	 * Start a new Subscription element in the response stream.
	 * 
	 * @param objectStore
	 * @param subscription
	 * @param reqProps
	 * @return
	 */
	public boolean addSubscription(ObjectStore objectStore, Subscription subscription, String[] reqProps) {
		// Unlike most writers, the object store and class description come after the properties. A
		// null subscription writes nothing and returns false.
		boolean returnVal = false;
		if (subscription != null) {
			this.startCollection(SUBSCRIPTION);
			this.addElement(ID, subscription.get_Id());
			this.addElement(NAME, subscription.get_DisplayName());
			this.addElement(DESCTEXT, subscription.get_DescriptiveText());

			// The target element wraps a document, version series or folder written with no
			// properties. Any other kind of target leaves it empty.
			this.startCollection(TARGET);
			Subscribable target = subscription.get_SubscriptionTarget();
			// class definition targets are not written
			if (target instanceof Document) {
				this.addDocument(objectStore, (Document)target, null, null);
			} else if (target instanceof VersionSeries) {
				this.addVersionSeries(objectStore, (VersionSeries)target, null);
			} else if (target instanceof Folder) {
				this.addFolder(objectStore, (Folder)target, null);
			}
			this.endCollection(TARGET);

			boolean otherProps = false;
			// An empty reqProps writes no permissions element but does write all properties.
			if (reqProps != null) {
				if (reqProps.length > 0) {
					AccessPermissionList perms = null;
					for (int i = 0; i < reqProps.length; i++) {
						if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
							if( (perms = subscription.get_Permissions()) == null )
									throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
						} else {
							otherProps = true;
						}
					}
					this.addPermissions(perms);
				}
				if (reqProps.length == 0 || otherProps) {
					Properties props = null;
					if( (props = subscription.getProperties()) == null )
							throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
					this.addProperties(objectStore, props, reqProps, subscription);
				}
			}
			this.addObjectStore(objectStore, null, null);
			this.addClassDescription(subscription.get_ClassDescription(), null);
			this.endCollection(SUBSCRIPTION);
			returnVal = true;
		}
		return returnVal;
	}

	// ************************************************************************
	// VersionSeries
	// ************************************************************************
	public boolean addVersionSeries(ObjectStore objectStore, VersionSeries versionSeries, String[] reqProps) {
		// Writes the id, reserved and versioning flags, object store and class description, plus
		// the properties when reqProps is non-null.
		boolean returnVal = false;
		if (versionSeries != null) {
			this.startCollection(VERSER);
			this.addElement(ID, versionSeries.get_Id());
			this.addElement(ISRESERVED, versionSeries.get_IsReserved());
			this.addElement(ISVERENABLED, versionSeries.get_IsVersioningEnabled());
			this.addObjectStore(objectStore, null, null);
			this.addClassDescription(versionSeries.get_ClassDescription(), null);
			if (reqProps != null) {
				Properties props = null;
				if( (props = versionSeries.getProperties()) == null )
						throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
				this.addProperties(objectStore, props, reqProps, versionSeries);
			}
			this.endCollection(VERSER);
			returnVal = true;
		}
		return returnVal;
	}

	// ************************************************************************
	// Workflow Subscription
	// ************************************************************************
	/**
	 * Start a new workflow subscription element in the response stream, with
	 * the workflow definition as source and the subscribed object as target.
	 * 
	 * @param objectStore
	 * @param sub
	 * @param reqProps
	 * @return
	 */
	public boolean addWorkflowSubscription(ObjectStore objectStore, Subscription sub, String[] reqProps) {
		// Writes the subscription, its workflow definition as source, its target, and then the
		// requested permissions and properties. A null subscription writes nothing.
		boolean returnVal = false;
		if (sub != null) {
			this.startCollection(WORKFLOWSUB);
			this.addElement(ID, sub.get_Id());
			this.addElement(NAME, sub.get_Name());
			this.addElement(DESCTEXT, sub.get_DescriptiveText());
			Properties props = sub.getProperties();
			if (props == null)
				throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			// The isolated region and VWVersion are read by name from the property collection,
			// since this method takes the plain Subscription type.
			this.addElement(ISOREGION, props.getInteger32Value("IsolatedRegionNumber"));
			this.addElement(VWVERSION, props.getStringValue("VWVersion"));
			// The expression element is always written empty. The filter expression follows in its
			// own element.
			this.addElement(EXPRESSION, "");
			this.addElement(FILTEREXPRESSION, sub.get_FilterExpression());
			// Manual launch is 1 only when EnableManualLaunch is explicitly true; null or false
			// give 0.
			String enableManLaunch = "0";
			Boolean boolVal = props.getBooleanValue("EnableManualLaunch");
			if (boolVal != null && boolVal)
				enableManLaunch = "1";
			this.addElement(ISMANLAUNCH, enableManLaunch);
			this.addElement(SUBJECT, props.getStringValue("Subject"));

			// The workflow definition is written by hand as a document inside source rather than
			// through addDocument, so it also carries VWVersion and leaves out the reserved-state
			// and publication fields.
			WorkflowDefinition workflowDef = (WorkflowDefinition)props.getObjectValue("WorkflowDefinition");
			this.startCollection(SOURCE);
			this.startCollection(DOCUMENT);
			this.addElement(ID, workflowDef.get_Id());
			this.addElement(ISCURVER, workflowDef.get_IsCurrentVersion());
			this.addElement(ISRESERVED, workflowDef.get_IsReserved());
			this.addElement(ISVERENABLED, workflowDef.get_IsVersioningEnabled());
			this.addElement(MIMETYPE, workflowDef.get_MimeType());
			this.addElement(MAJORVERNUM, workflowDef.get_MajorVersionNumber());
			this.addElement(MINORVERNUM, workflowDef.get_MinorVersionNumber());
			this.addElement(VWVERSION, workflowDef.get_VWVersion());
			VersionSeries vs = workflowDef.get_VersionSeries();
			if (vs != null) {
				this.addElement(VERSERID, vs.get_Id());
			}
			this.addClassDescription(workflowDef.get_ClassDescription(), null);
			this.addObjectStore(objectStore, null, null);
			this.endCollection(DOCUMENT);
			this.endCollection(SOURCE);

			this.startCollection(TARGET);
			Subscribable target = sub.get_SubscriptionTarget();
			if (target != null) {
				if (target instanceof Document) {
					this.addDocument(objectStore, (Document)target, null, null);
				} else if (target instanceof ClassDefinition) {
					ClassDefinition classDef = (ClassDefinition)target;
					try {
						ClassDescription classDesc = MC.getCachedCD(objectStore, classDef.get_Id().toString());
						this.addClassDescription(classDesc, null);
					} catch (Exception e) {
						throw ExceptionUtil.getServerObjectFailed(this.locale, "ClassDescription");
					}
				} else if (target instanceof VersionSeries) {
					this.addVersionSeries(objectStore, (VersionSeries)target, null);
				} else if (target instanceof Folder) {
					this.addFolder(objectStore, (Folder)target, null);
				}
			}
			this.endCollection(TARGET);

			if (reqProps != null) {
				boolean otherProps = false;
				if (reqProps.length > 0) {
					AccessPermissionList perms = null;
					for (int i = 0; i < reqProps.length; i++) {
						if (reqProps[i].compareTo("Permissions") == 0 && perms == null) {
							if( (perms = sub.get_Permissions()) == null )
									throw ExceptionUtil.getServerObjectFailed(this.locale, "Permissions");
						} else {
							otherProps = true;
						}
					}
					this.addPermissions(perms);
				}
				if (reqProps.length == 0 || otherProps) {
					// Uses the properties read above with no owning object, so engine names are
					// written instead of display names.
					this.addProperties(objectStore, props, reqProps);
				}
			}
			this.addObjectStore(objectStore, null, null);
			this.addClassDescription(sub.get_ClassDescription(), null);
			this.endCollection(WORKFLOWSUB);
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * Add the instance workflow subscriptions, limited to the given isolated
	 * region unless isoRegionObj is null.
	 * 
	 * @return the number of subscriptions added
	 */
	public long addWorkflowSubscriptions(	ObjectStore objectStore, InstanceWorkflowSubscriptionSet wfSet,
											String[] reqProps, Object isoRegionObj) {
		// With isoRegionObj null, every subscription is written. Otherwise it must be an Integer,
		// and only subscriptions in that region are written: with 3, only those whose
		// IsolatedRegionNumber is 3. Returns the count written.
		long total = 0;
		int isoRegion = 0;
		boolean allSubs = false;
		if (isoRegionObj == null) {
			allSubs = true;
		} else {
			isoRegion = ((Integer)isoRegionObj).intValue();
		}
		Iterator iter = wfSet.iterator();
		while (iter.hasNext()) {
			InstanceWorkflowSubscription wfs = (InstanceWorkflowSubscription)iter.next();
			int region = 0;
			// The region number is read only when filtering, so subscriptions are not touched for
			// a value that is not needed.
			if (!allSubs)
				region = wfs.get_IsolatedRegionNumber().intValue();
			if ((allSubs || region == isoRegion) && this.addWorkflowSubscription(objectStore, wfs, reqProps))
				total++;
		}
		return total;
	}

	/**
	 * Add the class workflow subscriptions of a class and of its superclasses,
	 * limited to the given isolated region unless isoRegionObj is null.
	 * 
	 * @return the number of subscriptions added
	 */
	public long addWorkflowSubscriptions(	ObjectStore objectStore, ClassDefinition classDef,
											String[] reqProps, Object isoRegionObj) {
		// Walks from the class up through its superclasses, writing each level's class workflow
		// subscriptions. The region filter works as in the instance version, and the result counts
		// subscriptions written.
		long total = 0;
		int isoRegion = 0;
		boolean allSubs = false;
		if (isoRegionObj == null) {
			allSubs = true;
		} else {
			isoRegion = ((Integer)isoRegionObj).intValue();
		}
		boolean subClass = false;
		while (classDef != null) {
			ClassWorkflowSubscriptionSet wfSet = classDef.get_WorkflowSubscriptions();
			Iterator iter = wfSet.iterator();
			while (iter.hasNext()) {
				ClassWorkflowSubscription cwfs = (ClassWorkflowSubscription)iter.next();
				boolean includeSubclasses = true;
				// inherited subscriptions are skipped unless they include subclasses
				if (subClass) {
					Boolean boolVal = cwfs.get_IncludeSubclassesRequested();
					if (boolVal != null && !boolVal)
						includeSubclasses = false;
				}
				// Short-circuit order means the region number is read only when filtering, and the
				// element is written only after both checks pass.
				if (includeSubclasses && (allSubs || cwfs.get_IsolatedRegionNumber().intValue() == isoRegion)
						&& this.addWorkflowSubscription(objectStore, cwfs, reqProps)) {
					total++;
				}
			}
			classDef = classDef.get_SuperclassDefinition();
			subClass = true;
		}
		return total;
	}

	// ************************************************************************
	// User
	// ************************************************************************
	public void addUser(User user, String[] reqProps) {

		// The user element always holds the id, name, display name and short name. Nested groups
		// and a properties list follow only when requested.
		this.startCollection(USER);
		this.addElement(ID, user.get_Id());
		this.addElement(NAME, user.get_Name());
		this.addElement(DISPNAME, user.get_DisplayName());
		String shortName = "";
		if (user.getProperties().isPropertyPresent("ShortName")) {
			shortName = user.get_ShortName();
		}
		this.addElement(SHORTNAME, shortName);

		if (reqProps != null && reqProps.length>0) {
			boolean otherProps = false;
			for (int i = 0; i < reqProps.length; i++) {
				// MemberOfGroups writes a nested groups element. Any other name is looked for in
				// the property list below.
				if (reqProps[i].compareTo("MemberOfGroups") == 0) {
					this.addGroups(user.get_MemberOfGroups(), null);
				} else {
					otherProps = true;
				}
			}
			if (otherProps) {
				this.startCollection(PROPERTIES);
				for (int i = 0; i < reqProps.length; i++) {
					// Entries are compared with the lower-case tag constants, as in addGroup. Each
					// recognized key becomes a property whose id element carries the engine
					// property name.
					if (reqProps[i].compareTo(ID) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "Id");
						this.addElement(VALUE, user.get_Id());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(NAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "Name");
						this.addElement(VALUE, user.get_Name());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(DISPNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "DisplayName");
						this.addElement(VALUE, user.get_DisplayName());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(SHORTNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "ShortName");
						this.addElement(VALUE, user.get_ShortName());
						this.endCollection(PROPERTY);
					} else if (reqProps[i].compareTo(DISTINGUISHEDNAME) == 0) {
						this.startCollection(PROPERTY);
						this.addElement(ID, "DistinguishedName");
						this.addElement(VALUE, user.get_DistinguishedName());
						this.endCollection(PROPERTY);
					}
				}
				this.endCollection(PROPERTIES);
			}
		}
		this.endCollection(USER);
	}

	/**
	 * Works like addGroups: a positive maxResults writes just the first page, otherwise all users,
	 * and a null entry throws.
	 */
	public void addUsers(UserSet users, Integer maxResults) {

		boolean inCollection = false;
		if (maxResults != null && maxResults.intValue() > 0) {
			PageIterator pi = users.pageIterator();
			if (pi.nextPage()) {
				Object[] currentPage = pi.getCurrentPage();
				for (int i=0; i<currentPage.length; i++) {
					User user = (User)currentPage[i];
					this.startCollection(USERS, inCollection);
					inCollection = true;
					this.addUser(user, null);
				}
			}
		} else {
			Iterator iter = users.iterator();
			while (iter.hasNext()) {
				User user = (User)iter.next();
				if (user == null)
					throw ExceptionUtil.getServerObjectFailed(this.locale, BaseObject.TYPE_USER);
				this.startCollection(USERS, inCollection);
				inCollection = true;
				this.addUser(user, null);
			}
		}
		this.endCollection(USERS, inCollection);
	}

	// ************************************************************************
	// Referential Containment Relationship
	// ************************************************************************
	public boolean addRCR(ObjectStore objectStore, ReferentialContainmentRelationship rcr, String[] reqProps) {

		// Dynamic relationships get their own tag, so a client can tell them apart from static
		// ones.
		String collTag = null;
		if (rcr instanceof DynamicReferentialContainmentRelationship)
			collTag = DRCR;
		else
			collTag = RCR;
		this.startCollection(collTag);
		this.addElement(NAME, rcr.get_Name());
		this.addElement(ID, rcr.get_Id());
		this.addClassDescription(rcr.get_ClassDescription(), null);
		this.addObjectStore(objectStore, null, null);
		if (reqProps != null) {
			Properties props = null;
			if( (props = rcr.getProperties()) == null )
					throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
			this.addProperties(objectStore, props, reqProps, rcr);
		}
		this.endCollection(collTag);

		return true;
	}
	
	// ************************************************************************
	// Realm
	// ************************************************************************
	
	public boolean addRealm(Realm realm, String[] reqProps) {
		
		// Writes the realm name and then any requested members and properties. Returns true when
		// it completes.
		boolean returnVal = false;
		
		this.startCollection(REALM);
		this.addElement(XmlHelper.NAME, realm.get_Name());

		if (reqProps != null) {
			boolean otherProps = false;
            // An empty request is treated as a request for Name only.
            if (reqProps.length == 0) {
            	String[] tmpProps = { "Name" };
            	reqProps = tmpProps;
            }
			for (int i = 0; i < reqProps.length; i++) {
				if (reqProps[i].compareTo("Users") == 0) {
					// Users and Groups search the realm with the pattern *, and the results are
					// written inside the realm element.
					UserSet users = realm.findUsers("*", null, null, null, null, null);
					this.addUsers(users, null);
				} else if (reqProps[i].compareTo("Groups") == 0) {
					GroupSet groups = realm.findGroups("*", null, null, null, null, null);
					this.addGroups(groups, null);
				} else {
					otherProps = true;
				}
			}
			if (otherProps) {
				// The properties wrapper opens at the first entry even when that entry is not
				// Name. Name is the only entry that produces a property.
				boolean inCollection = false;
				for (int i = 0; i < reqProps.length; i++) {
					this.startCollection(PROPERTIES, inCollection);
					inCollection = true;
					if (reqProps[i].compareTo("Name") == 0) {
						this.startCollection(PROPERTY);
						this.addElement(NAME, "Name");
						this.addElement(VALUE, realm.get_Name());
						this.endCollection(PROPERTY);	
					}
				}
				this.endCollection(PROPERTIES, inCollection);
			}
		}
		this.endCollection(REALM);
		returnVal = true;

		return returnVal;
	}
	
	// ************************************************************************
	// Security Templates
	// ************************************************************************
	
	private long addSecurityTemplates(SecurityTemplateList templates) {
		
		// Returns the number written, and also writes it as a count element after the wrapper, as
		// a sibling of it.
		long count = 0;
		boolean inCollection = false;
		
		Iterator iter = templates.iterator();
		while (iter.hasNext()) {
			SecurityTemplate template = (SecurityTemplate)iter.next();
			this.startCollection(SECURITYTEMPLATES, inCollection);
			inCollection = true;
			if (this.addSecurityTemplate(template))
				count++;
		}
		this.endCollection(SECURITYTEMPLATES, inCollection);
		this.addElement(COUNT,count);
		
		return count;
	}

	/**
	 * Add a StyleTemplate 
	 * 
	 * @param objectStore
	 * @param styleTemplate
	 * @param reqProps
	 * @return
	 */
	public boolean addStyleTemplate(ObjectStore objectStore, CustomObject styleTemplate, String[] reqProps,
		ReferentialContainmentRelationship rcr) {
		// Description is written only when loaded. Permissions and the requested properties follow
		// unconditionally, so reqProps must be non-null. ContainmentName is matched ignoring case
		// and needs a relationship.
		boolean returnVal = false;
		this.startCollection(STYLETEMPLATE);
		this.addElement(ID, styleTemplate.get_Id());
		Properties props = styleTemplate.getProperties();
		if (props.isPropertyPresent("Description"))
		{
        	this.addElement(DESCRIPTION, props.getStringValue("Description"));
		}
		this.addClassDescription(styleTemplate.get_ClassDescription(), null);
		this.addObjectStore(objectStore, null, null);

		if (rcr!=null)
        {
        	for (int i=0; i<reqProps.length; i++)
        	{
        		if (reqProps[i].compareToIgnoreCase("ContainmentName") != 0)
        			continue;
                this.addElement(CONTAINMENT_NAME, rcr.get_ContainmentName());
                break;
        	}
        }

		this.addPermissions(styleTemplate.get_Permissions());
		this.addProperties(objectStore, props, reqProps, styleTemplate);
		this.endCollection(STYLETEMPLATE);
		returnVal = true;
		return returnVal;
	}
	
	private boolean addSecurityTemplate(SecurityTemplate template) {
		
			// Each template holds its id, name, apply-state id, enabled flag, class description
			// and template permissions. It is always counted.
			this.startCollection(SECURITYTEMPLATE);
			this.addElement(ID, template.get_Id());
			this.addElement(NAME, template.get_DisplayName());
			this.addElement(APPLYSTATEID, template.get_ApplyStateID());
			this.addElement(ISENABLED, template.get_IsEnabled());
			this.addClassDescription(template.get_ClassDescription(), null);
			this.addPermissions(template.get_TemplatePermissions());
			this.endCollection(SECURITYTEMPLATE);
		
		return true;
	}

	// ************************************************************************
	// Start and end collection/ element methods
	// ************************************************************************

	public void startCollection(String tagName, boolean inCollection) {
		// Opens the tag only for the first member, letting loops open a wrapper lazily; the caller
		// sets its flag to true after this call.
		if (!inCollection)
			this.startCollection(tagName);
	}

	public void startCollection(String tagName) {
		
		// Every start tag is preceded by a newline and one tab, whatever the nesting depth. End
		// tags get no whitespace.
		this.xml.append("\n\t<" + tagName + ">");
	}

	public void endCollection(String tagName, boolean inCollection) {

		// Closes only when a matching start was written, so an empty collection leaves no tags.
		if (inCollection)
			this.endCollection(tagName);
	}

	public void endCollection(String tagName) {
		this.xml.append("</" + tagName + ">");
    }

	// ************************************************************************
	// Private methods
	// ************************************************************************

	private void addClassDefCanCreateInstance(ObjectStore objectStore, Id id) {
		// Fetches the class definition by id with only AccessAllowed loaded and writes selectable
		// as 1 when bit 0x100 is set. An access of 0x1F0 gives 1, and 0x0F0 gives 0. Any failure
		// also gives 0. This clears the shared filter map.
		boolean canCreateInstance = false;
		try {
			this.filterMap.clear();
			this.filterMap.setFilterProperty("AccessAllowed");
			ClassDefinition classDef = (ClassDefinition)objectStore.fetchObject(
				"ClassDefinition",id.toString(),this.filterMap.getPropertyFilter());
			int access = classDef.getAccessAllowed();
			if ((access & 0x100) == 0x100)
				canCreateInstance = true;
		} catch (Exception e) {
			// just make it false...  if this can't be read for some reason.
		}
		this.addElement(XmlHelper.SELECTABLE, canCreateInstance ? Boolean.TRUE : Boolean.FALSE);
	}
	
	// ************************************************************************
	// Property methods
	// ************************************************************************
	// ************************************************************************
	// Properties
	// ************************************************************************
	
	public void addProperties(ObjectStore objectStore, Properties props, String[] reqProps) {
		// Public form with no owning object, so property names are not mapped to display names and
		// no ObjectType can be derived.
		addProperties(objectStore, props, reqProps, null);
	}
	
	/**
	 * Requested mode writes the named properties in request order. An empty reqProps writes every
	 * loaded property. In both modes the permission lists are left to the caller. The properties
	 * wrapper opens only when something is added.
	 */
	private void addProperties( ObjectStore objectStore, Properties props, 
								String[] reqProps, EngineObject eo) 
	{
		boolean inCollection = false;
		ClassDescription cd = null;
		// The owning object's class description is used to look up display names. If it is not
		// loaded, the metadata cache supplies it.
		if (eo != null && eo.getProperties().isPropertyPresent("ClassDescription")) {
			cd = eo.get_ClassDescription();
		}
		// Let the MetadataCache get this one if it isn't already present.
		if (cd == null && eo != null) {
			cd = Factory.MetadataCache.getDefaultInstance().getClassDescription(eo);
		}
		if (reqProps.length > 0) {
			for (int i = 0; i < reqProps.length; i++) {
				// ObjectType is a computed pseudo-property. Its value comes from the class map,
				// through getObjectType, and it is written with access 0x1 and data type 6, the
				// integer code used by addProperty.
				if (reqProps[i].compareToIgnoreCase("ObjectType") == 0)
				{
					this.startCollection(PROPERTIES, inCollection);
					inCollection = true;
					this.startCollection(PROPERTY);
					this.addElement(NAME, "Object Type");
					this.addElement(ACCESSMASK, "0x" + Integer.toHexString(1));
				    int objType = this.getObjectType(eo);
					this.addElement(VALUE, objType);
					this.addElement(SYMNAME, "ObjectType");
					this.addElement(DATATYPE,6);
					this.endCollection(PROPERTY);
				}
				else
				{
					// Permission lists are written separately by addPermissions, so they are
					// skipped here.
					if (reqProps[i].compareTo("Permissions") == 0 ||
							reqProps[i].compareTo("DefaultInstancePermissions") == 0) {
						continue;
					}
					// A name that cannot be fetched is skipped. Because props.get comes first, the
					// wrapper is not opened for it.
					try {
						Property prop = props.get(reqProps[i]);
						this.startCollection(PROPERTIES, inCollection);
						inCollection = true;
						this.addProperty(objectStore, prop, cd, Boolean.FALSE, null, null);
					} catch (Exception e) {
						// We won't throw the exception at this time.
					}
				}
			}
			// After the requested properties, the first depProps entry that resolves to a loaded
			// property is written under the alias pair Isolated Region / IsolatedRegion, and the
			// loop ends there.
			if (this.depProps != null) {
				Property prop = null;
				for (int i = 0; i < this.depProps.length; i++) {
					if (this.depProps[i].equalsIgnoreCase("IsolatedRegion"))
					{
						prop = props.get("IsolatedRegionNumber");
					}
					if (prop != null) {
						this.startCollection(PROPERTIES, inCollection);
						inCollection = true;
						this.addProperty(objectStore, prop, cd, Boolean.FALSE, "Isolated Region", "IsolatedRegion");
						prop = null;
						break;
					}
				}
			}
		} else {
			// All-properties mode. Every loaded property except the two permission lists is
			// written.
			Iterator iter = props.iterator();
			while(iter.hasNext()) {
				Property prop = (Property)iter.next();
				String propName = prop.getPropertyName();
				if (propName.compareTo("Permissions") == 0 ||
						propName.compareTo("DefaultInstancePermissions") == 0) {
					continue;
				}
				this.startCollection(PROPERTIES, inCollection);
				inCollection = true;
			    this.addProperty(objectStore, prop, cd, Boolean.FALSE, null, null);
			}
		}
		this.endCollection(PROPERTIES, inCollection);
	}

	private void addProperty(	ObjectStore objectStore, com.fentanix.api.property.Property prop, 
								ClassDescription cd, Boolean getCL, String propNameAlias,
								String propSymNameAlias) {
		// Type codes by property class: string 8, boolean 2, date 3, id 5, float 4, integer 6,
		// binary 1, anything else 7. These match the default-value switch in
		// addPropertyDescription. List properties get their code reassigned in the list branch
		// below.
		int type = 0;
		
		if (prop instanceof com.fentanix.api.property.PropertyString) {
			type = 8;
		} else if(prop instanceof com.fentanix.api.property.PropertyBoolean) {
			type = 2;
		} else if(prop instanceof com.fentanix.api.property.PropertyDateTime) {
			type = 3;
		} else if(prop instanceof com.fentanix.api.property.PropertyId) {
			type = 5;
		} else if(prop instanceof com.fentanix.api.property.PropertyFloat64) {
			type = 4;
		} else if(prop instanceof com.fentanix.api.property.PropertyInteger32) {
			type = 6;
		} else if(prop instanceof com.fentanix.api.property.PropertyBinary) {
			type = 1;
		} else {
			type = 7;
		}
		boolean typeObject = (prop instanceof com.fentanix.api.property.PropertyEngineObject);		
		boolean typeBinary = (prop instanceof com.fentanix.api.property.PropertyBinary);		
		Cardinality eCard = Cardinality.SINGLE;		
		if (		prop instanceof com.fentanix.api.property.PropertyBinaryList
				||	prop instanceof com.fentanix.api.property.PropertyBooleanList
				||	prop instanceof com.fentanix.api.property.PropertyDateTimeList
				||	prop instanceof com.fentanix.api.property.PropertyFloat64List
				||	prop instanceof com.fentanix.api.property.PropertyIdList
				||	prop instanceof com.fentanix.api.property.PropertyInteger32List
				||	prop instanceof com.fentanix.api.property.PropertyDependentObjectList
				||	prop instanceof com.fentanix.api.property.PropertyIndependentObjectSet
				||	prop instanceof com.fentanix.api.property.PropertyStringList) {
			eCard = Cardinality.LIST;
		}
		
		int objType = 0;
		try {
			// Access is written as the hex text 0x3 when the property can be set, and 0x1
			// otherwise.
			int accessRight = 0;
			if(prop.isSettable())
				accessRight = 3;
			else
				accessRight = 1;
			String sAccess = "0x" + Integer.toHexString(accessRight);
			String propName;
			String symName;
			// When both aliases are non-empty they replace the name and the symbolic name.
			// Otherwise the name becomes the display name from the metadata cache, found through
			// the class description's symbolic name, and stays the engine name if that lookup
			// fails.
			if (propNameAlias != null && propNameAlias.length() > 0 && propSymNameAlias != null && propSymNameAlias.length() > 0) {
				propName = propNameAlias;
				symName = propSymNameAlias;
			} else {
				symName = 	prop.getPropertyName();
				propName = prop.getPropertyName();
				// get the display name from the ClassDescription
				try {
					if (cd != null) {
						if (cd.getProperties().isPropertyPresent("SymbolicName")) {
							String className = cd.get_SymbolicName();
							if (className != null) {
								String dispName = MC.getPropertyDisplayName(objectStore, className, prop.getPropertyName(), false);
								if (dispName != null)
									propName = dispName;
							}
						}
					}
				} catch(Exception e) {
					// do nothing - use default name
				}
			}
			// Single scalar values. A null string value leaves out the value element, and
			// choicename is added only when getCL is true and the type is string or integer.
			if (!typeObject && !typeBinary && eCard==Cardinality.SINGLE)
			{
				this.startCollection(PROPERTY);
				this.addElement(NAME, propName);
				this.addElement(ACCESSMASK, sAccess);
				String sval = this.getPropertyStringValue(prop);
				if (sval != null) {
				    this.addElement(VALUE, sval);
				}
				this.addElement(SYMNAME, symName);
				this.addElement(DATATYPE, type);
				if (cd != null && getCL != null && getCL && (type == 8 || type == 6)) {
					ChoiceList cl = this.getChoiceList(objectStore, cd, prop.getPropertyName());
					if (cl != null) {
						// The case-sensitive lookup runs first, and the case-insensitive one is
						// used only if it finds nothing. A value red against a choice whose string
						// value is Red matches in the second pass.
						String dispName = this.lookupChoiceList(cl, prop.getObjectValue(), true);
						if ( dispName==null || dispName.length()==0) {
							dispName = this.lookupChoiceList(cl, prop.getObjectValue(), false);
						}
						this.addElement(CHOICENAME, dispName);
					}
				}
				this.endCollection(PROPERTY);
			} else if (typeObject || eCard==Cardinality.LIST) {
				this.startCollection(PROPERTY);
				this.addElement(NAME, propName);
				this.addElement(ACCESSMASK, sAccess);
				if (eCard==Cardinality.LIST) {
					Iterator iter = null;
					boolean eoList = false;
					boolean binList = false;
					if (prop instanceof com.fentanix.api.property.PropertyIndependentObjectSet) {
						iter = prop.getIndependentObjectSetValue().iterator();
						eoList = true;
					} else if (prop instanceof com.fentanix.api.property.PropertyDependentObjectList) {
						iter = prop.getDependentObjectListValue().iterator();
						eoList = true;
					} else if (prop instanceof com.fentanix.api.property.PropertyStringList) {
						iter = prop.getStringListValue().iterator();
						type = 8;
					} else if (prop instanceof com.fentanix.api.property.PropertyBooleanList) {
						iter = prop.getBooleanListValue().iterator();
						type = 2;
					} else if (prop instanceof com.fentanix.api.property.PropertyDateTimeList) {
						iter = prop.getDateTimeListValue().iterator();
						type = 3;
					} else if (prop instanceof com.fentanix.api.property.PropertyFloat64List) {
						iter = prop.getFloat64ListValue().iterator();
						type = 4;
					} else if (prop instanceof com.fentanix.api.property.PropertyIdList) {
						iter = prop.getIdListValue().iterator();
						type = 5;
					} else if (prop instanceof com.fentanix.api.property.PropertyInteger32List) {
						iter = prop.getInteger32ListValue().iterator();
						type = 6;
					} else if (prop instanceof com.fentanix.api.property.PropertyBinaryList) {
						iter = prop.getBinaryListValue().iterator();
						type = 1;
						binList = true;
					}
					boolean inCollection = false;
					if (iter != null) {
						while (iter.hasNext()) {
							this.startCollection(VALUES, inCollection);
							inCollection = true;
							// Scalar list items are turned to text one by one, each with its own
							// value element and optional choicename. A failure during the choice
							// lookup is absorbed so the list continues.
							if (!eoList && !binList){
								Object propVal = iter.next();
								String clValue = getObjectStringValue(propVal);
								this.addElement(VALUE, clValue);
								try{
									if (cd != null && getCL != null && getCL && (type == 8 || type == 6)) {
										ChoiceList cl = this.getChoiceList(objectStore, cd, prop.getPropertyName());
										if (cl != null) {
											String dispName = this.lookupChoiceList(cl, propVal, true);
											if ( dispName==null || dispName.length()==0) {
												dispName = this.lookupChoiceList(cl, propVal, false);
											}
											this.addElement(CHOICENAME, dispName);
										}
									}
								} catch(Exception e){
								}
							}
							else if (eoList) {
								this.startCollection(VALUE);
								objType = this.addPropGenericObject(objectStore, (EngineObject)iter.next());
								this.endCollection(VALUE);
							}
							else {
								// binary values are not written
								iter.next();
							}
						}
						this.endCollection(VALUES, inCollection);
					}
				} else if (eCard==Cardinality.SINGLE) {
					// A loaded object is written through addPropGenericObject. An unresolved
					// reference is written as its id plus an objectstore element, whose name is
					// added only when it is the current store, and objtype is taken from the
					// reference's class.
					boolean incoll = false;
					try {
						ObjectReference ref = null;
						if (prop.getState() == PropertyState.REFERENCE)
							ref = ((PropertyEngineObject)prop).getObjectReference();
						EngineObject val = prop.getEngineObjectValue();
						if (val != null) {
							this.startCollection(VALUE);
							incoll = true;
							objType = this.addPropGenericObject(objectStore, val);
						} else if (ref != null) {
							this.startCollection(VALUE);
							incoll = true;
							this.addElement(ID, ref.getObjectIdentity());
							this.startCollection(OBJECTSTORE);
							String osid = ref.getObjectStoreIdentity();
							this.addElement(ID, osid);
							if (objectStore.get_Id().toString().equalsIgnoreCase(osid)) {
								this.addElement(NAME, objectStore.get_DisplayName());
							}
							this.endCollection(OBJECTSTORE);
							objType = MC.getCdInstanceType(objectStore, ref.getClassIdentity());
						}
					} catch (Exception e) {
						// do nothing - just leave this as is
						//we only want to populate this IF the objectType exists
						// and this should be by default a NULL value
					}
					// Closes value only when one of the branches above opened it.
					this.endCollection(VALUE, incoll);
				}
				
				// symname here is the engine property name, even when aliases were given.
				this.addElement(SYMNAME, prop.getPropertyName());
				if( objType != 0)
					this.addElement(OBJTYPE, objType);
				this.addElement(DATATYPE, type);
				this.endCollection(PROPERTY);
			}
		} catch(Exception e) {
			// do nothing - just leave this as is
			//we only want to populate this IF the objectType exists
			// and this should be by default a NULL value
			this.addElement(SYMNAME, prop.getPropertyName());
			if( objType != 0)
				this.addElement(OBJTYPE, objType);
			this.addElement(DATATYPE, type);
			this.endCollection(PROPERTY);
		}
	}
	
	private long addPermissions(AccessPermissionList perms) {

		// The permissions wrapper is written in every case, and is empty for a null list.
		boolean inCollection = false;
		long total = 0;
		
		this.startCollection(PERMISSIONS, inCollection);
		inCollection = true;
		if (perms != null) {
		    Iterator iter = perms.iterator();
			while (iter.hasNext())
			{
				AccessPermission perm = (AccessPermission)iter.next();
					// Make sure the object actually exists.
				if (BdUtil.getGranteeType(perm, this.mctx) != 0) {
					this.addPermission(perm, PERMISSION);
					total++;
				}
			}
		}
		this.endCollection(PERMISSIONS, inCollection);
		return total;
	}
	
	// The ClassDescriptions can be specified either by object type or by
	// class name so therefore an array of objects instead of strings.
	private void addClassDescsMain(ObjectStore objectStore, Object[] types, boolean getAll) {
		
		// The first element decides the mode: Integers are object-type codes and Strings are class
		// names. An empty array writes nothing.
		if (types.length == 0){
			return;
		}
		boolean inCollection = false;
		if (types[0] instanceof Integer) {
			boolean ssOrPub = false;
			for (int i=0; i<types.length; i++) {
				Integer type = (Integer)types[i];
				// only the values in the classmap are handled
				String className = InternalClassMap.getClassnameForObjectType(type);
				if (className != null && className.length() > 0) {
					// For these four codes the instance type of the class is not compared with the
					// requested type. ssOrPub is reset for each type.
					ssOrPub = false;
					switch(type.intValue()) {
						case 	-103:
						case 	-102:
						case 	-101:
						case 	-100:
							ssOrPub = true;
							break;
					}
					ClassDescription cd = MC.getCachedCD(objectStore, className);
					if (cd != null && (getAll || !cd.get_IsHidden())) {
						int inst = MC.getCdInstanceType(objectStore, cd.get_SymbolicName());
						// Otherwise a class is written only when its instance type equals the
						// requested code; for a code T, the mapped class must report instance type
						// T. Each match is written with its full subclass tree.
						if (inst == type.intValue() || ssOrPub) {
							this.startCollection(CLASSDESCS, inCollection);
							inCollection = true;
							this.addClassDescriptionFull(objectStore, cd, true, getAll);
						}
					}					

				}
			}
			this.endCollection(CLASSDESCS, inCollection);
		} else if (types[0] instanceof String) {
			// In the class-name branch each name is looked up in the metadata cache. Hidden
			// classes are left out unless getAll is true.
			this.filterMap.clear();
			this.filterMap.setFilterProperty("ClassDescriptionFullProps", 1);
			for (int i=0; i<types.length; i++) {
				ClassDescription cd = MC.getCachedCD(objectStore, (String)types[i]);

				if (cd != null && (getAll || !cd.get_IsHidden())) {
					this.startCollection(CLASSDESCS, inCollection);
					inCollection = true;
					this.addClassDescriptionFull(objectStore, cd, true, getAll);
				}
			}
			this.endCollection(CLASSDESCS, inCollection);
		}
	}
	
	private void addClassDescriptionFull(ObjectStore objectStore, ClassDescription cd, boolean recursive, boolean getAll) {
		
		// Writes one class with its subclass tree. A failure reading AllowsInstances prints the
		// class name to standard output and leaves out that element.
		this.startCollection(CLASSDESC);
		
		try {
			this.addElement(ALLOWINST, cd.get_AllowsInstances());
		} catch (Exception e) {
			System.out.println("Failed: " + cd.get_Name());
		}
		this.addElement(ID, cd.get_Id());
		this.addElement(NAME, cd.get_Name());
		this.addElement(SYMNAME, cd.get_SymbolicName());
		this.addElement(DESCRIPTION, cd.get_DescriptiveText());
		this.addClassDefCanCreateInstance(objectStore,cd.get_Id());
		this.addElement(ISHIDDEN,cd.get_IsHidden());

		// Subclasses come from addClassDescriptions, sorted by name and nested inside this
		// element.
		if (recursive) {
			this.addClassDescriptions(objectStore, cd.get_ImmediateSubclassDescriptions(), 
				recursive, getAll);
		}
	
		this.endCollection(CLASSDESC);
	}
	
	private void addPropDescsMain(ObjectStore objectStore, Object[] types, boolean getAll) {
		
		if (types.length == 0){
			return;
		}
		// Types given as object codes are mapped to class names and also pull in subclass-only
		// properties. Types given as names do not.
		if (types[0] instanceof Integer || types[0] instanceof String)
		{
			boolean inCollection = false;
			boolean addRecursive = false;
			if (types[0] instanceof Integer) {
				// Convert it to a string immediately.
				types = types.clone();
				for (int i=0; i<types.length; i++) {
					// A copy of the caller's types array is filled with class names, some of them
					// null for object types missing from InternalClassMap. Null or empty names are
					// skipped below.
					types[i] = InternalClassMap.getClassnameForObjectType((Integer)types[i]);
				}
				addRecursive = true;
			}
			ClassDescription cd = null;
			// Symbolic names are compared lower-cased, so a property shared by two classes appears
			// once, under the first class that has it. Hidden ones are still marked as seen before
			// the getAll check, so a later copy of a hidden name is not written either.
			Set seenPDs = new HashSet();
			for (int i=0; i<types.length; i++) {
				String className = (String)types[i];
				if (className != null && className.length() > 0) {
					try {
						cd = MC.getCachedCD(objectStore, className);
						if (cd == null) {
							continue;
						}
					} catch (Exception e) {
						continue;
					}
					// property descriptions already written for an earlier class are skipped
					Iterator iter = cd.get_PropertyDescriptions().iterator();
					while (iter.hasNext()) {
						PropertyDescription pd = (PropertyDescription)iter.next();
						String symName = pd.get_SymbolicName().toLowerCase();
						if (seenPDs.contains(symName))
							continue;
						seenPDs.add(symName);
						if (!getAll && pd.get_IsHidden()) {
							continue;
						}
						this.startCollection(PROPDESCS, inCollection);
						inCollection = true;
						this.addPropertyDescription(pd, objectStore);
					}
					
					// subclass property descriptions are added when the types were given as object types
					if (addRecursive) {
						PropertyDescriptionList props = cd.get_ProperSubclassPropertyDescriptions();
						Iterator iter1 = props.iterator();
						while (iter1.hasNext()) {
							PropertyDescription pd = (PropertyDescription) iter1.next();
							String symName = pd.get_SymbolicName().toLowerCase();
							if (seenPDs.contains(symName))
								continue;
							seenPDs.add(symName);
							if (!getAll && pd.get_IsHidden()) {
								continue;
							}
							this.startCollection(PROPDESCS, inCollection);
							inCollection = true;
							this.addPropertyDescription(pd, objectStore);
						}
					}
				}
			}
			this.endCollection(PROPDESCS, inCollection);
		}
	}

	private void addSecurityPolicies(ObjectStore objectStore, Object[] classes, boolean includeSubClasses ) {
		
		// classes[0] is taken as a class id string. An empty array selects every policy in the
		// store. The count of policies written is added after the wrapper.
		boolean inCollection = false;
		String classId = "";
		long count = 0;
		if (classes.length > 0) {
			classId = (String)classes[0];
		}
		SecurityPolicySet policies = objectStore.get_SecurityPolicies();
		Iterator iter = policies.iterator();
		boolean okToAdd=false;
		while (iter.hasNext()) {
		    SecurityPolicy policy = (SecurityPolicy)iter.next();
		    okToAdd=false;
		    // A policy matches when its class id equals classId. With includeSubClasses it also
		    // matches when the symbolic name of the class for classId appears among the
		    // superclasses of the policy's class.
		    if (classId.length() > 0) {
		    	String policyClassId = policy.get_ClassDescription().get_Id().toString();
		    	if (classId.equals(policyClassId)) {
		    		okToAdd = true;
		    	}
		    	else if (includeSubClasses) {
		    			ClassDescription cd = policy.get_ClassDescription();
	                    String name = MC.getCachedCD(objectStore, classId).get_SymbolicName();
	                    String[] superClasses = cd.getSuperClasses();
	                    for (int i=0; i<superClasses.length; i++) {
	                        if (superClasses[i].equalsIgnoreCase(name)) {
		                    	okToAdd=true;
		                    	break;
		                    }
	                    }
	            }
	        }
		     else {
		     	 okToAdd=true;
		     }
		    if (okToAdd)
		    {
		        this.startCollection(SECURITYPOLICIES, inCollection);
		        inCollection = true;
		        this.addSecurityPolicy(objectStore, policy, null);
				count++;
		    }
				
		}
		this.endCollection(SECURITYPOLICIES, inCollection);
		this.addElement(COUNT,count);
	}

	public boolean addSecurityPolicy(ObjectStore objectStore, SecurityPolicy policy, String[] reqProps) {
		
		// Name falls back from Name to DisplayName, then to empty. Permissions and
		// SecurityTemplates write nested elements; an empty request writes all properties and
		// neither of those.
		this.startCollection(SECURITYPOLICY);
		this.addElement(ID, policy.get_Id());
		String polname = "";
		if (policy.getProperties().isPropertyPresent("Name")) {
			polname = policy.get_Name();
		} else if (policy.getProperties().isPropertyPresent("DisplayName")) {
			polname = policy.get_DisplayName();
		}
		this.addElement(NAME, polname);
		this.addElement(DESCTEXT, policy.get_DescriptiveText());
		this.addElement(PRESERVEDIRECTPERMS, policy.get_PreserveDirectPermissions());
		this.addObjectStore(objectStore, null, null);
		this.addClassDescription(policy.get_ClassDescription(), null);
		if (reqProps != null) {
			boolean otherProps = false;
			if (reqProps.length > 0) {
				for (int i = 0; i < reqProps.length; i++) {
					if (reqProps[i].compareTo("Permissions") == 0) {
						this.addPermissions(policy.get_Permissions());
					} else if (reqProps[i].compareTo("SecurityTemplates") == 0) {
						this.addSecurityTemplates(policy.get_SecurityTemplates());
					} else {
						otherProps = true;
					}
				}
			} else {
				otherProps = true;
			}
			if (otherProps) {
				Properties props = null;
				if( (props = policy.getProperties()) == null )
						throw ExceptionUtil.getServerObjectFailed(this.locale, "Properties");
				this.addProperties(objectStore, props, reqProps, policy);
			}
		}
		this.endCollection(SECURITYPOLICY);
        return true;
	}


	private String getPropertyStringValue(com.fentanix.api.property.Property prop) {
		// Gives the text form of a single scalar: booleans as 1 or 0, dates in ISO form through
		// BdUtil, numbers and ids by toString. It returns null for a null string, boolean or date
		// and for other types. A null Id, Float64 or Integer32 throws instead, and addProperty's
		// catch absorbs that.
		String propValue = null;		
		if (prop instanceof com.fentanix.api.property.PropertyString) {
			return prop.getStringValue();
		} else if(prop instanceof com.fentanix.api.property.PropertyBoolean) {
			Boolean boolVal = prop.getBooleanValue();
			if (boolVal != null)
				propValue = boolVal.booleanValue() ? "1" : "0";
			return propValue;
		} else if(prop instanceof com.fentanix.api.property.PropertyDateTime) {
			String dateAsString = null;
			java.util.Date dt = prop.getDateTimeValue();
	        if (dt != null) {
	            dateAsString = BdUtil.getISODate(dt);
	        }
			return dateAsString;
		} else if(prop instanceof com.fentanix.api.property.PropertyId) {
			return prop.getIdValue().toString();
		} else if(prop instanceof com.fentanix.api.property.PropertyFloat64) {
			return prop.getFloat64Value().toString();
		} else if(prop instanceof com.fentanix.api.property.PropertyInteger32) {
			return prop.getInteger32Value().toString();
		}
		return propValue;
	}

	private String getObjectStringValue(Object obj) {
		// Same conversions for list items. Any type not listed gives an empty string rather than
		// null.
		if (obj instanceof String)  {
			return (String) obj;
		} else if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue() ? "1" : "0";
		} else if (obj instanceof java.util.Date) {
			return BdUtil.getISODate((java.util.Date)obj);
		} else if (obj instanceof com.fentanix.api.util.Id) {
			return ((com.fentanix.api.util.Id)obj).toString();
		} else if (obj instanceof Double) {
			return  ((Double)obj).toString();
		} else if (obj instanceof Long) {
			return  ((Long)obj).toString();
		} else if (obj instanceof Integer) {
			return  ((Integer)obj).toString();
		}
		return "";
	}

	// ************************************************************************
	// Element methods
	// ************************************************************************

	private void addElement(String tagName, Boolean value) {
		// Booleans are written as 1 or 0. A null gives an empty element.
		this.xml.append("\n\t<" + tagName + ">");
		if(value != null)
			this.xml.append(value.booleanValue() ? "1" : "0");
		this.xml.append("</" + tagName + ">");
	}

	private void addElement(String tagName, double value) {
		// Boxes the primitive and uses the null-aware overload below.
		this.addElement(tagName, new Double(value));
	}

	private void addElement(String tagName, Double value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null)
				this.xml.append(value.toString());
		this.xml.append("</" + tagName + ">");
	}

	private void addElement(String tagName, int value) {
		this.addElement(tagName, new Integer(value));
	}

	private void addElement(String tagName, Integer value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null)
				this.xml.append(value.toString());
		this.xml.append("</" + tagName + ">");
	}

	private void addElement(String tagName, long value) {
		this.addElement(tagName, new Long(value));
	}

	private void addElement(String tagName, Long value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null)
				this.xml.append(value.toString());
		this.xml.append("</" + tagName + ">");
	}

	/**
	 * Dates use the same ISO form as the property values.
	 */
	private void addElement(String tagName, java.util.Date value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null)
                    this.xml.append(BdUtil.getISODate(value));
		this.xml.append("</" + tagName + ">");
	}

	private void addElement(String tagName, com.fentanix.api.util.Id value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null)
				this.xml.append(value.toString());
		this.xml.append("</" + tagName + ">");
	}

	/**
	 * Writes one text element. '&', '<' and '>' are escaped. Quotes are left as they are, which is
	 * allowed in element content. Example: "a<b&c" becomes "<tag>a&lt;b&amp;c</tag>". A null value
	 * gives an empty element, not a missing one.
	 */
	private void addElement(String tagName, String value) {
		this.xml.append("\n\t<" + tagName + ">");
		if (value != null) {
			int len = value.length();
			for (int i=0; i<len; i++) {
				char c = value.charAt(i);
				// Characters outside the XML range are replaced by the configured text, dropped
				// when that text is null or empty, or copied unchanged when substitution is off.
				// With the text ? configured, a, U+0001, b becomes a?b.
				if (this.isValidChar(c)) {
				    switch(c) {
				        case 38:
					        this.xml.append("&amp;");
					        break;
				        case 60:
					        this.xml.append("&lt;");
					        break;
				        case 62:
					        this.xml.append("&gt;");
					        break;
				        default:			
					       this.xml.append(value.charAt(i));
				           break;
				    }
				}
				else if(this.subUnicodeXML) {
					if (this.strUnicodeXML!= null && this.strUnicodeXML.length()>0)
						this.xml.append(this.strUnicodeXML);
				}
				else {
					this.xml.append(value.charAt(i));
				}
			}
		}
		this.xml.append("</" + tagName + ">");
	}
	
    private boolean isValidChar(char c)
    {
        // Checks each UTF-16 unit on its own against the XML character ranges. Surrogate units
        // D800 to DFFF fall outside them, so a character above FFFF is handled as two invalid
        // units and, when substitution is on, gets two replacements.
        return (c == 0x9 || 
                c == 0xA || 
                c == 0xD || 
                (c >= 0x20 && c <= 0xD7FF) || 
                (c >= 0xE000 && c <= 0xFFFD) );
    } 
    
    /* Method returns the number of rows added.  The requestedProps contains
	 * property names or QueryParser.SelectItem entries; allprops is true when
	 * all properties are to be returned.  The object stores are used to
	 * write the object store of each row.
	 */
    public int addSearchRows(	Domain dom, Collection srchresults, int iObjType, 
    							Object[] requestedProps, boolean allprops,
    							ObjectStore[] objstores)
    {
        // Writes one element per search row and returns the number of rows written. Exception rows
        // are written as exception elements and are not counted.
        int iCount = 0;
        // A fresh cache for each call, so choice lists are reused across the rows of one result
        // but not between calls.
        this.choiceListCache = new HashMap();    // cache of CVL used during search result generation.
        Iterator it = srchresults.iterator();
        while (it.hasNext())
        {            
            Object row = it.next();
            Properties props = null;
            if (row instanceof EngineRuntimeException)
            {
                EngineRuntimeException ex = (EngineRuntimeException)row;
                this.startCollection(EXCEPTION);
                this.addElement(CODE, ex.getExceptionCode().getKey());
				this.addElement(TEXT, ex.getLocalizedMessage());
				this.endCollection(EXCEPTION);
                continue;
            }
            // Rows are either repository rows or independent objects, and both are read only
            // through their property collections.
            if (row instanceof RepositoryRow)
            {
                RepositoryRow rr = (RepositoryRow)row;
                props = rr.getProperties();
            }
            else
            {
                IndependentObject io = (IndependentObject) row;
                props = io.getProperties();
            }
            // Every row must carry ClassDescription. Its cached copy drives the tag choice, the
            // display names and the choice lookups.
            ClassDescription cd = (ClassDescription)props.getObjectValue("ClassDescription");
            cd = MC.getCachedCD(cd);
            String objectType = this.getSearchRowObjectType(iObjType, cd);
            this.startCollection(objectType);
            Id objId = props.getIdValue("Id");
            this.addElement(ID, objId);
            
	        // The store is matched through the store identity of the class description's
	        // reference. When none matches, no objectstore element is written and addProperty gets
	        // a null store.
	        String objstoreid = cd.getObjectReference().getObjectStoreIdentity();
	        ObjectStore objstore = this.getSearchObjectStore(objstores,objstoreid);
	        if (objstore!=null)
	            this.addObjectStore(objstore, null, null);
            this.addClassDescription(cd, null);


            // Document rows get the same versioning fields as addDocumentMetaProps, read straight
            // from the row. Publication is 1 when publicationinfo is loaded and non-null.
            if (iObjType == BaseObject.TYPE_DOCUMENT)
            {
            	Boolean bCurVer = props.getBooleanValue("IsCurrentVersion");
            	this.addElement(ISCURVER, bCurVer);
	
            	Boolean bIsPub = Boolean.FALSE;
            	if (props.isPropertyPresent(XmlHelper.PUBLICATIONINFO)) {
					Object pubInfo = props.getObjectValue(XmlHelper.PUBLICATIONINFO);
					if( pubInfo != null ) {
						bIsPub = Boolean.TRUE;
					}
            	}

            	this.addElement(ISPUBLICATION, bIsPub);
            	
            	Boolean bIsResv = props.getBooleanValue("IsReserved");
            	this.addElement(ISRESERVED, bIsResv);
            	
            	String mimeType = props.getStringValue("MimeType");
            	this.addElement(MIMETYPE, mimeType);
            	
            	Integer versionStatus = props.getInteger32Value("VersionStatus");
            	this.addElement(VERSIONSTATUS, versionStatus);
                Integer iMajVer = props.getInteger32Value("MajorVersionNumber");
                this.addElement(MAJORVERNUM, iMajVer);
                Integer iMinorVer = props.getInteger32Value("MinorVersionNumber");
                this.addElement(MINORVERNUM, iMinorVer);

                // The version series id comes from the reference, so the series is not fetched.
                PropertyEngineObject peo = (PropertyEngineObject)props.get("VersionSeries"); 
                if (peo!=null)
                {
                	String verSerId = peo.getObjectReference().getObjectIdentity();
					if(verSerId != null && verSerId.length() > 0)
						this.addElement(VERSERID, verSerId);
                }
                
                if (props.isPropertyPresent(XmlHelper.CONTENT_RANK_ALIAS))
                {
                	Double dConRank = props.getFloat64Value(XmlHelper.CONTENT_RANK_ALIAS);
                	this.addElement(XmlHelper.CONTENT_RANK_TAG, dConRank);
                }
                if (props.isPropertyPresent(XmlHelper.CONTENT_SUMMARY_ALIAS))
                {
                	String sConSumm = props.getStringValue(XmlHelper.CONTENT_SUMMARY_ALIAS);
                	this.addElement(XmlHelper.CONTENT_SUMMARY_TAG, sConSumm);
                }
           }
            // With allprops, every non-binary property is written. Otherwise each request is
            // looked up by its alias when it has one, and by its name if not. Requests that are
            // not loaded are skipped.
            if (requestedProps != null || allprops)
            {
                this.startCollection(XmlHelper.PROPERTIES);
                if (allprops) 
                {
                	Iterator iprop = props.iterator();
                	while (iprop.hasNext())
                	{
                		Property prop = (Property) iprop.next();
                		if (!(prop instanceof PropertyBinary))
						{
                				this.addProperty(objstore, prop, cd, Boolean.TRUE, null, null);
						}
                	}
                }
                else
                {
                    for (int iIndex=0; iIndex<requestedProps.length; iIndex++)
                    {
                    	Property prop = null;
                    	String aliasname = null;
                    	String propname = null;
                    	if (requestedProps[iIndex] instanceof  QueryParser.SelectItem) 
                    	{
                           propname = ((QueryParser.SelectItem)requestedProps[iIndex]).propName;
                           aliasname = ((QueryParser.SelectItem)requestedProps[iIndex]).alias;
                    	}
                    	else
                    	{
                    		propname = (String)requestedProps[iIndex];
                    	}
						if (aliasname != null) {
							if (props.isPropertyPresent(aliasname)) {
								prop = props.get(aliasname);
							}
                    	}
						else {
							if (props.isPropertyPresent(propname))
							{
								prop = props.get(propname);
							}
						}
						if (prop != null) 
						{
							String oiidval = null;
							// OIID is computed by SearchUtils rather than read. Select-item
							// requests pass the whole request list so it can use their aliases.
							if (propname.equalsIgnoreCase("OIID"))
							{
								if (requestedProps[iIndex] instanceof  QueryParser.SelectItem )
								{
									oiidval = SearchUtils.makeOIID(dom, props, requestedProps);
								}
								else
								{
									oiidval = SearchUtils.makeOIID(dom, props, null);
								}
								addOIIDProperty(prop, oiidval, aliasname);
							} 
							else 
							{
								if (!(prop instanceof PropertyBinary)) 
								{
									// The alias serves as both name and symbolic name; with no
									// alias the usual display-name lookup applies. getCL is true,
									// so choice display names are added.
									this.addProperty(objstore, prop, cd, Boolean.TRUE, aliasname, aliasname);
								}
							}
						}

                    }
                }
                this.endCollection(PROPERTIES);
            }
            this.endCollection(objectType);
            iCount++;
        }
        return iCount;
    }

    private String getSearchRowObjectType(int iObjType, ClassDescription cd) {

		// Folder and custom object rows get fixed tags. Document rows are matched by class name
		// and then by superclass, as in addDocument. Any other type code returns null.
		String sObjectType = null;
		switch(iObjType) {
			case BaseObject.TYPE_DOCUMENT:
				String sClassName = cd.get_SymbolicName();
				if (sClassName.compareToIgnoreCase(DOCUMENT)==0)
		        	sObjectType = DOCUMENT; 
				else if (sClassName.compareToIgnoreCase(STOREDSEARCH)==0)
		            sObjectType = STOREDSEARCH; 
				else if (sClassName.compareToIgnoreCase(PUBLISHTEMPLATE)==0)
		            sObjectType = PUBLISHTEMPLATE; 
				else
				{
					sObjectType = DOCUMENT; 
					// The chain is followed only while SuperclassDescription is loaded, and the
					// first document, storedsearch or publishtemplate name found wins. A subclass
					// of StoredSearch gives storedsearch, and no match leaves document.
					ClassDescription thecd = cd;
					// find the superclass (e.g. StoredSearch) 
					while (thecd != null && thecd.getProperties().isPropertyPresent("SuperclassDescription"))
					{
						ClassDescription sCd = thecd.get_SuperclassDescription();
						thecd = sCd;
						if (thecd != null)
						{
							String superclass = thecd.get_SymbolicName();
							if (superclass.compareToIgnoreCase(DOCUMENT)==0)
					    	{
								sObjectType = DOCUMENT; 
					        	break;
					    	}
							else if (superclass.compareToIgnoreCase(STOREDSEARCH)==0)
							{
								sObjectType = STOREDSEARCH; 
					        	break;
					    	}
							else if (superclass.compareToIgnoreCase(PUBLISHTEMPLATE)==0)
							{
								sObjectType = PUBLISHTEMPLATE; 
					        	break;
					    	}
						}
					}						
				}
				break;
			case BaseObject.TYPE_FOLDER:
				sObjectType = FOLDER;
				break;
			case BaseObject.TYPE_CUSTOMOBJECT:
				sObjectType = CUSTOMOBJECT;
		    	break;
	    }
		return sObjectType;
	}    
	
	private ChoiceList getChoiceList(ObjectStore objectStore, ClassDescription cd, String propName) {
	    ChoiceList cl = null;
	    boolean bfound = false;
	    // The key joins store id, class symbolic name and property name with no separator. A
	    // failed lookup is stored as null, so it is not retried within the same search.
	    String clid = objectStore.get_Id().toString()+cd.get_SymbolicName()+propName;
        if (choiceListCache!=null && choiceListCache.containsKey(clid))
        {
        	bfound = true;
        	cl = (ChoiceList)choiceListCache.get(clid);
        }
        if (!bfound)
        {
           try {
           	    cl = MC.getPropertyChoiceList(objectStore, cd.get_SymbolicName(), propName, false);
    		} catch(Exception e) {
             // don't bother writing out choice list name
            }
            if (choiceListCache!=null)
                choiceListCache.put(clid, cl);
        }
        return cl;
	}
	
	private String lookupChoiceList(EngineObject cl, Object objVal, boolean bCheckCase) {
		String choiceDispName = null;
		// Returns the display name of the first leaf whose value matches. Choices of type 2 or 3
		// are searched recursively through their own ChoiceValues. String values are compared with
		// ChoiceStringValue and Integers with ChoiceIntegerValue; other value types never match,
		// and null is returned.
		com.fentanix.api.collection.ChoiceList vals = (com.fentanix.api.collection.ChoiceList) cl.getProperties().getObjectValue("ChoiceValues");
		Iterator it = vals.iterator();
        while (it.hasNext()) {
            Choice ch = (Choice)it.next();
            ChoiceType chtype = ch.get_ChoiceType();
            if (chtype.getValue()!=2 && chtype.getValue()!=3) {
            	if (objVal instanceof String) {
            		String strval = (String) objVal;
            		boolean found = false;
            		if (bCheckCase)
            			found = (strval.compareTo(ch.get_ChoiceStringValue())==0);
            		else
            			found = (strval.compareToIgnoreCase(ch.get_ChoiceStringValue())==0);
            		if (found)
            		{
                		choiceDispName = ch.get_DisplayName();
                		break;
            		}
            	}
            	else if (objVal instanceof Integer) {
            		int intval = ((Integer) objVal).intValue();
            		if (intval==ch.get_ChoiceIntegerValue().intValue())
            		{
						choiceDispName = ch.get_DisplayName();
						break;
            		}
            	}
            }
            else {
                String dispname = this.lookupChoiceList(ch, objVal, bCheckCase);
                if (dispname != null)
                {
                	choiceDispName = dispname;
                	break;
                }
            }
        }			
	    	
		return choiceDispName;
	}
	
	/* Identifies the object type for engine objects that do not have an
	 * ObjectType property
	 */
	private int getObjectType(EngineObject eo) {
	    
		// Looks up the class name in the internal class map, then each superclass in array order,
		// returning the first hit. It returns -1 when nothing matches.
		int objectType = -1;
		String classname = eo.getClassName();
		objectType = InternalClassMap.getObjectTypeForClassname(classname);
		if (objectType == -1) // not found, go up the class hierarchy to look for a match
		{
			String[] sSuperClasses = eo.getSuperClasses();
			if (sSuperClasses != null)
			{
				for (int i=0; i<sSuperClasses.length; i++)
				{
					objectType = InternalClassMap.getObjectTypeForClassname(sSuperClasses[i]);
					if (objectType != -1)
						break;
				}
			}
		}
		return objectType;
	}
	
	public void addStoredSearchChoiceList(ChoiceList cl, String symname) {
		// Writes a flat choice list for stored searches. ishierarchical is fixed at 0, and the
		// symbolic name falls back to the list's Name when none is given.
		this.startCollection(PROPDESC);
		this.addElement(ISHIERARCHICAL,Boolean.FALSE);
		if ((symname == null || symname.length()==0) && cl.getProperties().isPropertyPresent("Name"))
			symname = cl.get_Name();
		this.addElement(SYMNAME, symname);
		if (cl.getProperties().isPropertyPresent("DataType"))
			this.addElement(DATATYPE, cl.get_DataType().getValue());
        this.startCollection(CHOICES);
		Iterator it = cl.get_ChoiceValues().iterator();
		while (it.hasNext()) {
			Choice choice = (Choice)it.next();
			this.addStoredSearchChoice(choice);
		}
        this.endCollection(CHOICES);
		this.endCollection(PROPDESC);
	}
	
	private void addStoredSearchChoice(Choice choice) {
		// Type 0 writes an integer choice and type 1 a string choice, each only when its value is
		// loaded. Types 2 and 3 are not written themselves; their children are written at the same
		// level, which flattens the tree.
		if (choice.getProperties().isPropertyPresent("ChoiceType"))
		{
			ChoiceType type = choice.get_ChoiceType();
			if (type.getValue()==0)
			{
				if(choice.getProperties().isPropertyPresent("ChoiceIntegerValue"))
				{
					this.startCollection(CHOICE);
					this.addElement(CHOICETYPE, type.getValue());
					this.addElement(VALUE, choice.get_ChoiceIntegerValue());
					this.endCollection(CHOICE);
				}
			}
			else if (type.getValue()==1)
			{
				if(choice.getProperties().isPropertyPresent("ChoiceStringValue"))
				{
					this.startCollection(CHOICE);
					this.addElement(CHOICETYPE, type.getValue());
					this.addElement(VALUE, choice.get_ChoiceStringValue());
					this.endCollection(CHOICE);
				}
			}
			else if (type.getValue()==2 || type.getValue()==3)
			{
				if (choice.getProperties().isPropertyPresent("ChoiceValues")) 
				{
				    com.fentanix.api.collection.ChoiceList subValues = choice.get_ChoiceValues();
				    Iterator it = subValues.iterator();
				    while (it.hasNext())
				    {
	                    Choice subchoice  = (Choice)it.next();
						this.addStoredSearchChoice(subchoice);
				    }
				}
			}
		}		
	}
	
	private ObjectStore getSearchObjectStore(ObjectStore[] objstores, String objstoreid) {
        ObjectStore os = null;
        // Every store checked is refreshed first if Id, DisplayName or Name is missing. An
        // id-formatted identity is compared as an Id and any other is compared with the store
        // name, ignoring case. The result is null when nothing matches.
        for (int i=0; i<objstores.length; i++) {
        	ObjectStore objstore = objstores[i];
			// refresh when a needed property is missing
			if (    !objstore.getProperties().isPropertyPresent("Id")
				 || !objstore.getProperties().isPropertyPresent("DisplayName")
				 || !objstore.getProperties().isPropertyPresent("Name") )
			{
            	objstore.refresh(new String[] { "Id", "DisplayName", "Name" });
			}
			if (com.fentanix.api.util.Id.isId(objstoreid)) {
				com.fentanix.api.util.Id osid = new com.fentanix.api.util.Id(objstoreid);
				if (osid.compareTo(objstore.get_Id())==0) {
					os = objstore;
					break;
				}
			} 
			else if (objstoreid.compareToIgnoreCase(objstore.get_Name()) == 0)
			{
				os = objstore;
				break;
			}
		}
        return os;
    }    
    
	private void addOIIDProperty(Property prop, String OIIDVal,String propAlias)
	{
		// Same element layout as addProperty's scalar branch, but the value is the OIID computed
		// by the caller, and a non-empty alias replaces both names.
		int accessRight = 0;
		if(prop.isSettable())
			accessRight = 3;
		else
			accessRight = 1;
		String sAccess = "0x" + Integer.toHexString(accessRight);
		String propName;
		String symName;
		if (propAlias != null && propAlias.length() > 0) {
			propName = propAlias;
			symName = propAlias;
		} else {
			symName = 	prop.getPropertyName();
			propName = prop.getPropertyName();
		}
		this.startCollection(PROPERTY);
		this.addElement(NAME, propName);
		this.addElement(ACCESSMASK, sAccess);
		this.addElement(VALUE,OIIDVal);
		this.addElement(SYMNAME, symName);
		//must be String
		this.addElement(DATATYPE, 8);
		this.endCollection(PROPERTY);
	}
	
}
