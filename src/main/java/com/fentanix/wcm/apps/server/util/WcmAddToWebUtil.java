package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;

public class WcmAddToWebUtil
{  
   /**
    * Appends the event target, event name and operation taken from the select
    * parameters to the return URL, when both an event name and a command are given.
    */
   public static String composeReturnUrl(WcmController controller, String returnUrl)
   {
      String newReturnUrl = returnUrl;
      String eventTarget = controller.getPageParameter("selectEventTarget");
      String eventName = controller.getPageParameter("selectEventName");
      String eventCommand = controller.getPageParameter("selectEventCommand");
      
      if ((eventName != null) && (eventName.length() > 0) && 
          (eventCommand != null) && (eventCommand.length() > 0))
      {
         if (newReturnUrl.indexOf("?") == -1)
            newReturnUrl = newReturnUrl + "?eventTarget=" + eventTarget;
         else
            newReturnUrl = newReturnUrl + "&eventTarget=" + eventTarget;
         
         newReturnUrl = newReturnUrl + "&eventName=" + eventName;
         newReturnUrl = newReturnUrl + "&op=" + eventCommand;
      }
      return(newReturnUrl);
   }
   
   /**
    * Carries the select parameters of the current page over to the given URL.
    */
   public static String appendSelectParametersToUrl(WcmController controller, String returnUrl)
   {
      String newReturnUrl = returnUrl;
      String returnTarget = controller.getPageParameter("selectEventTarget");
      if ((returnTarget != null) && (returnTarget.length() > 0))
         newReturnUrl = newReturnUrl + "&selectEventTarget=" + returnTarget;
         
      String temp = controller.getPageParameter("selectEventName");
      if ((temp != null) && (temp.length() > 0))
         newReturnUrl = newReturnUrl + "&selectEventName=" + temp;

      temp = controller.getPageParameter("selectEventCommand");
      if ((temp != null) && (temp.length() > 0))
         newReturnUrl = newReturnUrl + "&selectEventCommand=" + temp;

      return(newReturnUrl);
   }
}
