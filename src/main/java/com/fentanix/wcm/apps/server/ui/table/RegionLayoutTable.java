package com.fentanix.wcm.apps.server.ui.table;

import com.fentanix.wcm.apps.server.presentation.util.FieldUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.RegionRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**  
 * Region Layout page class for document and workflow policy forms.
 */
public class RegionLayoutTable extends WcmJSPModule
{
    // form name
    private String                   formName  = "RegionLayoutTable";

    // field labels
    private static final WcmString wsNotice = new WcmString( "server.RegionLayoutTable.Notice",  "Notice Height"); 
    /**
     * These labels are localized with the page locale and name the field in validation messages.
     */
    private static final WcmString wsBanner = new WcmString( "server.RegionLayoutTable.Banner", "Banner Height"); 
    private static final WcmString wsLeft = new WcmString( "server.RegionLayoutTable.Left", "Left Width");
    private static final WcmString wsRight = new WcmString( "server.RegionLayoutTable.Right", "Right Width");
    private static final WcmString wsBottom = new WcmString( "server.RegionLayoutTable.Bottom", "Bottom Height"); 
    
    // ADP 
    private WcmAuthoringDataProvider adp       = null;
    
    // workflow form state cache
    private FormState                formState = null;
    
    // policy type
    private String                   policyType = null;
    
    // field utility class
    private FieldUtil                fieldUtil = new FieldUtil();

  //workflow descriptor location
    private String                   stepName;
    /**
     * These three fields identify the step whose regions and form template the page shows. They
     * are set only in initialize.
     */
    private String                   stepId;
    private String                   sheetName;
    

    /**
     * Constructor.
     */
    public RegionLayoutTable( String policyType )
    {
        // save policy type
        this.policyType = policyType;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize() throws Exception
    {
        // make sure we got a policy type
        if( policyType == null )
        {
          // Every other method calls policyType.equalsIgnoreCase, so a null type is rejected here
          // rather than failing later.
          throw new WcmException("server.RegionLayoutTable.UnknownType", "Undefined Policy type");
        }

        // get ADP reference
        adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // get the form state object
        formState = FormState.getInstance( adp );
        
     	WcmController controller =getController();	
     	// Step location is read only for "Workflow". For any other type the three fields stay
     	// null.
     	if (policyType.equalsIgnoreCase("Workflow"))
         {
     	 // Sheet and step names are decoded with decodeLabel; the step id is used as received.
     	 sheetName = WcmEncodingUtil.decodeLabel( controller.getPageParameter( "sheetName" ));
     	 stepName = WcmEncodingUtil.decodeLabel( controller.getPageParameter( "stepName" ));
     	 stepId =controller.getPageParameter( "stepId" );
      }
        
        // call to inherited initialize
        super.initialize();

        // set the JSP page
        setJSP( "apps/form/RegionLayoutOptionsJSP.jsp" );
    }

    /**
     * {@inheritDoc}
     */
    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        // call to inherited method
        super.onStartPage( request, response );

        if( policyType.equalsIgnoreCase( "Document" ) == true )
        {
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onContinue( HttpServletRequest request,
                              HttpServletResponse response) throws Exception
    {
        // set the region data
    	if( policyType.equalsIgnoreCase( "Document" ) == true)
    	{
    		// Any type other than "Document", compared without case, takes the workflow path.
    		return setDocumentPolicyRegions( request, response );
    	}
    	else
    	{
    		return setWorkflowPolicyRegions( request, response );
    	}
    }
    
    /**
     * Set document policy regions.
     */
    protected boolean setDocumentPolicyRegions( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        // get the document policy object
        DocumentPolicy dp = formState.getDocumentPolicy();

        // set the region type
        dp.setRegionType("default");

        // set notice region
        setRegionDataHeight(dp, request.getParameter(RegionRef.NOTICE + ".url"), request.getParameter(RegionRef.NOTICE + ".height"), RegionRef.NOTICE, wsNotice.toString(locale)); 

        // set banner region
        setRegionDataHeight(dp, request.getParameter(RegionRef.BANNER + ".url"), request.getParameter(RegionRef.BANNER + ".height"), RegionRef.BANNER, wsBanner.toString(locale)); 

        // set left region
        setRegionDataWidth(dp, request.getParameter(RegionRef.LEFT + ".url"), request.getParameter(RegionRef.LEFT + ".width"), RegionRef.LEFT, wsLeft.toString(locale));

        // set the form region
        dp.setRegionData( RegionRef.FORM, null, "0", null );

        // set right region
        setRegionDataWidth(dp, request.getParameter(RegionRef.RIGHT + ".url"), request.getParameter(RegionRef.RIGHT + ".width"), RegionRef.RIGHT, wsRight.toString(locale));

        // set bottom region
        setRegionDataHeight(dp, request.getParameter(RegionRef.BOTTOM + ".url"), request.getParameter(RegionRef.BOTTOM + ".height"), RegionRef.BOTTOM, wsBottom.toString(locale)); 

        // check for exceptions
        ArrayList exList = fieldUtil.getExceptions();

        // any exceptions?
        if( exList.size() > 0 )
        {
            // open exception page
            openExceptionPage( exList );

            // return to form page
            return false;
        }

        // check regions
        ArrayList list = dp.getRegionList();

        // The form region is always added, so a list holding only it means every optional region
        // was removed. The layout is then cleared completely rather than kept with just the form.
        if( list.size() == 1 )
        {
            // get first region
            Node node = (Node)list.get(0);

            // get name
            String name = XMLNodeUtil.getChildNodeText( node, "name" );

            // clear the layout if only the default form is defined
            if( name != null && name.equalsIgnoreCase( RegionRef.FORM ) == true )
            {
                // Regions are written before exceptions are checked. On a false return the policy
                // already holds the submitted values.
                dp.removeRegions();
            }
        }

        // success
        return true;
    }

    /**
     * Set a regions width data
     */
    private void setRegionDataWidth( DocumentPolicy dp, String url, String width, String region, String regionLabel ) throws Exception
    { 
        // any url?
        if( url != null && url.length() > 0 )
        {
            // validate the region width
            fieldUtil.validateInteger( locale, regionLabel, width );

            // set as a region
            dp.setRegionData(region, url, null, width);
        }
        else
        {
            // remove region
            dp.removeRegion( region );
        }
    }
    
    /**
     * Set a regions height data
     */
    private void setRegionDataHeight( DocumentPolicy dp, String url, String height, String region, String regionLabel ) throws Exception
    {
        // any url?
        if( url != null && url.length() > 0 )
        {
            // validate the region heigth
            fieldUtil.validateInteger( locale, regionLabel, height );
            
            // set the region
            dp.setRegionData( region, url, height, null );
        }
        else
        {
            // remove region
            dp.removeRegion( region );
        }
    }


    /**
     * Set workflow policy regions.
     */
    protected boolean setWorkflowPolicyRegions( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        // get the workflow policy object
        WorkflowPolicy wp = formState.getWorkflowPolicy();

        // get notice region
        String noticeURL = request.getParameter(RegionRef.NOTICE + ".url"); 
        // Request parameters are named by region plus ".url", ".height" or ".width". A region with
        // a null or empty URL is removed and its size is ignored.
        String noticeHeight = request.getParameter(RegionRef.NOTICE + ".height");

        // get banner
        String bannerURL = request.getParameter(RegionRef.BANNER + ".url");
        String bannerHeight = request.getParameter(RegionRef.BANNER + ".height");

        // get left region
        String leftURL = request.getParameter(RegionRef.LEFT + ".url"); 
        String leftWidth = request.getParameter(RegionRef.LEFT + ".width");

        // get right region
        String rightURL = request.getParameter(RegionRef.RIGHT + ".url"); 
        String rightWidth = request.getParameter(RegionRef.RIGHT + ".width");

        String bottomURL = request.getParameter(RegionRef.BOTTOM + ".url");
        String bottomHeight = request.getParameter(RegionRef.BOTTOM + ".height");

        // router options
        String showRouterBox = request.getParameter("ShowRouter");
        // Each router option counts as on when its parameter is present, whatever its value. The
        // raw strings are passed unchanged to setStepRegionRouterData.
        String readOnlyRouterBox = request.getParameter("ReadOnly");
        String locationRouterBox = request.getParameter("Location");

        String showInstructionsRouterBox = request.getParameter("ShowInstructions");
        String showDeadlineRouterBox = request.getParameter("ShowDeadline");
        String showLaunchedOnRouterBox = request.getParameter("ShowLaunchedOn");
        String showResponsesRouterBox = request.getParameter("ShowResponses");
        String showSubjectRouterBox = request.getParameter("ShowSubject");
        String showReceivedOnRouterBox = request.getParameter("ShowReceivedOn");
        String showLaunchedByRouterBox = request.getParameter("ShowLaunchedBy");
        String showCommentsRouterBox = request.getParameter("ShowComments");

        // The router width starts at 3 and grows by a fixed amount per enabled button group. With
        // every option on it is 3+16+16+16+20+23+48 = 142; with every option on except comments it
        // is 3+16+16+16+20+23+3 = 97. None of this applies unless ShowRouter is present.
        int routerWidth = 3;
        if( showRouterBox != null )
        {
            // add router box buttons, if enabled
            if( showInstructionsRouterBox != null )
            {
                routerWidth += 16;
            }

            // Deadline and launched-by share one 16-wide slot, so enabling both still adds 16 only
            // once.
            if( showDeadlineRouterBox != null || showLaunchedByRouterBox != null )
            {
                routerWidth += 16;
            }

            // Received-on and launched-on likewise share one 16-wide slot.
            if( showReceivedOnRouterBox != null || showLaunchedOnRouterBox != null )
            {
                routerWidth += 16;
            }

            if( showSubjectRouterBox != null )
            {
                routerWidth += 20;
            }

            if( showResponsesRouterBox != null )
            {
                routerWidth += 23;
            }

            if( showCommentsRouterBox != null )
            {
                routerWidth += 48;
            }
            else
            {
                // Without comments only 3 is added instead of 48.
                routerWidth += 3;
            }
        }

        ArrayList stepList;
        {
            // process all the steps
            stepList = formState.getStepReferences();
            // The same submitted values are applied to every step. The helpers validate only when
            // s is 0, so a bad field yields one exception however many steps there are. An empty
            // step list writes nothing and returns true.
            for( int s = 0; s < stepList.size(); s += 1 )
            {
                // get the workflow step ref
                StepRef stepRef = (StepRef)stepList.get( s );

                // clear existing policy
                if( s > 0 )
                {
                    // Only steps after the first have their regions cleared first. Step 0 relies
                    // on each region below being set or removed one by one.
                    wp.removeStepRegions( stepRef );
                }

                // set the policy type
                wp.setStepRegionType( stepRef, "default" );

                // set notice region
                setRegionDataHeight(wp, stepRef, s, noticeURL, noticeHeight, RegionRef.NOTICE, wsNotice.toString(locale)); 

                // set banner region
                setRegionDataHeight(wp, stepRef, s, bannerURL, bannerHeight, RegionRef.BANNER, wsBanner.toString(locale)); 

                // set left region
                setRegionDataWidth(wp, stepRef, s, leftURL, leftWidth, RegionRef.LEFT, wsLeft.toString(locale));

                // set the form region
                wp.setStepRegionData( stepRef, RegionRef.FORM, null, "0", null );

                // set right region
                setRegionDataWidth(wp, stepRef, s, rightURL, rightWidth, RegionRef.RIGHT, wsRight.toString(locale));

                // set bottom region
                setRegionDataHeight(wp, stepRef, s, bottomURL, bottomHeight, RegionRef.BOTTOM, wsBottom.toString(locale)); 

                // The router region is written only when ShowRouter is present; otherwise it is
                // removed from every step.
                if( showRouterBox != null )
                {
                    // router width for this step
                    int stepRouterWidth = routerWidth;

                    // the launch step of the workflow sheet leaves out the deadline/launched by and received/launched on buttons
                    if( stepRef.sheetName.equalsIgnoreCase("Workflow") == true && stepRef.stepId.equalsIgnoreCase( "0" ) == true )
                    {
                        // adjust width for deadline/launched by
                        if( showDeadlineRouterBox != null || showLaunchedByRouterBox != null )
                        {
                            stepRouterWidth -= 16;
                        }

                        // adjust width for received on/launched on
                        if( showReceivedOnRouterBox != null || showLaunchedOnRouterBox != null )
                        {
                            stepRouterWidth -= 16;
                        }
                    }

                    // set the router region
                    wp.setStepRegionData( stepRef, RegionRef.ROUTER, "eprocess/common/html/form/RouterForm.jsp", Integer.toString( stepRouterWidth ), null );

                    // set router data
                    wp.setStepRegionRouterData( stepRef, readOnlyRouterBox, locationRouterBox, showInstructionsRouterBox, showDeadlineRouterBox, showLaunchedOnRouterBox, showResponsesRouterBox, showSubjectRouterBox, showReceivedOnRouterBox, showLaunchedByRouterBox, showCommentsRouterBox );
                }
                else
                {
                    // remove router from step
                    wp.removeStepRegion( stepRef, RegionRef.ROUTER );
                }
            }
        }

        // check for exceptions
        ArrayList exList = fieldUtil.getExceptions();

        // any exceptions?
        if( exList.size() > 0 )
        {
            // open exception page
            openExceptionPage( exList );

            // return to form page
            return false;
        }

        // check steps
        for( int s = 0; s < stepList.size(); s += 1 )
        {
            // get the workflow step ref
            StepRef stepRef = (StepRef)stepList.get( s );

            // get regions
            ArrayList list = wp.getStepRegionList( stepRef );

            // This is the same rule as for document policies, applied per step. It runs only after
            // validation passed.
            if( list.size() == 1 )
            {
                // get region node
                Node node = (Node)list.get(0);

                // get name
                String name = XMLNodeUtil.getChildNodeText( node, "name" );

                // clear the layout if only the default form is defined
                if( name != null && name.equalsIgnoreCase( RegionRef.FORM ) == true )
                {
                    wp.removeStepRegions( stepRef );
                }
            }
        }

        // success
        return true;
    }

    /**
     * Set a regions width
     */
    private void setRegionDataWidth( WorkflowPolicy wp, StepRef stepRef, int step, String url, String width, String region, String regionLabel ) throws Exception
    { 
        // any url?
        if( url != null && url.length() > 0 )
        {
            // validate width value
            if( step == 0 )
            {
                // validate the region width
                fieldUtil.validateInteger( locale, regionLabel, width );
            }

            // set as a region
            wp.setStepRegionData( stepRef, region, url, null, width );
        }
        else
        {
            // remove region
            wp.removeStepRegion( stepRef, region );
        }
    }

    /**
     * Set a regions height
     */
    private void setRegionDataHeight( WorkflowPolicy wp, StepRef stepRef, int step, String url, String height, String region, String regionLabel ) throws Exception
    {
        // any url?
        if( url != null && url.length() > 0 )
        {
            // validate the region heigth
            if( step == 0 )
            {
                // validate the region heigth
                fieldUtil.validateInteger( locale, regionLabel, height );
            }

            // set the region
            wp.setStepRegionData( stepRef, region, url, height, null );
        }
        else
        {
            // remove region
            wp.removeStepRegion( stepRef, region );
        }
    }

    /**
     * Get the form name
     */
    public String getFormName()
    {
        return formName;
    }

    /**
     * Set the form name
     */
    public void setFormName( String formName )
    {
        this.formName = formName;
    }

    /**
     * Get the current region refs.
     */
    public Hashtable getRegionRefs() throws Exception
    {
        // get the region refs
        if( policyType.equalsIgnoreCase( "Document" ) == true )
        {
            return formState.getDocumentPolicy().getRegionRefs();
        }
        else
        {
            // The step reference is rebuilt from the page parameters captured in initialize.
            return formState.getWorkflowPolicy().getStepRegionRefs( new StepRef( sheetName, stepName, stepId ));
        }
    }

    /**
     * Get the current form template reference
     */
    public ObjectRef getFormTemplate() throws Exception
    {
        ObjectRef form = null;

        // get the current form
        if( policyType.equalsIgnoreCase( "Document" ) == true )
        {
            form = formState.getDocumentPolicy().getFormTemplateData();
        }
        else
        {
            // This uses the same step location as getRegionRefs.
            form = formState.getWorkflowPolicy().getStepFormTemplateData( new StepRef( sheetName, stepName, stepId ) );
        }

        // return form object
        return form;
    }

    /**
     * Get the policy type
     */
    public String getPolicyType()
    {
        return policyType;
    }

    /**
     * Open exception page
     */
    private void openExceptionPage( ArrayList exList ) throws Exception
    {
        // get controller and data store objects
        WcmController controller = getController();
        // The exception key includes the module name and window id, so lists from different
        // windows or modules do not overwrite each other in the data store.
        WcmDataStore dataStore = controller.getDataStore();

        // create the exception key
        String exKey = "_exceptionsKey." + getName() + "." + controller.getWindowId();

        // add exception list to the data store
        dataStore.setValue( exKey, exList );

        // get the base URL
        String basePath = (String)dataStore.getValue( "global.baseUrl" );

        // create a URL for the error page
        String url = basePath + "/utils/ExceptionPage.jsp" + "?" + 
                     "exceptionKey" + "=" + WcmEncodingUtil.encodeLabel( exKey ) + "&" +
                     "windowId" + "=" + controller.getWindowId();

        // open the error page
        controller.openPopup( url, WcmEncodingUtil.getRandomNumber(), 700, 350, true );
    }
}
