package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.SetUtils;

/**
 * This filter compares the values of the request parameters named in the
 * "parameters" initialization argument against a fixed pattern of
 * suspicious script content.  If any value matches, the filter throws a
 * ServletException without processing the request.
 */
public class SecurityFilter implements Filter
{   
    private static final WcmString invalidParameterValue =
        new WcmString("toolkit.SecurityFilter.invalidParameterValue", 
                 "The {0} parameter has an invalid value.");
    
    // ALL CASE INSENSITIVE
    // <img ...>, <script ...>, javascript:, onload=, onreadystatechange=, onmouseover=, etc.
    private static final String SCRIPT_REGULAR_EXPRESSION =
        "<\\s*img\\s*|<\\s*script\\b|\\s*javascript\\s*:|(^|\\s+)on[a-zA-Z]*\\s*=";
    
    private Pattern p = null;
    private Set parameterSet = SetUtils.synchronizedSet(new HashSet());
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        String parameters = filterConfig.getInitParameter("parameters");
        if (parameters != null)
        {
            StringTokenizer st = new StringTokenizer(parameters, ",");
            
            while (st.hasMoreTokens())
            {
                String pattern = st.nextToken().trim();
                parameterSet.add(pattern);
            }
        }
        
        p = Pattern.compile(SCRIPT_REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
    }
        
    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws IOException, ServletException
    {
        // get HttpServletRequest from ServletRequest (if possible)
        HttpServletRequest httpRequest = AuthenticationUtil.getHttpServletRequest(request);
        
        // get request parameter map
        Map parameterMap = httpRequest.getParameterMap();
        
        if (parameterMap.size() > 0)
        {
            httpRequest.getMethod();
            Iterator i = parameterSet.iterator();
            
            // look at all parameters to be tested
            while (i.hasNext())
            {
                String key = (String) i.next();
                String[] valueArray = (String[]) parameterMap.get(key);
                if (valueArray != null)
                {
                    for (int j=0;j < valueArray.length;j++)
                    {
                        String value = valueArray[j];
                        if (value != null)
                        {
                            // Decode HTML entities in the data so they can be
                            // compared to the unacceptable patterns.
                            value = WcmEncodingUtil.decodeHTML(value);
                            
                            if (!isValid(value))
                            {
                                String message = invalidParameterValue.toString(
                                    WcmStringResources.getClientLocale(httpRequest), key);
                                throw new ServletException(message);
                            }
                        }
                    }
                }
            }
        }
        
        chain.doFilter(request, response);
    }
    
    private boolean isValid(String value)
    {
        Matcher m = p.matcher(value);
        boolean valid = !m.find();
        
        return valid;
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
        // no action
    }
}
