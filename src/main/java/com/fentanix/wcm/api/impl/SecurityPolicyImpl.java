package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.SecurityPolicy;

/**
* The client side representation of the CE SecurityPolicy object.
*/
public class SecurityPolicyImpl extends BaseObjectImpl implements SecurityPolicy
{
    protected SecurityPolicyImpl( BaseObjectImpl boi )
    {
         super( boi );
         
         if( logger.isDebugEnabled() )
         {
        	 logger.debug("[enter] SecurityPolicyImpl BaseObjectImpl:<" + boi + ">");
         }
         else
         {
        	 logger.info("[enter] SecurityPolicyImpl");
         }
         
         // Sets the type name this object is serialized under.
         setSerializationObjectType( "SecurityPolicy" );
        
        logger.info("[exit] SecurityPolicyImpl");
    }

    /**
    * Gets a String representation of the XML illustrating the template for this
    * SecurityPolicy object.
    *
    * @return String representation of the XML illustrating the template for this
    * SecurityPolicy object.
    */
    public String getTemplatesXML()
    {
        logger.info("[getter] getTemplatesXML");
        // Each call runs a remote command; the result is not cached.
        RemoteCommand rCmd = super.getRemoteCommandObject( "SecurityPolicy", "GetTemplatesXML" );
        return rCmd.executeExpectingXML();
    }

   /** The logger local to the class. */
   private static final Logger logger = Logger.getLogger( SecurityPolicyImpl.class );
   
   
}
