package com.fentanix.wcm.toolkit.server.util.webcontent;

/**
 * This is the DpPage interface.
 */
public interface DpPage extends DpSection
{
	
  
}
