/*
 * Answers small POST calls that pick their action by the method parameter, running
 * SearchChoiceListUtil with the request's data store and the bootstrap preferences and printing
 * plain text back. Each action builds its own util, so no state is kept between requests. Any
 * exception, including one from a missing parameter, is caught, and the reply then stays empty.
 * GET requests only get a 200 status with no body.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.SearchChoiceListUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This servlet will call methods in SearchChoiceListUtil to fetch/process data
 * <code>
 * constructor
 * isSearchChoiceListXMLExisted
 * scvlShowChoiceValue
 * getChoiceValuesList
 * </code>  
 */
public class SearchChoiceListServlet extends HttpServlet
{

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
            ServletContext application = getServletContext();
            WcmDataStore ds = WcmDataStore.get(application, request);
   			
			String method = request.getParameter("method");

			response.setContentType("text/html;charset=UTF-8");
			PrintWriter pw = response.getWriter();
			// The checks are separate ifs, not else-ifs, so every name is compared; a null method
			// throws at the first compare.
			if (method.compareToIgnoreCase("constructor") == 0)
			{
				// The new util is not kept; the reply is a fixed text, not a value taken from it.
				new SearchChoiceListUtil(ds,WcmConfiguration.getBootstrapPrefs());
				pw.print("SeachCoiceListServlet");
			}
			if (method.compareToIgnoreCase("isSearchChoiceListXMLExisted") == 0)
			{
				SearchChoiceListUtil searchChoiceList = new SearchChoiceListUtil(ds,WcmConfiguration.getBootstrapPrefs());
				pw.print(searchChoiceList.isSearchChoiceListXMLExisted());
			}
			
            if(method.compareToIgnoreCase("scvlShowChoiceValue") == 0)
            {
            	pw.print(WcmConfiguration.getBootstrapPrefs().getShowChoiceValue());
            }
 
			if(method.compareToIgnoreCase("getChoiceValuesList") == 0)
			{
				// the number of parameters is determined by method name
				// "method"= "getChoiceValuesList"
				// "objectStoreName", <the object store name> 
				// "propName", <the property's name>
				// "classNames", <the string of class name delimited by comma ","  NOT ARRAY
            	String objectStoreName = request.getParameter("objectStoreName");
                String propName = request.getParameter("propName");
                String sClassNames = request.getParameter("classNames");
                // A null classNames parameter throws here. StringTokenizer skips empty tokens, so
                // "A,,B" gives the list [A, B].
                StringTokenizer st = new StringTokenizer(sClassNames, ",");
                
                List classNames = null;
                // An empty classNames string leaves classNames null rather than an empty list.
                if(sClassNames.length() > 0)
                {
                	classNames = new ArrayList();
                	while(st.hasMoreTokens())
                	{
                		String stoken = st.nextToken();
                		classNames.add(stoken);
                	}
                }
                
				SearchChoiceListUtil searchChoiceList = new SearchChoiceListUtil(ds,WcmConfiguration.getBootstrapPrefs());
				List choicesList = searchChoiceList.getChoiceValuesList(objectStoreName, classNames, propName);
				StringBuffer sChoices = new StringBuffer();
				if(choicesList != null)
				{
					for(int i=0; i<choicesList.size();i++)
					{
						SearchChoiceListUtil.ChoiceListItem choice = (SearchChoiceListUtil.ChoiceListItem)choicesList.get(i);
		            	// The reply joins name=value pairs with commas, for example two choices
		            	// give "n1=v1,n2=v2"; no choices give an empty body.
		            	if(i==0)
		            		sChoices.append(choice.name + "=" + choice.value);
		            	else
		            		sChoices.append(","+choice.name + "=" + choice.value);
					}
				}
				pw.print(sChoices.toString());
			}
			// Runs only when no exception was thrown above; the status is set after the body is
			// written.
			response.setStatus(HttpServletResponse.SC_OK);
			pw.flush();
		}
		catch(Exception e)
		{
			// errors are ignored
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch(Exception e)
		{
			// errors are ignored
		}
	}

}
