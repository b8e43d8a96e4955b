/*
 * Obtains a JTA UserTransaction through JNDI, using settings read from the configuration session,
 * and wraps its begin, commit, rollback and setRollbackOnly calls. The constructor does all the
 * setup in order: it builds the InitialContext environment, picks the provider URL, looks the
 * transaction up under a configured key or a list of common keys, closes the context, and sets the
 * timeout. Any failure along that path surfaces as a TransactionConstraintException with a
 * localized message and the original error as cause. The wrapper methods rely on the constructor
 * having returned normally, since only then is the transaction field set.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.wcm.api.ConfigurationException;
import com.fentanix.wcm.api.TransactionConstraintException;
import com.fentanix.wcm.api.impl.SessionImpl;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/*
 * A helper class to simplify JTA transaction processing.
 * Configuration information is read from the configuration session.
 *
 * A TxJndiProperties entry of
 *
 *     java.naming.provider.url = !
 *
 * triggers a special code path to simulate the
 * no-argument InitialContext() constructor.  This allows explicit
 * exclusion of the java.naming.provider.url property normally set
 * by this tool.
 *
 * Configuration items:
 *
 *     TxJndiKey: a string matching the key used with JNDI
 *     TxJndiProperties: (dictionary) environment for the InitialContext
 *     TxTimeout: an integer representing the maximum time to finish a transaction, in seconds
 */
class TxHelper {
    /**
     * Assigned only in the constructor; if no lookup yields a transaction, the constructor throws,
     * so a built instance always has it.
     */
    UserTransaction ut;
    /**
     * Taken from the credentials session and used only to localize error messages.
     */
    Locale locale;

    /**
     * Tried in this order when no TxJndiKey is configured; the first key whose lookup succeeds is
     * used.
     */
    private static final String[] utKeys = {"java:comp/UserTransaction", "javax.transaction.UserTransaction",
            "UserTransaction", "jta/usertransaction"};

    public TxHelper(MiContext mctx) {

        this.locale = mctx.rctx.getSessionForCredentials().getLocale();
        InitialContext context;
        SessionImpl s4config = mctx.rctx.getSessionForConfiguration();
        try {
            Properties env = null;

            try {
                // The configuration item counts as present when its index is above -1.
                if (s4config.testConfigItemValue("TxJndiProperties", null) > -1) {
                    env = s4config.findNestedPropertiesConfigItem("TxJndiProperties");
                }
            } catch (RuntimeException e) {
                WcmString ws = new WcmString(locale, "api.txhelper.init1", "Configuration problem during transaction setup.");
                TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
                tce.initCause(e);
                throw tce;
            }

            // no configured environment: start with an empty one
            if (env == null) {
                env = new Properties();
            }

            // A configured "!" removes the provider URL, so the context falls back to default
            // environment sources; an unset URL is derived from the connection instead.
            String provider = (String) env.get(Context.PROVIDER_URL);
            if (provider != null) {
                if (provider.equals("!")) {
                    env.remove(Context.PROVIDER_URL);
                }
            } else {
                // take the provider url from the connection, without the engine path suffix.
                String URL = mctx.getDomain().getConnection().getURI();
                // The match ignores case and takes the last occurrence, and everything from there
                // on is cut; with no match the whole URI is used.
                int index = URL.toLowerCase().lastIndexOf("/filenet/engine");
                if (index > -1) {
                    URL = URL.substring(0, index);
                }
                env.put(Context.PROVIDER_URL, URL);
            }
            // An empty environment is passed as null so InitialContext reads its settings from the
            // default sources, as the no-argument constructor would.
            if (env.size() == 0) {
                env = null;
            }

            context = new InitialContext(env);
        } catch (NamingException e) {
            WcmString ws = new WcmString(locale, "api.txhelper.init4", "Could not obtain InitialContext.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }

        // Holds the most recent lookup failure, reported as the cause if nothing is found; it
        // stays null when no lookup threw.
        Exception lookupException = null;

        try {
            // Returns null when the key is missing or cannot be read, which sends control to the
            // list of guessed keys.
            String utKey = findJndiKey(s4config);

            if (utKey == null) {
                // make an educated guess.
                for (int ii = 0; ii < utKeys.length; ++ii) {
                    utKey = utKeys[ii];
                    try {
                        // A failed cast also lands in the catch block, so an object of the wrong
                        // type just moves the search on to the next key.
                        ut = (UserTransaction) context.lookup(utKey);
                        break;
                    } catch (Exception e) {
                        lookupException = e;
                    }
                }
            } else {
                try {
                    ut = (UserTransaction) context.lookup(utKey);
                } catch (Exception e) {
                    lookupException = e;
                }
            }
        } finally {
            // The context is closed whether or not the lookup worked, and errors while closing are
            // ignored.
            try {
                context.close();
            } catch (NamingException e) {
            }
        }

        if (ut == null) {
            WcmString ws = new WcmString(locale, "api.txhelper.init2",
                    "Failed looking for UserTransaction in InitialContext.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(lookupException);
            throw tce;
        }

        int timeout = findTimeout(s4config);

        try {
            ut.setTransactionTimeout(timeout);
        } catch (SystemException e) {
            WcmString ws = new WcmString(locale, "api.txhelper.init3",
                    "Unable to set UserTransaction timeout to {0} seconds.", new Integer(timeout));
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }
    }

    private int findTimeout(SessionImpl s4config) {
        // Default of 60 seconds, used when TxTimeout is absent or its value is null.
        int timeout = 60;
        int timeoutIndex = s4config.testConfigItemValue("TxTimeout", null);
        if (timeoutIndex > -1) {
            String sTimeout = s4config.getConfigItemValue("TxTimeout", null, null);
            if (sTimeout != null) {
                try {
                    // For example "120" gives 120 seconds, while "2m" fails here and is reported
                    // as a ConfigurationException nested inside a TransactionConstraintException
                    // that has no message of its own.
                    timeout = Integer.parseInt(sTimeout);
                } catch (Exception e) {
                    WcmString ws = new WcmString(locale, "api.txhelper.findtimeout1",
                            "Malformed configuration parameter {0}: {1}, expected integer.", "TxTimeout", sTimeout);
                    ConfigurationException ce = new ConfigurationException(ws.toString());
                    ce.initCause(e);
                    TransactionConstraintException tce = new TransactionConstraintException();
                    tce.initCause(ce);
                    throw tce;
                }
            }
        }
        return timeout;
    }

    /**
     * Any runtime error while reading the key is swallowed, and the method returns null as if the
     * key were missing.
     */
    private String findJndiKey(SessionImpl s4config) {
        if (s4config.testConfigItemValue("TxJndiKey", null) > -1) {
            try {
                return s4config.getConfigItemValue("TxJndiKey", null, null);
            } catch (RuntimeException e) {
            }
        }
        return null;
    }

    /**
     * Every failure, checked or not, is rethrown as a TransactionConstraintException with the
     * original as cause; the other three methods do the same.
     */
    public void begin() {
        try {
            ut.begin();
        } catch (Exception e) {
            WcmString ws = new WcmString(locale, "api.txhelper.begin1", "Could not begin the transaction.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }
    }

    public void commit() {
        try {
            ut.commit();
        } catch (Exception e) {
            WcmString ws = new WcmString(locale, "api.txhelper.commit1", "Could not commit the transaction.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }
    }

    public void rollback() {
        try {
            ut.rollback();
        } catch (Exception e) {
            WcmString ws = new WcmString(locale, "api.txhelper.rollback1", "Could not rollback the transaction.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }
    }

    public void setRollbackOnly() {
        try {
            ut.setRollbackOnly();
        } catch (Exception e) {
            WcmString ws = new WcmString(locale, "api.txhelper.setrollbackonly1",
                    "Could not set the transaction to rollback only.");
            TransactionConstraintException tce = new TransactionConstraintException(ws.toString());
            tce.initCause(e);
            throw tce;
        }
    }
}
