package com.fentanix.wcm.toolkit.server.base;

import java.util.Iterator;

public interface WcmPanelValidationInterface
{
  public boolean panelValidate() 
  throws Exception;
  
  /**
   * Get the list of any validation errors generated from a prior call to panelValidate.
   * @return An iteration over a list of <code>WcmValidationException</code> from the last call to panelValidate.
   * If no error is present the set will be empty.  Otherwise it will
   * contain one entry for each error.  Will not be 'null'.
   */
  public Iterator getValidationErrors();
}
