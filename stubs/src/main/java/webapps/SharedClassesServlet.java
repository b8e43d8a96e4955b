package webapps;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Serves a servlet of a stand-in web application (stubs/src/main/webapps/&lt;name&gt;, served beside the
 * web application) with the classes of the web application at /Workplace, so that both work on the
 * same in-memory stand-ins: under mvn jetty:run each web application has a class loader of its own.
 * The init parameter "servlet-class" names the servlet; it gets this servlet's configuration.
 */
public class SharedClassesServlet extends HttpServlet
{
    private HttpServlet servlet;
    private ClassLoader classes;

    public void init() throws ServletException
    {
        classes = getServletContext().getContext("/Workplace").getClassLoader();
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classes);
        try
        {
            servlet = (HttpServlet) classes.loadClass(getInitParameter("servlet-class")).getDeclaredConstructor().newInstance();
            servlet.init(getServletConfig());
        }
        catch (ReflectiveOperationException e)
        {
            throw new ServletException(e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
    }

    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classes);
        try
        {
            servlet.service(req, res);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
    }

    public void destroy()
    {
        servlet.destroy();
    }
}
