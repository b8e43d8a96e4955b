package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;

import java.io.File;
import java.io.Writer;
import java.util.Map;

/**
 * <p><code><b>ShortcutListView</b></code> displays the shortcuts of a
 * category.  It displays the shortcuts differently based on the
 * type of the category.</p>
 */
public class ShortcutListView extends WcmItemsListView
{
   protected WcmUserPrefs userPrefs;
   protected boolean showRemoveLink = true;
   protected ObjectStoreAccessUtil osAccessUtil;

   public void initialize() throws Exception
   {
      super.initialize();
      WcmController controller = getController();
      
      // Initialize the object store access utility used when converting
      // shortcuts into XML.
      osAccessUtil = new ObjectStoreAccessUtil(controller, null);
      
      setXSL(new StringBuffer()
         .append("list")
         .append(File.separator)
         .append("WcmShortcutsListView.xsl").toString()
      );
   }

   public void render(Writer w) throws Exception
   {
      WcmController controller = getController();
      // The category comes from the controller's "_category" window property. When it is absent,
      // render writes nothing.
      WcmUserPrefs.Category category = (WcmUserPrefs.Category)
         controller.getWindowProperty("_category");

      if (category != null)
      {
         userPrefs = config.getUserPrefs();
         setPageSize(config.getCommonPrefs().getMagazinePageSize());
         setDetailedView(false);

         String id = category.getId();

         // Only the "et" and "forms" categories render their shortcuts here. "search" and "browse"
         // render only when they have no shortcuts, and any other ID renders nothing.
         if (id.equals("et")
            || id.equals("forms"))
         {
            // Retrieve a map of all shortcuts in the category.
            Map m = userPrefs.getShortcutMap(id);
            // Convert the map into XML.
            String xml = WcmShortcut.getShortcutsXML(m.values(), osAccessUtil);
            if (showRemoveLink) {  // Is a delete feature available?
               // The category ID travels as the bucket parameter, for example "bucket=forms", so
               // the remove event knows which shortcut map to change.
               setXSLParameter("deleteLinkURL",
                  getGlobalEventUrl("RemoveShortcut",
                     new StringBuffer() // Include the category ID as a parameter.
                        .append("bucket=")
                        .append(id).toString()
                  )
               );
            }
            setXML(xml);
            renderListView(w);
         }
         if ((id.equals("search")
              || id.equals("browse"))
             && userPrefs.getShortcutMap(id).size() == 0) {
           // An empty shortcut list is rendered so the page still shows the list view when there
           // are no shortcuts.
           setXML(WcmShortcut.getShortcutsXML(null));
           renderListView(w);           
         }                  
      }
   }
   
   // Do the actual rendering to the output stream.
   // Subclasses can override this method to provide customized 
   // rendering behavior.
   protected void renderListView(Writer w) throws Exception {
       // This calls the inherited render directly, because this class's own render would pick the
       // category again.
       super.render(w);
   }

   /**
    * Controls display of a Remove link on the webpage.
    */
   public void setShowRemoveLink(boolean showRemoveLink) {
      this.showRemoveLink = showRemoveLink;
   }
}
