package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.util.WcmException;

import javax.swing.table.TableModel;

/**
 * Custom model interface used to manage a TableModel.
 */
public interface IWcmModel extends TableModel {
    
    /**
     * Removes the row at index; failures surface as WcmException.
     */
    public void deleteItem(int index) throws WcmException;
    
    public void copyItem(int index) throws WcmException;

}
