/*
 * Renders a work item's properties through an XSL stylesheet as a read-only view panel. initialize
 * takes the work object number and queue name from class properties on the shared eProcess
 * provider and sets the stylesheet and its parameters, selecting the roster element when no queue
 * name is known. onStartPage then loads XML: with both values, the translated step element; with
 * only the work object number, the translated roster element, whose comma-separated step names are
 * rewritten so repeated names carry a count; otherwise an empty eProcessRtXML document. A
 * missing-element failure becomes a "task no longer available" error page.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmQueuePropsInfoPage extends WcmXSLModule implements WcmViewPanelInterface {
    /**
     * Default panel name set by the constructor; an owner may replace it, as WcmQueueInfo does.
     */
    private static final String sName = "WcmQueuePropsInfoPage";

    // Helper data provider
    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;


    /**
     * Read only in initialize, so setRenderInstructions affects the showInstructions parameter
     * only if it is called before initialize.
     */
    private boolean bRenderInstructions = true;

    /**
     * Snapshots taken in initialize from the class properties; onStartPage decides what to load
     * from these snapshots, not from the request.
     */
    private String sWobNum = null;
    private String sQueueName = null;
    /**
     * Replaces the queue name in the "no longer available" message when the queue name is empty.
     */
    private static final WcmString wsMyActiveWorkflowList = new WcmString("server.WcmMilestoneInfo.MyActiveWorkflowList",
    "My Active Workflow List");

    /** =====================================================
     * Constructor sets the name to WcmQueuePropsInfoPage.
     * @exception Exception
     =======================================================*/
    public WcmQueuePropsInfoPage() throws Exception {
        setName(sName);
    }

    /** =====================================================
     * Method which is called when panel is initializing.
     * @exception Exception
     =======================================================*/
    @Override
    public void initialize() throws Exception {

        super.initialize();

        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // Uses the locale inherited from the base module.
        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
        setXSLParameter("showInstructions",bRenderInstructions);
        // The relative stylesheet path is joined with File.separator, giving
        // info/WcmQueuePropsInfoPage.xsl on Unix-like systems.
        setXSL(new StringBuffer().append("info").append(File.separator).append("WcmQueuePropsInfoPage.xsl").toString());

        this.sWobNum = (String)eProcessDataProvider.getClassProperty("wobNum");
        this.sQueueName = (String)eProcessDataProvider.getClassProperty("queueName");
        // Same test as the roster branch of onStartPage: a non-empty wob number with a null or
        // empty queue name makes the stylesheet select RosterElement.
        if ( sWobNum != null && !sWobNum.equals("") && (sQueueName == null || sQueueName.length() == 0))
            // no queue name: show the roster element
            setXSLParameter("selectObject", "RosterElement");

        WcmController controller = getController();
        // Adds the date-control XSL parameters, with null as the third argument.
        DateControlUtil.setXSLParameters(controller, this, null);
    }

    /** =====================================================
     * Method which is called on each submit of the panel.
     * @param request
     * @param response
     * @exception Exception
     =======================================================*/
    @Override
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        WcmController controller = getController();
        // Used only as the back link on the error page.
        String returnUrl = controller.getPageParameter("returnUrl");

        // Step element branch: both the wob number and the queue name are non-empty.
        if ( sWobNum != null && !sWobNum.equals("") && sQueueName!= null && !sQueueName.equals("")){
	        Document documentXML;
        	try {
            documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(
            		sQueueName, sWobNum, false);
        	}
        	catch(WcmException e){
        		String linkName = sQueueName;
        		if(sQueueName == null || sQueueName.length() == 0)
        			linkName = wsMyActiveWorkflowList.toString();
        		// Only a missing roster or step element is translated into the user-facing error;
        		// any other key, including null, is rethrown.
        		String key = e.getKey();
           	if(key != null && (key.equals("toolkit.WcmEProcessDataProvider.UnableRosterElement") || key.equals("toolkit.WcmEProcessDataProvider.UnableStepElement"))){
           		WcmException we = new WcmException(locale, "server.WcmMilestoneInfo.WorkItemNotAvailable",
           			"The task is no longer available; it might have already been processed. Return and refresh the {0}.(wob number:{1})",
           			linkName, sWobNum);
           		if(returnUrl != null  )
           			we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnUrl));
           		else
           			we.setReturnUrl("javascript:window.close()");
           		throw we;
           	}else
           		throw e;
				}
        	// A null document is replaced by an empty eProcessRtXML root, so the stylesheet still
        	// has a document to transform.
        	if(documentXML != null)
            setXML(documentXML);
          else
              setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>" );

        String fieldSubject = "F_Subject";
        // The first value of the authored field F_Subject becomes the theSubject XSL parameter
        // when present.
        String[] subject = eProcessDataProvider.getParameterValuesByAuthoredName(documentXML, fieldSubject);
        if(subject!= null && subject[0] != null){
            setXSLParameter("theSubject", subject[0]);
          }
      } else if ( sWobNum != null && !sWobNum.equals("") && (sQueueName == null || sQueueName.length() == 0)){
       	 	Document documentXML;
      	try {
            // Roster branch: the queue name here is null or empty.
            documentXML = (Document)eProcessMultilingualUtil.getRosterElementTranslated(
            		sQueueName, sWobNum, true, false);
      	}
      	catch(WcmException e){
      		String linkName = sQueueName;
      		if(sQueueName == null || sQueueName.length() == 0)
      			linkName = wsMyActiveWorkflowList.toString();
      		String key = e.getKey();
         	if(key != null && (key.equals("toolkit.WcmEProcessDataProvider.UnableRosterElement") || key.equals("toolkit.WcmEProcessDataProvider.UnableStepElement"))){
         		WcmException we = new WcmException(locale, "server.WcmMilestoneInfo.WorkItemNotAvailable",
         			"The task is no longer available; it might have already been processed. Return and refresh the {0}.(wob number:{1})",
         			linkName, sWobNum);
         		if(returnUrl != null  )
         			we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnUrl));
         		else
         			we.setReturnUrl("javascript:window.close()");
         		throw we;
         	}else
         		throw e;
			}
      if(documentXML != null){
         //rebuild the comma separated stepName with duplicate names numbered
          String stepName =eProcessDataProvider.getAttNameValueByAttName(documentXML, "StepName", "RosterElement");
          // For example, StepName "Review, Approve, Review" splits into [Review, Approve, Review]
          // and is written back as "Review(2), Approve": each repeated name appears once, at its
          // first position, with its total count.
          if(stepName != null){
              List stepNameList = convertStringToList(stepName);
              String newStepName = buildNewString (stepNameList);
              eProcessDataProvider.setAttNameByAttValue(documentXML, "RosterElement", "StepName", newStepName);
          }
          setXML(documentXML);
      }else
          setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>" );

          String fieldSubject =  "F_Subject";
          // In the roster XML the subject is the Field under RosterElement/Fields whose Name
          // attribute is F_Subject; the step name row is then turned on in the stylesheet.
          String[] subject = eProcessDataProvider.getValuesByAttName(documentXML,"Name",fieldSubject, "RosterElement/Fields/Field");
          if(subject!= null && subject[0] != null){
              setXSLParameter("theSubject", subject[0]);
          }
        // show the row of stepName in xsl
        setXSLParameter("showStepNameRow", true);

      }else setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>" );

    }
    /*=====================================================
    Method convertStringToList will copy a string to
    a ,(comma) deliminated list.
    @param stringSet
    @return The list of strings.
   =========================================================*/
    private List convertStringToList(String stringSet) throws Exception {

        // Splits on commas and trims only the remainder after each cut, so later items lose
        // surrounding spaces but the first keeps its own. For example, "A, B,C" gives [A, B, C].
        // An empty string gives an empty list, a trailing comma adds no empty item, and a leading
        // comma (position 0) keeps the whole string as one item.
        List data = new ArrayList();

        String tempString = stringSet;
        while(tempString.length() > 0){
            int position = tempString.indexOf(",");
            if(position >0){
                String tempData = tempString.substring(0, position);
                tempString = tempString.substring(position+1);
                tempString = tempString.trim();
                data.add(tempData);
            } else {
                data.add(tempString);
                break;
            }
        }

        return data;
    }
  /*=====================================================
  method buildNewString will handle duplicate values
  @param data list of data.
  @return comma separated string with duplicated values handled.
 =========================================================*/
    private String buildNewString(List data) throws Exception {

        // The LinkedHashMap keeps first-seen order. Keys match exactly, but counting uses
        // equalsIgnoreCase. For example, [Review, review] gives "Review(2), review": the first
        // entry counts both, and the second still gets its own entry.
        LinkedHashMap newData = new LinkedHashMap();
        String returnString = null;

        int size = data.size();
        for(int i=0; i<size; i++){

            String item = (String)data.get(i);
            if(!newData.containsKey(item)){
                int count = 1;
                String newItem=item;

                // Counts only the occurrences after i, so newItem ends as the item followed by its
                // total count in parentheses, and stays unchanged when the item occurs once.
                int sizej = data.size();
                for(int j=i+1; j<sizej; j++){

                    String tempString = (String)data.get(j);
                    if(item.equalsIgnoreCase(tempString)){
                        count++;
                        newItem = item+"("+count+")";
                    }
                }

                newData.put(item, newItem);
            }
        }

        // Joins the values in insertion order with ", "; an empty list returns null.
        Enumeration dataEnumeration = Collections.enumeration(newData.values());
        while( dataEnumeration.hasMoreElements() ){

            String tempReturnString = (String)dataEnumeration.nextElement();
            if( tempReturnString != null && returnString != null ){
                returnString += ", " + tempReturnString;
            } else {
                returnString = tempReturnString;
            }
        }

        return returnString;
    }

    /** =====================================================
     * Renders the panel.
     * @param w
     * @exception Exception
     =======================================================*/
    @Override
    public void render(Writer w) throws Exception {
        super.render(w);
    }

   public void setRenderInstructions(boolean bRender) {
       this.bRenderInstructions = bRender;
   }

    /**
     * The panel edits nothing: save and finish are empty, isModified returns false and no apply
     * button is needed, so an owner calling these methods on it has no effect.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    public boolean isModified() throws Exception {
        return false;
    }

    public boolean isApplyButtonRequired() throws Exception {
        return false;
    }
}
