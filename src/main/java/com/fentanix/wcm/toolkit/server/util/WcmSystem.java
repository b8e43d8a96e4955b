package com.fentanix.wcm.toolkit.server.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WcmSystem
{
	private String		localIP;
	private String 		listenPort;
	private String 		servletVersion;
	private ServletContext 	app;


	public WcmSystem( ServletContext application, HttpServletRequest request, String jspListenPort )
		throws Exception
	{
		int colon;

		// The address must be found before the port, because the same jspListenPort value may hold
		// both.
		localIP = getLocalIP( request, jspListenPort );


		// The version has the form "major.minor", for example "2.3".
		servletVersion = new StringBuffer()
						 .append( application.getMajorVersion() )
						 .append( "." )
						 .append( application.getMinorVersion() )
						 .toString();

		app = application;

		// "host:9080" and "9080" both give the port "9080".
		if ( jspListenPort != null && jspListenPort.length() > 0 )
		{
			colon = jspListenPort.indexOf(":");

			// Get PortNumber from either "IP:Port" or just "Port"
			if (colon < 0)
			{
				listenPort = jspListenPort;
			}
			else
			{
				listenPort = jspListenPort.substring(colon + 1, jspListenPort.length());
			}
		}
		else
		{

			// Without a jspListenPort, the data store setting global.urlPort comes first, and the
			// port of the current request is used only after that.
			Object urlPort = WcmDataStore.get (  application, request ).getValue( "global.urlPort");
			listenPort = urlPort != null ? urlPort.toString() : null;

			if ( listenPort == null )
			{
				listenPort = new StringBuffer().append("")
								 .append( request.getServerPort() )
								 .toString();
			}
		}
	}


	private String getLocalIP( HttpServletRequest request, String jspListenPort )
		throws UnknownHostException
	{
		int colon;
		String ip;

        colon = jspListenPort != null ? jspListenPort.indexOf(":") : -1;

        if ( colon >= 0  )
        {
            // the listenPort contains both the ip address and the port
            ip = jspListenPort.substring(0, colon);
            // A host name before the colon is resolved to its numeric address so that it matches
            // isServerLocal's string comparison.
            if ( ! WcmValidate.validateIP( ip ) )
                    ip = InetAddress.getByName( ip ).getHostAddress();
        }
		else
		// There is a jspListenPort, but it does not have both IP and PORTS
		if (jspListenPort != null && jspListenPort.length()>0)
		{
			// use the address of the local host
			ip = InetAddress.getLocalHost().getHostAddress();
		}
		else
		{
			// obtain the real IP address for this machine
			ip = InetAddress.getByName(request.getServerName()).getHostAddress();
		}

		return ip;
	}


	/** Get the server IP address
	*
	*/
	public String getLocalIP( )
	{
		return localIP;
	}


	/** Get the server port
	*
	*/
	public String getLocalPort( )
	{
		return listenPort;
	}


	/** Get the major and minor version of servlet specification
	* that is supported, ie: "2.2" or "2.3".
	*
	*/
	public String getServletVersion( )
	{
		return servletVersion;
	}


    /**
     * An exact match, so "2.4" makes both this and isServlet23 false.
     */
    public boolean isServlet22( )
    {
        return servletVersion.equals( "2.2" );
    }

    public boolean isServlet23( )
    {
        return servletVersion.equals( "2.3" );
    }

    /** Returns the name and version of the servlet container
    *
    */
   public String getServerType()
   {
       return app.getServerInfo();
   }
}
