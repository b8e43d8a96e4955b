/*
 * Builds the exceptions this API raises. Each factory hands WcmString.localize a locale, a message
 * key, an English fallback text and any values for its {0}, {1} placeholders, wraps the result in
 * a specific exception type and returns it for the caller to throw. Most factories only construct
 * the exception. The four disaster factories also log it at fatal level through logDisaster, and
 * four argument or cast checks log it at error level through logMe. The log helpers share one
 * static logger and return their argument, so logging and throwing fit in one statement. initCause
 * attaches a cause by reflection after logging it.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.BatchException;
import com.fentanix.wcm.api.ConfigurationException;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.ElementOrderException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.LocalPropertyDescriptionException;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.api.util.Name;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * For internal use only. Reports exceptions to the API user and logs them.
 * 
 */
public class ExceptionUtil {

	/**
	 * Returned, not thrown, like every factory in this file, so the caller writes throw
	 * ExceptionUtil.badListenerUrl(url, locale); url is the value for {0} in the fallback text.
	 */
	public static ConfigurationException badListenerUrl(String url,
			Locale locale) {
		return new ConfigurationException(WcmString.localize(locale,
						"api.ExceptionUtil.badListenerUrl",
						"Something other than TEXT/XML was received from the remote server (probably TEXT/HTML).  This usually indicates either a local configuration file URL error or a misconfigured remote server virtual root.  The URL in question was {0}.",
						url));
	}

	/**
	 * Logs the new exception at fatal level through logDisaster before returning it, so the log
	 * entry exists even if the caller later catches the exception.
	 */
	public static BaseRuntimeException propertyDisaster(String object,
			String property, Locale locale) {
		// The cast cannot fail: logDisaster returns the very object it was given, typed only as
		// Throwable.
		return (BaseRuntimeException) logDisaster(new BaseRuntimeException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.propertyDisaster",
								"An internal fetch of a system property failed, which should never happen.  It was a {0} object {1} property.  This probably indicates some kind of configuration problem.",
								object, property)));
	}

	/**
	 * params is the value for {2}, after Class.method, so objectClass Foo, method bar and params
	 * (x) give Foo.bar (x) in the message.
	 */
	public static BaseRuntimeException reflectionDisaster(String objectClass,
			String method, Locale locale, String params) {
		return (BaseRuntimeException) logDisaster(new BaseRuntimeException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.reflectionDisaster",
								"An internal reflection-based method invocation failed, which should never happen.  Attempted:  {0}.{1} {2}",
								objectClass, method, params)));
	}

	/**
	 * Delegates with an empty params string, so the attempted call shows only as Class.method.
	 */
	public static BaseRuntimeException reflectionDisaster(String objectClass,
			String method, Locale locale) {
		return reflectionDisaster(objectClass, method, locale, "");
	}

	/**
	 * Apostrophes in these fallback texts are written doubled, as in doesn''t; keep that form when
	 * editing so they match the other messages.
	 */
	public static BaseRuntimeException strangeMethod(String method,
			Locale locale) {
		return (BaseRuntimeException) logDisaster(new BaseRuntimeException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.strangeMethod",
								"An attempt was made to perform an operation on an object type that doesn''t support that operation: {0}.",
								method)));
	}

	/**
	 * tagName is the element that was met and serializationType the kind of object being read;
	 * like the other disaster factories, it logs at fatal level on creation.
	 */
	public static BaseRuntimeException serializationDisaster(String tagName,
			String serializationType, Locale locale) {
		return (BaseRuntimeException) logDisaster(new BaseRuntimeException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.serializationDisaster",
								"An unexpected element: {0}, was encountered while deserializing a {1} object, which should never happen.",
								tagName, serializationType)));
	}

	/**
	 * Unlike the disaster factories, this one and the where-clause factories below only construct
	 * the exception, so nothing is logged unless the caller logs it.
	 */
	public static BaseRuntimeException publicationFilter(Locale locale) {
		return new BaseRuntimeException(WcmString
				.localize(locale, "api.ExceptionUtil.publicationFilter",
						"Bad value for publication filter."));
	}

	/**
	 * Three where-clause arity errors: more than one child, not exactly one child, not two
	 * children; the caller picks the one that matches the check it made.
	 */
	public static BaseRuntimeException oneChildLimit(Locale locale) {
		return new BaseRuntimeException(WcmString
				.localize(locale, "api.ExceptionUtil.oneChildLimit",
						"Invalid where clause, more than one child."));
	}

	public static BaseRuntimeException mustHaveOneChild(Locale locale) {
		return new BaseRuntimeException(WcmString
				.localize(locale, "api.ExceptionUtil.mustHaveOneChild",
						"Invalid where clause, operator must have one child."));
	}

	public static BaseRuntimeException mustHaveTwoChildren(Locale locale) {
		return new BaseRuntimeException(WcmString
				.localize(locale, "api.ExceptionUtil.mustHaveTwoChildren",
						"Invalid where clause, operator does not have two children."));
	}

	/**
	 * Takes no message arguments; the text tells the user that only a PropertyDescription fetched
	 * through an object store, search or class description carries the metadata the call needs.
	 */
	public static LocalPropertyDescriptionException localPropDesc(Locale locale) {
		return new LocalPropertyDescriptionException(WcmString
						.localize(locale, "api.ExceptionUtil.localpd",
								"This operation will only succeed with a property description retrieved from an ObjectStore, Search, or ClassDescription.  A PropertyDescription retrieved from ObjectFactory does not have sufficient information to successfully execute this call -- it is not associated with an object store or search and therefore doesn''t have the full range of metadata asociated with a PropertyDescription object that has been retrieved from the Content Engine server.  Make this call with a PropertyDescription from one of those objects and not from ObjectFactory."));
	}

	/**
	 * The message is built first so that the same text goes into the exception and, through logMe,
	 * into the error-level log entry.
	 */
	public static IllegalArgumentException emptySetProps(Locale locale) {
		String msg = WcmString
				.localize(locale, "api.ExeceptionUtil.esf",
						"Called setProperties with a null or empty Properties collection.");
		IllegalArgumentException re = new IllegalArgumentException(msg);
		// The value logMe returns is ignored here, because re is already typed as
		// IllegalArgumentException.
		logMe(re);
		return re;
	}

	/**
	 * Follows the same build, log and return steps as emptySetProps; its text tells callers that
	 * null, not an empty collection, selects default permissions.
	 */
	public static IllegalArgumentException emptyPermissions(Locale locale) {
		String msg = WcmString
				.localize(locale, "api.ExeceptionUtil.ep",
						"The Permissions argument must contain a valid Permissions collection; or pass null to use the default permissions.");
		IllegalArgumentException re = new IllegalArgumentException(msg);
		logMe(re);
		return re;
	}

	/**
	 * Not logged; pName is a single name shown as {0}, even though the text speaks of at least one
	 * property.
	 */
	public static PropertyNotFoundException propsNotFound(String pName,
			Locale locale) {
		return new PropertyNotFoundException(WcmString
						.localize(
								locale,
								"api.ExeceptionUtil.pnf",
								"At least one of the requested properties couldn''t be found: {0}.",
								pName));
	}

	/**
	 * Class.toString yields text such as class java.lang.String or interface java.util.List, so
	 * the message shows each type's kind and full name; neither argument may be null.
	 */
	public static BadReferenceException badReply(Class expected, Class saw,
			Locale locale) {
		return badReply(expected.toString(), saw.toString(), locale);
	}

	/**
	 * For most cases, you want to pass badReply a Class. This variant for the
	 * special case where the object has already been instantiated. Cost is
	 * trivial anyway since this is an error case.
	 */
	public static BadReferenceException badReply(Class expected, Object saw,
			Locale locale) {
		// saw must not be null, since getClass is called on it; the object's runtime class is then
		// reported as in the Class form.
		return badReply(expected, saw.getClass(), locale);
	}

	/**
	 * All the badReply variants end up here.
	 */
	public static BadReferenceException badReply(String expected, String saw,
			Locale locale) {
		// Not logged; both strings are placed as given, so callers of this form decide how the
		// types are written.
		return new BadReferenceException(WcmString
				.localize(
						locale,
						"api.ExceptionUtil.badreply",
						"The Content Engine server returned a null reply or an unexpected object.  Expected {0}, saw {1}.",
						expected, saw));
	}

	/**
	 * The result is the JDK ClassCastException, so code that catches BaseRuntimeException will not
	 * catch it; it is logged at error level on creation.
	 */
	public static ClassCastException badReservation(Locale locale) {
		String msg = WcmString
				.localize(locale, "api.ExceptionUtil.badreservation",
						"A reservation object must be a Document or a subclass of Document.");
		ClassCastException re = new ClassCastException(msg);
		logMe(re);
		return re;
	}

	/**
	 * Same steps as badReservation, with only the key and the text changed.
	 */
	public static ClassCastException badCurVer(Locale locale) {
		String msg = WcmString
				.localize(locale, "api.ExceptionUtil.badrefver",
						"The current version of a Document object is of an incorrect class.");
		ClassCastException re = new ClassCastException(msg);
		logMe(re);
		return re;
	}

	/**
	 * badRef is for an unexpected object coming back from the server, and badRefUp is for one met
	 * while building an outgoing request; neither is logged.
	 */
	public static BadReferenceException badRef(Locale locale) {
		return new BadReferenceException(WcmString
				.localize(locale, "api.ExceptionUtil.badref",
						"An unexpected object was returned by the Content Engine server."));
	}

	public static BadReferenceException badRefUp(Locale locale) {
		return new BadReferenceException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.badrefup",
								"An attempt was made to serialize an unexpected object type while forming a request to send to the Content Engine server."));
	}

	/**
	 * ObjName is shown as {0}, the name of the object whose ID property was not found.
	 */
	public static BadReferenceException badRefObjID(String ObjName,
			Locale locale) {
		return new BadReferenceException(WcmString
				.localize(locale, "api.ExceptionUtil.osid",
						"There is apparently no ID property for this named object: {0}",
						ObjName));
	}

	/**
	 * stub is the file name or path shown in parentheses in the message.
	 */
	public static ConfigurationException badConfigFinding(String stub,
			Locale locale) {
		return new ConfigurationException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.badconfigfinding",
								"The configuration file ({0}) could not be found or could not be read.",
								stub));
	}

	/**
	 * Only cause.toString() goes into the message, that is the cause's class name plus ": " and
	 * its message when present; the cause itself is not attached, and it must not be null.
	 */
	public static ConfigurationException badConfigStream(Exception cause,
			Locale locale) {
		return new ConfigurationException(WcmString
						.localize(
								locale,
								"api.ExceptionUtil.badconfigstream",
								"A problem occurred while trying to read configuration information: {0}",
								cause.toString()));
	}

	/**
	 * The batch factories report Session batch-state misuse: not in a batch, already in one, no
	 * items yet, a null or empty label, and a context that is wrong or belongs to another Session;
	 * none of them logs.
	 */
	public static BatchException notInBatch(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.notinbatch",
						"The Session is not currently in a batch."));
	}

	public static BatchException alreadyInBatch(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.alreadyinbatch",
						"The Session is already in a batch."));
	}

	public static BatchException noPreviousBatchItem(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.nopreviousbatchitem",
						"The Session is in a batch, but there are not yet any batch items."));
	}

	public static BatchException emptyBatchLabel(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.emptybatchlabel",
						"A batch item label may not be null or an empty String."));
	}

	public static BatchException notABatchContext(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.notABatchContext",
						"The object does not represent the context of a suspended batch."));
	}

	public static BatchException batchSessionMismatch(Locale locale) {
		return new BatchException(WcmString
				.localize(locale, "api.ExceptionUtil.batchSessionMismatch",
						"The object is a batch context from a different Session object."));
	}

	/**
	 * The RemoteServerException factories in this file take no message values, except the two
	 * getServerObjectFailed forms and contentEngineServerException, and none of them logs.
	 */
	public static RemoteServerException invalidParameter(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidParameter",
				"A missing or invalid parameter was passed to this request."));
	}

	public static RemoteServerException invalidRetry(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidRetry",
				"The request cannot be retried."));
	}

	/**
	 * obj is an object type code that Name.objectTypeAsName turns into a name, which must not be
	 * null because startsWith is called on it; a name such as TYPE_FOLDER is shown as FOLDER, and
	 * one without the prefix is shown unchanged.
	 */
	public static RemoteServerException getServerObjectFailed(Locale locale,
			int obj) {
		String name = Name.objectTypeAsName(obj);
		final String prefix = "TYPE_";
		// substring(prefix.length()) drops exactly the five characters of TYPE_.
		if (name.startsWith(prefix))
			name = name.substring(prefix.length());
		return new RemoteServerException(WcmString
				.localize(locale, "api.ExceptionUtil.getServerObjectFailed1",
						"Failure retrieving Content Engine {0} object", name));
	}

	/**
	 * Uses a key separate from the int form, although the fallback text is the same, so the two
	 * messages can be localized apart; name is shown as given.
	 */
	public static RemoteServerException getServerObjectFailed(Locale locale,
			String name) {
		return new RemoteServerException(WcmString
				.localize(locale, "api.ExceptionUtil.getServerObjectFailed2",
						"Failure retrieving Content Engine {0} object", name));
	}

	/**
	 * msg is the server's own message text, placed after the fixed prefix.
	 */
	public static RemoteServerException contentEngineServerException(
			Locale locale, String msg) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.contentEngineServerException",
				"Content Engine Server Exception: {0}.", msg));
	}

	public static RemoteServerException getUnexpectedException(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.getUnexpectedException",
				"Unexpected or unhandled exception thrown"));
	}

	public static RemoteServerException invalidSearchTypeParam(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidSearchTypeParam",
				"Invalid search type parameter value specified."));
	}

	public static RemoteServerException invalidSearchAttributeParam(
			Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidSearchAttributeParam",
				"Invalid search attribute parameter value specified."));
	}

	public static RemoteServerException invalidSortTypeParam(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidSortTypeParam",
				"Invalid sort type parameter value specified."));
	}

	public static RemoteServerException realmNotFound(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.realmNotFound",
				"Unable to find the specified realm."));
	}

	/**
	 * Reports reservation state as VersioningException, either a reservation already present or an
	 * object that is neither reserved nor a reservation; notAReservation below reports a similar
	 * case as a RemoteServerException.
	 */
	public static VersioningException reservationExists(Locale locale) {
		return new VersioningException(WcmString.localize(locale,
				"api.ExceptionUtil.reservationExists",
				"A reservation already exists for the specified object."));
	}

	public static VersioningException noReservation(Locale locale) {
		return new VersioningException(WcmString.localize(locale,
				"api.ExceptionUtil.noReservation",
				"The specified object is not reserved or is not a reservation."));
	}

	public static RemoteServerException badCollectionType(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.badCollectionType",
				"Missing or invalid permissions collection type for the specified object"));
	}

	/**
	 * These three report operations that are not supported for the object, as
	 * ContentEngineUnsupportedOperationException.
	 */
	public static ContentEngineUnsupportedOperationException getSourceObjectFailed(
			Locale locale) {
		return new ContentEngineUnsupportedOperationException(WcmString.localize(locale, "api.ExceptionUtil.getSourceObjectFailed", "Unable to get the source object property"));
	}

	public static ContentEngineUnsupportedOperationException getSourceObjectPermsFailed(
			Locale locale) {
		return new ContentEngineUnsupportedOperationException(WcmString.localize(locale, "api.ExceptionUtil.getSourceObjectPermsFailed","Failure retrieving the Permissions property from the Source Object"));
	}

	public static ContentEngineUnsupportedOperationException noRaiseEventOnObject(
			Locale locale) {
		return new ContentEngineUnsupportedOperationException(WcmString.localize(locale, "api.ExceptionUtil.noRaiseEventOnObject","RaiseEvent is not supported for this object type"));
	}

	public static RemoteServerException notAReservation(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.notAReservation",
				"The specified document is not a reservation."));
	}

	/**
	 * A bad content element index surfaces as ElementOrderException, while a missing element, or
	 * missing content in one, surfaces as BadReferenceException below.
	 */
	public static ElementOrderException contElementOrder(Locale locale) {
		return new ElementOrderException(WcmString.localize(locale,
				"api.ExceptionUtil.contElementOrder",
				"Invalid index specified for the content element."));
	}

	public static BadReferenceException badRefContentElement(Locale locale) {
		return new BadReferenceException(WcmString.localize(locale,
						"api.ExceptionUtil.badRefContentElement",
						"The requested content element for this document was not found."));
	}

	public static BadReferenceException badRefNoContent(Locale locale) {
		return new BadReferenceException(WcmString.localize(locale,
						"api.ExceptionUtil.badRefNoContent",
						"No content available in the requested content element."));
	}

	/**
	 * The locking errors (isLockedError, cannotBeLocked, invalidLockToken, invalidLockTimeout) are
	 * all plain RemoteServerExceptions that take no arguments.
	 */
	public static RemoteServerException isLockedError(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.isLockedError", "Error calling isLocked."));
	}

	public static RemoteServerException cannotBeLocked(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.cannotBeLocked",
				"The object cannot be locked."));
	}

	public static RemoteServerException invalidRootFldOp(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidRootFldOp",
				"Invalid operation on the root level folder."));
	}

	public static RemoteServerException invalidLockToken(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidLockToken",
				"Lock token is not valid for the object."));
	}

	public static RemoteServerException invalidLockTimeout(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidLockTimeout",
				"Invalid lock timeout specified."));
	}

	public static RemoteServerException invalidContainmentName(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidContainmentName",
				"Missing or invalid characters in the Containment Name."));
	}

	public static RemoteServerException notContReference(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.notContReference",
				"Requested ContentElement is not a ContentReference type."));
	}

	public static RemoteServerException invalidContElemNumber(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidContElemNumber",
				"Missing or invalid Element Number parameter in the request."));
	}

	public static RemoteServerException notContTransfer(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.notContTransfer",
				"Requested ContentElement is not a ContentTransfer type."));
	}

	public static RemoteServerException getVersionSeriesFailed(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.getVersionSeriesFailed",
				"Failure retrieving VersionSeries."));
	}

	public static RemoteServerException invalidCharacters(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidCharacters",
				"The folder name contains one or more invalid characters."));
	}

	/**
	 * Import and export failures are split into bad XML parameters and failure of the operation
	 * itself.
	 */
	public static RemoteServerException invalidImportXML(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidImportXML",
				"Missing or invalid import XML parameter."));
	}

	public static RemoteServerException importObjectFailed(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.importObjectFailed",
				"Failure importing object."));
	}

	public static RemoteServerException inconsistentObjectType(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.inconsistentObjectType",
				"The object type is not consistent with the object in the XMLManifest."));
	}

	public static RemoteServerException invalidExportXML(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.invalidExportXML",
				"Missing or invalid export XML filter parameter."));
	}

	public static RemoteServerException exportObjectFailed(Locale locale) {
		return new RemoteServerException(WcmString.localize(locale,
				"api.ExceptionUtil.exportObjectFailed",
				"Failure exporting object."));
	}

	/**
	 * Returns the JDK IllegalStateException rather than an API type; strClass and instanceType
	 * fill {0} and {1}.
	 */
	public static IllegalStateException unexpectedCreateAttempt(
			String strClass, String instanceType, Locale locale) {
		return new IllegalStateException(WcmString.localize(locale, "api.ExceptionUtil.unexpectedCreateAttempt", "Unexpected create attempt for class {0} of type {1}", strClass, instanceType));
	}

	/**
	 * exception is only text placed as {2}; no Throwable is attached to the result.
	 */
	public static IllegalStateException failedCreateAttempt(
			String strClass, String instanceType, String exception, Locale locale) {
		return new IllegalStateException(WcmString.localize(locale, "api.ExceptionUtil.failedCreateAttempt", "Failed create attempt for class {0} of type {1}; {2}", strClass, instanceType, exception));
	}

	/**
	 * A fixed message with no arguments and no logging.
	 */
	public static InsufficientPermissionException insufficientPermissions(Locale locale) {
		return new InsufficientPermissionException(WcmString.localize(locale, "api.ExeceptionUtil.ipe", "Access is denied"));
	}
	
	/** Logger for log messages */
	private static final Logger logger = Logger.getLogger(ExceptionUtil.class);
	
	/**
	 * The various flavors of log methods below are just passed
	 * <code>Throwable</code>s, so we can log the source of the error.
	 * 
	 * Notice that the method returns its argument, so a caller can log and
	 * throw in one statement.
	 * 
	 * @param t Must not be null
	 * @return <code>t</code>
	 */
	public static Throwable logMe(Throwable t) {
		// All four log helpers pass this class's name, then a message made of the exception class,
		// a bracketed tag and its message, then the throwable itself; an IllegalArgumentException
		// with message bad gives java.lang.IllegalArgumentException - [throw] bad.
		logger.error(ExceptionUtil.class.getName(), t.getClass()
				.getName()
				+ " - [throw] " + t.getMessage(), t);
		// Returning t lets a caller log and throw in one expression, as the disaster factories do
		// with logDisaster.
		return t;
	}

	public static Throwable logCatch(Throwable t) {
		// Debug level with the [catch] tag.
		logger.debug(ExceptionUtil.class.getName(), t.getClass()
				.getName()
				+ " - [catch] " + t.getMessage(), t);
		return t;
	}

	public static Throwable logIgnore(Throwable t) {
		// Same as logCatch but tagged [ignore], so the two can be told apart in debug output.
		logger.debug(ExceptionUtil.class.getName(), t.getClass()
				.getName()
				+ " - [ignore] " + t.getMessage(), t);
		return t;
	}

	public static Throwable logDisaster(Throwable t) {
		// Fatal level with the [fatal] tag; the disaster factories call it on each exception they
		// create.
		logger.fatal(ExceptionUtil.class.getName(), t.getClass()
				.getName()
				+ " - [fatal] " + t.getMessage(), t);
		return t;
	}
	/**
	 * The parameter list for the reflective lookup of Throwable.initCause(Throwable), held in a
	 * static field so the array is built once.
	 */
	private static final Class[] throwableParamTypes = { Throwable.class };

	/**
	 * Initialize the cause for the given exception in case the current runtime
	 * supports this function.
	 */
	public static void initCause(Throwable wrapper, Throwable cause) {
		// The cause is logged at error level first, so it is recorded even if attaching it below
		// fails.
		logger.error("Caused by: ", cause);
		try {
			// Looked up by reflection so the code still runs where the method is absent; getMethod
			// then throws NoSuchMethodException, which the catch swallows.
			Method initCauseMethod = 
				Throwable.class.getMethod("initCause", throwableParamTypes);
			// If the wrapper already has a cause, or wrapper and cause are the same object,
			// initCause throws; through reflection this arrives as InvocationTargetException and
			// is swallowed, leaving the wrapper unchanged.
			initCauseMethod.invoke(wrapper, new Object[] { cause });
		}
		catch (Throwable ignore) {
		}
	}

	/* -------------------- Constants -------------------- */
	public static final String PROPERTIES = "Properties";
}
