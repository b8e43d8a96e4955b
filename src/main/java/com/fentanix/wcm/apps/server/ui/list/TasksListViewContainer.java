package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;

import java.io.Writer;

//==================================================
//  eProcess Task Queue List View
//==================================================

/**
 *   Container for 4 TasksListView instances.
 */
public class TasksListViewContainer extends WcmUiModule
{
    //Instances of the 4 tabs
    TasksListView listViews[] = new TasksListView[4];
    //Tracks current tab being shown
    int currentTab = 0;

    public TasksListViewContainer() throws Exception
    {
        // Instantiate the tabs.
        for(int n=0; n<4; n++){
            listViews[n] = new TasksListView();
            listViews[n].setName("tasksListView_tab" + n);
        }
    }

    public void initialize() throws Exception
    {
        super.initialize();
        // Subscribe to a global event
        subscribeGlobalEvent("SelectTab");
        // get last selected tab from the module properties
        WcmEProcessDataProvider edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // The stored "queueTab" property, "0" when absent, must parse to 0..3 to index listViews.
        currentTab = Integer.valueOf((String)edp.getModuleProperty("queueTab", "0"));

        //Display last selected tab
        addChild(listViews[currentTab]);
    }

    public void onSelectTab(GlobalEvent ge) throws Exception
    {
        //Determine selected tab
        String nodeId = ge.request.getParameter("nodeId");
        //Only the last character of the node id is taken as the tab index
        int newTab = (nodeId!=null && nodeId.length()!=0)? Integer.valueOf(nodeId.substring(nodeId.length() - 1, nodeId.length())).intValue(): 0;

        //If tab changed
        if(newTab != currentTab){
            //Set current tab inactive and show the new one
            listViews[currentTab].setActive(false);
            addChild(listViews[newTab]);
            currentTab = newTab;
        }
    }

    //Render the visible tab
    public void render(Writer w) throws Exception
    {
        // Only the current tab is rendered; the other tabs keep their state.
        listViews[currentTab].render(w);
    }
}
