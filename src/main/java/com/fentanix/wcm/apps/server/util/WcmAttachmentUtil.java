/*
 * Builds links and URLs for attachment locations and popup pages. The encodeUNC methods rewrite a
 * "file:" location into a file URL with a fixed run of slashes, and the encodeUNCPath methods wrap
 * the result in an HTML anchor whose href and text both go through escapeHtml. The two URL
 * builders assemble a wizard or form page URL that carries an encoded returnUrl, which leads to a
 * close-window page that refreshes the calling window.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

public class WcmAttachmentUtil
{
   public static String encodeUNCPath(String unc)
   {
      if ((unc != null) && (unc.length() != 0))
      {
         String newLocation = unc;
         if (newLocation.startsWith("file:"))
         {
            String filePath = newLocation.substring(5).replace('\\','/');
            
            // index of the first character after the leading slashes
            int startPath = 0;
            // Backslashes are already slashes here, so "\\server" and "//server" both give
            // startPath 2. If every character is a slash, startPath stays 0 and the whole string
            // is kept.
            for (int i = 0; i < filePath.length(); i++)
            {
               if ((startPath == 0) && (filePath.charAt(i) != '/'))
               {
                  startPath = i;
                  break;
               }
            }
            newLocation = "file://///" + filePath.substring(startPath);
         }

         // Escaping both the href and the text means a quote or angle bracket in the path cannot
         // close the attribute or the tag early.
         newLocation = "<a class=\"wcmListViewLink\" target=\"_blank\" href=\"" + escapeHtml(newLocation) + "\">" + escapeHtml(unc) + "</a>";

         return(newLocation);
      }
      
      return(""); 
   }
   
   /**
    * Replaces the five HTML-special characters with entities and copies every other character as
    * is. The buffer is sized with 16 spare characters to absorb the entity growth. The argument
    * must be non-null, and the callers here pass only values they have already checked.
    */
   private static String escapeHtml(String s)
   {
      StringBuffer sb = new StringBuffer(s.length() + 16);
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   
   /**
    * Works like the one-argument form except for the slash count, which depends on browseName.
    */
   public static String encodeUNCPath(String unc, String browseName)
   {
      if ((unc != null) && (unc.length() != 0))
      {
         String newLocation = unc;
         if (newLocation.startsWith("file:"))
         {
            String filePath = newLocation.substring(5).replace('\\','/');
            
            // index of the first character after the leading slashes
            int startPath = 0;
            for (int i = 0; i < filePath.length(); i++)
            {
               if ((startPath == 0) && (filePath.charAt(i) != '/'))
               {
                  startPath = i;
                  break;
               }
            }
            
            //Use the standard link format with 4 slashes for IE7, IE8
            if(browseName != null && browseName.indexOf("ie")>=0 && (browseName.indexOf("7")>=0 || browseName.indexOf("8")>=0))
            {
               newLocation =   "file:////"+ filePath.substring(startPath);
            }else
            {
               newLocation = "file://///" + filePath.substring(startPath);
            }
         }

         newLocation = "<a class=\"wcmListViewLink\" target=\"_blank\" href=\"" + escapeHtml(newLocation) + "\">" + escapeHtml(unc) + "</a>";

         return(newLocation);
      }
      
      return(""); 
   }
   
   /**
    * Returns only the URL, with no markup. Strings that do not start with "file:" come back
    * unchanged, and null or empty input gives "".
    */
   public static String encodeUNC(String str)
   {
      if ((str != null) && (str.length() != 0))
      {
         if (str.startsWith("file:"))
         {
            String filePath = str.substring(5).replace('\\','/');
            
            // index of the first character after the leading slashes
            int startPath = 0;
            for (int i = 0; i < filePath.length(); i++)
            {
               if ((startPath == 0) && (filePath.charAt(i) != '/'))
               {
                  startPath = i;
                  break;
               }
            }
            String newLocation = "file://///" + filePath.substring(startPath);
            return(newLocation);
         }
         return(str);
      }
      
      return(""); 
   }

   public static String getEntryWizardURL(WcmUiModule uiModule, String objectStoreName,
      String vsId, String id, String objectType, String mimeType, String executeAddKey)
      throws Exception
      {
      // The base URL with the window id is encoded into refreshUrl here, and this whole returnUrl
      // is encoded again as a parameter below, so refreshUrl ends up encoded twice in the wizard
      // URL.
      String returnUrl = uiModule.getBasePath() + "/WcmCloseWindow.jsp"
                 + "?" + "refreshUrl" 
                 + "=" + WcmEncodingUtil.encodeURL(uiModule.getBaseUrl()
                    + "?" + "windowId"
                    + "=" + uiModule.getController().getWindowId());

      String wizardUrl;
      // The two entry-template mime types, compared without regard to case, select the runtime
      // page. Any other mimeType, or null, selects the general entry wizard.
      if ((mimeType != null) && (mimeType.equalsIgnoreCase("application/x-filenet-pageentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate")))
         wizardUrl = uiModule.getBasePath()+"/wizards/WebContentEntryRunTime.jsp";
      else   
         wizardUrl = uiModule.getBasePath()+"/wizards/WcmEntryWizard.jsp";
      
      // objectStoreName and executeAddKey go through encodeLabel and returnUrl through encodeURL,
      // while vsId, id and objectType are appended as given.
      wizardUrl = wizardUrl + "?op=StartWizard&windowIdMode=CREATE_POPUP&objectStoreName="
          + WcmEncodingUtil.encodeLabel(objectStoreName)
          + "&" + "vsId" + "=" + vsId
          + "&" + "id" + "=" + id
          + "&" + "objectType" + "=" + objectType
          + "&" + "executeAddKey" + "=" + WcmEncodingUtil.encodeLabel(executeAddKey)
          + "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);

      return (wizardUrl);
      }

   public static String getFormTemplateURL(WcmUiModule uiModule, String objectStoreName,
      String vsId, String id, String objectType, String mode, String randomNumber)
      throws Exception
      {
      // The return page here is CloseStepWindow.jsp rather than the WcmCloseWindow.jsp used by the
      // entry wizard.
      String returnUrl = uiModule.getBasePath() + "/utils/CloseStepWindow.jsp"
                 + "?" + "refreshUrl" 
                 + "=" + WcmEncodingUtil.encodeURL(uiModule.getBaseUrl()
                    + "?" + "windowId"
                    + "=" + uiModule.getController().getWindowId());

      String formUrl = uiModule.getBasePath()+"/getForm"
          + "?" + "objectStoreName" 
          + "=" + WcmEncodingUtil.encodeLabel(objectStoreName)
          + "&" + "vsId" + "=" + vsId
          + "&" + "id" + "=" + id
          + "&" + "objectType" + "=" + objectType
          + "&" + "mode" + "=" + WcmEncodingUtil.encodeLabel(mode)
          + "&" + "windowIdMode" + "=" + "CREATE_POPUP"
          + "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);

      return (formUrl);
      }
}
