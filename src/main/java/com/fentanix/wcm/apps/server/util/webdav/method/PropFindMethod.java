/*
 * Answers a WebDAV PROPFIND by building a multistatus XML body that describes the requested
 * resource and, as far as the Depth header allows, the resources below it. The constructor reads
 * the Depth header and the requested property lists once. execute then creates the multistatus
 * root and passes it to buildResponse, which decides whether the href is the entire-network root,
 * an object store, a folder or a document, and appends one response element per resource. The
 * object-store and folder writers recurse into child folders and contained documents, lowering the
 * depth by one at each level. All writers append to the same Document, and repository values are
 * turned into XML text through setP8PropertyValue and setPropertyDateValue.
 */
package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.property.RequestedProperties;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVXMLUtil;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropFindMethod extends WebDAVMethod {

  /**
   * Parses the request body into separate document and folder property lists. It is a field so
   * that the constructor's fallback can parse again on the same object.
   */
  private RequestedProperties requestedProperties = new RequestedProperties();

  /**
   * Requested properties that apply to documents. Each entry is a RequestedProperty holding the
   * WebDAV name and, when mapped, a repository property name. Read by
   * writeDocumentPropertyResponse and getRequestedP8DocumentProperties.
   */
  private ArrayList requestedDocumentProperties;

  /**
   * Folder counterpart of requestedDocumentProperties, read by writeFolderPropertyResponse and
   * getRequestedP8FolderProperties.
   */
  private ArrayList requestedFolderProperties;

  public PropFindMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
    super(uri, req, res, controller);
    // Header and body tracing runs only at info level, before the body is parsed below.
    if (logger.isInfoEnabled()) {
      traceRequestHeaders(getClass().getName(), logger);
      traceRequestXML(getClass().getName(), logger);
    }
    // Stored for execute. Each recursion level builds a new Depth one lower than its parent, so
    // Depth 1 lists a resource and its direct children only.
    depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));
    try {
    // Parses the requestXML held by the superclass and fills both lists from it.
    requestedProperties.parseRequestedProperties(requestXML);
    requestedDocumentProperties = requestedProperties.getRequestedDocumentProperties();
    requestedFolderProperties = requestedProperties.getRequestedFolderProperties();
    }
    catch (Exception e) {
      // On any parse failure the body is ignored and parsing is redone with null, so both lists
      // are still assigned from what RequestedProperties yields for no request body.
      requestedProperties.parseRequestedProperties(null);
      requestedDocumentProperties = requestedProperties.getRequestedDocumentProperties();
      requestedFolderProperties = requestedProperties.getRequestedFolderProperties();
    }
  }

  public void execute() {
    try {
      // The superclass execute runs first. A WebDAVException thrown there or during building skips
      // the body and only sets that exception's status.
      super.execute();
      // The 207 status and the content type are set before any bytes are written, because the body
      // goes straight to the output stream further down.
      _res.setStatus(WebDAVStatus.DAV_MULTI_STATUS); // multi-status
      _res.setContentType("text/xml; charset=\"UTF-8\"");
      
      // The multistatus root that every writer appends to. It is assigned to responseXML so that
      // the final trace can see it even when building fails partway.
      responseXML = WebDAVXMLUtil.getMultiStatusElement();
      buildResponse(_uri, depth, responseXML);
      if (logger.isInfoEnabled()) {
        traceRequestXML(getClass().getName(), logger);
      }

      // The whole document is serialised in one pass and encoded as UTF-8, matching the charset
      // declared in the content type.
      byte[] outBytes = WcmXMLUtil.saveToString(responseXML).getBytes("UTF-8");

      _res.getOutputStream().write(outBytes);
    }
    catch (WebDAVException wde) {
      // The exception carries its own HTTP status, for example 404 from buildResponse when no
      // object exists at the path.
      _res.setStatus(wde.getStatus());
    }
    catch (Exception e) {
      // Any other failure becomes a 500 response, and the partly built multistatus is not written.
      if (logger.isErrorEnabled()) {
        logger.error("Exception caught in PropFindMethod.execute(): " + e.getMessage());
      }
      _res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // responseXML is null only when the failure happened before the multistatus element was
    // created, so in that case there is nothing to trace.
    if (responseXML != null) {
      traceResponseXML(getClass().getName(), logger);
    }
  }

  /**
   * Writes the single response for the entire-network root. It is always reported as root and as a
   * collection, with the display name read from the servlet context attribute "root" and a fixed
   * 200 status. The client's requested property list is not consulted here.
   */
  private void buildEntireNetworkResponse(final Uri href, final Document xml) throws Exception {
    Element e = WebDAVXMLUtil.addResponseElement(xml.getDocumentElement());
    WebDAVXMLUtil.addHrefElement(e, href.getAsFullPath());
    Element pstat = WebDAVXMLUtil.addPropStatElement(e);
    Element p = WebDAVXMLUtil.addPropElement(pstat);
    Element c = WebDAVXMLUtil.addIsRootElement(p, "1");
    c.setAttribute("M:dt", "boolean");
    WebDAVXMLUtil.addDisplayNameElement(p, (String) webDAVController.getServletContext().getAttribute("root"));
    c = WebDAVXMLUtil.addIsCollectionElement(p, "1");
    c.setAttribute("M:dt", "boolean");
    Element rte = WebDAVXMLUtil.addResourceTypeElement(p);
    WebDAVXMLUtil.addChildElement(rte, "collection");
    WebDAVXMLUtil.addStatusElement(pstat, "HTTP/1.1 200 OK");
  }

  /**
   * Dispatches on the kind of resource the href names. For the entire-network root it writes the
   * root, then, when depth is above zero, each object store the provider reports accessible. For
   * an object store it writes that store with the same depth. Otherwise it resolves the path to a
   * folder or document. Example: Depth 1 on the root writes the root plus each accessible store at
   * depth 0, which lists no folders.
   */
  private void buildResponse(final Uri href, final Depth depth, final Document responseXML) throws Exception {

    if (href.isEntireNetwork()) {
      buildEntireNetworkResponse(href, responseXML);
      if (depth.getValue() > 0) {
        ObjectStoreSet objectStoreSet = webDAVDataProvider.getObjectStoreSet();
        Iterator iterator = objectStoreSet.iterator();
        while (iterator.hasNext()) {
          ObjectStore objectStore = (ObjectStore) iterator.next();
          // Stores the user cannot access are left out entirely rather than reported with an error
          // status.
          if (webDAVDataProvider.getIsObjectStoreAccessible(objectStore)) {
            // The child href is the parent href followed by "/" and the store name, and the
            // remaining depth is one less than the parent's.
            writeObjectStorePropertyResponse(new Uri(href.toString() + "/" + objectStore.get_Name(), webDAVController,
                false), objectStore, responseXML, new Depth(depth.getValue() - 1));
          }
        }
      }
    }
    else if (href.isObjectStore()) {
      try {
        ObjectStore objectStore = webDAVDataProvider.getObjectStore(href.getObjectStoreName());
        writeObjectStorePropertyResponse(new Uri(href.toString(), webDAVController, false), objectStore, responseXML,
            new Depth(depth.getValue()));

      }
      catch (Exception e) {
        // Any failure to look up or write the store, such as an unknown store name, falls back to
        // answering for the entire-network root with the original depth.
        buildResponse(new Uri(href.getEntireNetwork(), webDAVController, false), depth, responseXML);
      }
    }
    else {
      
      // strip off the entire network indicator so we can compare with object in the
      // object store ..
      String objectUrl = href.toStringWithoutEntireNetwork();

      Object object;
      // The lookup uses the path with the network prefix stripped, since that is the form the
      // repository compares against.
      object = webDAVDataProvider.getObjectByPath(objectUrl);
      // A missing object ends the request with 404 through the WebDAVException handler in execute.
      if (object == null) {
        throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger, "Object not found: " + href.getAsFullPathUnencoded());
      }

      if (object instanceof Folder) {
        Folder folder = (Folder) object;
        // Fetches only the folder properties the request maps, plus FolderName and the lock
        // fields, and the writer uses the folder object that comes back.
        folder = webDAVDataProvider.fetchFolderProperties(folder, getRequestedP8FolderProperties());
        writeFolderPropertyResponse(href, folder, responseXML, depth);
      }

      else if (object instanceof com.fentanix.api.core.Document) {
        com.fentanix.api.core.Document document = (com.fentanix.api.core.Document) object;
        // Document responses take no depth, because a document has no children to list.
        document = webDAVDataProvider.fetchDocumentProperties(document, getRequestedP8DocumentProperties());
        writeDocumentPropertyResponse(href, document, responseXML);
      }
    }
  }

  /**
   * Writes one response for a document from its property values. With accessChecked false, as for
   * rows from a folder query, the document href is the parent href plus ContainmentName. The
   * document is then fetched again by that path to test VIEW_CONTENT access, and a missing
   * document or denied access writes nothing. With accessChecked true the href already names the
   * document itself.
   */
  private void writeDocumentPropertyResponse(final Uri href, final Properties documentProperties, final Document responseXML,
      boolean accessChecked) throws Exception {
    // check to make sure that the current user has VIEW_CONTENT permission on
    // document before attempting to write property response ...

    Uri documentHref;
    if (!accessChecked) {
      // make sure that the current user has VIEW_CONTENT permission before
      // displaying document property response ...
      documentHref = new Uri(href.toString() + "/" + documentProperties.getStringValue("ContainmentName"),
          webDAVController, false);
      com.fentanix.api.core.Document document = (com.fentanix.api.core.Document) webDAVDataProvider.getObjectByPath(
          documentHref.toStringWithoutEntireNetwork(), null);
      if (document == null || !userHasAccessToViewContent(document.getAccessAllowed()))
          return; // do not show document property response
    }
    else
      documentHref = new Uri(href.toString(), webDAVController, false);

    // A document is listed only when ContentSize is present and positive and its MimeType is
    // supported; otherwise no response element is written at all. Example: a ContentSize of 0.0 is
    // skipped, while 2048.0 is written.
    Double contentSize = documentProperties.getFloat64Value("ContentSize");
    if (contentSize != null && isSupportedResource(documentProperties.getStringValue("MimeType"))
        && contentSize > 0.0d) {

      // add the response object of the multistatus xml document response
      Element ele = WebDAVXMLUtil.addResponseElement(responseXML.getDocumentElement());

      // add href to the response object -- the href should always be the full
      // path to the resource
      WebDAVXMLUtil.addHrefElement(ele, documentHref.getAsFullPath());
      // pstat gathers every answered property under a single 200 status.
      Element pstat = WebDAVXMLUtil.addPropStatElement(ele);
      Element p = WebDAVXMLUtil.addPropElement(pstat);
      // The second propstat is created lazily, on the first unsupported versioning property, so it
      // appears only when such a property was requested.
      Element pstaterr = null;
      Element perr = null;

      Element c = null;

      // write out all properties that are shared with a folder.
      for (int i = 0; i < requestedDocumentProperties.size(); i++) {
        RequestedProperties.RequestedProperty requestedProperty = (RequestedProperties.RequestedProperty) requestedDocumentProperties
            .get(i);
        String key = requestedProperty.getPropertyName();
        String p8Property = requestedProperty.getP8Property();
        // A mapped repository property takes precedence over the WebDAV name: its value comes from
        // the fetched properties and is converted according to its type.
        if (p8Property != null && !p8Property.equals("")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          Property property = documentProperties.get(p8Property);
          setP8PropertyValue(c, key, property, false);

        }
        else if (key.equals("parentname")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          try {
            // The parent path is URL-encoded; if encoding throws, the element is left with empty
            // text.
            WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(documentHref.getParentPath()));
          }
          catch (Exception e) {
            WcmXMLUtil.setElementText(c, "");
          }
        }
        else if (key.equals("href")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          WcmXMLUtil.setElementText(c, documentHref.getAsFullPath());
        }
        else if (key.equals("ishidden")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          c.setAttribute("M:dt", "boolean");
          // Documents always report themselves as not hidden and not read-only.
          WcmXMLUtil.setElementText(c, "0");
        }
        else if (key.equals("isreadonly")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          c.setAttribute("M:dt", "boolean");
          WcmXMLUtil.setElementText(c, "0");
        }
        else if (key.equals("getcontenttype")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          WcmXMLUtil.setElementText(c, documentProperties.getStringValue("MimeType"));
        }
        else if (key.equals("getcontentlength")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          c.setAttribute("M:dt", "int");
          // Double.toString yields text such as "2048.0" here, unlike the truncated "2048" that
          // setP8PropertyValue writes for a mapped getcontentlength.
          WcmXMLUtil.setElementText(c, contentSize.toString());
        }
        else if (key.equals("iscollection")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          c.setAttribute("M:dt", "boolean");
          WcmXMLUtil.setElementText(c, "0");
        }
        else if (key.equals("displayname") || key.equals("name")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          try {
            // Prefers ContainmentName. If the engine throws while reading it, the last segment of
            // the document href is used instead.
            WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(documentProperties.getStringValue("ContainmentName")));
          }
          catch (EngineRuntimeException ere) {
            WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(documentHref.getObjectName()));
          }

        }
        else if (key.equals("isroot")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          c.setAttribute("M:dt", "boolean");
          WcmXMLUtil.setElementText(c, "0");
        }

        else if (key.equals("lockdiscovery")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          // The element gets an activelock child only when the document is locked; otherwise it
          // stays empty.
          setLockDiscoveryProperty(c, documentProperties);
        }
        else if (key.equals("supportedlock")) {
          c = WebDAVXMLUtil.addChildElement(p, key);
          setSupportedLockProperty(c);
        }

        else if (key.equals("checked-in")) {
          // checked-in, checked-out and ref-target are collected in the error propstat, which is
          // then reported as not found.
          if (pstaterr == null) {
            pstaterr = WebDAVXMLUtil.addPropStatElement(ele);
            perr = WebDAVXMLUtil.addPropElement(pstaterr);
          }
          WebDAVXMLUtil.addChildElement(perr, "checked-in");
        }
        else if (key.equals("checked-out")) {
          if (pstaterr == null) {
            pstaterr = WebDAVXMLUtil.addPropStatElement(ele);
            perr = WebDAVXMLUtil.addPropElement(pstaterr);
          }
          WebDAVXMLUtil.addChildElement(perr, "checked-out");
        }
        else if (key.equals("ref-target")) {
          if (pstaterr == null) {
            pstaterr = WebDAVXMLUtil.addPropStatElement(ele);
            perr = WebDAVXMLUtil.addPropElement(pstaterr);
          }
          WebDAVXMLUtil.addChildElement(perr, "ref-target");
        }

      }

      // set error message for invalid (not supported) webdav properties
      if (pstaterr != null) {
        // The 404 status is added only when at least one of those versioning properties was
        // requested.
        WebDAVXMLUtil.addStatusElement(pstaterr, getHttpStatusString(HttpServletResponse.SC_NOT_FOUND));
      }
      // add status to pstat element
      WebDAVXMLUtil.addStatusElement(pstat, getHttpStatusString(HttpServletResponse.SC_OK));
    }

  }

  /**
   * Entry point for a document reached directly by path. It checks VIEW_CONTENT on the fetched
   * object and, if allowed, writes with accessChecked true, so the href is used as is and no
   * second lookup is made. Otherwise it writes nothing.
   */
  private void writeDocumentPropertyResponse(final Uri href, final com.fentanix.api.core.Document document,
      final Document responseXML) throws Exception {
    // write out document property response
    if (userHasAccessToViewContent(document.getAccessAllowed()))
      writeDocumentPropertyResponse(href, document.getProperties(), responseXML, true);
  }

  /**
   * Returns the second-to-last path segment. For "/net/store/docs/a" it cuts at the last slash to
   * get "/net/store/docs" and returns "docs". With no slash at all, substring receives -1 and
   * throws, which every caller catches and turns into empty text.
   */
  private String getParentNameFromHref(String href) {
    String parentPath = href.substring(0, href.lastIndexOf("/"));
    return parentPath.substring(parentPath.lastIndexOf("/") + 1);

  }

  /**
   * Writes a folder's response from the requested folder list, using the folder form of the full
   * path as the href. When depth is above zero it then recurses into visible subfolders and lists
   * the contained documents.
   */
  private void writeFolderPropertyResponse(final Uri href, final Folder folder, final Document responseXML, final Depth depth)
      throws Exception {
    // add the response object of the multistatus xml document response
    Element ele = WebDAVXMLUtil.addResponseElement(responseXML.getDocumentElement());

    // add href to the response object -- the href should always be the full
    // path to the folder
    WebDAVXMLUtil.addHrefElement(ele, href.getAsFullPathFolder());

    Element pstat = WebDAVXMLUtil.addPropStatElement(ele);
    Element p = WebDAVXMLUtil.addPropElement(pstat);

    // write out all properties that are shared with a document ..
    for (int i = 0; i < requestedFolderProperties.size(); i++) {

      RequestedProperties.RequestedProperty requestedProperty = (RequestedProperties.RequestedProperty) requestedFolderProperties
          .get(i);
      String key = requestedProperty.getPropertyName();
      String p8Property = requestedProperty.getP8Property();
      // Unlike documents, every requested name gets an element here, so a name that matches no
      // rule below, such as lockdiscovery, appears empty.
      Element c = WebDAVXMLUtil.addChildElement(p, key);
      Properties properties = folder.getProperties();

      if (p8Property != null && !p8Property.equals("")) {
        Property p8PropertyValue = properties.get(p8Property);
        // A mapped displayname is URL-encoded, just like the unmapped displayname branch; other
        // mapped values are written unencoded.
        setP8PropertyValue(c, key, p8PropertyValue, (key.equals("displayname")));

      }
      else if (key.equals("parentname")) {
        try {
          // The parent name comes from the href text, not from the repository.
          String parentName = getParentNameFromHref(href.toString());
          WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(parentName));
        }
        catch (Exception e) {
          WcmXMLUtil.setElementText(c, "");
        }
      }
      else if (key.equals("href")) {
        WcmXMLUtil.setElementText(c, href.getAsFullPathFolder());
      }
      else if (key.equals("ishidden")) {
        c.setAttribute("M:dt", "boolean");
        WcmXMLUtil.setElementText(c, "0");
      }
      else if (key.equals("isreadonly")) {
        c.setAttribute("M:dt", "boolean");
        WcmXMLUtil.setElementText(c, "0");
      }
      else if (key.equals("getcontenttype")) {
        // Folders report a fixed content type, length 0 and iscollection 1, so that clients treat
        // them as directories.
        WcmXMLUtil.setElementText(c, "application/octet-stream");
      }
      else if (key.equals("getcontentlength")) {
        c.setAttribute("M:dt", "int");
        WcmXMLUtil.setElementText(c, "0");
      }
      else if (key.equals("iscollection")) {
        c.setAttribute("M:dt", "boolean");
        WcmXMLUtil.setElementText(c, "1");
      }
      else if (key.equals("displayname") || key.equals("name")) {
        WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(folder.get_FolderName()));
      }
      else if (key.equals("isroot")) {
        c.setAttribute("M:dt", "boolean");
        WcmXMLUtil.setElementText(c, "0");
      }
      else if (key.equals("resourcetype")) {
        WcmXMLUtil.addChildElement(c, "D:collection");
      }
    }

    // set success status to pstat element
    WebDAVXMLUtil.addStatusElement(pstat, getHttpStatusString(HttpServletResponse.SC_OK));

    // write out appropriate documents and folders contained by folder
    if (depth.getValue() > 0) {
      // query folders contained by folder
      webDAVDataProvider.fetchSubFolders(folder, getRequestedP8FolderProperties());
      // Subfolders are read from the folder after fetchSubFolders has loaded them with the
      // requested folder properties.
      FolderSet subFolders = folder.get_SubFolders();
      Iterator folderIterator = subFolders.iterator();
      while (folderIterator.hasNext()) {
        Folder f = (Folder) folderIterator.next();
        // Only subfolders whose IsHiddenContainer property is present and false are listed; a
        // subfolder where that property is null is skipped as well.
        Property hiddenFolder = f.getProperties().get("IsHiddenContainer");
        if (hiddenFolder != null) {
          // do not display hidden folders ..
          if (!hiddenFolder.getBooleanValue()) {
            writeFolderPropertyResponse(new Uri(href + "/" + f.get_FolderName(), webDAVController, false), f, responseXML,
                new Depth(depth.getValue() - 1));
          }
        }
      }

      // query documents contained in folder ..
      EngineCollection containedDocuments = webDAVDataProvider.queryFolderForContainedDocuments(href.getObjectStoreName(),
          folder, getRequestedP8DocumentProperties());
      Iterator docIterator = containedDocuments.iterator();
      while (docIterator.hasNext()) {
        RepositoryRow docRow = (RepositoryRow) docIterator.next();
        // The folder's own href is passed in; writeDocumentPropertyResponse appends the document's
        // ContainmentName to it.
        writeDocumentPropertyResponse(new Uri(href.toString(), webDAVController, false), docRow.getProperties(), responseXML,
            false);
      }

    }
  }

  /**
   * Writes an object store's response with a fixed set of properties, whatever the client
   * requested, and reports the store as a read-only collection. When depth is above zero it lists
   * the store's top folders, skipping hidden ones by the same rule used for subfolders.
   */
  private void writeObjectStorePropertyResponse(final Uri href, final ObjectStore objectStore, final Document responseXML,
      final Depth depth) throws Exception {
    int value = HttpServletResponse.SC_OK;
    Element ele = null;

    // add the response object of the multistatus xml document response
    ele = WebDAVXMLUtil.addResponseElement(responseXML.getDocumentElement());

    // add href to the response object -- the href should always be the full
    // path to
    // the resource
    WebDAVXMLUtil.addHrefElement(ele, href.getAsFullPath());
    Element pstat = WebDAVXMLUtil.addPropStatElement(ele);
    Element p = WebDAVXMLUtil.addPropElement(pstat);

    Element c;

    // creationdate
    c = WebDAVXMLUtil.addChildElement(p, WEB_DAV_PROP_CREATION_DATE);
    Date creationDate = objectStore.get_DateCreated();
    setPropertyDateValue(c, creationDate, false);

    // getlastmodified
    c = WebDAVXMLUtil.addChildElement(p, WEB_DAV_PROP_GET_LAST_MODIFIED);
    Date dateLastModified = objectStore.get_DateLastModified();
    // A store with no last-modified date reports its creation date instead.
    if (dateLastModified == null)
      dateLastModified = creationDate;
    // getlastmodified is written in RFC 1123 form, while creationdate above uses the ISO-style
    // form.
    setPropertyDateValue(c, dateLastModified, true);

    // resourcetype
    c = WebDAVXMLUtil.addChildElement(p, "resourcetype");
    WcmXMLUtil.addChildElement(c, "D:collection");

    // parent name
    c = WebDAVXMLUtil.addChildElement(p, "parentname");
    try {
      String parentName = getParentNameFromHref(href.toString());
      WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(parentName));
    }
    catch (Exception e) {
      WcmXMLUtil.setElementText(c, "");
    }

    // isHidden
    c = WebDAVXMLUtil.addChildElement(p, "ishidden");
    c.setAttribute("M:dt", "boolean");
    WcmXMLUtil.setElementText(c, "0");

    // is read only
    c = WebDAVXMLUtil.addChildElement(p, "isreadonly");
    c.setAttribute("M:dt", "boolean");
    // Object stores are reported read-only, whereas folders and documents report 0.
    WcmXMLUtil.setElementText(c, "1");

    // get content type
    c = WebDAVXMLUtil.addChildElement(p, "getcontenttype");
    WcmXMLUtil.setElementText(c, "application/octet-stream");

    // getcontent length
    c = WebDAVXMLUtil.addChildElement(p, "getcontentlength");
    c.setAttribute("M:dt", "int");
    WcmXMLUtil.setElementText(c, "0");

    // is collection
    c = WebDAVXMLUtil.addChildElement(p, "iscollection");
    c.setAttribute("M:dt", "boolean");
    WcmXMLUtil.setElementText(c, "1");

    // object store name
    c = WebDAVXMLUtil.addChildElement(p, "name");
    WcmXMLUtil.setElementText(c, WcmEncodingUtil.encodeUTF8URL(objectStore.get_Name()));

    // is root
    c = WebDAVXMLUtil.addChildElement(p, "isroot");
    c.setAttribute("M:dt", "boolean");
    WcmXMLUtil.setElementText(c, "0");

    // set success status to pstat element
    WebDAVXMLUtil.addStatusElement(pstat, getHttpStatusString(value));

    // write out the top folders of the object store if depth > 0
    if (depth.getValue() > 0) {
      // query top folders of the object store
      FolderSet topFolders = webDAVDataProvider.getTopFoldersFromObjectStore(objectStore.get_Name(),
          getRequestedP8FolderProperties());
      Iterator folderIterator = topFolders.iterator();
      while (folderIterator.hasNext()) {
        Folder f = (Folder) folderIterator.next();

        Property hiddenFolder = f.getProperties().get("IsHiddenContainer");
        if (hiddenFolder != null) {
          // do not display hidden folders ..
          if (!hiddenFolder.getBooleanValue()) {
            writeFolderPropertyResponse(new Uri(href + "/" + f.get_FolderName(), webDAVController, false), f, responseXML,
                new Depth(depth.getValue() - 1));
          }
        }
      }
    }
  }

  /**
   * Writes a repository property into the element according to its type. Dates go through
   * setPropertyDateValue, using RFC form only for getlastmodified. Booleans become 1 or 0, and
   * integers and floats are tagged int. Ids are written as text, and anything else is written as a
   * string, URL-encoded when requested. Any exception, including the one raised for a null
   * property, leaves empty text.
   */
  private void setP8PropertyValue(Element c, String davProperty, Property p, boolean doEncodeUTF8URL) {
    try {

      if (p instanceof PropertyDateTime) {
        setPropertyDateValue(c, p.getDateTimeValue(), (davProperty.equals(WEB_DAV_PROP_GET_LAST_MODIFIED)));
      }
      else if (p instanceof PropertyBoolean) {
        c.setAttribute("M:dt", "boolean");
        WcmXMLUtil.setElementText(c, (p.getBooleanValue().booleanValue() ? "1" : "0"));
      }
      else if (p instanceof PropertyInteger32) {
        c.setAttribute("M:dt", "int");
        WcmXMLUtil.setElementText(c, (p.getInteger32Value().toString()));
      }
      else if (p instanceof PropertyFloat64) {

        c.setAttribute("M:dt", "int");
        if (davProperty.equals("getcontentlength")) {
          // Content length is truncated to a whole number, so 2048.0 becomes "2048"; other floats
          // keep their decimal text, such as "2.5".
          Long value = new Long(p.getFloat64Value().longValue());
          WcmXMLUtil.setElementText(c, (value.toString()));
        }
        else {
          WcmXMLUtil.setElementText(c, (p.getFloat64Value().toString()));
        }

      }
      else if (p instanceof PropertyId) {
        String idString = p.getIdValue().toString();
        if (davProperty.equals("getetag")) {
          // For getetag, the id text is cut from its second character up to the last closing
          // brace, so "{AB12}" gives "AB12".
          WcmXMLUtil.setElementText(c, (idString.substring(1, idString.lastIndexOf("}"))));
        }
        else {
          WcmXMLUtil.setElementText(c, (idString));
        }
      }

      else {
        String value;
        if (doEncodeUTF8URL)
          value = WcmEncodingUtil.encodeUTF8URL(p.getStringValue());
        else
          value = p.getStringValue();
        WcmXMLUtil.setElementText(c, value);
      }
    }
    catch (Exception e) {
      WcmXMLUtil.setElementText(c, "");
    }

  }

  /**
   * Advertises a single lock kind: an exclusive write lock.
   */
  private void setSupportedLockProperty(Element c) {
    Element lockEntry = WebDAVXMLUtil.addChildElement(c, "lockentry");

    Element lockScope = WebDAVXMLUtil.addChildElement(lockEntry, "lockscope");
    WebDAVXMLUtil.addChildElement(lockScope, "exclusive");

    Element lockType = WebDAVXMLUtil.addChildElement(lockEntry, "locktype");
    WebDAVXMLUtil.addChildElement(lockType, "write");

  }

  /**
   * Adds an activelock to lockdiscovery only when MimeType is supported and the document is
   * locked. Any exception is logged, and the element keeps whatever children were added before the
   * failure.
   */
  private void setLockDiscoveryProperty(Element c, Properties properties) {
    Element active = null;
    try {
      if (isSupportedResource(properties.getStringValue("MimeType"))) {
        Boolean isLocked = isDocumentLocked(properties);
        if (isLocked) {
          active = WebDAVXMLUtil.addChildElement(c, "activelock");
          Element lockType = WebDAVXMLUtil.addChildElement(active, "locktype");
          WebDAVXMLUtil.addChildElement(lockType, "write");
          Element lockScope = WebDAVXMLUtil.addChildElement(active, "lockscope");
          WebDAVXMLUtil.addChildElement(lockScope, "exclusive");
          // Locks are always reported with depth 0 and exclusive write scope, matching
          // setSupportedLockProperty.
          WebDAVXMLUtil.addChildElement(active, "depth", "0");

          // retrieve the lock token
          Id lockToken = properties.getIdValue("LockToken");
          Element locktoken = WebDAVXMLUtil.addChildElement(active, "locktoken");
          WebDAVXMLUtil.addChildElement(locktoken, "href", "opaquelocktoken:" + lockToken);
          // The timeout is given as the number of seconds remaining, in the form "Second-120".
          long remaining = getDocumentLockTimeRemaining(properties);
          WebDAVXMLUtil.addChildElement(active, "timeout", "Second-" + Long.toString(remaining));

          // D:owner is set to LastModifier when it equals LockOwner,
          // otherwise to LockOwner.
          String owner;
          String lockOwner = properties.getStringValue("LockOwner");
          String modifyOwner = properties.getStringValue("LastModifier");
          if (lockOwner.equals(modifyOwner)) {
            owner = modifyOwner;
          }
          else {
            owner = lockOwner;
          }

          // An inherited flag chooses whether the owner text is wrapped in an href element.
          if (putLockOwnerInHrefElement) {
            // <owner><href>owner</href></owner>
            Element ownerTag = WebDAVXMLUtil.addChildElement(active, "owner");
            WebDAVXMLUtil.addChildElement(ownerTag, "href", owner);
          }
          else {
            // <owner>owner</owner>
            WebDAVXMLUtil.addChildElement(active, "owner", owner);
          }
        } // if locked
      } // if resource type is supported
    }
    catch (Exception e) {
      if (logger.isErrorEnabled()) {
        logger.error("Exception caught in PropFindMethod.setLockDiscoveryProperty: " + e.getMessage());
      }
    }
  }

  /**
   * Returns the seconds until the lock expires, treating the lock as ending LockTimeout seconds
   * after DateLastModified. Example: modified at 10:00:00 with a timeout of 600 and the time now
   * 10:04:00 gives 120. Returns 0 once the lock has expired, or when reading either property
   * throws.
   */
  private long getDocumentLockTimeRemaining(Properties properties) {
    Date modDate;
    Integer timeoutInt;
    try {
      modDate = properties.getDateTimeValue("DateLastModified");
      timeoutInt = properties.getInteger32Value("LockTimeout");
    }
    catch (Exception e) {
      return 0;
    }

    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    Calendar modCal = Calendar.getInstance();
    modCal.setTime(modDate);
    modCal.add(Calendar.SECOND, timeoutInt.intValue());
    if (cal.getTime().before(modCal.getTime())) {
      // Integer division drops any partial second, so 1999 ms gives 1.
      long diff = modCal.getTime().getTime() - cal.getTime().getTime(); // milliseconds
      return diff / 1000;
    }
    return 0;
  }

  /**
   * Writes a date either as RFC 1123 text or as an ISO-style GMT timestamp, and sets the matching
   * M:dt attribute. A null date leaves the element untouched, and any exception leaves it with
   * empty text.
   */
  private void setPropertyDateValue(Element c, Date valueDate, boolean setToRfcFormat) {

    // if date is null do nothing
    try {
      if (valueDate != null) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(valueDate);
        String tzPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        OptimizedDateFormat sdfTz = new OptimizedDateFormat(tzPattern);
        sdfTz.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);

        if (setToRfcFormat) {
          // Switching the calendar to GMT makes the fields read below come out in GMT, whatever
          // the server's time zone.
          cal.setTimeZone(TimeZone.getTimeZone("GMT"));
          int dow = cal.get(Calendar.DAY_OF_WEEK);
          // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the index into
          // weekDays.
          String rfcDateString = weekDays[dow - 1];
          rfcDateString += ", ";
          String dom = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
          // Day, hour, minute and second are padded to two digits, so 7 becomes "07".
          if (dom.length() == 1)
            dom = "0" + dom;
          rfcDateString += dom;
          rfcDateString += " ";
          // Calendar.MONTH is zero-based, so it indexes months directly.
          rfcDateString += months[cal.get(Calendar.MONTH)];
          rfcDateString += " ";
          rfcDateString += cal.get(Calendar.YEAR);
          rfcDateString += " ";
          String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
          if (hour.length() == 1)
            hour = "0" + hour;
          rfcDateString += hour;
          rfcDateString += ":";
          String min = Integer.toString(cal.get(Calendar.MINUTE));
          if (min.length() == 1)
            min = "0" + min;
          rfcDateString += min;
          rfcDateString += ":";
          String sec = Integer.toString(cal.get(Calendar.SECOND));
          if (sec.length() == 1)
            sec = "0" + sec;
          rfcDateString += sec;
          rfcDateString += " GMT";
          c.setAttribute("M:dt", "dateTime.rfc1123");
          WcmXMLUtil.setElementText(c, rfcDateString);
        }
        else {
          c.setAttribute("M:dt", "dateTime.tz");
          WcmXMLUtil.setElementText(c, sdfTz.format(cal.getTime()));
        }

      }
    }
    catch (Exception e) {
      WcmXMLUtil.setElementText(c, "");
    }

  }

  /**
   * Adds the property names that setLockDiscoveryProperty and getDocumentLockTimeRemaining read,
   * so they are fetched whatever the client requested.
   */
  private void addLockRelatedProperties(HashSet propertiesTable) {
    propertiesTable.add("DateLastModified");
    propertiesTable.add("DateCreated");
    propertiesTable.add("LockOwner");
    propertiesTable.add("LockTimeout");
    propertiesTable.add("LockToken");
    propertiesTable.add("LastModifier");
  }

  /**
   * Builds the set of repository property names to fetch for documents: every non-empty mapped
   * name, the lock fields, and ContentSize and MimeType, which writeDocumentPropertyResponse
   * always reads. Using a HashSet means a name requested twice is fetched once.
   */
  private HashSet getRequestedP8DocumentProperties() {
    HashSet requestedDocumentP8PropertiesList = new HashSet();

    for (int i = 0; i < requestedDocumentProperties.size(); i++) {
      RequestedProperties.RequestedProperty requestedProperty = (RequestedProperties.RequestedProperty) requestedDocumentProperties
          .get(i);

      if (requestedProperty.getP8Property() != null && !requestedProperty.getP8Property().equals(""))
        requestedDocumentP8PropertiesList.add(requestedProperty.getP8Property());

    }

    addLockRelatedProperties(requestedDocumentP8PropertiesList);
    requestedDocumentP8PropertiesList.add("ContentSize");
    requestedDocumentP8PropertiesList.add("MimeType");
    return requestedDocumentP8PropertiesList;
  }

  /**
   * Folder version of the same set. It adds FolderName, which the folder writer reads through
   * get_FolderName.
   */
  private HashSet getRequestedP8FolderProperties() {
    HashSet requestedFolderP8PropertiesList = new HashSet();

    for (int i = 0; i < requestedFolderProperties.size(); i++) {
      RequestedProperties.RequestedProperty requestedProperty = (RequestedProperties.RequestedProperty) requestedFolderProperties
          .get(i);

      if (requestedProperty.getP8Property() != null && !requestedProperty.getP8Property().equals(""))
        requestedFolderP8PropertiesList.add(requestedProperty.getP8Property());

    }
    requestedFolderP8PropertiesList.add("FolderName");
    addLockRelatedProperties(requestedFolderP8PropertiesList);
    return requestedFolderP8PropertiesList;
  }

  private static final WebDAVLogger logger = WebDAVLogger.getLogger(PropFindMethod.class);

  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one in setPropertyDateValue.
   */
  public static final String[] weekDays = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

  /**
   * Indexed directly by the zero-based Calendar.MONTH in setPropertyDateValue.
   */
  public static final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  public static final String WEB_DAV_PROP_CREATION_DATE = "creationdate";

  public static final String WEB_DAV_PROP_GET_LAST_MODIFIED = "getlastmodified";

  public static final String WEB_DAV_PROP_NAME = "name";

  public static final String WEB_DAV_PROP_LOCK_DISCOVERY = "lockdiscovery";

  public static final String WEB_DAV_PROP_GET_CONTENT_LENGTH = "getcontentlength";

}
