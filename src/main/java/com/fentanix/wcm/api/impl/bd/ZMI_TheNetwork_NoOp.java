/*
 * Answers verify() on the network object. It fetches the current user over the domain's
 * connection, converts it with BdConverter.daphne2buzz using PROPS_CONVENIENT, and returns it as
 * the only member of a new Users collection.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.core.Factory;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Users;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.Logger;

public class ZMI_TheNetwork_NoOp extends MethodImplementation
{
    public ZMI_TheNetwork_NoOp( Logger logger )
   {
      super( logger );
   }

   protected String conversionAuthor()
   { return  "c"; }

   protected int tripsPerCall()
   { return  1; }

   protected String tripsPerCallComment()
   { return  "Forces a R/T to get the User object because of the semantics of Session.verify()"; }

   protected int tripsPerResultItem()
   { return  0; }

   protected String tripsPerResultItemComment()
   { return  null; }

   protected boolean prefersRemoteVenue()
   { return  false; }

   protected boolean stronglyPrefersRemoteVenue()
   { return  false; }

   ///////////////////////////////////////////////////////////////////////
   // Implementation of Method
   ///////////////////////////////////////////////////////////////////////


   // valid contexts = O:TheNetwork
   // Users verify( )
   protected void execute( MiContext mctx )
   {
       // The server fetch runs on every call, which is the single trip reported by tripsPerCall.
       User daphneUser = Factory.User.fetchCurrent( mctx.getDomain().getConnection(), null );

       // out parameter equivalents
       BaseObjectImpl boi = BdConverter.daphne2buzz( mctx, daphneUser, BdConverter.PROPS_CONVENIENT, null );
       // The cast expects the converted user to be a wcm User; any other result ends in a
       // ClassCastException.
       com.fentanix.wcm.api.User buzzUser = (com.fentanix.wcm.api.User)boi;

       // The response always holds exactly one user.
       Users users = (Users)ObjectFactory.getCollection( Users.class );
       users.add( buzzUser );

       mctx.setResponse( users );
   }
}
