// Stands in for the application server's security context, which Jetty lacks: a request of a user that the
// container authenticated runs as that user's JAAS subject. That is the ambient JAAS context in which the
// client API works in container JAAS mode (ContainerBasedFilter's useJAAS sign-in).
package appserver;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CallerSubjectFilter implements Filter
{
    public void init(FilterConfig filterConfig)
    {
    }

    public void destroy()
    {
    }

    @SuppressWarnings("removal")
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException
    {
        Principal user = ((HttpServletRequest) request).getUserPrincipal();
        if (user == null)
        {
            chain.doFilter(request, response);
            return;
        }
        Subject subject = new Subject();
        subject.getPrincipals().add(user);
        try
        {
            Subject.doAs(subject, (PrivilegedExceptionAction<Object>) () -> {
                chain.doFilter(request, response);
                return null;
            });
        }
        catch (PrivilegedActionException e)
        {
            if (e.getException() instanceof IOException)
                throw (IOException) e.getException();
            throw (ServletException) e.getException();
        }
    }
}
