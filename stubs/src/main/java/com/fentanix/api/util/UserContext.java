// Stands in for the content repository server's client API: the per-thread user context (locale and signed-in subjects).
package com.fentanix.api.util;

import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.core.Engine;
import java.security.AccessController;
import java.util.LinkedList;
import java.util.Locale;
import javax.security.auth.Subject;

public class UserContext {

    private static final ThreadLocal CURRENT = new ThreadLocal();

    private Locale locale = Locale.getDefault();
    private final LinkedList subjects = new LinkedList();

    public UserContext() {
    }

    /** The thread's context; a fresh one when none was set. */
    public static UserContext get() {
        UserContext uc = (UserContext) CURRENT.get();
        if (uc == null) {
            uc = new UserContext();
            CURRENT.set(uc);
        }
        return uc;
    }

    public static void set(UserContext uc) {
        if (uc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(uc);
        }
    }

    /** Checks the user and password against the repository's users and returns a subject for them. */
    public static Subject createSubject(Connection connection, String user, String password, String jaasConfigName) {
        return Engine.get().authenticate(user, password);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void pushSubject(Subject subject) {
        subjects.addFirst(subject);
    }

    public Subject popSubject() {
        return subjects.isEmpty() ? null : (Subject) subjects.removeFirst();
    }

    /** The subject on top of the stack; with none pushed, the ambient JAAS subject of the calling thread (null when none). */
    @SuppressWarnings("removal")
    public Subject getSubject() {
        return subjects.isEmpty() ? Subject.getSubject(AccessController.getContext()) : (Subject) subjects.getFirst();
    }
}
