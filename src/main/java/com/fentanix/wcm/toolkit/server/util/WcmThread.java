/*
 * Thread whose finish waits up to fifteen minutes for the thread to end, then throws a timeout
 * exception if it is still running, or rethrows any exception recorded through setException.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;

public class WcmThread extends Thread
{

	private Exception oException;

	
	public final void finish( ) throws Exception
	{		
		//wait for a maximum of fifteen minutes
		join( 15 * 60 * 1000 );

		// On timeout the thread keeps running; only the caller stops waiting.
		if ( isAlive() ) {
			throw new WcmException("server.WcmThread.timeout", "Fifteen minute timeout exceeded." );
		} else if ( oException != null ) {
			throw oException;
		}
			
	}
	
	
	public static void finishThread( WcmThread t ) throws Exception
	{
		if ( t != null ) {
			t.finish( );
		}
	}

	
	protected final void setException( Exception e )
	{
		oException = e;
	}

}
