package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Vector;

/**	A helper class holding a deferred method invocation: the target object, the method
 *	and the parameters to invoke it with.
 *
 **/

public class PostProcessor
	  implements Serializable {

    /**
     * Method is not Serializable, so it is transient, and its name, parameter types and declaring
     * class are kept to find it again. The target object and parameters must be Serializable for
     * this object to serialize.
     */
    transient private Method	m;
			  private Object	o;
			  private String	methodName;
			  private Class[]	parameterTypes;
			  private Class     declaringClass;
			  private Object[]	parameters;

//================================================================================================
//  Constructors and Constructor-alike methods
//================================================================================================

/**	Constructs a PostProcessor for invoking <VAR>m</VAR> on <VAR>o</VAR> with the given parameters.
 *
 **/

	PostProcessor (Object o, Method m, Object[] parameters) {

		this.o              = o;
		this.m              = m;
		this.methodName     = m.getName();
		this.parameterTypes = m.getParameterTypes();
		this.declaringClass = m.getDeclaringClass();
		this.parameters     = parameters;

    }

//================================================================================================
//  Opaque getters
//================================================================================================

	protected Object	getObject() {
		return o;
   
	}

/**	On reconstruction into another client, the transient Method will be gone, so this method
 *	lazy-initializes it the first time it is required, and subsequent times returns an already-obtained
 *	instance.
 **/

	protected Method	getMethod() {
		
		// The method is looked up again by its saved name and exact parameter types. A failed
		// lookup surfaces as BaseRuntimeException.
		if (m==null)
			
			try {
				
				m = declaringClass.getDeclaredMethod(methodName, parameterTypes);
				
			} catch (Exception e) {

				Locale locale = Locale.getDefault(); 				
				WcmString ws = new WcmString(locale, "api.postprocessor.getmethod2", "Exception while initializing postprocessor method {0}.  Mixed API JAR versions?  Exception was {1}", methodName, e.toString()); 
				throw new BaseRuntimeException(ws.toString());
				
			}
		
		return m;
   
	}

	protected Object[]	getParameters() {
		return parameters;
	}

//=======================================================================================================================
// Methods passed to PostProcessor for execution on the processor object...
//=======================================================================================================================

	private final static Class thisClass = PostProcessor.class;

//
//  intArrayFromVector v
//
    
    private final static String intArrayFromVector_name = "intArrayFromVector";
	
    /**
     * Resolved during class initialization, which needs thisClass assigned first, so keep
     * thisClass declared above. Changing the method's signature makes class loading fail through
     * reflectionDisaster.
     */
    protected final static Method
    	intArrayFromVector = intArrayFromVector_find();
	
	private static Method intArrayFromVector_find() {
		Method intArrayFromVector_Method;
		try {
			intArrayFromVector_Method = thisClass.getDeclaredMethod(
				intArrayFromVector_name,
				new Class[] {
					Vector.class
				});
		} catch (NoSuchMethodException nsme) {
			Locale locale = Locale.getDefault();
			ExceptionUtil.logCatch(nsme);
			throw ExceptionUtil.reflectionDisaster(
				thisClass.getName(),
				intArrayFromVector_name,
				locale);
		}
		return intArrayFromVector_Method;
	}

    /**
     * Every element must be an Integer: a null element throws NullPointerException, any other type
     * throws ClassCastException. An empty Vector gives an empty array.
     */
    protected static int[] intArrayFromVector(Vector v) {

		int[] retArr = new int[v.size()];

		for (int iv=0; iv<v.size(); iv++) {

			Integer val = (Integer) v.get(iv);
			
			retArr[iv] = val.intValue();
			
		}
		
		return retArr;

	}

//
//  nthOfBOs bos n
//

	protected final static Integer integerZero = new Integer(0);

	private final static String nthOfBOs_name = "nthOfBOs";
	
    protected final static Method
    	nthOfBOs = nthOfBOs_find();
	
	private static Method nthOfBOs_find() {
		Method nthOfBOs_Method;
		try {
			nthOfBOs_Method = thisClass.getDeclaredMethod(
				nthOfBOs_name,
				new Class[] {
					BaseObjects.class,
					Integer.class
				});
		} catch (NoSuchMethodException nsme) {
			Locale locale = Locale.getDefault();
			ExceptionUtil.logCatch(nsme);
			throw ExceptionUtil.reflectionDisaster(
				thisClass.getName(),
				nthOfBOs_name,
				locale);
		}
		return nthOfBOs_Method;
	}
	
/**	Returns <CODE>null</CODE> if called on a <CODE>null</CODE>, or if <VAR>n</VAR> is not less
 *	than the size of <VAR>bos</VAR>.
 **/

    protected static BaseObject nthOfBOs(BaseObjects bos, Integer n) {
		if ( bos == null )
			return null;
		// A null n throws NullPointerException, and a negative n is passed to bos.get unchecked.
		int nv = n.intValue();
		if (nv >= bos.size() )
			return null;
		return (BaseObject) bos.get(nv);
	}

//
//  nthOfVector v n
//

	private final static String nthOfVector_name = "nthOfVector";
	
    protected final static Method
    	nthOfVector = nthOfVector_find();
	
	private static Method nthOfVector_find() {
		Method nthOfVector_Method;
		try {
			nthOfVector_Method = thisClass.getDeclaredMethod(
				nthOfVector_name,
				new Class[] {
					Vector.class,
					Integer.class
				});
		} catch (NoSuchMethodException nsme) {
			Locale locale = Locale.getDefault();
			ExceptionUtil.logCatch(nsme);
			throw ExceptionUtil.reflectionDisaster(
				thisClass.getName(),
				nthOfVector_name,
				locale);
		}
		return nthOfVector_Method;
	}

    /**
     * There is no bounds check, so an index outside the Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static Object nthOfVector(Vector v, Integer n) {
		return v.get(n.intValue());
	}

}
