package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import javax.servlet.http.HttpServletResponse;

public interface WcmSignInPolicyInterface {

  public boolean isSignedIn() throws Exception;
  


  /**
   * Routine to intialized sign in policy...  The purpose is to handle any
   * direct actions necessary to do login.
   * @param response
   * @param nextUrl
   * @throws Exception
   */
  public boolean doSignIn(HttpServletResponse response,
                          String nextUrl) throws Exception;

  public String setCredentials(String username,
                               String password,
                               WcmRequestMap requestMap) throws Exception;


  /*
   * get the login routing info.
   */
  public String getLoginRoutingInfo() throws Exception;

}
