/*
 * Builds a remote call from a target object name, a method name and a Vector of NameTypeValue
 * parameters, then runs it through one of the executeExpecting* routers, which all funnel into the
 * synchronized execute. That method calls executeInner, which adds the appId parameter and then
 * either records a BatchRequestItemImpl when the session is batching (raw result null) or builds
 * an RpcContext and sends it through an RcImplementation picked from the URL prefix. The send
 * retries on a BadReferenceException for target objects fetched shortly before. convertResults
 * then shapes the raw reply by expectation code, and timing stamps taken along the way are logged.
 * Unless hold is set, every execute ends by clearing the state and giving the instance back to the
 * session, so callers must set the target, add parameters and execute in that order, all before
 * the hand-back.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ConfigurationException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.bd.RcBd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A generalized way to communicate between client and server.
 *
 * A caller sets the target object and method name, adds parameters (kept as a
 * NameTypeValue list), then executes the RemoteCommand with an expected return type.
 *
 * The RemoteCommand is either sent to the server immediately, or, when the session
 * is in batch mode, saved as a BatchRequestItem and added to the session's batch.
 */
public class RemoteCommand {
//-----------------------------------------------------------------------------
//INSTANCE COUNTER
//-----------------------------------------------------------------------------
public static int instanceCounter = 0;
//-----------------------------------------------------------------------------
//TARGETING
//-----------------------------------------------------------------------------
private BaseObjectImpl targetBaseObject;
/**
 * Batch passed into the RpcContext of a non-batched send; cleared with the rest of the state.
 */
private Batch batch;
//-----------------------------------------------------------------------------
//PARAMETER BUILDING - INPUT/OUTPUT
//-----------------------------------------------------------------------------
public static final int EXPECT_UNKNOWN 			= -1;
/**
 * Expectation codes that pick the case in convertResults. Worked out, they are BO 2, BOS 3,
 * BOOLEAN 5, PERMISSIONS 6, SPDS 7, STRING 8, STRING_ARRAY 9, VECTOR 10, XML 11, PROPERTIES 12,
 * STREAM 13 and READER 14, so each code is distinct.
 */
public static final int EXPECT_VOID 			= 0;
public static final int EXPECT_BO 				= 2;
public static final int EXPECT_BOS 				= EXPECT_BO + 1;
public static final int EXPECT_BOOLEAN 			= EXPECT_BOS + 2;
public static final int EXPECT_PERMISSIONS 		= EXPECT_BO + 4;
public static final int EXPECT_SPDS 			= EXPECT_BO + 5;
public static final int EXPECT_STRING 			= 8;
public static final int EXPECT_STRING_ARRAY 	= EXPECT_STRING + 1;
public static final int EXPECT_VECTOR 			= EXPECT_STRING + 2;
public static final int EXPECT_XML	 			= EXPECT_VECTOR + 1;
public static final int EXPECT_PROPERTIES 		= 12;
public static final int EXPECT_STREAM 			= EXPECT_PROPERTIES + 1;
public static final int EXPECT_READER 			= EXPECT_PROPERTIES + 2;
//
BatchRequestItemImpl batchRequestItem = null;
/**
 * When true, execute does not give the command back, so batchRequestItem and the targeting survive
 * for a later postProcessResults call. clearState does not reset it.
 */
private boolean holdIt = false;
//
//----------------------------------------------------------------------------
private static final String loggingEventExecute = "RemoteCommand.execute";
/**
 * Indexes into stamps, in the order the phases happen: begin 0, before invoke 1, after invoke 2,
 * end 3, converted 4.
 */
private static final int STAMP_BEGIN = 0;
private static final int STAMP_INVOKE_BEFORE = STAMP_BEGIN + 1;
private static final int STAMP_INVOKE_AFTER = STAMP_INVOKE_BEFORE + 1;
private static final int STAMP_END = STAMP_INVOKE_AFTER + 1;
private static final int STAMP_CONVERTED = STAMP_END + 1;
/**
 * One slot per stamp index, five in all. The initial values are overwritten by clearAllStamps at
 * the start of each executeInner, so only times set during the current run are logged.
 */
private long stamps[] = {
	STAMP_BEGIN,
	STAMP_INVOKE_BEFORE,
	STAMP_INVOKE_AFTER,
	STAMP_END,
	STAMP_CONVERTED};
/**
 * Labels the five stamp columns in the timing log; deltaClue adds a label for the total column
 * that logStamps appends last.
 */
private static final String stampClue = "beg/i.b/i.a/end/conv";
private static final String deltaClue = stampClue + "/tot";
//
private SessionImpl session = null;
/**
 * Parameters in the order they were added, each a NameTypeValue; created lazily by addParameter.
 */
private Vector ntvList = null;
private String targetMethod = null;
private String targetObject = null;
/**
 * Communication implementations kept across runs. selectRcImpl creates them once and clears them
 * for reuse, and clearState clears but does not drop them.
 */
private RcImplementation rcAs = null;
private RcImplementation rcBd = null;
private RcImplementation rcTun = null;
//
public RemoteCommand(String remoteObject, String remoteCommand, Session session) {
	// The counter is static and shared by all threads, so the increment is guarded by the class
	// lock.
	synchronized (RemoteCommand.class) {
		instanceCounter++;
	}
	this.session = (SessionImpl) session;
	// A pooled instance can be retargeted later through setObjectAndMethod, since clearState nulls
	// both names.
	setObjectAndMethod(remoteObject, remoteCommand);
	return;
}
//-----------------------------------------------------------------------------
/**
 * Clear the state left from the last run-through.
 */
protected void
clearState() {
	// Resets everything tied to one call but keeps the session, the hold flag and the cached
	// implementations, so the instance can be handed out again.
	targetMethod = null;
	targetObject = null;
	ntvList = null;
	targetBaseObject = null;
	batch = null;
	batchRequestItem = null;
	//
	if(rcAs != null) {
		// Only implementations created by earlier runs exist here; each is cleared rather than
		// discarded.
		rcAs.clearState();
	}
	if(rcBd != null) {
		rcBd.clearState();
	}
	if(rcTun != null) {
		rcTun.clearState();
	}
	return;
}
//-----------------------------------------------------------------------------
//TARGETING
//-----------------------------------------------------------------------------
public void
setObjectAndMethod(String object, String method) {
	targetObject = object;
	targetMethod = method;
	return;
}
//-----------------------------------------------------------------------------
public void
setCommandTarget(BaseObject target) {
	//
	target = Util.thisBaseObject(target);
	// Besides feeding the batch item, the RpcContext and the retry check in execute, the target is
	// also sent as the "objRef" parameter.
	targetBaseObject = (BaseObjectImpl) target;
	//
	addParameter("objRef", targetBaseObject);
	return;
}
//-----------------------------------------------------------------------------
protected void setControllingBatch(Batch batch) {
	// Only read when building the RpcContext for a non-batched send.
	this.batch = batch;
	return;
}
//-----------------------------------------------------------------------------
//GENERALIZED PARAMETER LOADING
//besides these "addParameter<SpecialType>", there is "addReturnProperties"!
//-----------------------------------------------------------------------------
public void
addParameter(String paramName, boolean value) {
	// Primitives are boxed so the list holds objects; the type is recorded as the wrapper class.
	addParameter(paramName, Boolean.class, new Boolean(value));
    return;
}
//-----------------------------------------------------------------------------
public void
addParameter(String paramName, int value) {
	// Same boxing as the boolean form; the type recorded is Integer.class.
	addParameter(paramName, Integer.class, new Integer(value));
	return;
}
//----------------------------------------------------------------------------
public void
addParameter(String paramName, BaseObjectImpl boi) {
	// Records the type as BaseObjectImpl but sends the simplified form; boi must not be null,
	// since it is dereferenced.
	addParameter(paramName, BaseObjectImpl.class, boi.asSimplifiedJavaType());
	return;
}
//-----------------------------------------------------------------------------
public void
addParameterProperties(Properties props) {
	// Always uses the fixed name "properties" and records the interface type rather than the
	// runtime class.
	addParameter("properties", Properties.class, props);
	return;
}
//-----------------------------------------------------------------------------
/**
 * Adds a named, typed parameter.  A BaseObject value is reduced to its
 * implementation object and its type is recorded as BaseObjectImpl.
 */
public void
addParameter(String paramName, Class cls, Object paramValue) {
	// Lazily created, so a command that adds no parameters keeps a null list until executeInner.
	if(ntvList == null) {
		ntvList = new Vector();
	}
	// Any BaseObject, whatever the declared class, is reduced to its implementation object and
	// typed BaseObjectImpl, so the parameter type never names a wrapper class.
	if(paramValue instanceof BaseObject) {
		paramValue = (Object) Util.thisBaseObject((BaseObject) paramValue);
		cls = BaseObjectImpl.class;
	}
	// Duplicate names are not checked; a second parameter with the same name is simply appended
	// after the first.
	ntvList.addElement(new NameTypeValue(paramName, cls, paramValue));
	return;
}
//-----------------------------------------------------------------------------
/**
 * addParameter(paramName, Vector).
 *
 * BaseObject entries are replaced in place by their simplified form, and
 * TransportInputStream subclasses by a plain TransportInputStream.
 */
public void
addParameter(String paramName, Vector v) {
	// The caller's Vector is changed in place, and that same Vector, not a copy, becomes the
	// parameter value.
	for (int ii = 0; ii < v.size(); ii++) {
		Object item = v.get(ii);
		//
		if(item instanceof BaseObject) {
			// Each BaseObject entry is first reduced with Util.thisBaseObject and then replaced by
			// its simplified form, so it must resolve to a BaseObjectImpl or the cast fails.
			BaseObject bo = (BaseObject) item;
			bo = Util.thisBaseObject(bo);
			bo = ((BaseObjectImpl) bo).asSimplifiedJavaType();
			v.set(ii, bo);
		}
		//
		else if(item instanceof TransportInputStream && item.getClass() != TransportInputStream.class)
			{
			//Wrap subclasses in a plain TransportInputStream for the transport classes.
			TransportInputStream tis = (TransportInputStream) item;
			// Copies the stream reference and its size, content element, MIME type and filename
			// into an instance whose class is exactly TransportInputStream; plain instances are
			// left as they are.
			TransportInputStream newTis = new TransportInputStream(tis, tis.getContentSize(), tis.getContentElement(), tis.getMimeType(), tis.getFilename());
			v.set(ii, newTis);
		}
	}
	// Routed through the general loader with Vector.class, so the recorded type is Vector even if
	// the caller passed a subclass.
	addParameter(paramName, Vector.class, v);
	return;
}
//-----------------------------------------------------------------------------
/**
 * addParameter(paramName, BaseObjectsImpl)
 *
 * Straight conversion to Vector.
 */
public void
addParameter(String paramName, BaseObjectsImpl paramValue) {
	Vector v;

	// A null collection is rejected with a logged IllegalArgumentException rather than being sent
	// as an empty list.
	if(paramValue == null) {
		throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException());
	}

	// Copying into a fresh Vector lets the Vector overload replace elements without touching the
	// caller's collection.
	v = new Vector();
	v.addAll(paramValue);
	addParameter(paramName, v);
	return;
}
//-----------------------------------------------------------------------------
/**
 * The generalized parameter loader; the type is taken from the value.
 */
public void
addParameter(String paramName, Object paramValue) {
	// The type comes from the runtime class, so paramValue must not be null. For example, a
	// String[] is recorded as String[].class.
	addParameter(paramName, paramValue.getClass(), paramValue);
	return;
}
//-----------------------------------------------------------------------------
/**
 * Adds the list of property names to be returned.
 */
public void
addReturnProperties(String[] propNames) {
	// Null becomes an empty array, so the "proplist" parameter is always present once this is
	// called.
	if(propNames == null) {
		//no properties requested
		propNames = new String[0];
	}
	//
	addParameter("proplist", propNames);
	// The String[] resolves to the Object overload, so the recorded type is String[].class.
	return;
}
//-----------------------------------------------------------------------------
/**
 * Runs the post-processor now, or, for a batched command, attaches it to the
 * pending batch request item.
 */
protected Object
postProcessResults(Object postProcessor , Method method , Object[] postParms , boolean giveBackRC) {
// Only the non-batched branch uses the default locale, to report reflection failures.
Locale locale;

	// A batched command always returns null here, because its post-processing runs later with the
	// batch reply.
	Object ret = null;

	//----  ----  ---- Batched object - BatchRequestItemImpl responsible
	if(batchRequestItem != null) {
		// batchRequestItem is only still set if execute ran with hold on, because giving the
		// command back moves the item into the session batch and nulls it.
		batchRequestItem.addPostProcessor(postProcessor, method, postParms);
		ret = null;
	}

	//----  ----  ---- Non-Batched object - post-proc now
	else {
		// The default locale, not the session locale, is used for any failure message.
		locale = Locale.getDefault();
		ret = runPostProcessor(postProcessor, method, postParms, locale);
	}

	// With giveBackRC true, a held batch item is added to the session batch only after the
	// post-processor has been attached to it.
	if(giveBackRC == true) {
		giveBackRemoteCommand();
	}
	return ret;
}
//-----------------------------------------------------------------------------
/**
 * Single-parameter form of postProcessResults
 */
protected Object
postProcessResults(Object postProcessor , Method method , Object postParmOneObj , boolean giveBackRC) {
	// Wraps the one argument in a one-element array, so the post-processor method must take
	// exactly one parameter.
	return postProcessResults(postProcessor, method,
			new Object[]{postParmOneObj}, giveBackRC);
}
//-----------------------------------------------------------------------------
/**
 * RUN POST PROCESSOR - invokes the post-processor method reflectively
 */
protected static Object
runPostProcessor(Object receiver, Method method, Object[] parameters, Locale loc) {
// The variables are declared up front; only the ones used by the branch taken are set.
Throwable  t;
Object reflected;
InvocationTargetException ite;
IllegalAccessException iae;
Class c;
RuntimeException r;

  Object ret;

	// The receiver may be null for a static method; that case is handled when naming the class on
	// access failure.
	try {
		//---- ---- ---- ---- ---- ---- Reflection
		reflected = method.invoke(receiver, parameters);
		ret = reflected;
		return ret;
	}
	//---- ---- ---- ---- ---- ---- Exceptions
	catch(InvocationTargetException _ite) {
		// Catching the wrapper first lets the exception thrown by the post-processor be reported
		// and rethrown unwrapped.
		ite = _ite;
		ExceptionUtil.logCatch(ite);
		// Logs the receiver, method and each parameter before rethrowing, so the failing call can
		// be rebuilt from the log.
		t = ite.getTargetException();
		extraLoggingOnPostProcessorException(t, receiver, method, parameters);
		// Unchecked exceptions pass through as they are; checked ones are turned into a
		// RuntimeException carrying only the class name and message, and the original is not
		// attached as its cause.
		if( t instanceof RuntimeException) {
			throw (RuntimeException) ExceptionUtil.logMe(t);
		}
		// For example, an IOException with message "closed" becomes a RuntimeException with
		// message "java.io.IOException closed".
		String s = t.getClass().getName() + " " + t.getMessage();
		r = new RuntimeException(s);
		throw (RuntimeException) ExceptionUtil.logMe(r);
	}
	catch(IllegalAccessException _iae) {
		// An inaccessible method is reported through reflectionDisaster in the caller's locale,
		// naming the class and method.
		iae = _iae;
		ExceptionUtil.logCatch(iae);
		// A null receiver means a static call, so the declaring class is named instead.
		if(receiver != null) {
			c = receiver.getClass();
		} else {
			c = method.getDeclaringClass();
		}
		// The exception raised inside one catch clause is not caught by the clauses below it, so
		// it reaches the caller directly.
		throw ExceptionUtil.reflectionDisaster(c.getName(), method.getName(), loc);
	}
	catch(RuntimeException re) {
		// Catches failures raised by invoke itself, such as an argument mismatch, and logs the
		// call details before rethrowing unchanged.
		extraLoggingOnPostProcessorException(re, receiver, method, parameters);
		throw re;
	}
}
//-----------------------------------------------------------------------------
private static void
extraLoggingOnPostProcessorException(Throwable t,
Object receiver, Method method, Object[] parameters)
{
Object parameter;
List parmAsList;
Object listItem;
String pClass;
	//Invoked when a post-processor throws an exception
	logger.fatal("PostProcessor Exception: exception: " + t);
	// Every line is logged at fatal level with a common prefix so the lines of one failure can be
	// found together.
	logger.fatal("PostProcessor Exception: object: " + receiver);
	logger.fatal("PostProcessor Exception: method: " + method);
	// parameters must not be null; each one is logged with its index and class.
	for(int ii = 0; ii < parameters.length; ii++) {
		parameter = parameters[ii];
		// List parameters are broken out one element per line with a compound index. For example,
		// three items in parameter 2 log as 2.0, 2.1 and 2.2.
		if(parameter instanceof List) {
			parmAsList = (List) parameter;
			for(int il = 0; il < parmAsList.size(); il++) {
				listItem = parmAsList.get(il);
				logger.fatal("PostProcessor Exception: parameter: " +
					ii + "." + il + ": " +
					"type: " + listItem.getClass().getName() + ": " + listItem);
			}
		}
		else {
			// A null parameter logs with type null instead of failing on getClass.
			pClass = (parameter == null) ? null : parameter.getClass().getName();
			logger.fatal("PostProcessor Exception: parameter: " +
				ii + ": " +
				"type: " + pClass + ": " + parameter);
		}
	}
	return;
}
//-----------------------------------------------------------------------------
//DEDICATED EXECUTION ROUTERS
//DEDICATED EXECUTION ROUTERS
//DEDICATED EXECUTION ROUTERS
//-----------------------------------------------------------------------------
protected void
executeExpectingVoid() {
	// The extra arguments are only used by convertResults for some expectations, so the void,
	// plain and collection routers pass nulls.
	execute(EXPECT_VOID, null, null, null);
	return;
}
//-----------------------------------------------------------------------------
protected BaseObject
executeExpectingBO(BaseObjectImpl boi) {
Object result;
BaseObjectImpl returnedBoi;

	// boi reaches convertResults as arg1, but the EXPECT_BO case does not read it; it converts the
	// reply on its own.
	result = execute(EXPECT_BO, boi, null, null);
	returnedBoi = (BaseObjectImpl) result;
	return (BaseObject) returnedBoi;
}
//-----------------------------------------------------------------------------
protected BaseObjects
executeExpectingBOs(BaseObjectImpl boi, Class cls, boolean reverseThem) {
Object result;
Boolean torf	;

	// The flag is boxed because it travels as an untyped argument, and convertResults reads it
	// back as a Boolean.
	torf = (reverseThem) ? Boolean.TRUE : Boolean.FALSE;
	result = execute(EXPECT_BOS, boi, cls, torf);
	return (BaseObjects) result;
}
//-----------------------------------------------------------------------------
protected SearchPropertyDescriptions
executeExpectingSPDs(BaseObjectImpl boi, ObjectStores objectStores, String mergeOption)
{
	// objectStores and mergeOption are passed on to each SearchPropertyDescriptionImpl built from
	// the reply.
	Object result = execute(EXPECT_SPDS, boi, objectStores, mergeOption);
	return (SearchPropertyDescriptions) result;
}
//-----------------------------------------------------------------------------
protected Permissions
executeExpectingPermissions() {
Object result;

	// In batch mode the result is null, so callers must allow a null Permissions.
	result = execute(EXPECT_PERMISSIONS, null, null, null);
	return (Permissions) result;
}
//-----------------------------------------------------------------------------
protected Vector
executeExpectingVector() {
Object result;

	result = execute(EXPECT_VECTOR, null, null, null);
	return (Vector) result;
}
//-----------------------------------------------------------------------------
protected Properties //or PropertyNotFoundException!
executeExpectingProperties(BaseObjectImpl boi, String[] propNames) throws PropertyNotFoundException {
Object result;

	// boi is the object whose property cache is replaced by the reply, and propNames selects what
	// comes back from that cache.
	result = execute(EXPECT_PROPERTIES, boi, propNames, null);
	// The conversion returns, rather than throws, a missing-property exception so that it passes
	// through execute as an ordinary result; it is thrown from here.
	if(result instanceof PropertyNotFoundException) {
		throw (PropertyNotFoundException) result;
	}
	return (Properties) result;
}
//-----------------------------------------------------------------------------
protected String[]
executeExpectingStringArray() {
	Object result;

	// A Vector reply is turned into a String[] by convertResults; a reply that is already an array
	// is returned as it is.
	result = execute(EXPECT_STRING_ARRAY, null, null, null);
	return (String[]) result;
}
//-----------------------------------------------------------------------------
public String
executeExpectingString() {
	Object result;

	result = execute(EXPECT_STRING, null, null, null);
	return (String) result;
}
//-----------------------------------------------------------------------------
public String
executeExpectingXML() {
	Object result;

	result = execute(EXPECT_XML, null, null, null);
	return (String) result;
}
//-----------------------------------------------------------------------------
protected boolean
executeExpectingBoolean() {
Object result;

	result = execute(EXPECT_BOOLEAN, null, null, null);
	// A null result, such as in batch mode, reads as false.
	return (result != null) && ((Boolean) result).booleanValue();
}
//-----------------------------------------------------------------------------
/**
 * Adds any pending batch request item to the session's batch, clears the
 * state and hands this RemoteCommand back to the session.
 */
protected void
giveBackRemoteCommand() {
	//
	if(batchRequestItem != null) {
		// Moves a held batch item into the session batch before the state is cleared, since
		// clearState would drop it.
		session.getBatch().add(batchRequestItem);
		batchRequestItem = null;
	}
	// Clearing before the hand-back means the session never gets an instance that still carries
	// the last call's target or parameters.
	clearState();
	// After this call the instance belongs to the session again and must not be used for further
	// parameters.
	session.giveBackRemoteCommand(this);
	return;
}
//=============================================================================
private synchronized Object
execute(int expectation, Object arg1, Object arg2, Object arg3) {
// Synchronized on the instance, so one command cannot run two calls at once; the shared fields and
// stamps belong to one run at a time.
Object result = null;
// Only a RuntimeException clears the flag; it is reported to the duration log as the call's
// success or failure.
boolean noExceptions = true;
String objMeth;

	try {
		// In batch mode executeInner returns null, and convertResults passes null through for
		// every expectation except an unknown code.
		result = executeInner(expectation, arg1, arg2, arg3);
		// The expectation arguments are passed on unchanged so that the conversion can use the
		// class, order flag, object stores or property names.
		result = convertResults(expectation, result, arg1, arg2, arg3);
	}
	catch(RuntimeException r) {
		// The exception is rethrown unchanged; the finally block still logs timings and gives the
		// command back.
		noExceptions = false;
		throw r;
	}
	finally {
		// Taken before the hand-back, because clearState nulls the names that objMeth and the
		// duration log read.
		objMeth = objMeth();
		logConvertedPhase(objMeth, noExceptions);
		// Skipped when hold is set, leaving the caller responsible for calling
		// giveBackRemoteCommand, for example through postProcessResults.
		if(holdIt == false) {
			giveBackRemoteCommand();
		}
	}
	return result;
}
//-----------------------------------------------------------------------------
protected void setHoldAfterExecute(boolean holdIt) {
	// Persists across pooled reuse, since clearState does not reset it.
	this.holdIt = holdIt;
	return;
}
//=============================================================================
private Object
executeInner(int expectation, Object arg1, Object arg2, Object arg3) {
// Holds null for a batched call or the raw reply for a sent one.
Object result;
//
RpcContext rctx;
String objMeth;
String connectPrefix;
String paramPrefix;
String appId;
//
	clearAllStamps();
	// Stamps are zeroed first, so phases that do not happen in this run log as zero.
	setStamp(STAMP_BEGIN);
	//
	objMeth = objMeth();
	//
	if(logger.isDebugEnabled()) {
		// Debug logging happens before appId is added, so the logged parameter list leaves appId
		// out.
		connectPrefix = objMeth + " Details: Connect: ";
		logRequestDetails(session, expectation, connectPrefix);
		logTokenDetails(session, session.getToken(), connectPrefix, this);
		if(ntvList != null) {
			for(int ii = 0; ii < ntvList.size(); ii++) {
				paramPrefix = objMeth + " Details: Parameter: " + ii + ": ";
				logNTV(logger, (NameTypeValue) ntvList.get(ii), paramPrefix);
			}
		}
	}
	//
	if(ntvList == null) {
		// a command without parameters still gets a parameter list
		ntvList = new Vector();
	}
	// appId is appended last on every run, so it follows all the caller's parameters in the list.
	appId = session.getKeyword("appid");
	addParameter("appId", String.class, appId);
	//
	//----  ----  End parameter bundling
	//--------------------------------------------------------------------------
	// batched remote commands are saved for later, the others are sent now
	//--------------------------------------------------------------------------

   if(session.isInBatch()) {
		//------------------------------------------------------------------
		//BATCHING
		//------------------------------------------------------------------
		batchRequestItem = new BatchRequestItemImpl();
		// The item keeps the parameter Vector itself, so later changes to that Vector would show
		// up in the batch.
		batchRequestItem.setParameters(ntvList);
		batchRequestItem.setObject(targetObject);
		batchRequestItem.setMethod(targetMethod);
		batchRequestItem.setTargetBaseObject(targetBaseObject);
		//
		// these are the executeExpecting* args
		//
		batchRequestItem.setExpectation(expectation, arg1, arg2, arg3);
		//
		result = null;
   }
   else {
	   //------------------------------------------------------------------
	   //NON-BATCHING
	   //------------------------------------------------------------------

		rctx = new RpcContext(appId, expectation, targetObject, targetMethod,
			targetBaseObject, batch, ntvList, session, session, session, false);

		// Starts the send at attempt 1 with no prior exception; later attempts pass the last
		// BadReferenceException.
		result = execute(rctx, 1, null);
   }
   return result;
}
//-----------------------------------------------------------------------------
/**
 * Performs the RPC.
 *
 * On a BadReferenceException for a target object fetched from the server within
 * the configured retry window, the call is retried after the configured wait,
 * up to the configured retry count.
 */
protected Object
execute(RpcContext rctx, int recursion, BaseRuntimeException bre) {
// rctx is reused unchanged on every retry.
BaseRuntimeException wrapper;
RcImplementation rcImpl;
Object respObj;
BaseObjectImpl targetBoi;
long serverTick;
long now;
NameTypeValue ntv;
Class roClass;
String urlString;
Locale locale;
WcmString ws;
String returnPrefix;
String retryReason;

	//---- ---- ---- ---- ---- ---- Retry limit
	if(recursion > 1) {
		// With the default count 5, attempts 1 through 5 are made; the call with recursion 6
		// rethrows the last BadReferenceException, which is then not null.
		if(recursion > getRpcRetryCount()) {
			throw bre;
		}
	}
	//---- ---- ---- ---- ---- ---- Primary implementation attempt
	try {
		// Set on every attempt, so after retries the stamp shows when the last attempt started.
		setStamp(STAMP_INVOKE_BEFORE);
		//
		urlString = rctx.getUrlString();
		// The implementation is chosen again on each attempt, and choosing clears its state.
		rcImpl = selectRcImpl(urlString, logger);
		// A null here reports the URL in the session locale as a configuration problem.
		if(rcImpl == null) {
			locale = session.getLocale();
			ws = new WcmString(locale, "api.remotecommand.executercimpl",
				"Unusable protocol configuration: {0}.", urlString);
			throw new ConfigurationException(ws.toString());
		}
		// The raw reply is returned unconverted; conversion happens in the caller.
		respObj = rcImpl.doRpc(rctx);
		//
		setStamp(STAMP_INVOKE_AFTER);
		//
		setStamp(STAMP_END);
		//
		if(logger.isDebugEnabled()) {
			// A reply that is not already a NameTypeValue is wrapped under the name "return" just
			// for logging; a null reply is typed Object.
			if(respObj instanceof NameTypeValue) {
				ntv = (NameTypeValue) respObj;
			}
			else {
				// Object.class stands in for a null reply so that logNTV can still print a type
				// name.
				roClass = (respObj != null) ? respObj.getClass() : Object.class;
				ntv = new NameTypeValue("return", roClass, respObj);
			}
			// The prefix uses the context's object/method text rather than this command's fields.
			returnPrefix = rctx.getObjectSlashMethod() + " Details: Return: ";
			logNTV(logger, ntv, returnPrefix);
		}
		return respObj;
	}
	catch(BadReferenceException e) {
		// Only calls with a target object can be retried; without one, the exception is rethrown.
		targetBoi = rctx.getTargetBaseObject();
		// Without a target object there is no server tick to test, so the exception goes straight
		// to the caller.
		if(targetBoi != null) {
			//
			//--------------------------------------------------------------------------
			// suspicious object exception test
			//--------------------------------------------------------------------------
			//
			serverTick = targetBoi.getServerTick();
			// The server tick is set when the object came back as a single BaseObject reply, so
			// the age is measured from that fetch.
			now = System.currentTimeMillis();
			// With the default window 1000, an object fetched 300 ms ago is retried, and one
			// fetched 1500 ms ago fails at once.
			if( (now - serverTick) <  getRpcRetryWindow() ) {
				//--------------------------------------------------------------------
				// recursive retry
				//--------------------------------------------------------------------
				//
				retryReason = "suspiciously missing object";
				// The recursion number is logged so that repeated retries of one call can be
				// counted.
				logger.warn("Automatic RPC retry due to " + retryReason + "; #" + recursion);
				// Waits the configured retry wait, 100 by default, before each retry.
				Util.msleep(getRpcRetryWait());
				// The recursion holds one stack frame per attempt, bounded by the retry count.
				return execute(rctx, recursion + 1, e);
			}
		}
		// An old or untargeted object means the missing reference is taken as real.
		throw e;
	}
	catch(BaseRuntimeException e) {
		// Other exceptions of this family pass through unchanged so they are not wrapped twice.
		throw e;
	}
	catch(Exception e) {
		// Any other exception, checked or not, is logged and wrapped with a message in the session
		// locale.
		ExceptionUtil.logCatch(e);
		locale = null;
		// A command without a session falls back to the default locale.
		if(session != null) {
			locale = session.getLocale();
		} else {
			locale = Locale.getDefault();
		}
		ws = new WcmString(locale, "api.remotecommand.execute2", "Problem while " +
			"sending request or processing server response.  Exception was {0}",
			e.toString());

		// The original exception is attached as the cause, so its stack trace is kept.
		wrapper = new BaseRuntimeException(ws.toString());
		ExceptionUtil.initCause(wrapper, e);
		throw wrapper;
	}
}
//-----------------------------------------------------------------------------
private int
getRpcRetryItem(String itemName, int itemDefault) {
// Looks up a numeric config item, falling back to the default when it is absent, unreadable or not
// positive.
int itemValue;

	// The default stays in place if anything below throws.
	itemValue = itemDefault;
	try {
		// A non-negative test result is taken as "item present"; otherwise the default is kept.
		int hasItem = session.testConfigItemValue(itemName, null);
		if(hasItem >= 0) {
			String value = session.getConfigItemValue(itemName, null, null);
			// A value that is not a number throws NumberFormatException, which the catch below
			// swallows.
			itemValue = Integer.parseInt(value);
		}
	}
	catch(Exception e) {
		//do nothing, keep with the default value for this property
	}
	// Zero or negative values also give the default. For example, "0" for RpcRetryCount gives 5.
	return (itemValue > 0) ? itemValue : itemDefault;
}
//-----------------------------------------------------------------------------
private int
getRpcRetryCount() {
	// The maximum recursion value that still makes an attempt, counting the first one.
	return getRpcRetryItem("RpcRetryCount", RCIMPL_MAX_RETRY_COUNT_DEFAULT);
}
//-----------------------------------------------------------------------------
private int
getRpcRetryWait() {
	return getRpcRetryItem("RpcRetryWait", RCIMPL_MAX_RETRY_WAIT_DEFAULT);
}
//-----------------------------------------------------------------------------
private int
getRpcRetryWindow() {
	return getRpcRetryItem("RpcRetryWindow", RCIMPL_MAX_RETRY_WINDOW_DEFAULT);
}
//=============================================================================
private static final int RCIMPL_MAX_RETRY_WAIT_DEFAULT  = 100;
private static final int RCIMPL_MAX_RETRY_WINDOW_DEFAULT = 1000;
private static final int RCIMPL_MAX_RETRY_COUNT_DEFAULT = 5;
/**
 *  Choose the implementation to use for client/server communication.
 */
private RcImplementation
selectRcImpl(String urlString, Logger logger)
{
	// Matching ignores case, so "CEMP:TUNNEL:..." and "cemp:tunnel:..." choose the same
	// implementation.
	urlString = urlString.toLowerCase();
	// An optional "cemp:" prefix is removed first, so "cemp:tunnel:x" chooses the tunnel
	// implementation.
	if( urlString.startsWith("cemp:") ){
		urlString = urlString.substring( "cemp:".length() ); //strip off cemp:
	}
	// Only a "tunnel:" prefix selects the tunnel implementation; any other URL, including one with
	// an unknown scheme, falls to RcBd.
	if( urlString.startsWith("tunnel:") ) {
		//doTunnelRpc
		if(rcTun == null) {
			// Created on first use and then kept on this instance for later calls.
			rcTun = new RcTunnel(logger);
		}
		else {
			rcTun.clearState();
		}
		return rcTun;
	}
	else {
		//doBdRpc
		if(rcBd == null) {
			// Like the tunnel branch, one instance is created and then cleared for each reuse.
			rcBd = new RcBd(logger);
		}
		else {
			rcBd.clearState();
		}
		return rcBd;
	}
}
//-----------------------------------------------------------------------------
//CONVERT RESULTS
//-----------------------------------------------------------------------------
/**
 * Converts the raw server reply into the type indicated by the expectation.
 */
protected static Object
convertResults(int expectation, Object result, Object arg1,
Object arg2, Object arg3) {

// The variables are declared up front; each case uses only the few it needs.
BaseObjectImpl boi;
Vector        vResult;
PropertyNotFoundException pnfe;
Permissions lpe;
Properties returnProps;
Class            cls;
BaseObjectsImpl 	bos;
BaseObjectImpl	item;
SearchPropertyDescriptions spds;
ObjectStores objectStores;
Locale locale;
Boolean reverseThem;
String mergeOption;
Iterator iter;
SearchPropertyDescriptionImpl  pdi;
ClassCastException          cce;
int interId;

	// Each case receives the raw reply, or null in batch mode, and returns the typed value the
	// matching router casts to.
	switch(expectation) {
		// Any reply is discarded for void calls.
		case EXPECT_VOID:
			return null;
		// A BaseObjectImpl reply is timestamped so that the retry check in execute can tell it was
		// just fetched.
		case EXPECT_BO:
			// A null reply or one of another type passes through unchanged.
			if(result != null) {
				if(result instanceof BaseObjectImpl) {
					boi = (BaseObjectImpl) result;
					boi.setServerTick(System.currentTimeMillis());
				}
			}
			return result;
		// A reply that is already a BaseObjectsImpl is returned as it is; the order flag is not
		// applied to it.
		case EXPECT_BOS:
			if(result != null) {
				// Only Vector and single-object replies are converted; anything else non-null is
				// reported as a bad reply.
				if( ! (result instanceof BaseObjectsImpl) ) {
					if(result instanceof Vector) {
						// arg2 is the element class and arg3 the boxed order flag from
						// executeExpectingBOs.
						cls = (Class) arg2;
						reverseThem = (Boolean) arg3;
						bos = null;
						// Each Vector element becomes an object of the requested class inside a
						// new collection.
						bos = BaseObjectImpl.asBaseObjects((Vector) result, cls);
						// When reversed, a reply of A, B, C is returned as C, B, A.
						if(reverseThem.booleanValue()) {
							Collections.reverse(bos);
						}
						return bos;
					}
					//a single BaseObject becomes a one-element collection
					else if(result instanceof BaseObjectImpl) {
						// The single object goes through the EXPECT_BO case first, so it also gets
						// a server tick.
						bos = new BaseObjectsImpl();
						// The recursion uses EXPECT_BO, so the element is timestamped before being
						// added.
						bos.add(convertResults(EXPECT_BO, result, arg1, arg2, arg3));
						return bos;
					}
					else {
						// The default locale is used because this static method has no session.
						locale = Locale.getDefault();
						throw ExceptionUtil.badReply(Vector.class, result, locale);
					}
				}
			}
			return result;
		case EXPECT_PERMISSIONS:
			// A reply that is already a PermissionsImpl is returned as it is, without filtering.
			if(result != null) {
				if( ! (result instanceof PermissionsImpl) ) {
					// Each element must be a Permission; other element types fail the cast.
					if(result instanceof Vector) {
						lpe = new PermissionsImpl();
						for( Iterator it = ((Vector) result).iterator(); it.hasNext(); ) {
							Object permItem = it.next();
							// The grantee type decides whether an entry is kept.
							interId = ((Permission) permItem).getGranteeType();
							//entries with grantee type 0 are dropped
							if(interId != 0) {
								lpe.add(permItem);
							}
						}
						return lpe;
					}
					else {
						locale = Locale.getDefault();
						throw ExceptionUtil.badReply(Vector.class, result, locale);
					}
				}
			}
			return result;
		case EXPECT_SPDS:
			// A null reply stays null, and a reply that is already SearchPropertyDescriptions is
			// returned as it is.
			if(result != null) {
				// Any other reply is read as a Vector of BaseObjectImpl.
				if( ! (result instanceof SearchPropertyDescriptions) ) {
					spds = new BaseObjectsImpl();
					// The non-Vector case is not checked, so the cast here fails with
					// ClassCastException outside the try below.
					iter = ((Vector) result).iterator();
					// The object stores and merge option from executeExpectingSPDs are given to
					// every description built.
					objectStores = (ObjectStores) arg2;
					mergeOption = (String) arg3;
					for( ; iter.hasNext(); ) {
						try {
							item = (BaseObjectImpl) iter.next();
							pdi = new SearchPropertyDescriptionImpl(item, objectStores, mergeOption);
							spds.add(pdi);
						}
						catch(ClassCastException _cce) {
							cce = _cce;
							ExceptionUtil.logCatch(cce);
							locale = Locale.getDefault();
							throw ExceptionUtil.badRef(locale);
						}
					}
					return spds;
				}
			}
			return result;
		case EXPECT_VECTOR:
		   return result;
		case EXPECT_PROPERTIES:
			if(result == null) {
				return null;
			}
			// arg1 and arg2 come from executeExpectingProperties: the object whose cache is
			// updated and the names to return.
			boi = (BaseObjectImpl) arg1;
			String[] propNames = (String[]) arg2;
			// A Vector of properties is loaded into a new collection from ObjectFactory; a
			// Properties reply is used directly.
			if(result instanceof Vector) {
				// The factory supplies an empty collection that the reply's elements are added to.
				returnProps = ObjectFactory.getProperties();
				returnProps.addAll((Vector) result);
			}
			else if (result instanceof Properties ){
				// Any other reply type is reported as a bad reply naming Properties as expected.
				returnProps = (Properties) result;
			} else {
				locale = Locale.getDefault();
				throw ExceptionUtil.badReply(Properties.class, result, locale);
			}
			// The reply replaces the object's cache first, so the lookup below reads the new
			// values.
			boi.replacePropsInCache(returnProps);
			try {
				// Answers from the cache just filled, passing true for the flag that the logging
				// lookup passes false for.
				return boi.getPropsCachedAsCollection(propNames, true);
			}
			catch(PropertyNotFoundException _pnfe) {
				//
				// returned, and thrown by executeExpectingProperties
				//
				pnfe = _pnfe;
				ExceptionUtil.logCatch(_pnfe);
				return pnfe;
			}
		case EXPECT_STRING:
			return result;
		case EXPECT_STRING_ARRAY:
			// A null reply or one that is already a String[] is returned unchanged.
			if(result != null) {
				if( ! (result instanceof String[]) ) {
					// Any other reply is read as a Vector of strings.
					vResult = (Vector) result;
					String[] sa = new String[vResult.size()];
					// copyInto fills the array in Vector order. For example, a Vector of "a", "b"
					// becomes {"a", "b"}.
					vResult.copyInto(sa);
					return sa;
				}
			}
			return result;
		case EXPECT_BOOLEAN:
		case EXPECT_XML:
			return result;
		// Any code without a case, including EXPECT_UNKNOWN, is reported as a bad reply naming the
		// reply's class.
		default:
			// The reply's class name goes into the message, so this branch reads getClass on the
			// result.
			locale = Locale.getDefault();
			throw ExceptionUtil.badReply("<unknown>", result.getClass().toString(), locale);
	}
}
//-----------------------------------------------------------------------------
private static void
logRequestDetails(SessionImpl sess, int expectation,
String prefix) {
// Builds one debug line with the session's connection settings for this call.
StringBuffer lout	;

	//
	// request details
	//
	lout = new StringBuffer();
	// Each field is written as name:<value> so values with spaces stay readable.
	lout.append("expect:<").append(expectation).append("> ");
	lout.append("userId:<").append(sess.getKeyword("userid")).append("> ");
	String password = sess.getKeyword("password");

	// never log the raw password
	password = Util.loggablePassword(password);
	lout.append("password:<").append(password).append("> ");
	lout.append("batch:<").append(sess.isInBatch()).append("> ");
	lout.append("appId:<").append(sess.getKeyword("appid")).append("> ");
	lout.append("URL:<").append(sess.getRemoteServerUrl()).append("> ");
	lout.append("URLd:<").append(sess.getRemoteServerDownloadUrl()).append("> ");
	lout.append("URLu:<").append(sess.getRemoteServerUploadUrl()).append("> ");
	logger.debug(prefix + lout);
}
//-----------------------------------------------------------------------------
private static void
logTokenDetails(SessionImpl sess, String token, String prefix, RemoteCommand rCmd) {
StringBuffer lout;

	// Identity hashes in hex tell session and command instances apart in the log without printing
	// their contents.
	lout = new StringBuffer();
	// identityHashCode does not depend on any equals or hashCode the class defines.
	String sHash = Integer.toHexString(System.identityHashCode(sess));
	String rHash = Integer.toHexString(System.identityHashCode(rCmd));
	lout.append("session:<").append(sHash).append("> ");
	lout.append("remote:<").append(rHash).append("> ");
	lout.append("token:<").append(Util.loggableToken(token)).append("> ");
	lout.append("caller:<").append(Util.buzzCaller()).append("> ");
	logger.debug(prefix + lout);
	return;
}
//-----------------------------------------------------------------------------
private void clearAllStamps() {
	// Zeroes every slot so a stamp left from an earlier run is never logged.
	for(int ii = 0; ii < stamps.length; ii++) {
		stamps[ii] = 0;
	}
	return;
}

//-----------------------------------------------------------------------------
private void setStamp(int stamp) {
	// An index outside the array is ignored rather than thrown.
	if(stamp < stamps.length) {
		stamps[stamp] = System.currentTimeMillis();
	}
	return;
}
//-----------------------------------------------------------------------------
/**
 * Stamps the end of result conversion and logs the timings.
 */
private void logConvertedPhase(String objAndMeth, boolean noExceptions) {
	// The converted stamp closes the run even when an exception was thrown, since this is called
	// from a finally block.
	setStamp(STAMP_CONVERTED);
	// Logging here happens before the command is given back, while the target names are still set.
	logStamps(objAndMeth, noExceptions);
	return;
}
//-----------------------------------------------------------------------------
private void logStamps(String objAndMeth, boolean noExceptions) {
long total;

	// The total runs from the begin stamp to the converted stamp, and is also passed to PchHelper
	// as the call's duration with the success flag.
	total = stamps[stamps.length - 1] - stamps[0];
	// The stamp and delta lines are only written when warning level is enabled; the duration is
	// recorded either way.
	if(logger.isWarningEnabled()) {
		int ii;
		StringBuffer stampString = new StringBuffer(100);
		for(ii = 0; ii < stamps.length; ii++) {
			stampString.append(",").append(stamps[ii]);
		}
		logger.warn(objAndMeth + " " +
			loggingEventExecute + " stamps " + stampClue + stampString);

		// Replaces everything after the leading comma with "0", leaving ",0" as the first delta
		// column for the begin stamp.
		stampString.replace(1, 999999, "0");
		// Each delta is a stamp minus the one before it. For example, stamps 1000, 1002, 1050,
		// 1050 and 1053 give deltas 0, 2, 48, 0, 3.
		for(ii = 1; ii < stamps.length; ii++) {
			stampString.append(",").append(stamps[ii] - stamps[ii-1]);
		}
		// With the example stamps, the total is 1053 minus 1000, which is 53.
		stampString.append(",").append(total);
		logger.warn(objAndMeth + " " +
			loggingEventExecute + " deltas " + deltaClue + stampString);
	}
	//--------------------------------------------------------------------------
	// record the RPC duration
	//--------------------------------------------------------------------------
	PchHelper.logRpcDuration(targetObject, targetMethod, total, noExceptions);
	// Returns after both log lines and the duration are written.
	return;
}
//-----------------------------------------------------------------------------
private static void
logVector(Logger logger, Vector v, String prefix) {
	StringBuffer lout;
	Object vItem;
	String vectorPrefix;
	lout = null;

	// Each item gets its own debug line, indexed under the caller's prefix.
	for (int ii = 0; ii < v.size(); ii++) {
		vectorPrefix = prefix + "Vector: " + ii + ": ";
		lout = new StringBuffer();
		vItem = v.get(ii);
		lout.append("item:<").append(logValueGoop(vItem)).append("> ");
		logger.debug(vectorPrefix + lout);
		//
		// properties with vector values are logged with a "deeper" prefix
		//
		if(vItem instanceof PropertyImpl) {
			// Vector values inside properties are logged one level deeper, extending the prefix.
			// For example, "x Vector: 2: " becomes "x Vector: 2: Vector: 0: ".
			PropertyImpl prop = (PropertyImpl) vItem;
			Object buzzValue = prop.getValue();
			// Only Vector values recurse; other property values were already printed by
			// logValueGoop.
			if(buzzValue instanceof Vector) {
				// The recursion goes as deep as properties keep holding Vectors.
				logVector(logger, (Vector) buzzValue, vectorPrefix);
			}
		}
	}
	return;
}
//-----------------------------------------------------------------------------
private static void
logNTV(Logger logger, NameTypeValue ntv, String prefix) {
Object rawValue;
StringBuffer lout;
Vector vList;
String parmType;
int lastDot;

	// Writes one line with name, short type and value, and then one line per element when the
	// value is a Vector.
	lout = new StringBuffer();
	lout.append("name:<").append(ntv.getName()).append("> ");
	// The type is read from the NameTypeValue, not from the value, so a null value still shows its
	// declared type.
	parmType = ntv.getType().getName();
	// For "java.lang.String" the last dot gives "String"; a name without a dot gives -1, and the
	// whole name is kept.
	lastDot = parmType.lastIndexOf('.');
	parmType = parmType.substring(lastDot + 1);
	lout.append("type:<").append(parmType).append("> ");
	// The raw value is kept so it can be checked for a Vector after the main line is written.
	rawValue = ntv.getValue();
	lout.append("value:<").append(logValueGoop(rawValue)).append(">");
	logger.debug(prefix + lout);
	//
	// if we run into vectors, log them with a "deeper" prefix
	//
	if(rawValue instanceof Vector) {
		// The Vector's items are logged on separate lines after the main line.
		vList = (Vector) rawValue;
		logVector(logger, vList, prefix);
	}
	return;
}
//-----------------------------------------------------------------------------
private static String
logValueGoop(Object rawValue) {
StringBuffer lout;
int chop;
String raw;
String cooked;

	// A nested NameTypeValue prints only its value.
	if(rawValue instanceof NameTypeValue) {
		NameTypeValue ntv = (NameTypeValue) rawValue;
		return logValueGoop(ntv.getValue());
	}
	//
	lout = new StringBuffer();
	// Streams print only their descriptive fields and size, so logging never reads the stream
	// content.
	if(rawValue instanceof TransportInputStream) {
		TransportInputStream tis = (TransportInputStream) rawValue;
		lout.append("contentElement:<").append(tis.getContentElement()).append("> ");
		lout.append("mimeType:<").append(tis.getMimeType()).append("> ");
		lout.append("filename:<").append(tis.getFilename()).append("> ");
		lout.append("size:<").append(tis.getContentSize()).append(">");
	}
	else if(rawValue instanceof PropertyImpl) {
		// Property values are printed through the same formatter, so a nested string is also
		// shortened.
		PropertyImpl prop = (PropertyImpl) rawValue;
		lout.append("name:<").append(prop.getName()).append("> ");
		lout.append("type:<").append(prop.getTypeId()).append("> ");
		Object pValue = prop.getValue();
		lout.append("value:<").append(logValueGoop(pValue)).append(">");
	}
	else if(rawValue instanceof Vector) {
		// vector items are logged separately
	}
	else if(rawValue instanceof Object[]) {
		// Array elements are each wrapped in angle brackets and separated by commas.
		Object[] oa = (Object[]) rawValue;
		for(int ii = 0; ii < oa.length; ii++) {
			if(ii != 0) {
				lout.append(",");
			}
			lout.append("<").append(logValueGoop(oa[ii])).append(">");
		}
	}
	else if(rawValue instanceof int[]) {
		// int arrays are printed by the Util helper because they are not Object arrays.
		lout.append(Util.intArrayAsString((int[]) rawValue));
	}
	else if(rawValue instanceof String) {
		// Strings longer than this are cut and marked with "...".
		chop = 1000;
		raw = (String) rawValue;
		// For example, a 1500-character string prints as "1500><" followed by its first 1000
		// characters and "...".
		cooked = raw.substring(0, Math.min(chop,raw.length()));
		cooked = cooked.replace('\n', ' ');
		cooked = cooked.replace('\t', ' ');
		cooked = cooked.replace('\r', ' ');
		// The full length is printed first, so a shortened value still shows its real size.
		lout.append(raw.length() + "><");
		lout.append(cooked);
		// Only text that was cut gets the "..." marker.
		if(raw.length() > chop) {
			lout.append("...");
		}
	}
	else if(rawValue instanceof BaseObjectImpl) {
		// Prints the object's framing text followed by each cached property, separated by "; ".
		BaseObjectImpl boi = (BaseObjectImpl) rawValue;
		lout.append(boi.toStringSuitableForFraming());
		try {
			// Reads the cache with no name list and false as the flag; a missing property only
			// shortens the log line.
			Properties ps = boi.getPropsCachedAsCollection(null, false);
			for( Iterator it = ps.iterator(); it.hasNext(); ) {
				Property p = (Property) it.next();
				lout.append("; ");
				lout.append(p);
			}
		}
		catch(PropertyNotFoundException _pnfe) {
			//this space left intentionally blank
		}
	}
	else {
		// Everything else, including null, uses string concatenation, which prints "null" for a
		// null value.
		lout.append(rawValue);
	}
	return lout.toString();
}
//-----------------------------------------------------------------------------
private String
objMeth() {
	// Gives "null/null" once the state has been cleared.
	return targetObject + "/" + targetMethod;
}
/**
 * One logger shared by all instances and by the static helpers above.
 */
private static final Logger logger = Logger.getLogger(RemoteCommand.class);
} //--- ---- ---- ---- ---- ---- ---- End RemoteCommand
