/*
 * Serves image-viewer annotations stored on an IS server: a GET reads a document's annotations and
 * returns them as INI text, and a POST converts posted annotation XML and saves it back. Each
 * request builds a fresh State, which connects through the request's data store, loads the user's
 * and all group IDs for the annotation parser, and only then reads the libraryName and id
 * parameters. Group lookups are cached in the data store, so later requests with the same store
 * skip the security-info calls. Connection failures answer with a plain "NOT OK" body, while other
 * failures answer with HTTP 500.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.apps.server.util.WcmISServer;
import com.fentanix.wcm.apps.server.util.WcmISServerCredentials;
import com.fentanix.wcm.apps.server.util.annotations.WcmAnnotXSLModule;
import com.fentanix.wcm.apps.server.util.integration.ISRAWrapper;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Annotation servlet that reads annotations from an IS server (GET) and
 * saves annotations to it (POST).
 */
public class WcmISAnnotServlet extends WcmAnnotationServlet {
    /**
     * Per-request holder, so the wrapper, data store, library name and object id set by one call
     * are never seen by another request; application is used from this static nested class, so it
     * is a static member reachable from WcmAnnotationServlet.
     */
    private static class State {
        /**
         * Set only by getConnection, so every method that calls the IS server must run after a
         * successful connection.
         */
        private ISRAWrapper israWrapper;
        private WcmAnnotXSLModule parser = new WcmAnnotXSLModule();
        private String libraryName;
        private WcmDataStore dataStore;
        private String objectId;
        /**
         * Data store keys under which the group lookups are cached across requests sharing that
         * store.
         */
        private static final String GROUPS_CACHE_KEY = "_allISGroups";
        private static final String USER_GROUPS_KEY = "_userISGroups";

        /**
         * The connection must come first because it installs israWrapper and gives the parser its
         * user and group data before the annotations are converted.
         */
        protected void read(WcmServerCredentials cred, HttpServletRequest request,
            HttpServletResponse response) throws WcmException {
            Locale clientLocale = WcmStringResources.getClientLocale(request);
            String resp = "";

            ClbLog.debug("===> Reading IS annotations...");

            try {
                boolean connected = getConnection(request);
                if (!connected) {
                    // couldnt connect to server
                    resp = new String("NOT OK: Couldn't connect to IS server");
                    response.setContentType("application/octet-stream");
                    response.setContentLength(resp.length());
                    OutputStream out = response.getOutputStream();
                    out.write(resp.getBytes());
                    out.close();
                    ClbLog.debug("Failed to connect to IS server");
                    return;
                }

                // get the file id and the library name
                libraryName = request.getParameter("libraryName");
                objectId = request.getParameter("id");

                // The annotation XML fetched for objectId is logged and then parsed into a DOM.
                String annots = israWrapper.getAnnotations(objectId, "-1");
                Document doc;

                try {
                    doc = WcmXMLUtil.getDocumentFromString(annots);
                } catch (Exception e) {
                    System.out.println("Error in parsing annotations data from IS: "
                        + e);
                    // An unparsable reply falls back to an empty document, so the viewer gets INI
                    // data with no annotations instead of an error.
                    doc = WcmXMLUtil.getNewDocument();
                }

                ClbLog.debug("==========================");
                ClbLog.debug("Annotations read from IS server:");
                ClbLog.debug(annots);
                ClbLog.debug("==========================");

                parser.setAnnotations(clientLocale, doc, true);
                resp = parser.getAnnotationINI(true, application);

                ClbLog.debug("==========================");
                ClbLog.debug("INI data sending to Image Viewer :");
                ClbLog.debug(resp);
                ClbLog.debug("==========================");

                response.setContentType("application/octet-stream");

                // Content length is taken from the UTF-8 byte array, not the string, because
                // non-ASCII text encodes to more bytes than characters.
                byte[] bytes = resp.getBytes("UTF-8");
                response.setContentLength(bytes.length);
                
                OutputStream out = response.getOutputStream();
                out.write(bytes);
                out.close();

            } catch (Exception e) {
                System.out
                    .println("Error in WcmISAnnotServlet.read(): " + e.getMessage());
                try {
                    byte[] bytes = e.getMessage().getBytes("UTF-8");
                    response.setContentLength(bytes.length);
                    // Send an HTTP 500 error with description
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    response.setIntHeader("CE Annotations", 500);
                    OutputStream out = response.getOutputStream();
                    out.write(bytes);
                    out.close();
                } catch (Exception ex){
                    System.out.println("Error with output stream: " + ex.getMessage());
                }
            }
        }

        /**
         * The annotation body is read before connecting, so it is logged even when the IS server
         * can't be reached.
         */
        protected void save(WcmServerCredentials cred, HttpServletRequest request,
                HttpServletResponse response) throws WcmException {
            ClbLog.debug("===> Saving IS annotations...");
            
            OutputStream out;
            String responseText;
            try {
                String annotData = getAnnotationData(request);
                ClbLog.debug("==========================");
                ClbLog.debug("Annotations being saved:");
                ClbLog.debug(annotData);
                ClbLog.debug("==========================");
                boolean connected = getConnection(request);
                if (!connected) {
                    // couldnt connect to server
                    String resp = "NOT OK: Couldn't connect to IS server";
                    response.setContentType("application/octet-stream");
                    response.setContentLength(resp.length());
                    out = response.getOutputStream();
                    out.write(resp.getBytes());
                    out.close();
                    ClbLog.debug("Failed to connect to IS server");
                    return;
                }
    
                // get the file id and the library name
                libraryName = request.getParameter("libraryName");
                objectId = request.getParameter("id");
    
                Locale locale = WcmStringResources.getClientLocale(request);
                // libraryName and objectId must be assigned before this call, since
                // saveAnnotations tags the converted XML with them.
                saveAnnotations(locale, annotData);
                responseText = "OK\n";
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here, including the RuntimeException from saveAnnotations, ends with
                // status 500 and no body.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setIntHeader("CE Annotations", 500);
                return;
            }
            // Reached only on success, when responseText holds "OK\n"; being ASCII, its length
            // equals its byte count.
            response.setContentType("application/octet-stream");
            response.setContentLength(responseText.length());
            try {
                out = response.getOutputStream();
                out.write(responseText.getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Connect to the IS server and set up the user and group info
         * for the annotation parser.
         * 
         * @param request
         *            HttpServletRequest
         * @return true if we were able to connect.
         */
        private boolean getConnection(HttpServletRequest request) {
            // Any exception, including one from the group lookups, yields false, so the caller
            // sends the "NOT OK" reply.
            try {
                // dataStore is assigned before the group helpers run, because both read and write
                // their caches through it.
                dataStore = WcmDataStore.get(application, request);
    
                String sLibraryName = request.getParameter("libraryName");
                Locale locale = WcmStringResources.getClientLocale(request);
                WcmISServer isServer = new WcmISServer(sLibraryName, dataStore, locale);
                WcmISServerCredentials serverCredentials = isServer.getCredentials(locale);
    
                // returned serverCredentials is NULL if we cannot connect
                if (serverCredentials == null) {
                    return false;
                }
                // israWrapper must be set before the two group lookups below, which call it on a
                // cache miss.
                israWrapper = serverCredentials.getISRAWrapper();
    
                String userName = serverCredentials.getUserId();
                Vector groups = getAUsersGroup(userName);
                HashMap allGroups = getAllGroups();
                parser.setISUser(userName, groups, allGroups);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * return a HashMap of all groups and GID's availible on the IS server
         * do this once to save doing it multiple times.
         * 
         * @return a HashMap of GID to TEXT mappings for all groups
         */
        private HashMap getAllGroups() {
            // Built once and cached under GROUPS_CACHE_KEY; the cache is written only after every
            // group parsed, so a failure returns a partly filled map, leaves nothing cached, and
            // the next call tries again.
            HashMap groups = (HashMap) dataStore.getValue(GROUPS_CACHE_KEY);
            if (groups == null) {
                // if not then get all the groups and then set the object
                try {
                    groups = new HashMap();
                    String allGroups = israWrapper.getSecurityInfo();
                    Document docObj = WcmXMLUtil.getDocumentFromString(allGroups);
                    NodeList groupNodes = docObj.getElementsByTagName("group");
                    int size = groupNodes.getLength();
                    for (int i = 0; i < size; i++) {
                        Element e = (Element) groupNodes.item(i);
                        String id = e.getAttribute("id");
                        String name = e.getAttribute("name");
                        // Keys are Long, so an id such as "12" with name "Editors" maps 12L to
                        // "Editors"; a non-numeric id throws and ends the loop, and a repeated id
                        // keeps the last name.
                        groups.put(new Long(id), name);
                    }
                    dataStore.setValue(GROUPS_CACHE_KEY, groups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return groups;
        }

        /**
         * get all groups for a user
         * 
         * @param userName
         *            the name of the user for whom we are getting the groups
         * @return a Vector full of all Group ID's this user belongs to
         */
        private Vector getAUsersGroup(String userName) {
            // The cache key does not include userName, so once a list is stored it is returned as
            // is and userName is used only for logging when the list is built.
            Vector groupList = (Vector) dataStore.getValue(USER_GROUPS_KEY);
            if (groupList == null) {
                try {
                    ClbLog.debug("Getting groups for: " + userName);
                    groupList = new Vector();
                    // this will generate a list of all groups for the current user.
                    String results = israWrapper.getUserSecurityInfo();
                    Document myDoc = WcmXMLUtil.getDocumentFromString(results);
                    NodeList groupNodes = myDoc.getElementsByTagName("group");
                    int size = groupNodes.getLength();
                    for (int i = 0; i < size; i++) {
                        Element e = (Element) groupNodes.item(i);
                        String id = e.getAttribute("id");
                        // IDs are kept as strings here, unlike the Long keys built by
                        // getAllGroups.
                        groupList.add(id);
                    }
                    // Written only when the whole reply parsed; on failure the partial list is
                    // returned and the next call fetches again.
                    dataStore.setValue(USER_GROUPS_KEY, groupList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return groupList;
        }

        /**
         * Get the annotations from the servlet and save them to the database
         * 
         * @param annotXML
         *            a WCMAnnotation XML document
         */
        private void saveAnnotations(Locale locale, String annotXML) {
            // Relies on the parser having been given the user and groups in getConnection and on
            // libraryName and objectId having been set by save.
            try {
                // translate the incoming annotation XML into the IS format,
                // tagged with the library name and document id
                annotXML = parser.getAnnotationsWithLibAndDocID(locale, annotXML,
                    libraryName, objectId);
    
                ClbLog.debug("==========================");
                ClbLog.debug("XML being saved to IS server:");
                ClbLog.debug(annotXML);
                ClbLog.debug("==========================");
                israWrapper.saveAnnotations(annotXML);
    
            } catch (Exception e) {
                System.out.println("Error in save annotations: " + e);
                // Rethrown unchecked so that save's catch turns the failure into an HTTP 500
                // reply.
                throw new RuntimeException(e);
            }
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The data store is looked up here only to pass its credentials along; State repeats
            // the lookup in getConnection.
            WcmDataStore ds = WcmDataStore.get(application, request);
            // Get the current server credentials for this user instance
            WcmServerCredentials credentials = ds.getServerCredentials();
            // A new State per request keeps connection and document fields out of the shared
            // servlet instance.
            State state = new State();
            state.read(credentials, request, response);
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack trace are not
            // carried into the ServletException.
            throw new ServletException(e.getMessage());
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            WcmDataStore wcmDataStore = WcmDataStore.get(application, request);
            // Get the current server credentials for this user instance
            WcmServerCredentials credentials;
            credentials = wcmDataStore.getServerCredentials();
            State state = new State();
            // save writes the whole response itself, including error statuses, so only exceptions
            // escaping it reach the catch below.
            state.save(credentials, request, response);
        } catch (Exception e) {
            throw new ServletException(e.getMessage());
        }
    }
}
