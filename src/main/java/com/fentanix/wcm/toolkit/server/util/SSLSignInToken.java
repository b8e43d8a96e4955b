package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
  * Manages tokens that identify the user during an HTTP request that requires
  * SSL encryption. Should only be accessed through the getToken method.
  */


public class SSLSignInToken {
	/** Collection of the authenticated SignInTokens currently pending. */
	private static Hashtable proxyMap = new Hashtable();

	/** Source of the unpredictable part of each token. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	* Lower limit on user-specified token session keep-alive time, in seconds.
	*/
	private static int TIMEOUT_SECONDS_MIN  = 30;			// 1/2 of a minute

	/**
	* Upper limit on user-specified token session keep-alive time, in seconds.
	*/
	private static int TIMEOUT_SECONDS_MAX  = 2880;   	// 48 minutes

	/**
	* Delta between dispatcher cleanup cycles, in milliseconds.
	*/
	private static int NEXT_CLEANUP_DELTA   = 360000;		// 6 minutes

	/**
	* System time at which the next dispatcher cycle should run.
	*/
	private static long nextCleanup = (System.currentTimeMillis() + NEXT_CLEANUP_DELTA);

	/** WCM user name. */
	private String userId;

   /** WCM user password. */
   private String password;

	/** Extra sign-in parameters supplied by client. */
	private WcmRequestMap extraParameters;

   /** Time at which this session should expire (in system time, milliseconds). */
	private long timeoutMS;

	/** Not used; tokens are created through the parameterized constructor. */
	private SSLSignInToken() { }

	/**
	* Constructor.
	* @param userId WCM user name.
	* @param password WCM user password.
	* @param extraParameters Extra sign-in parameters supplied by client.
	* @param timeoutSeconds Session keep-alive time, in seconds.
	*/
	protected SSLSignInToken(String userId, String password,
      WcmRequestMap extraParameters, int timeoutSeconds) {
		this.userId = userId;
		this.password = password;
      this.extraParameters = extraParameters;

		long timeDelta;
		if (timeoutSeconds < TIMEOUT_SECONDS_MIN)
			timeDelta = (TIMEOUT_SECONDS_MIN * 1000);
		else if (timeoutSeconds > TIMEOUT_SECONDS_MAX)
			timeDelta = (TIMEOUT_SECONDS_MAX * 1000);
		else
			timeDelta = (timeoutSeconds * 1000);

		this.timeoutMS = System.currentTimeMillis() + timeDelta;
	}

	/**
	* Test whether this session is still valid.
	* @param current Excerpt from system clock for current check.
	* @return true if timeout has not expired.
	*/
	private boolean isValid(long current) {
		return(current <= timeoutMS);
	}

	/**
	* Clean up all authenticated sessions which have expired. In context, this is
	* the "cleanup dispatcher's" method to weed out timed-out user object entries
	* in the proxy map. Entries are removed in a separate operation so as to avoid
	* error due to modifying a collection during iteration.
	* @param current Excerpt from system time taken at the time the dispatcher cycle begins.
	*/
	private static void cleanupWork(long current) {
		if (current >= nextCleanup) {
			Object[] keys = proxyMap.keySet().toArray();
			SSLSignInToken utu;
			for (int idx=0; idx<keys.length; idx++) {
				utu = (SSLSignInToken) proxyMap.get(keys[idx]);
				if ((utu != null) && !utu.isValid(current)) {
					proxyMap.remove(keys[idx]);
				}
			}
			nextCleanup = current + NEXT_CLEANUP_DELTA;
		}
	}

	/**
	* Clean up timed-out user object entries in the proxy map. Normally activates the
	* dispatcher module if the current system time has reached the calculated delta
	* value for the next potential cleanup cycle.
	* @param current Excerpt from system time taken at the time the next cycle is due.
	*/
	private static void cleanup(long current) {
		if (current >= nextCleanup)
			cleanupWork(current);
	}

	/**
	* Request a unique token for the authenticated user ID.
	* @param userId WCM user name.
	* @param password WCM user password.
	* @param extraParameters Extra sign-in parameters supplied by client.
	* @param timeoutSeconds Session keep-alive time, in seconds.
	* @return SignInToken token string (System ticks + random number + sequence number).
	*/
	public static String getToken(String userId, String password,
      WcmRequestMap extraParameters, int timeoutSeconds) {
		int sequenceNo = 0;
      SSLSignInToken utu =
         new SSLSignInToken(userId, password, extraParameters, timeoutSeconds);
		StringBuffer newToken =
			new StringBuffer(String.valueOf(System.currentTimeMillis()));
		newToken.append(String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE));
		String token = newToken.toString();

		// Protect against multiple hits in the same millisecond
		while (proxyMap.containsKey(new StringBuffer(token).append(String.valueOf(sequenceNo)).toString()))
			sequenceNo++;

		newToken.append(String.valueOf(sequenceNo));
		token = newToken.toString();

		proxyMap.put(token, utu);

		return(token);
	}

	/**
	* Authenticates the user token. The authenticated user object is removed
	* from the in-memory cache, so any subsequent requests for authentication using the
	* given token will fail. This is in line with the SignInPolicy.SignIn method of
	* "no take-backs" -- i.e., caller is is responsible for caching the user credentials
	* for the life of the WCM session, if desired.
	* @param userToken Unique token for the authenticated user ID.
	* @param signInPolicy Pointer to caller's sign in policy.
	* @return Sign-in disposition message (null = success).
	* @exception Exception General exception.
	*/
	public static String authenticate(String userToken, WcmSignInPolicyInterface
      signInPolicy) throws Exception {
		SSLSignInToken utu = (SSLSignInToken) proxyMap.remove(userToken);
		String returnValue = null;
		long current = System.currentTimeMillis();

		if (utu != null) {
			if (utu.isValid(current))
				returnValue = signInPolicy.setCredentials(utu.userId, utu.password,
            utu.extraParameters);
		}

		// See whether we need the expensive cleanup operation
		cleanup(current);

		return returnValue;
	}

	/**
	* Test whether the user has correctly signed on and confirmed his password.
	* Ignores extra parameters.
	* @param userToken Unique token for the authenticated user ID.
	* @param userId WCM user name.
	* @param password WCM user password.
	* @return True if the user ID and password match the original sign-on credentials.
	*/
	public static boolean isUserMatch(String userToken, String userId, String password) {
		SSLSignInToken utu = (SSLSignInToken) proxyMap.get(userToken);

		return ((utu != null) && (userId.equalsIgnoreCase(utu.userId)) &&
      (password.equals(utu.password)));
	}
}
