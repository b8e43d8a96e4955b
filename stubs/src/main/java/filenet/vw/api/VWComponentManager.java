/*
 * Stand-in for the workflow engine server: the component manager, which runs the steps of
 * component queues. A component queue is a work queue that workflow-engine.properties gives a Java
 * class (componentQueue.<queue>.class). When the work reaches a step on it, the engine logs in
 * through the JAAS login configuration named there (componentLoginConfiguration, entry
 * componentQueue.<queue>.loginEntry) with the queue's user and password and, as the subject logged
 * in, calls the public method of the class that the step is named after, with the values of the
 * step's in and inout parameters in their order. The method's result goes to the step's out
 * parameter, and the work goes on along the map.
 */
package filenet.vw.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

final class VWComponentManager
{
    private static Configuration loginConfiguration;

    private VWComponentManager()
    {
    }

    static boolean isComponentQueue(String queueName)
    {
        return VWEngine.setting("componentQueue." + queueName + ".class") != null;
    }

    /**
     * Runs the operation of a component step on the workflow's fields and records it in the step's
     * history; false when it failed, and the work then waits in the queue.
     */
    @SuppressWarnings("removal")
    static boolean run(VWWorkflowRun run, VWStepDefinition step, String queueName, VWStepOccurrenceHistory occurrence)
    {
        String prefix = "componentQueue." + queueName + ".";
        String user = VWEngine.setting(prefix + "user");
        try
        {
            final Object component = Class.forName(VWEngine.setting(prefix + "class")).getDeclaredConstructor().newInstance();
            List in = new ArrayList();
            VWParameterDefinition out = null;
            for (Iterator it = step.parameters.iterator(); it.hasNext();)
            {
                VWParameterDefinition p = (VWParameterDefinition)it.next();
                if (p.mode == 2)
                    out = p;
                else
                    in.add(VWWorkItem.convert(run.fields.get(p.expression), p.dataType, p.isArray));
            }
            final Method method = operation(component.getClass(), step.name, in.size());
            final Object[] args = in.toArray();
            LoginContext login = new LoginContext(VWEngine.setting(prefix + "loginEntry"), new Subject(),
                credentials(user, VWEngine.setting(prefix + "password")), loginConfiguration());
            login.login();
            Object result;
            try
            {
                result = Subject.doAs(login.getSubject(), new PrivilegedExceptionAction() {
                    public Object run() throws Exception
                    {
                        return method.invoke(component, args);
                    }
                });
            }
            finally
            {
                login.logout();
            }
            if (out != null)
            {
                Object v = VWWorkItem.convert(result, out.dataType, out.isArray);
                if (v == null)
                    run.fields.remove(out.expression);
                else
                    run.fields.put(out.expression, v);
            }
        }
        catch (Exception e)
        {
            Throwable t = e instanceof PrivilegedActionException ? ((PrivilegedActionException)e).getException() : e;
            if (t instanceof InvocationTargetException)
                t = ((InvocationTargetException)t).getTargetException();
            System.err.println("Workflow engine: the step " + step.name + " of " + queueName + " failed: " + t);
            return false;
        }
        VWParticipantHistory p = new VWParticipantHistory();
        p.participantName = user;
        p.completionUser = user;
        p.completionDate = new Date();
        p.stepStatus = VWParticipantHistory.COMPLETED;
        VWStepWorkObjectHistory record = new VWStepWorkObjectHistory();
        record.participants.add(p);
        record.completed = true;
        occurrence.workObjects.add(record);
        return true;
    }

    private static Method operation(Class component, String name, int count) throws VWException
    {
        Method[] methods = component.getMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == count)
                return methods[i];
        throw new VWException("vw.api.OperationNotFound", "The component " + component.getName() + " has no operation " + name
            + " with " + count + " parameters.");
    }

    private static synchronized Configuration loginConfiguration() throws Exception
    {
        if (loginConfiguration == null)
        {
            String name = VWEngine.setting("componentLoginConfiguration");
            URL url = VWComponentManager.class.getClassLoader().getResource(name);
            if (url == null)
                throw new VWException("vw.api.LoginConfigurationNotFound", "The login configuration " + name + " is not on the classpath.");
            loginConfiguration = Configuration.getInstance("JavaLoginConfig", new URIParameter(url.toURI()));
        }
        return loginConfiguration;
    }

    /** Answers the login module's name and password prompts with the queue's user. */
    private static CallbackHandler credentials(final String user, final String password)
    {
        return new CallbackHandler() {
            public void handle(Callback[] callbacks)
            {
                for (int i = 0; i < callbacks.length; i++)
                {
                    if (callbacks[i] instanceof NameCallback)
                        ((NameCallback)callbacks[i]).setName(user);
                    else if (callbacks[i] instanceof PasswordCallback)
                        ((PasswordCallback)callbacks[i]).setPassword(password == null ? null : password.toCharArray());
                }
            }
        };
    }
}
