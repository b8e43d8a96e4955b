package com.fentanix.wcm.toolkit.server.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The methods represented by this interface must be public to allow the
 * WcmStack to manipulate it.
 */
public interface WcmSequencePanelInterface
  extends WcmPanelInterface
{

  /**
   * This method should initialize all of the panel's component controls.  When
   * the panel's parent sequence controller is initializing itself, this
   * method will be called before processing on the 'back' method call.
   * 
   * @throws Exception
   */
  public void panelInit() 
  throws Exception;
  
  public void panelCancel(HttpServletRequest request,
                        	HttpServletResponse response)
      throws Exception;

  /**
   * This method should return 'true' if the user has completed the sequence
   * stack before telling the controller that he is finished.
   * @return 'true' if every panel in the stack has been viewed; 'false' otherwise.
   * @throws Exception
   */
  public boolean isFinished() 
  throws Exception;
}
