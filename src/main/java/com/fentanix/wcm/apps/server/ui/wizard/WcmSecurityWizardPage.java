package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.WcmSecurityInfoPage;
import com.fentanix.wcm.apps.server.util.WcmSecurityUtil;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard compatible version of WcmSecurityInfoPage.
 */
public class WcmSecurityWizardPage extends WcmUiModule implements
        WcmSequencePanelInterface, WcmPanelValidationInterface
{
        // locals
        private WcmSecurityInfoPage securityUi = null;
        
        /**
         * Guards init() so the info page's parent is set once, whichever of initialize, panelInit
         * or panelCancel runs first.
         */
        protected boolean bInited = false;

        /**
         * Page mode, also passed to WcmSecurityInfoPage. isFinished uses it to decide whether
         * direct permissions are required.
         */
        protected int mode;

        public WcmSecurityWizardPage( int mode ) throws Exception 
        {
                this.setName("WcmSecurityWizardPage");
                securityUi = new WcmSecurityInfoPage(mode);
                securityUi.setName("Wizard_WcmSecurityInfoPage");
                this.mode = mode;
        }

        /**
         * Standard initialize method for all modules.  This module must be initialized to have
         * access to resources, beans etc...
         * @exception Exception
         */
        public void initialize() throws Exception
        {
                // init panel
                this.init();
                super.initialize();
        }
       
       /**
         * Attaches the security info page to this module once.
         * @exception Exception
         */
        private void init() throws Exception
        {
                if (bInited == false)
                {
                        securityUi.setParent(this);
                        bInited = true;
                }
        }
       
        /**
         * Called right before this panel is called in a wizard module
         * @exception Exception
         */
        public void panelInit() throws Exception
        {
                // init panel
                this.init();
                // Every entry into this panel resets the info page.
                securityUi.reset();                     
        }

        /**
         * Call when the wizard is canceled
         * @exception Exception
         */
        public void panelCancel(HttpServletRequest request,HttpServletResponse response) throws Exception
        {
                // init panel
                this.init();
                securityUi.reset();
        }
               
        /**
         * This page is always valid
         * @exception Exception
         */
        public boolean panelValidate() throws Exception
        {
                // Permissions are not checked here. In modes 13, 14, 16 and 17 they are enforced
                // through isFinished instead.
                return true;
        }
        
        /**
         * Validation errors are not collected by this page; always returns null
         */
        public Iterator getValidationErrors()
        {
                return null;
        }       

        /**
         * Save the page fields
         * @exception Exception
         */
        public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
                securityUi.panelSave(request, response);
        }

        /**
         * Call when the Finish button is hit before we do anything
         * @exception Exception
         */
        public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
                securityUi.panelFinish(request, response);
        }


        /**
         * render Html here
         * @exception Exception
         */
        public void render(Writer w) throws Exception
        {
                securityUi.render(w);
        }

        /**
         * Return true if the user gets to move to the next page.
         * In the create, modify, add and modify-template modes (13, 14, 16, 17)
         * at least one direct permission must be defined.
         */
        public boolean isFinished()
        {
              //    There should always be permissions defined...
              if ( mode != 13 &&
                  mode != 14 &&
                  mode != 16 &&
                  mode != 17 )
              {
                   // In any other mode the user may always move on.
                   return true;
              }
              else
              {
                  // In mode 14 with two direct permissions, count is 2 and the page is finished.
                  // With none, with a null list, or when reading throws, count stays 0 and the
                  // page is not finished.
                  int count = 0;

                  try
                  {
                    WcmSecurityUtil securityUtil = securityUi.getSecurityUtil();
                    List permissionNodeList = securityUtil.getDirectPermissionNodeList();
                    if ( permissionNodeList != null )
                    {
                       count = permissionNodeList.size();
                    }
                  }
                  catch (Exception e)
                  {
                     // count stays 0 when the permissions cannot be read
                  }

                  return (count > 0);
              }
        }      
   
        /**
        * returns a handle to SecurityInfoPage
        */
       public WcmSecurityInfoPage getSecurityInfoPage()
       {
               return securityUi;
       }
      
        /**
        * sets the security page
        *@param newSecurityUi
        */
       public void setSecurityInfoPage( WcmSecurityInfoPage newSecurityUi )
       {
               // bInited is not reset here. If init() has already run, the new page is not given
               // this module as parent by init().
               securityUi = newSecurityUi;
       }
}
