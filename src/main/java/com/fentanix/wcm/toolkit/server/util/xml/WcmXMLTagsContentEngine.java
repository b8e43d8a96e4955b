/*
 * Holds the string constants used to write and read Content Engine XML responses: a namespace
 * declaration name, URI and two prefix forms, element names, one text value, an XML declaration
 * and a ready-made empty response. The class has only public static final fields and no methods,
 * so there is no call order to follow and no mutable state. EMPTY_RESPONSE is built from
 * XML_HEADER and NAMESPACE_URI, so editing either one also changes the empty response. Element
 * names are bare lowercase strings without a prefix.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

/*
 * Defines the XML element names used in Content Engine responses.
 */
public class WcmXMLTagsContentEngine
{

	/**
	 * Namespace constants.
	 */
	public static final String NAMESPACE_NAME = "xmlns:wcm";
	/**
	 * EMPTY_RESPONSE uses this URI as a default xmlns on its root rather than binding it to the
	 * wcm prefix, so elements in that response are in the namespace without being prefixed.
	 */
	public static final String NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/1.0";
	/**
	 * NAMESPACE keeps the trailing colon so it can be put straight in front of an element name,
	 * e.g. NAMESPACE + ELEM_RESPONSE gives wcm:response; NAMESPACE_PREFIX is the same prefix
	 * without the colon.
	 */
	public static final String NAMESPACE = "wcm:";
	public static final String NAMESPACE_PREFIX = "wcm";

	/**
	 * The response element is the root and objectset sits directly under it, the nesting shown in
	 * EMPTY_RESPONSE.
	 */
	public static final String ELEM_RESPONSE = "response";
	public static final String ELEM_OBJECTSET = "objectset";
	public static final String ELEM_COMPONENT_RELATIONSHIP = "componentrelationship";
	
	/**
	 * EMPTY_RESPONSE puts a count of 0 inside objectset, so the number of objects in a set is
	 * reported through this element.
	 */
	public static final String ELEM_COUNT = "count";
	public static final String ELEM_DOCUMENT = "document";
	public static final String ELEM_CUSTOMOBJECT = "customobject";
	public static final String ELEM_FOLDER = "folder";
	public static final String ELEM_FOLDERS = "folders";
	public static final String ELEM_OBJECTSTORE = "objectstore";
	public static final String ELEM_RM_OBJECTSTORE = "rmobjectstore";
	public static final String ELEM_STOREDSEARCH = "storedsearch";
	public static final String ELEM_VERSIONSERIES = "versionseries";
	public static final String ELEM_PUBLISHTEMP = "publishtemplate";
	public static final String ELEM_LINK = "link";
	public static final String ELEM_WORKSUB = "workflowsubscription";
	public static final String ELEM_SECPOLICY = "securitypolicy";
	public static final String ELEM_SECTEMPLATES = "securitytemplates";
	public static final String ELEM_SECTEMPLATE = "securitytemplate";
	public static final String ELEM_APPLYSTATEID = "applystateid";
	public static final String ELEM_ISENABLED = "isenabled";
	public static final String ELEM_SELECT = "select";

	/**
	 * Constant names and their strings differ in places, e.g. ELEM_MAJORVERSION is majorvernum and
	 * ELEM_PUBNAME is publicationname, so when matching parsed XML go by the string value, not the
	 * constant name.
	 */
	public static final String ELEM_LABEL = "label";
	public static final String ELEM_ID = "id";
	public static final String ELEM_VERSERID = "verserid";
	public static final String ELEM_VERNUM = "vernum";
	public static final String ELEM_EXPRESSION = "expression";
	public static final String ELEM_FILTEREXPRESSION = "filterexpression";
	public static final String ELEM_ISHIERARCHICAL = "ishierarchical";
	public static final String ELEM_ISHIDDEN = "ishidden";
	public static final String ELEM_ISREADONLY = "isreadonly";
	public static final String ELEM_ISRESERVED = "isreserved";
	public static final String ELEM_ISRESERVATION = "isreservation";
	public static final String ELEM_ISVALREQ = "isvalreq";
	public static final String ELEM_ISPUBLICATION = "ispublication";
	public static final String ELEM_ISSYSGEN = "issysgen";
	public static final String ELEM_ISSYSOWNED = "issysowned";
	public static final String ELEM_ISSEARCHABLE = "issearchable";
	public static final String ELEM_ISSELECTABLE = "isselectable";
	public static final String ELEM_MAJORVERSION = "majorvernum";
	public static final String ELEM_MAXLEN = "maxlen";
	public static final String ELEM_MINORVERSION = "minorvernum";
	public static final String ELEM_MIMETYPE = "mimetype";
	public static final String ELEM_REQUNIELEM = "requnielem";
	public static final String ELEM_SETABILITY = "setability";
	public static final String ELEM_VWVERSION = "vwversion";
	public static final String ELEM_SOURCE = "source";
	public static final String ELEM_TARGET = "target";
	public static final String ELEM_EVENTACTION = "eventaction";
	public static final String ELEM_DESCTEXT = "desctext";
	public static final String ELEM_ISOREGION = "isoregion";
	public static final String ELEM_ISMANLAUNCH = "ismanlaunch";
	public static final String ELEM_CLASSDESCS = "classdescs";
	public static final String ELEM_CLASSDESC = "classdesc";
	public static final String ELEM_ALLOWINST = "allowinst";
	public static final String ELEM_SELECTABLE = "selectable";
	public static final String ELEM_PROPDESCS = "propdescs";
	public static final String ELEM_PROPDESC = "propdesc";
	public static final String ELEM_DESCRIPTION = "description";
	public static final String ELEM_PROPERTIES = "properties";
	public static final String ELEM_PROPERTY = "property";
	public static final String ELEM_NAME = "name";
	public static final String ELEM_CARDINALITY = "cardinality";
	public static final String ELEM_SYMNAME = "symname";
	public static final String ELEM_VALUES = "values";
	public static final String ELEM_VALUE = "value";
	public static final String ELEM_DATATYPE = "datatype";
	public static final String ELEM_PROPDEF = "propdef";
	public static final String ELEM_DISPNAME = "dispname";
	public static final String ELEM_NAMEVALUE = "namevalue";
	public static final String ELEM_REQCLASS = "reqclass";
	public static final String ELEM_OBJECTTYPE = "objecttype";
	public static final String ELEM_SUBJECT = "subject";
	public static final String ELEM_CHOICES = "choices";
	public static final String ELEM_CHOICE = "choice";
	public static final String ELEM_CHOICETYPE = "choicetype";
	public static final String ELEM_MARKINGS = "markings";
	public static final String ELEM_MARKING = "marking";
	public static final String ELEM_PERMISSIONS = "permissions";
	public static final String ELEM_PERMISSION = "permission";
	public static final String ELEM_ACCESSMASK = "accessmask";
	public static final String ELEM_ACCESSTYPE = "accesstype";
	public static final String ELEM_GRANTEENAME = "granteename";
	public static final String ELEM_GRANTEETYPE = "granteetype";
	public static final String ELEM_GRANTEEID = "granteeid";
	public static final String ELEM_PERMISSIONSRC = "permissionsource";
	public static final String ELEM_INHERITDEPTH = "inheritdepth";
	public static final String ELEM_STATE = "state";
	public static final String ELEM_GROUPS = "groups";
	public static final String ELEM_GROUP = "group";
	public static final String ELEM_USERS = "users";
	public static final String ELEM_USER = "user";
	public static final String ELEM_SHORTNAME = "shortname";
	public static final String ELEM_REALM = "realm";
	public static final String ELEM_REALMS = "realms";
	public static final String ELEM_DEFAULT = "default";
	public static final String ELEM_PREDIRECTPERMS = "predirectperms";
	public static final String ELEM_PUBLISHOPTS = "publishoptions";
	public static final String ELEM_PUBNAME = "publicationname";
	public static final String ELEM_VERSTATUS = "verstatus";
	/**
	 * This is a text value, not an element name: the string 1. Comparisons with it are string
	 * comparisons, so a value written as true would not match it.
	 */
	public static final String ELEM_TRUE = "1";
	
	/**
	 * The declaration names UTF-8, so any text that begins with this header has to be encoded as
	 * UTF-8 when it is written out as bytes.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * It has a single objectset with a count of 0 and no object elements, and it declares the
	 * namespace with a plain xmlns attribute on the root instead of NAMESPACE_NAME.
	 */
	public static final String EMPTY_RESPONSE = XML_HEADER + "<response xmlns=\"" + NAMESPACE_URI + "\"><objectset><count>0</count></objectset></response>";

}
