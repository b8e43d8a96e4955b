// Stand-in for the forms product's repository user context: the request, response and user a form
// works for. Forms read their local sources from the repository with the signed-in user's session.
package com.fentanix.ecm.forms.api;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserContext
{
    private ServletContext servletContext;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String user;
    private String password;
    private String applicationName;
    private Locale locale;

    public UserContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
            String user, String password, String applicationName, Locale locale)
    {
        this.servletContext = servletContext;
        this.request = request;
        this.response = response;
        this.user = user;
        this.password = password;
        this.applicationName = applicationName;
        this.locale = locale;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public String getUser()
    {
        return user;
    }

    public Locale getLocale()
    {
        return locale;
    }
}
