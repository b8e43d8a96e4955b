package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides lookup information for the
 * AE Applet in the browser.
 */
public class AEAppletServlet extends HttpServlet
{
    
/**
 * Creates a new AEAppletServlet.
 */
public AEAppletServlet()
{
    super();
}

/**
 * Handles post requests sent from the AEApplet Toolkit view.
 * It is designed to lookup the property display names from an object store, 
 * given the request method and parameters. The request specifies the
 * following method:
 *      getLocalizedColumnNames.
 * 
 * Request parameters:
 * 
 * method -- the request method, the method listed above.
 * objectStoreName -- the object store symbolic name.
 * columnNames -- comma separated list of property names.
 * 
 * The response body is the comma separated list of localized names.
 */
public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
{
    try
    {
        ServletContext application = getServletContext();
        WcmDataStore ds = WcmDataStore.get(application, request);

        String method = request.getParameter("method");
        response.setContentType("text/plain;charset=UTF-8");
        response.setHeader("X-Content-Type-Options", "nosniff");
        PrintWriter pw = response.getWriter();

        if (method.compareToIgnoreCase("getLocalizedColumnNames") == 0)
        {
            String objectStoreName = request.getParameter("objectStoreName");
            String sColumnNames = request.getParameter("columnNames");
            
            StringTokenizer st = new StringTokenizer(sColumnNames, ",");
            StringBuffer sColumnLocalizedNames =  new StringBuffer();
            
            if (sColumnNames.length() > 0)
            {
                String [] columnNames = new String[st.countTokens()];
                int index = 0;
                while (st.hasMoreTokens()) 
                {
                    columnNames[index] = st.nextToken();
                    index++;
                }

                String [] columnLocalizedNames = PropertyNameUtil.lookupPropertyNames(columnNames, ds, objectStoreName);
                
                for(int i=0; i<columnLocalizedNames.length; i++)
                {
                    if (i == 0)
                        sColumnLocalizedNames.append(columnLocalizedNames[i]);
                    else
                        sColumnLocalizedNames.append("," + columnLocalizedNames[i]);
                }
            }
            
            pw.print(sColumnLocalizedNames);
        }

        response.setStatus(HttpServletResponse.SC_OK);
        pw.flush();
    }
    catch(Exception e)
    {
        throw new ServletException(e);
        
    }
}

/**
 * Handles get requests.
 */
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
{
    try
    {
        response.setStatus(HttpServletResponse.SC_OK);
    }
    catch(Exception e)
    {
        
    }
}

}
