/*
 * Answers an HTTP request for the permissions of an annotation, of a document whose security
 * serves as the annotation default, or of the annotation class default, and writes them back as an
 * XML fragment. doGet and doPost fetch the server credentials and pass control to getSecurity.
 * getSecurity uses the request parameters to pick one of three permission sources and may reshape
 * that list for the requesting user. createResponseXML turns each uninherited permission into a
 * permission element whose owner_ctrl, mod_content and view_content values come from bit tests on
 * its access mask, and PermissionXML then folds each deny entry into a matching non-deny entry.
 * getSecurity then adds access-level and class-name tags around the XML and sends it as UTF-8
 * bytes.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * SecurityServlet takes an object store name and document or annotation IDs,
 * and returns the XML data that describes the object's security for the
 * Security Permissions Property Sheet.
 * 
 * The response has the form
 * <permissions>
 *     <permission>
 *         <name/> <inherited/> <display_name/> <type/> <accesstype/>
 *         <owner_ctrl/> <mod_content/> <view_content/>
 *     </permission>
 *     ...
 * </permissions>
 */

public class SecurityServlet extends HttpServlet 
{
	// element/tag names
	private static final String NONE = "none";
	/**
	 * Text values written into owner_ctrl, mod_content and view_content: allow comes from allow(),
	 * deny from SetDeny(), and none (declared above) from deny() and AdvancedDeny().
	 * RebuildPermission compares against these same strings ignoring case, so changing one of them
	 * changes how entries are merged.
	 */
	private static final String ALLOW = "allow"; 
	private static final String DENY = "deny";
	/**
	 * Grantee name that getDisplayName returns as it is, without any grantee lookup.
	 */
	private static final String AUTHENTICATED_USERS = "#AUTHENTICATED-USERS";
	private static final String DISPLAY_NAME = "display_name";
	/**
	 * Note put in the system_notes attribute beside a none value. It is built once from a
	 * WcmString key plus default text, when the class is initialized.
	 */
	private static final String IMPLICIT_DENY = (new WcmString("toolkit.WcmSecurityAccessUtil.ImplicitDeny","Implicit Deny")).toString();
	private static final String MOD_CONTENT = "mod_content";
	private static final String NAME = "name";
	private static final String OWNER_CTRL = "owner_ctrl";
	private static final String PERMISSIONS = "permissions";
	private static final String PERMISSION = "permission";
	/**
	 * Values written for inherited allow or deny states. RebuildPermission recognises them and
	 * recreates their system_notes attribute when it rebuilds an element.
	 */
	private static final String SYSTEM_ALLOW = "system_allow";
	private static final String SYSTEM_DENY = "system_deny";
	private static final String SYSTEM_NOTES = "system_notes";
	private static final String TYPE = "type";
	private static final String VIEW_CONTENT = "view_content";
	/**
	 * Text of the inherited element. RebuildPermission pairs a deny entry with a non-deny entry
	 * only when this text is equal on both.
	 */
	private static final String INHERITED = "inherited";
	private static final String UNINHERITED = "uninherited";
	private static final String ACCESS_TYPE = "accesstype";
	   
	/**
	 * Notes set by AdvancedDeny, SystemAllow and SystemDeny. Like IMPLICIT_DENY, they are resolved
	 * once when the class is initialized.
	 */
	private static final String ADAVANCED_SYSTEM_DEFINED_SETTINGS = (new WcmString("toolkit.WcmSecurityAccessUtil.AdvancedSystemDefinedSettings","Advanced System Defined Settings")).toString();
	private static final String ALLOW_DUE_TO_INHERITED_SECURITY = (new WcmString("toolkit.WcmSecurityAccessUtil.InheritedAllow","Allow due to inherited security")).toString();
	private static final String DENY_DUE_TO_INHERITED_SECURITY = (new WcmString("toolkit.WcmSecurityAccessUtil.InheritedDeny","Deny  due to inherited security")).toString();
	
	/**
	 * Mask patterns for createResponseXML's deny branches. Some are tested with (access & X) == X,
	 * which needs every bit of X set, and others with access == X, which needs the exact value. In
	 * hex DENY_OWNER_CONTROL is 0xd0000, DENY_MODIFY_CONTENT is 0xd0102 and DENY_VIEW_CONTENT is
	 * 0xf0dd7. Each of these holds every bit of the one before it, so the order of the branches
	 * decides which one wins.
	 */
	private static int DENY_OWNER_CONTROL = 851968;
	private static int DENY_MODIFY_CONTENT = 852226;
	private static int DENY_VIEW_CONTENT = 986583;
	private static int DENY_VIEW_CONTENT_FROM_DOC = 855510;
	private static int DENY_MODIFY_CONTENT_FROM_DOC = 852036;
	private static int DENY_MODIFY_PROPERTY_FROM_DOC = 855382;
	private static int DENY_OWNER_CONTROL_FROM_ANNO_CLASS = 983427;
		private static int DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS = 131330;
		private static int DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS2 = 131459;
	private static int DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS3 = 258;
	private static int DENY_VIEW_CONTENT_FROM_ANNO_CLASS = 131201;
		
	/**
	 * Used as an all-bits test in AddedAccessMaskLevel and createResponseXML. 0x70083 is 458883,
	 * so a mask passes only if (mask & 458883) == 458883.
	 */
	private static int LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER       = 0x70083;

	/**
	 * no-arg constructor
	 */
	public SecurityServlet() 
	{
	}

	/**
	 * Required doGet override
	 * @param request the request
	 * @param response the response
	 * @throws ServletException
	 * @throws IOException common io exception
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// The data store is looked up per request from the servlet context and the request. Its
		// credentials carry the session that getSecurity needs. getSecurity writes the response
		// itself, so doGet only wires the two together.
		ServletContext application = getServletContext ();

		// get the datastore
		WcmDataStore ds = WcmDataStore.get(application, request);

		// get server credentials
		WcmServerCredentials credentials =
			ds.getServerCredentials ();

		// ----------------------------------------------
		// get the security settings in XML and PUT THEM 
		// ON THE OUTPUT STREAM
		// ----------------------------------------------
		getSecurity(credentials, request, response);
	}

	/**
	 * Required doPost override
	 * @param request the request
	 * @param response the response
	 * @throws ServletException
	 * @throws IOException common io exception
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// POST is handled exactly like GET, because every parameter is read through
		// request.getParameter.
		doGet (request, response);
	}   

	/**
	 * Returns the security settings on an annotation, defaulting to the security on the document
	 * returns all XML
	 * 
	 * @param cred The Web App current server user credentials
	 * @param request The http request containing the security id and object store name
	 * @param response The http response stream to write out to
	 */
    private void getSecurity(WcmServerCredentials cred, HttpServletRequest request, HttpServletResponse response)
    {
        // Body text to send. It stays null when there are no credentials, and in that case nothing
        // is written to the response.
        String resp;
        // User access masks on the annotation and on the document. Each is set in only one branch
        // below. A value of zero or below later means that no level tag is prefixed.
        int CurrentUserAccessMask = 0;
        int DocCurrentUserAccessMask = 0; 
        // Class name of the annotation. It is looked up only in the annotationId branch and
        // decides whether the isclassname tag is added.
        String AnnotClassName = null;
        try 
        {
            // get the session from the credentials
            if (cred != null) {
                // A missing session produces a plain text message instead of XML.
                Session session = cred.getSession(); 
                if (session != null) {              
                    // get the parameters in the request.
                    String objectStoreName = request.getParameter("objectStoreName");
                    // objectStoreId is the fallback when objectStoreName is absent.
                    // getAnnotationClassName repeats this same lookup.
                    if (objectStoreName == null) {
                        objectStoreName = request.getParameter("objectStoreId");
                    }
    
                    // These parameters choose the branch below. A non-empty annotationId wins.
                    // Otherwise a non-empty vsId, with the site preference on, selects document
                    // security, and id picks the version. Otherwise the annotation class defaults
                    // are used.
                    String annotId = request.getParameter("annotationId");      
                    String vsId = request.getParameter("vsId");
                    String id = request.getParameter("id");
    
                    // Exactly one of the three branches below sets this before createResponseXML
                    // reads it.
                    Permissions perms = null; 
    
                    // An empty or missing store name skips all lookups and sends a plain text
                    // message instead of XML.
                    if (objectStoreName != null && objectStoreName.length() != 0) 
                    {                      
                        // The store name arrives encoded and is decoded before ObjectFactory
                        // resolves it for this session.
                        objectStoreName = WcmEncodingUtil.decodeLabel(objectStoreName);
                        ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, session);
                        
                        WcmDataStore ds = WcmDataStore.get(getServletContext(), request);
                        // The configuration is taken from the data store under a fixed key and
                        // cast. Its site preference only gates the vsId branch.
                        WcmWorkplaceConfig config = (WcmWorkplaceConfig) ds.getValue("global.WcmController.baseConfiguration");
                        boolean useDocumentSecurity = config.getSitePrefs().getAnnotUseSecurity();

                        // get default annotation security
                        if (annotId != null && annotId.length() > 0) {                                              
                            // Annotation branch: the annotation's own Permissions property is
                            // rendered, the user's access mask feeds the accesslevel prefix, and
                            // the class id is resolved to a class name.
                            Annotation myAnnot = (Annotation)os.getObject(BaseObject.TYPE_ANNOTATION, annotId);
                            perms = myAnnot.getPermissions("Permissions");                              
                            
                            CurrentUserAccessMask = myAnnot.getAccessMask();
                            
                			String Id = myAnnot.getClassId();
                            // The class id is resolved through a separate store lookup in
                            // getAnnotationClassName. A failure there aborts the whole request
                            // through the catch below.
                            AnnotClassName = getAnnotationClassName(cred,request, Id, os);                            
                        }
                        else if (vsId!=null && vsId.length()>0 && useDocumentSecurity ) { // only if doc security is on, else annotation security is default
                            // An id of current or release, compared ignoring case, picks that
                            // version of the series. Any other non-empty id is read as a document
                            // id. With no id, the current version is used.
                            Document myDoc;
                            if (id!=null && id.length()>0) {
                                if (WcmString.compareIgnoreCase(id, "current")==0){                                     
                                    VersionSeries vs = (VersionSeries)os.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);  
                                    myDoc = vs.getCurrentVersion();                                     
                                }
                                else if (WcmString.compareIgnoreCase(id, "release")==0){
                                    VersionSeries vs = (VersionSeries)os.getObject(BaseObject.TYPE_VERSIONSERIES, vsId); 
                                    myDoc = vs.getReleasedVersion();
                                    if (myDoc==null) 
                                    {                                        
                                        // A missing released version aborts with this exception,
                                        // and the catch below turns its message into the response
                                        // body.
                                        throw new WcmException("server.WcmCEAnnotServlet.noReleaseVersion","This document has no released version.");                                        
                                    }
                                    
                                }
                                else {                                      
                                    myDoc = (Document)os.getObject(BaseObject.TYPE_DOCUMENT, id);     
                                }
                            }
                            else {
                                VersionSeries vs = (VersionSeries)os.getObject(BaseObject.TYPE_VERSIONSERIES, vsId);    
                                myDoc = vs.getCurrentVersion();
                                
                                // access mask of the current user on the document
                                DocCurrentUserAccessMask =     myDoc.getAccessMask();                                   
                                
                            }
    
                            String user = cred.getUser();                          
                            // The document's permissions are reshaped so that the requesting
                            // user's explicit entries become one full-control annotation entry.
                            perms = getDefaultAnnotationPermissions(user, myDoc);
    
                        }
                        // default class level annotation security                      
                        else
                        {
                            // Fallback branch: the default permissions of the class description
                            // named annotation, with creator-owner entries rewritten for the
                            // requesting user.
                            ClassDescription des = (ClassDescription)os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, "annotation");
                            perms = des.getDefaultPermissions();
    
                            String user = cred.getUser();                          
                            // Grantee name that getDefaultAnnotationClassPermissions matches
                            // ignoring case.
                            String creatorOwner = "#CREATOR-OWNER";
                            perms = getDefaultAnnotationClassPermissions(user, creatorOwner, perms);
                        }
    
                        // The XML is built first, then docaccesslevel and accesslevel are each
                        // prepended, and isclassname is appended last. The two masks are set in
                        // different branches, so at most one of the two prefixes appears.
                        resp = createResponseXML(perms,session)  ;   
                        
                        if (DocCurrentUserAccessMask > 0){                        
                        	resp = AddedDocAccessMaskLevel(DocCurrentUserAccessMask, resp);                          
                        }
                        
                        if (CurrentUserAccessMask > 0){
                        	resp = AddedAccessMaskLevel(CurrentUserAccessMask, resp);                          
                        }
                        
                        // Only the class name ISAnnotation, compared ignoring case, adds the
                        // trailing tag.
                        if (AnnotClassName != null && AnnotClassName.equalsIgnoreCase("ISAnnotation")){
                        	resp = AddISCalssName(AnnotClassName, resp);
                        }
                    }                        
                    else 
                    {
                        resp = "Missing object store name";
                    }
                } else {
                    resp = "No session available";
                }
            } else {
                resp = null;
            }
        } 
        catch (Exception e) 
        {
            // Any failure in the lookups or in building the XML replaces the body with the
            // exception's message. A null message leaves resp null, so nothing is written.
            resp = e.getMessage();
        }
        try 
        {
            if(resp != null) {
                // The body is sent as raw UTF-8 bytes with an explicit length, whether it holds
                // XML or an error text.
                byte[] bytes = resp.getBytes("UTF-8");
                response.setContentType("application/octet-stream");
                response.setContentLength(bytes.length);
                OutputStream out = response.getOutputStream();
                out.write(bytes);
                out.flush();
                // The stream is flushed and closed here, so nothing more is added to the response
                // after this point.
                out.close();
            }
        } 
        catch (Exception e) 
        {
            try 
            { 
                // If writing fails, the error text is tried as a response header and through the
                // writer. Failures at this stage are only printed.
                response.setHeader("SecurityServlet-Error", e.getLocalizedMessage());			
                PrintWriter out = response.getWriter(); {
                    out.println(e.getLocalizedMessage());
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
    }

/**
 * Maps the annotation access mask to one accesslevel tag that is prepended to xml. Each test needs
 * every bit of its pattern set; for example, 0xf0183 is 983427. The tests run from the widest
 * pattern down, and the first match wins. Example: mask 131459 (0x20183) fails the first two tests
 * and passes canModifyContent, which gives view. A mask that passes nothing gives none.
 */
private static String AddedAccessMaskLevel(int mask, String xml)
{
	// Logic for determining access levels
    boolean canDelete           = ((mask & 0xf0183) == 983427);      //983427
    boolean canEdit             = ((mask & 0x205d3) == 132563);        //132563
    boolean canModifyContent    = ((mask & 0x20183) == 131459);	//131459
    boolean canView             = ((mask & 0x20081) == 131201);			//131201
    boolean canCFSDelete        = ((mask & LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER) == LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER);	//0x70083
	
    String AccessLevel = null;
    
    if (canDelete){
    	AccessLevel = "<accesslevel>edit</accesslevel>";
    }
    else if (canEdit || canModifyContent){
    	AccessLevel = "<accesslevel>view</accesslevel>";
    }
    else if (canView) {
    	AccessLevel = "<accesslevel>none</accesslevel>";
    }
    else {
    	AccessLevel = "<accesslevel>none</accesslevel>";
    }
   
    xml = AccessLevel + xml;
    return xml;
}

/**
 * Same scheme for the document mask, using the docaccesslevel tag with the levels full, edit, view
 * or none. Example: mask 132499 (0x20593) fails 0xf0183 and 0x205d3 but passes 0x20593, so it
 * yields edit. Mask 131201 (0x20081) alone yields view.
 */
private static String AddedDocAccessMaskLevel(int mask, String xml)
{
	// Logic for determining access levels
    boolean canDelete                     = ((mask & 0xf0183) == 983427);     //983427
    boolean canEdit                       = ((mask & 0x205d3) == 132563);       //132563
    boolean canModifyProperties = 		((mask & 0x20593) == 132499);		//132499
    boolean canView                       = ((mask & 0x20081) == 131201);        //131201

    String AccessLevel = null;
    
    if (canDelete){
    	AccessLevel = "<docaccesslevel>full</docaccesslevel>";
    }
    else if (canEdit)    {
    	AccessLevel = "<docaccesslevel>edit</docaccesslevel>";
    }
    else if (canModifyProperties){
    	AccessLevel = "<docaccesslevel>edit</docaccesslevel>";
    }
    else if (canView) {
    	AccessLevel = "<docaccesslevel>view</docaccesslevel>";        
    }
    else {
    	AccessLevel = "<docaccesslevel>none</docaccesslevel>";
    }
    
    xml = AccessLevel + xml;
    return xml;
}

/**
 * Appends a fixed isclassname tag after the XML. The tag text is always ISAnnotation, which is the
 * only name getSecurity passes in.
 */
private static String AddISCalssName(String className, String xml)
{
	
    xml = xml + "<isclassname>ISAnnotation</isclassname>";
    return xml;
}



/** 
 * Constructs a permissions set from the document security. Replaces any explicit permissions 
 * of the user with a full control permission for the user.
 * 
 * @param user	The user whose explicit permissions are replaced
 * @param doc The document whose document security we are getting.
 * @return A filtered Permissions object with security for the user set explicitly
 */
public static Permissions getDefaultAnnotationPermissions(String user, Document doc)
{
	Permissions perms = doc.getPermissions();
    
	// Filter out the user's explicit permissions since they will be treated differently.
	boolean addCreator = false;
	// Entries are removed through the iterator, so the collection shrinks while it is walked.
	// Names are compared case-sensitively, and only non-inherited entries are dropped.
	Iterator iter = perms.iterator();
	while (iter.hasNext()){
		Permission permission = (Permission)iter.next();
		String granteeName = permission.getGranteeName();
        
        boolean isInherited = permission.isInherited();
        
		// remove any explicit security of the user.
		if (granteeName.equals(user) && isInherited == false){            
			iter.remove();
			addCreator = true;
		}        
	}
	// However many entries were removed, exactly one full-control annotation allow entry is added
	// for the user. When the user had no explicit entry, the list comes back with nothing added.
	if (addCreator){
		Permission p = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_ANNOTATION, Permission.TYPE_ALLOW, user, BaseObject.TYPE_USER);
		perms.add(p);
	}
	return perms;
}   
    
/**
 * Grabs the display name of a grantee, and returns the display name string
 * @param distName Distinguished name of user you want the display name for
 * @param type	The grantee type from P8 of objects
 * @param session Valid API session
 * @return String containing display name if one, otherwise the distinguished name.
 */
private static String getDisplayName(String distName, int type, Session session){

    // Authenticated users come back as the literal name, without any grantee lookup.
    if (distName.equals(AUTHENTICATED_USERS)){
        return AUTHENTICATED_USERS;
    }
    String displayName;
    try {
        // The grantee is fetched before the cache is checked. So a failed fetch goes to the catch
        // even when the name is already cached.
        ReadableMetadataObject obj = (ReadableMetadataObject) ObjectFactory.getGrantee(distName, type, session);
        // The cache key is the name followed by the digits of the grantee type. For example, name
        // user1 with type 2000 gives the key user12000.
        String key = distName + type;
        displayName = DisplayNameUtil.lookupDisplayNameSimple(key);
        if (displayName == null){
            displayName = obj.getPropertyStringValue("DisplayName");
            // A looked-up name is stored in DisplayNameUtil's cache, so later calls with the same
            // key skip the property read.
            DisplayNameUtil.addDisplayName(key, displayName);
        }
        return displayName;
    }
    catch (Exception ex){
    	// Any failure falls back to the distinguished name, so the caller still gets text to show.
    	System.out.println("error in getDisplayName");
    	return distName;
    }
}

/**
 * Creates the XML response from the permissions object.
 * @param perms Permissions object of the target object
 * @param session Valid API session
 * @return String containing the XML data that represents the document's security
 */
private static String createResponseXML(Permissions perms, Session session){
    // Builds a DOM rooted at permissions. It adds one permission element per uninherited entry,
    // with text for name, inherited, display name, grantee type and access type, followed by three
    // state elements taken from mask tests. PermissionXML then merges the deny entries and
    // serializes the document. Any exception is printed and rethrown unchecked with its message
    // kept, and getSecurity then sends that message as the body.
    try
    {
       // Create DOM
       org.w3c.dom.Document m_document = WcmXMLUtil.getNewDocument();

       // root
       Element m_rootNode = m_document.createElement(PERMISSIONS);
       m_document.appendChild(m_rootNode);
       // The newline text nodes only shape the serialized output.
       m_rootNode.appendChild(m_document.createTextNode("\n")); // for nicer output

        // The element order before merging follows the Permissions collection's own iteration
        // order.
        Iterator it = perms.iterator();
        while (it.hasNext()) {
            Element permNode;
            Element node2;
            Permission item = (Permission)it.next();
            boolean checkInherited = item.isInherited();
            // Only entries whose isInherited is false produce an element.
            if (checkInherited == false)
            {
                permNode = createElement(m_rootNode,PERMISSION);
                // The grantee name becomes the name element's text and is the input to the display
                // name lookup.
                String userName = item.getGranteeName();

                node2 = createElement(permNode,NAME);
                addLiteralVal(userName, node2);

                node2 = createElement(permNode,INHERITED);
                boolean inherited = item.isInherited();
                if (inherited) {
                    addLiteralVal(INHERITED, node2);
                }
                else {
                    addLiteralVal(UNINHERITED, node2);
                }
                // set the display name
                int granteeType = item.getGranteeType();
                String dispName = getDisplayName(userName, granteeType, session);
                // A null or empty display name falls back to the grantee name. RebuildPermission
                // later pairs entries by this value.
                if (dispName ==null || dispName.length() <= 0){
                    dispName = userName;
                }
                node2 = createElement(permNode, DISPLAY_NAME);
                addLiteralVal(dispName, node2);
    
                node2 = createElement(permNode,TYPE);
                // The grantee type is stored as decimal text, and RebuildPermission copies it
                // unchanged.
                addLiteralVal(Integer.toString(granteeType), node2);
    
                int accessType = item.getAccessType();    // 2 == deny
    
                // set the access type
                node2= createElement(permNode, ACCESS_TYPE);
                // PermissionXML picks out deny entries by this text being 2.
                addLiteralVal(Integer.toString(accessType), node2);
    
                // start setting owner_ctrl, mod_content, and view_content
                int access = item.getAccess();
                
                // Full control means every bit of 0xf3ff7 (999415) is set, or else bit 0x80000
                // (524288) is set by itself.
                boolean canFullControl        = ((access & 0xf3ff7) == 999415);      //0xf3ff7
                
                // Full control may also be given as 0x80000 alone, so check for that as well.
                if (!canFullControl)
                      canFullControl                 = ((access & 0x80000) == 524288);                           //0x80000 = 1000 0000 0000 0000 0000.
                
                boolean canCFSDelete        = ((access & LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER) == LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER);    //0x70083 = 0111 0000 0000 1000 0011.
                // The remaining flags use the same all-bits test. canModifyContent accepts either
                // 0x205d3 (132563) or the smaller 0x20183 (131459). Example: access 0x20183 fails
                // canPromote and the first canModifyContent pattern but passes the second. An
                // uninherited allow entry then gets owner_ctrl none, mod_content allow and
                // view_content allow.
                boolean canPromote                        = ((access & 0x205d7) == 132567);    // 0x205d7 = 10 0000 0101 1101 0111
                boolean canModifyContent         = ((access & 0x205d3) == 132563);        // 0x205d3 = 10 0000 0101 1101 0011
                if (!canModifyContent)
                      canModifyContent         = ((access & 0x20183) == 131459);                // 0x20183 = 10 0000 0001 1000 0011
                boolean canModifyProperties = ((access & 0x20593) == 132499);        // 0x20593 = 10 0000 0101 1001 0011
                boolean canViewContent             = ((access & 0x20081) == 131201);
    
                // Allow entries: the branches go from the widest rights down, and the first true
                // flag fixes all three values. Granted rights show as allow, or as system_allow
                // when inherited. Rights not granted get none with the implicit-deny note.
                if (accessType != Permission.TYPE_DENY){
                    // Inherited allow entries use the same flag order but have no canCFSDelete
                    // case.
                    if (inherited){
                        if (canFullControl){
                            node2 = createElement(permNode,OWNER_CTRL);
                            SystemAllow(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            SystemAllow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SystemAllow(node2);
                        }
                        else if (canPromote){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            SystemAllow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SystemAllow(node2);
                        }
                        else if (canModifyContent){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            SystemAllow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SystemAllow(node2);
                        }
                        else if (canModifyProperties){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SystemAllow(node2);
                        } 
                        else if (canViewContent){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SystemAllow(node2);
                        } 
                        else {
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode,MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode,VIEW_CONTENT);
                            deny(node2);
                        }
                    } 
                    else {
                        if (canFullControl){
                            node2 = createElement(permNode,OWNER_CTRL);
                            allow(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            allow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            allow(node2);
                        }
                        else if (canCFSDelete){
                            node2 = createElement(permNode,OWNER_CTRL);
                            allow(node2);
                            node2 = createElement(permNode,MOD_CONTENT);
                            AdvancedDeny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            allow(node2);
                        }
                        else if (canPromote){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            allow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            allow(node2);
                        }
                        else if (canModifyContent){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            allow(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            allow(node2);
                        }
                        else if (canModifyProperties){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            allow(node2);
                        }
                        else if (canViewContent){
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode,MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode,VIEW_CONTENT);
                            allow(node2);
                        }
                        else {
                            node2 = createElement(permNode,OWNER_CTRL);
                            deny(node2);
                            node2 = createElement(permNode,MOD_CONTENT);
                            deny(node2);
                            node2 = createElement(permNode,VIEW_CONTENT);
                            deny(node2);
                        }
                    }
                }
                else {
                    // it is a deny type of access
                    if (inherited){
                    	// Inherited deny: every bit of 0xf3dd7 (998871) set gives system_deny on
                    	// all three. The narrower patterns below deny fewer columns, and an
                    	// unmatched mask gets none everywhere.
                    	if ((access & 0xf3dd7) == 998871)
                        {
                            node2 = createElement(permNode,OWNER_CTRL);
                            SystemDeny(node2);
                            node2 = createElement(permNode,MOD_CONTENT);
                            SystemDeny(node2);
                            node2 = createElement(permNode,VIEW_CONTENT);
                            SystemDeny(node2);
                        }
                    	else if((access & DENY_VIEW_CONTENT) == DENY_VIEW_CONTENT){
                			node2 = createElement(permNode,OWNER_CTRL);
                			SetDeny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			SetDeny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			SetDeny(node2);
                		}
                		else if ((access & DENY_MODIFY_CONTENT) == DENY_MODIFY_CONTENT){
                			node2 = createElement(permNode,OWNER_CTRL);
                			SystemDeny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			SystemDeny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			deny(node2);
                		}
                		else if (access==524288){
                			node2 = createElement(permNode,OWNER_CTRL);
                			SystemDeny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			deny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			deny(node2);
                		}
                		else if ((access & DENY_OWNER_CONTROL) == DENY_OWNER_CONTROL){
                			node2 = createElement(permNode,OWNER_CTRL);
                			SystemDeny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			deny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			deny(node2);
                		}
                		else if ((access & DENY_VIEW_CONTENT_FROM_ANNO_CLASS) == DENY_VIEW_CONTENT_FROM_ANNO_CLASS){
                			node2 = createElement(permNode,OWNER_CTRL);
                			deny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			deny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			SystemDeny(node2);
                		}
                		else {
                			node2 = createElement(permNode,OWNER_CTRL);
                			deny(node2);
                			node2 = createElement(permNode,MOD_CONTENT);
                			deny(node2);
                			node2 = createElement(permNode,VIEW_CONTENT);
                			deny(node2);
                		}
                    } else {
                        // it is an uninherited deny.
                    	if ((access & 0xf3dd7) == 998871)
                        {
                            node2 = createElement(permNode,OWNER_CTRL);
                            SetDeny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            SetDeny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SetDeny(node2);
                        } else if (access == DENY_OWNER_CONTROL_FROM_ANNO_CLASS) {
                            node2 = createElement(permNode,OWNER_CTRL);
                            SetDeny(node2);
                            node2 = createElement(permNode, MOD_CONTENT);
                            SetDeny(node2);
                            node2 = createElement(permNode, VIEW_CONTENT);
                            SetDeny(node2);
                        } else if((access & DENY_VIEW_CONTENT) == DENY_VIEW_CONTENT ||
                						access==DENY_VIEW_CONTENT_FROM_ANNO_CLASS||
                						access==DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS2){
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			SetDeny(node2);
	            		}
                    	  	
	            		else if(access==DENY_VIEW_CONTENT_FROM_DOC) {
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			SetDeny(node2);
	            		}
	            		else if (access==DENY_MODIFY_CONTENT_FROM_DOC || 
	            				access==DENY_MODIFY_PROPERTY_FROM_DOC ||
	            				access==DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS ||
	            				access==DENY_MODIFY_PROPERTY_FROM_ANNO_CLASS3){
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			deny(node2);
	            		}
	            		else if ((access & DENY_MODIFY_CONTENT) == DENY_MODIFY_CONTENT){
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			deny(node2);
	            		}
	            		else if (access==524288){
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			deny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			deny(node2);
	            		}
	            		else if ((access & DENY_OWNER_CONTROL) == DENY_OWNER_CONTROL){
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			SetDeny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			deny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			deny(node2);
	            		}
	            		else {
	            			node2 = createElement(permNode,OWNER_CTRL);
	            			deny(node2);
	            			node2 = createElement(permNode,MOD_CONTENT);
	            			deny(node2);
	            			node2 = createElement(permNode,VIEW_CONTENT);
	            			deny(node2);
	            		}
                    }
                }                           
            }
            
        }
        // Merging runs on the finished document. So a deny entry can pair with a non-deny entry
        // placed before it or after it.
        String xml = PermissionXML(m_document);
        return xml;
    } 
    
    
    catch(Exception e){
        e.printStackTrace();
        throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

}

/**
 * getElementsByTagName returns a live list, and RebuildPermission removes elements from it.
 * Walking from the end keeps the indexes not yet visited in place. Each element whose accesstype
 * text is 2 is handed over for merging.
 */
private static String PermissionXML(org.w3c.dom.Document m_document){
	org.w3c.dom.Document newDoc = m_document;
	// merge each deny permission into the matching non-deny permission of the same grantee
	NodeList nl = m_document.getElementsByTagName(PERMISSION);

	// we reverse iterate because we will be removing nodes as we go
	for (int i = nl.getLength() - 1; i >= 0; i--)
	{
		Node nd = nl.item(i);
                Element pe = (Element)nd;
		String AccessType = WcmXMLUtil.getChildElementText(pe, ACCESS_TYPE);
		if (AccessType.equalsIgnoreCase("2")){
			String UserName = WcmXMLUtil.getChildElementText(pe, NAME);
			String DisplayName = WcmXMLUtil.getChildElementText(pe,DISPLAY_NAME);
			String Inherited = WcmXMLUtil.getChildElementText(pe,INHERITED);          
			String OwnerControl = WcmXMLUtil.getChildElementText(pe,OWNER_CTRL);
			String ModifyContent = WcmXMLUtil.getChildElementText(pe,MOD_CONTENT);
			String ViewContent = WcmXMLUtil.getChildElementText(pe,VIEW_CONTENT);            
			// The display name is passed as the pairing key, so entries pair up by display name,
			// not by grantee name.
			newDoc = RebuildPermission(newDoc, nd, UserName, DisplayName, AccessType, OwnerControl, ModifyContent, ViewContent, Inherited);
		}
	}

	//now call the toString in the internal doc
	String xml = WcmXMLUtil.saveToString(newDoc);
	return xml;
}

/**
 * Finds the first non-deny element that pairs with the deny entry and builds a replacement. Each
 * of its three states takes the deny entry's value wherever that value is deny or system_deny. The
 * replacement takes the matched element's place, and the deny element is removed. With no match,
 * the document is returned unchanged and the unpaired deny entry stays in the output.
 */
private static org.w3c.dom.Document RebuildPermission(org.w3c.dom.Document PermDoc, Node oldNode, String oldUserName, String permName, String oldAccessType, String oldOwnerControl, String oldModifyContent, String oldViewContent, String oldInherited){
	Node permNode;
	org.w3c.dom.Document m_document = PermDoc;
	// The root is the document's first child, which createResponseXML made the permissions
	// element.
	Node m_rootNode = m_document.getFirstChild();
	NodeList NL = PermDoc.getElementsByTagName(PERMISSION);
	for(int i=0; i<NL.getLength();i++){
		Node ND = NL.item(i);
                Element pe = (Element)ND;    
		String DisplayName = WcmXMLUtil.getChildElementText(pe,DISPLAY_NAME);
		String AccessType = WcmXMLUtil.getChildElementText(pe,ACCESS_TYPE);
		String Inherited = WcmXMLUtil.getChildElementText(pe,INHERITED);
		String GranteeType = WcmXMLUtil.getChildElementText(pe,TYPE);
		// The pairing key is the same display name ignoring case, accesstype text other than 2,
		// and identical inherited text. Grantee name and type are not compared.
		if (DisplayName.equalsIgnoreCase(permName) && AccessType.equalsIgnoreCase("2")==false && Inherited.equalsIgnoreCase(oldInherited)){
			String OwnerControl = WcmXMLUtil.getChildElementText(pe, OWNER_CTRL);
			String ModifyContent = WcmXMLUtil.getChildElementText(pe, MOD_CONTENT);
			String ViewContent = WcmXMLUtil.getChildElementText(pe, VIEW_CONTENT);
			// A none in the deny entry does not override, so an allow on the paired entry
			// survives. Example: deny owner_ctrl deny with mod_content none, merged with allow and
			// allow, gives owner_ctrl deny and mod_content allow.
			if (oldOwnerControl.equalsIgnoreCase(DENY) || oldOwnerControl.equalsIgnoreCase(SYSTEM_DENY))
				OwnerControl = oldOwnerControl;
			if (oldModifyContent.equalsIgnoreCase(DENY) || oldModifyContent.equalsIgnoreCase(SYSTEM_DENY))
				ModifyContent = oldModifyContent;
			if (oldViewContent.equalsIgnoreCase(DENY) || oldViewContent.equalsIgnoreCase(SYSTEM_DENY))
				ViewContent = oldViewContent;
			Element node;
			// The new element is first appended to the root, then moved into the matched element's
			// position by replaceChild. The newline text node appended with it stays at the end of
			// the root.
			permNode = createElement(m_rootNode, PERMISSION);
			// Children are written with inherited first. State values are decorated again from
			// their text: system_deny and system_allow get their inherited-security notes, none
			// gets the implicit-deny note, and anything else is plain text.
			node = createElement(permNode,INHERITED);
			addLiteralVal(Inherited, node);
			node = createElement(permNode, NAME);
			addLiteralVal(oldUserName, node);
			node = createElement(permNode, DISPLAY_NAME);
			addLiteralVal(DisplayName, node);
			node = createElement(permNode,TYPE);
			addLiteralVal(GranteeType, node);
			node=createElement(permNode, ACCESS_TYPE);
			addLiteralVal(AccessType, node);
			node = createElement(permNode,OWNER_CTRL);
			if (OwnerControl.equalsIgnoreCase(SYSTEM_DENY))
				SystemDeny(node);
			else if(OwnerControl.equalsIgnoreCase(SYSTEM_ALLOW))
				SystemAllow(node);
			else {
				// A none that came from AdvancedDeny is rebuilt with the implicit-deny note, not
				// the advanced-settings note.
				if (OwnerControl.equalsIgnoreCase(NONE))
					node.setAttribute(SYSTEM_NOTES, IMPLICIT_DENY);
				addLiteralVal(OwnerControl, node);
			}
			node = createElement(permNode,MOD_CONTENT);
			if (ModifyContent.equalsIgnoreCase(SYSTEM_DENY))
				SystemDeny(node);
			else if(ModifyContent.equalsIgnoreCase(SYSTEM_ALLOW))
				SystemAllow(node);
			else {
				if (ModifyContent.equalsIgnoreCase(NONE))
					node.setAttribute(SYSTEM_NOTES, IMPLICIT_DENY);
				addLiteralVal(ModifyContent, node);
			}
			node = createElement(permNode,VIEW_CONTENT);
			if (ViewContent.equalsIgnoreCase(SYSTEM_DENY))
				SystemDeny(node);
			else if(ViewContent.equalsIgnoreCase(SYSTEM_ALLOW))
				SystemAllow(node);
			else {
				if (ViewContent.equalsIgnoreCase(NONE))
					node.setAttribute(SYSTEM_NOTES, IMPLICIT_DENY);
				addLiteralVal(ViewContent, node);
			}
			m_rootNode.replaceChild(permNode, ND);
			// oldNode is the deny element passed in by PermissionXML. Removing it leaves only the
			// merged element from the pair.
			m_rootNode.removeChild(oldNode);
			return m_document;
		}
	}
	return m_document;
}

/**
 * State writers: allow and SetDeny write plain allow or deny. SystemAllow and SystemDeny write
 * system_allow or system_deny with an inherited-security note. deny and AdvancedDeny both write
 * none and differ only in their note.
 */
private static void allow(Element node){
	addLiteralVal(ALLOW, node);
}
private static void SystemAllow(Element node){
	node.setAttribute(SYSTEM_NOTES, ALLOW_DUE_TO_INHERITED_SECURITY);
	addLiteralVal(SYSTEM_ALLOW, node);
}
private static void SetDeny(Element node){
	addLiteralVal(DENY, node);
}
private static void SystemDeny(Element node){
	node.setAttribute(SYSTEM_NOTES, DENY_DUE_TO_INHERITED_SECURITY);
	addLiteralVal(SYSTEM_DENY, node);
}
private static void deny(Element node){
	node.setAttribute(SYSTEM_NOTES,IMPLICIT_DENY);
	addLiteralVal(NONE, node);
}
private static void AdvancedDeny(Element node){
	node.setAttribute(SYSTEM_NOTES, ADAVANCED_SYSTEM_DEFINED_SETTINGS);
	addLiteralVal(NONE, node);
}

/**
 * Appends the new element and then a newline text node to the parent, so each element is followed
 * by a line break in the serialized XML. Nodes are created by the parent's owner document.
 */
private static Element createElement(Node parentNode, String name)   {
       org.w3c.dom.Document ownerDocument = parentNode.getOwnerDocument();  
       Element newNode = ownerDocument.createElement(name);
       parentNode.appendChild(newNode);
       parentNode.appendChild(ownerDocument.createTextNode("\n"));
       return newNode;
   }
/**
 * Appends rather than replaces, so a second call on the same node adds a second text node.
 */
private static void addLiteralVal(String valStr, Node node) {    
    org.w3c.dom.Document ownerDocument = node.getOwnerDocument();  
    Text textNode = ownerDocument.createTextNode(valStr);
    node.appendChild(textNode);
}

/** 
 * Converts the Security of a class description from Document defaults, to permissions for an 
 * annotation class description. 
 * 
 * @param user	Re-use the user data
 * @param creatorOwner Re-use the creatorowner
 * @param perms The default permissions of the class description.
 * @return A filtered Permissions object with security for creators set explicitly
 */
private static Permissions getDefaultAnnotationClassPermissions(String user, String creatorOwner, Permissions perms)
{
	// Keeps the last creator-owner entry seen and removes every entry for the user or for
	// creator-owner, ignoring case. It then adds the kept entry back renamed to the user, so the
	// user ends up with the creator-owner's rights. Without a creator-owner entry, the user's
	// entries are simply dropped.
	Permission pCreatorOwner = null;
	// Filter out all creator-owner permissions since they will be treated differently.
	Iterator iter = perms.iterator();

	while (iter.hasNext()){
		Permission permission = (Permission)iter.next();
		String granteeName = permission.getGranteeName();
		if (granteeName.equalsIgnoreCase(creatorOwner)){
			pCreatorOwner = permission;
		}
		if (granteeName.equalsIgnoreCase(user) || granteeName.equalsIgnoreCase(creatorOwner)) {
			// remove any explicit creator security.
			iter.remove();
		}
	}
	if (pCreatorOwner != null){
		// The same Permission object removed above is renamed and added back.
		pCreatorOwner.setGranteeName(user);
		perms.add(pCreatorOwner);
	}


	return perms;
} 

private String getAnnotationClassName(WcmServerCredentials cred, HttpServletRequest request, String Id, ObjectStore objectStore) 
throws Exception
{
    // Reopens the object store from the request's objectStoreName or objectStoreId, replacing the
    // store that was passed in. It returns the name of the class description with the given id.
    // Lookup failures propagate to getSecurity's catch.
    String className = null;
	
    // get the session from the credentials
    Session session = cred.getSession ();

    // get the parameters in the request
    String objectStoreName = request.getParameter("objectStoreName");
    if (objectStoreName == null) {
        objectStoreName = request.getParameter("objectStoreId");
    }
    String sObjectStoreID    = WcmEncodingUtil.decodeLabel(objectStoreName);
    
    // first get the ObjectStore
    objectStore = ObjectFactory.getObjectStore(sObjectStoreID, session);
    
    // then get the ClassDescription for this class id.
    ClassDescription cd = (ClassDescription)objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, Id);
    className = cd.getName();

    return className;

}


public static Permission getCurrentUserAnnotationPermission(String user, Document doc)
{
    // Matching ignores case, and the first match wins. A document with no permissions yields null.
    Permissions perms = doc.getPermissions();
    Permission permission = null;
	// returns the user's permission, otherwise the last permission seen
    Iterator iter = perms.iterator();
    while (iter.hasNext()){
        permission = (Permission)iter.next();
        String granteeName = permission.getGranteeName();
        if (granteeName.equalsIgnoreCase(user))
            return permission;
    }
    return permission;
}


}
