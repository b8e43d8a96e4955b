/*
 * Listener contract with two callbacks, each receiving a WcmCriteriaCompleteEvent: one for
 * complete criteria, one for incomplete.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventListener;

public interface IWcmCriteriaCompleteListener extends EventListener 
{
    
    public void criteriaComplete( WcmCriteriaCompleteEvent evt );
    
    public void criteriaIncomplete( WcmCriteriaCompleteEvent evt );

}
