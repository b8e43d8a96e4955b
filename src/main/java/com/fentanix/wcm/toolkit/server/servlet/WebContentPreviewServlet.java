package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.ecm.wcm.api.util.WcmUtil;
import com.fentanix.wcm.toolkit.server.base.ConfigurableController;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmMRUMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet supports previewing WCM objects in the browser.
 */
public abstract class WebContentPreviewServlet extends HttpServlet
{
   // attribute key under which objects are stored in the preview queue
   protected final static String PREVIEW_QUEUE_KEY = "global.WebContentPreviewServlet.queueKey";

   // the array of supported WCM object types (page, section)
   protected final static int[] supportedTypes =
   {
      3007, 3006
   };

   /**
    * Returns an instance of the WCM controller to use. <br>
    * Subclasses may override this method to specify a different controller to use.
    */
   protected WcmController getController()
   {
      // A new controller is created on every call, so each request in doGet configures and
      // registers its own modules, and no state is carried from one request to the next.
      return new ConfigurableController();
   }

   /**
    * Puts the specified DpLocalSection item into an internal queue and returns its key. <br>
    * The servlet can then use this key to retrieve the item and invoke its preview behavior.
    */
   public static String enqueueContentItem(WcmDataStore dataStore, DpLocalSection localSection) throws WcmException
   {
      WcmMRUMap localSectionQueue = getLocalSectionQueue(dataStore);
      // Keys are the current time in milliseconds plus a "." and a counter, e.g. "<millis>.0",
      // then "<millis>.1" if that key is taken.
      String dataIDPrefix = new StringBuffer().append(String.valueOf(System.currentTimeMillis())).append(".")
         .toString();
      int subNo = 0;
      // Tries counter values 0, 1, 2, ... and stops at the first key that is not yet in the queue,
      // so two items queued in the same millisecond still get different keys.
      while (true)
      {
         String dataID = new StringBuffer().append(dataIDPrefix).append(String.valueOf(subNo++)).toString();
         if (localSectionQueue.containsKey(dataID)) continue;
         localSectionQueue.put(dataID, localSection);
         return dataID;
      }
   }

   /**
    * Returns a DpLocalSection object from the local section queue specified by its key.
    */
   public static DpLocalSection dequeueContentItem(WcmDataStore dataStore, String dataID) throws WcmException
   {
      WcmMRUMap localSectionQueue = getLocalSectionQueue(dataStore);
      return (DpLocalSection) localSectionQueue.get(dataID);
   }

   // Returns the local section queue from the data store, creating it if it does not exist yet.
   private static WcmMRUMap getLocalSectionQueue(WcmDataStore dataStore) throws WcmException
   {
      WcmMRUMap localSectionQueue = (WcmMRUMap) dataStore.getValue(PREVIEW_QUEUE_KEY);
      if (localSectionQueue == null)
      {
         // The queue is created on first use and stored in the data store, so every caller sharing
         // that data store sees the same queue.
         localSectionQueue = new WcmMRUMap(5);
         dataStore.setValue(PREVIEW_QUEUE_KEY, localSectionQueue);
      }
      return localSectionQueue;
   }

   // copy data from the input stream to the output stream
   private static void transferContent(OutputStream output, InputStream input) throws Exception
   {
      int count = 0;
      byte buf[] = new byte[1024];
      // read returns -1 only at end of stream. Only count bytes are written because the last read
      // may fill just part of the buffer. Neither stream is closed here.
      while ((count = input.read(buf)) != -1)
         output.write(buf, 0, count);
   }

   /**
    * The following parameters are recognized:<br>
    * dataId: if specified this represents the queue key for a local DpLocalSection item<br>
    * objectStoreName: if dataId is not specified, this represents the object store name being accessed<br>
    * siteId: if dataId is not specified, this represents the site being accessed<br>
    * id: if dataId is not specified, this represents the WCM object ID being accessed<br>
    * objectType: if dataId is not specified, this represents the WCM object type being accessed: 3005, 3006, 3007<br>
    * folderId: passed on to the data provider when fetching the preview<br>
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // get the data id parameter
      String dataID = request.getParameter("dataId");

      // get the object type parameter
      String sObjectType = request.getParameter("objectType");

      // When the objectType parameter is absent, objectType is 0 and the request still takes the
      // WCM branch below.
      int objectType = (sObjectType != null) ? WcmUtil.getObjectTypeInt(sObjectType) : 0;

      // handle WCM objects (site, section, page) or requests without an object type here
      if (sObjectType == null || objectType == 3007 || objectType == 3006
         || objectType == 3005)
      {
         ServletContext servletContext = this.getServletContext();
         try
         {
            // allocate a new wcm controller
            WcmController controller = getController();

            // allocate a data provider
            WebContentDataProvider wcdp = new WebContentDataProvider();

            // configure the controller
            controller.configurePage(servletContext, request, 66304L);

            // register the data provider
            controller.registerModule(wcdp, "wcdp");

            // call the controller to handle the event
            if (controller.handleEvent(servletContext, request, response))
            {
               // get the remaining parameters
               String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
               String siteID = request.getParameter("siteId");
               String siteName = WcmEncodingUtil.decodeLabel(request.getParameter("siteName"));
               String objectID = request.getParameter("id");
               String folderID = request.getParameter("folderId");

               // Without a dataId, only types 3006 and 3007 are looked up. Type 3005, or a missing
               // type, leaves dpItem null and ends in the itemNotFound exception.
               DpLocalSection dpItem = null;
               // attempt to retrieve the local DpLocalSection item
               WcmDataStore dataStore = controller.getDataStore();
               // A dataId takes precedence over objectType. The last argument to
               // getPreviewInputStream is true only when the item was not taken from the queue.
               if (dataID != null)
               {
                  dpItem = WebContentPreviewServlet.dequeueContentItem(dataStore, dataID);
               }
               else if (objectType == 3006)
               {
                  // object is WCM section 
                  dpItem = wcdp.getSection(objectStoreName, siteID, objectID, true);
               }
               else if (objectType == 3007)
               {
                  // object is WCM page 
                  dpItem = wcdp.getPage(objectStoreName, siteID, objectID, true);
               }

               // fail if no item was found
               if (dpItem == null)
               {
                  if (dataID != null)
                     throw new WcmException("toolkit.WebContentPreviewServlet.invalidObjectType",
                        "Cached data item {0} was not found.", dataID);
                  else
                     throw new WcmException("toolkit.WebContentPreviewServlet.itemNotFound",
                        "The WCM {0} object was not found.", sObjectType);
               }

               // fetch the preview input stream from the data provider
               InputStream stream = wcdp.getPreviewInputStream(dpItem, sObjectType, objectStoreName, siteID, siteName,
                  folderID, (dataID == null));

               // copy the content
               try
               {
                  transferContent(response.getOutputStream(), stream);
               }
               finally
               {
                  if (stream != null) stream.close();
               }
            }
         }
         catch (Exception e)
         {
            // Every failure, including a missing item, reaches the container as a
            // ServletException. If handleEvent returns false, this servlet writes no content.
            throw new ServletException(e);
         }
      }
      else // not WCM, forward to get content servlet
      {
         RequestDispatcher rd = this.getServletContext().getRequestDispatcher("/getContent");
         // The attribute must be set before the include so that /getContent sees it. This is an
         // include, not a forward, so the response stays owned by this servlet.
         request.setAttribute("mode", "content");
         rd.include(request, response);
      }
   }

   /**
   * Calls doGet.
   */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // POST requests are handled exactly like GET, with the same parameters.
      doGet(request, response);
   }

}
