/*
 * Tab pane for the search screens that listens to its own selection changes and passes the work
 * for each tab to its parent WcmSearchAuthCore. On every change it refreshes the parent's labels
 * and property lists and checks the format results on tab 4. It then prepares the chosen tab:
 * status text, cursor, libraries, criteria focus and cut/copy/paste. The CBR compatibility check
 * runs on the first visit to tab 3 after each opened file, because fileOpened clears the flag that
 * records it.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class defines Tabbed Panel Containers for the search tabs
 */

public class WcmSearchTabbedPane extends JTabbedPane implements ChangeListener,
                                                               IWcmFileEventListener {
    private WcmSearchAuthCore m_parent = null;
    private JComponent m_thisPane;
    
    /**
     * Set after the first visit to tab 3 and cleared only by fileOpened.
     */
    private boolean wasCBRCompatibilityChecked = false;

    /**
     * Constructor
     * @param parent an instance of WcmSearchAuthCore
     */
    public WcmSearchTabbedPane(WcmSearchAuthCore parent) {

        m_parent = parent;

        // Selecting a tab from code, as in the retry to tab 4 below, also reaches stateChanged.
        addChangeListener(this);
    }

    // show a wait cursor briefly before selecting one of these tabs
    public void setSelectedIndex(int index) {    
        // only do this over our components
        if (index==2 || index==3 || index==4) {
            m_parent.setWaitCursor();
            m_parent.setDefaultCursor();
        }
        super.setSelectedIndex(index);        
    }

    /**
    * state changed event listener
    * called when tab changes
    */
    public void stateChanged(ChangeEvent e) {

        WcmSearchTabbedPane source = (WcmSearchTabbedPane) e.getSource();
        int index = source.getSelectedIndex();

        // With fewer than five tabs nothing is handled, since the code below works with tabs up to
        // index 4.
        if (getTabCount() < 5)
            return;

        m_thisPane = this;

        // Focus is requested after the current event has finished, so the tab change completes
        // first.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (m_thisPane != null) {
                    m_thisPane.requestFocus();
                }
            }
        });
        
        
        if (index != 0){
        	m_parent.updateOSTabLabel();
        }

        if (index != 1) {
            // update property lists that are affected by global options
            m_parent.updatePropertyList();
        }

		// This runs for every tab except 4. A nonzero result of 1 shows the duplicate message, 2
		// the limit message, and any other value the invalid message.
		if(index != 4)
		{
			 m_parent.stopEditing(4);
			 int valRet = m_parent.validateFormatResults();
			 if(valRet != 0)
			 {				 				 	
				String strMsg = WcmResource.s_invalidPriority;
				if (valRet == 1)
					strMsg = WcmResource.s_dupPriority;
				else if (valRet == 2)
					strMsg = WcmResource.s_exlimitPriority;
					 
				JOptionPane.showMessageDialog(m_parent, strMsg, WcmResource.s_invalidPriority, JOptionPane.ERROR_MESSAGE);				
					
				// Forcing tab 4 calls stateChanged again with index 4, which skips this check. The
				// early return means the tab the user picked gets none of the setup below.
				setSelectedIndex(4);
					 
				if (m_parent != null)
					m_parent.parentFrameRequestFocus();

				return;
			}
		}

			
        // tabs 1 to 4
        if (index == 2 ||index == 3 || index == 4 || (index == 1)) {
        	if (index == 1)
        		m_parent.setStatusBarMsg(WcmResource.s_readingClassesStr);
        	else if (index == 2) {
        		// Enable or Disable the "View" column properly
        		int multiOS = m_parent.getLibraryPanel().isMultiOS();
        		// The View column is enabled only when isMultiOS returns exactly 1.
        		if(multiOS == 1) {
        			m_parent.getFoldersPanel().enableViewColumn(true);
        		} else {
        			m_parent.getFoldersPanel().enableViewColumn(false);
        		}
        	}
        	else
        		m_parent.setStatusBarMsg(WcmResource.s_readingPropsStr);
		    m_parent.setWaitCursor();
            m_parent.stopEditing(index);
            m_parent.checkIfContentSearchingAvailable ();

            m_parent.updatePropertyList();

                if ((index == 2) || (index == 1)) {
                    m_parent.updateSelectedLibs();
                    m_parent.criteriaPageHasFocus(false);
                } else if (index == 3) {
            	// if on criteria tab
                    m_parent.criteriaPageHasFocus(true);
                    WcmSearchCriteriaPanel criteriaPanel = m_parent.getCriteriaPanel();
                    criteriaPanel.setObjectTypes(m_parent.getSelectedObjTypes());

                    // check once whether the CBR panel is still in sync
                    if (!wasCBRCompatibilityChecked)
                    {
                    	criteriaPanel.validateCBRCompatibility();                 	
                    	wasCBRCompatibilityChecked = true;
                    }
                } else if (index == 4) {
            	          m_parent.criteriaPageHasFocus(false);
                }
            m_parent.updateCutCopyPaste(index);
              m_parent.setDefaultCursor();
  	      m_parent.setStatusBarMsg(WcmResource.s_readyStr);
        } else {
            // Tab 0 and any index above 4 end here.
            m_parent.enableCutCopyPaste(false, index);
            m_parent.criteriaPageHasFocus(false);
        }
    }

    public void fileOpened(WcmFileOpenEvent e)
    {
    	// reset this flag when a new file is open 
    	wasCBRCompatibilityChecked = false;
    }
    public void fileSave(WcmFileSaveEvent e) {    	
    }
}
