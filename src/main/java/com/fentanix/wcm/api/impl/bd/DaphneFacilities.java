package com.fentanix.wcm.api.impl.bd;

import com.fentanix.wcm.api.BadPropertyValueException;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.CannotDeleteObjectException;
import com.fentanix.wcm.api.ConcurrentUpdateException;
import com.fentanix.wcm.api.ContentEngineMemoryException;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.InvalidContentEngineClassException;
import com.fentanix.wcm.api.InvalidCredentialsException;
import com.fentanix.wcm.api.ObjectLockedException;
import com.fentanix.wcm.api.ObjectStoreNotRespondingException;
import com.fentanix.wcm.api.PropertyRequiresValueException;
import com.fentanix.wcm.api.ReadOnlyObjectException;
import com.fentanix.wcm.api.TransactionConstraintException;
import com.fentanix.wcm.api.TransactionTimeoutException;
import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.api.impl.PropertyCorral;

public class DaphneFacilities
{
	/**
	 * These strings are the fault keys that FaultHelper looks up with ExceptionCode.getKey(). A
	 * key not registered in initExceptionFaultMap reaches callers as a RemoteServerException
	 * instead of a specific exception.
	 */
	private static final String ACCESS_DENIED               = "E_ACCESS_DENIED",
						    AUTHENTICATION_FAILURE      = "AUTHENTICATION_FAILURE",
						    E_NOT_AUTHENTICATED         = "E_NOT_AUTHENTICATED", // sounds like bad password or username
						    SECURITY_INVALID_CREDENTIALS= "SECURITY_INVALID_CREDENTIALS",// invalid username or password
						    
						    BAD_CLASSID                 = "E_BAD_CLASSID", // class name
						    BAD_INDEX                   = "E_BAD_INDEX",
						    BAD_OBJECT                  = "E_BAD_OBJECT",
						    BAD_PROPERTYID              = "E_BAD_PROPERTYID",
						    BAD_VALUE                   = "E_BAD_VALUE", // usually wrong value for a property
						    CONSTRAINT_VIOLATED         = "E_CONSTRAINT_VIOLATED", // generic; mapped to TransactionConstraintException
						    DATABASE_ERROR              = "E_DATABASE_ERROR", // general problem talking with the OS/database
						    DATABASE_FULL               = "E_DATABASE_FULL",
						    DATATYPE_MISMATCH           = "E_DATATYPE_MISMATCH", // property and value don't match.
						    DEADLOCK_ERROR              = "E_DEADLOCK_ERROR", // deadlock at the OS/database level.
						    HEAP_FAILURE                = "E_HEAP_FAILURE", // memory problem not file heap.
						    INVALID_REQUEST             = "E_INVALID_REQUEST",
						    NOT_SUPPORTED               = "E_NOT_SUPPORTED",
						    NOT_UNIQUE                  = "E_NOT_UNIQUE",
							DB_NOT_UNIQUE				= "DB_NOT_UNIQUE",
						    OBJECT_DELETED              = "E_OBJECT_DELETED",
						    OBJECT_LOCKED               = "E_OBJECT_LOCKED",
							OBJECT_MODIFIED				= "E_OBJECT_MODIFIED", // attempt to modify an out of date object
						    OBJECT_NOT_FOUND            = "E_OBJECT_NOT_FOUND",
						    OBJECT_NOT_LOCKED           = "E_OBJECT_NOT_LOCKED",
						    OBJECT_REFERENCED           = "E_OBJECT_REFERENCED",
						    OBJECT_REFERENCES_OTHERS    = "E_OBJECT_REFERENCES_OTHERS",
						    READ_ONLY                   = "E_READ_ONLY"             ,
						    REQUIRED_VALUE_ABSENT       = "E_REQUIRED_VALUE_ABSENT",
						    RESERVATION_EXISTS          = "E_RESERVATION_EXISTS",
						    TRANSACTION_TIMEOUT         = "E_TRANSACTION_TIMEOUT",
						    RETRIEVE_PATH_SLASH         = "RETRIEVE_PATH_SLASH";

	/**
	 * Add an entry to the passed in exception-fault map.
	 *
	 * @param efm          the exception-fault map to which we'll add the new entry
	 * @param key          the translation key for the error returned from filenet
	 * @param value        the exception class that the conversion of the fault
	 *                     code should result in
	 */
	private static void efm_put(PropertyCorral efm, String key, Class value) {
		// First we see if any exception-value was already mapped to the
		// passed-in key, and report the duplicate, noting whether the new
		// value is the same as the old one.
		Class oldie = (Class) efm.get(key);
		// A duplicate is only reported, and the put below still replaces the old entry, so the
		// later registration wins. It is flagged "NOT harmless" when the two classes differ,
		// because the earlier mapping is lost.
		if (oldie != null) {
			System.err.println("\n**** DUPLICATE EFM ENTRY ****");
			System.err.println("**** Key " + key);
			System.err.println("**** " + oldie.getName() + " vs " + value.getName());
			System.err.println("**** (" + (oldie.equals(value) ? "" : "NOT ") + "harmless)");
		}
		
		// The exception class we are about to map to the passed-in key is
		// then checked to see that it is a RuntimeException subclass.  If it
		// is not, we just comment.
		if (!(RuntimeException.class.isAssignableFrom(value))) {
			// The entry is still stored. FaultHelper casts the new instance to RuntimeException,
			// so such a class ends up as a RemoteServerException at run time.
			System.err.println("\n**** INAPPROPRIATE EFM ENTRY ****");
			System.err.println("**** Key " + key);
			System.err.println("**** " + value.getName());
			System.err.println("**** NOT a subclass of RuntimeException");
		}
		
		// Finally, we actually do the put.
		efm.put(key, value);
	}

	/**
	 * Create the exception-fault map.  This map translates fault code keys
	 * (from FileNet) to the exception class which callers will receive
	 * when calling functions in this 'bd' package.
	 */
	private static PropertyCorral initExceptionFaultMap() {
		// Every mapped class needs a constructor taking a single String, because FaultHelper
		// builds it reflectively with the message text. Order matters only for duplicate keys,
		// where the last put wins.
		PropertyCorral efm = new PropertyCorral();

		efm_put(efm, AUTHENTICATION_FAILURE, InvalidCredentialsException.class);
		efm_put(efm, E_NOT_AUTHENTICATED, InvalidCredentialsException.class);
		efm_put(efm, SECURITY_INVALID_CREDENTIALS, InvalidCredentialsException.class);
		
		efm_put(efm, BAD_CLASSID, InvalidContentEngineClassException.class);

		efm_put(efm, BAD_INDEX, BadReferenceException.class);
		efm_put(efm, BAD_OBJECT, BadReferenceException.class);
		efm_put(efm, OBJECT_NOT_FOUND, BadReferenceException.class);

		efm_put(efm, BAD_VALUE, BadPropertyValueException.class);
		efm_put(efm, DATATYPE_MISMATCH, BadPropertyValueException.class);
		
		// A general database error and a full database both surface as
		// ObjectStoreNotRespondingException.
		efm_put(efm, DATABASE_ERROR, ObjectStoreNotRespondingException.class);
		efm_put(efm, ACCESS_DENIED,InsufficientPermissionException.class);
		efm_put(efm, DATABASE_FULL, ObjectStoreNotRespondingException.class);

		efm_put(efm, NOT_SUPPORTED, ContentEngineUnsupportedOperationException.class);
		
		efm_put(efm, NOT_UNIQUE, UniquenessConstraintException.class);
		efm_put(efm, DB_NOT_UNIQUE, UniquenessConstraintException.class);
		
		efm_put(efm, HEAP_FAILURE, ContentEngineMemoryException.class);
		
		// A deleted object is reported the same way as CONSTRAINT_VIOLATED.
		efm_put(efm, OBJECT_DELETED, TransactionConstraintException.class);
		
		efm_put(efm, OBJECT_LOCKED, ObjectLockedException.class);
		efm_put(efm, OBJECT_NOT_LOCKED, ObjectLockedException.class);
		efm_put(efm, OBJECT_MODIFIED, ConcurrentUpdateException.class);
		
		efm_put(efm, OBJECT_REFERENCED, CannotDeleteObjectException.class);
		efm_put(efm, OBJECT_REFERENCES_OTHERS, CannotDeleteObjectException.class);
		
		efm_put(efm, REQUIRED_VALUE_ABSENT, PropertyRequiresValueException.class);

		efm_put(efm, RESERVATION_EXISTS, VersioningException.class);
		
		efm_put(efm, CONSTRAINT_VIOLATED, TransactionConstraintException.class);
		
		efm_put(efm, TRANSACTION_TIMEOUT, TransactionTimeoutException.class);
		// Deadlocks are reported to callers as timeouts.
		efm_put(efm, DEADLOCK_ERROR, TransactionTimeoutException.class);

		efm_put(efm, BAD_PROPERTYID, BadPropertyValueException.class);
		
		efm_put(efm, INVALID_REQUEST, ContentEngineUnsupportedOperationException.class);

		efm_put(efm, READ_ONLY, ReadOnlyObjectException.class);

		efm_put(efm, RETRIEVE_PATH_SLASH, BadReferenceException.class);

		return (efm);
	}

	/**
	 * Built once during class initialization, so any duplicate or inappropriate-entry warnings
	 * print to stderr at that moment.
	 */
	public static final PropertyCorral exceptionFaultMap = initExceptionFaultMap();
}
