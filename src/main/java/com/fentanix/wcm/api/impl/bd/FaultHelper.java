package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ErrorRecord;
import com.fentanix.api.exception.ErrorStack;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.RpcContext;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.WcmString;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;

class FaultHelper
{

	/**
	 * Converts a Content Engine exception into the API runtime exception
	 * mapped to its exception code.
	 */
	protected static RuntimeException convertDStack(RpcContext rctx, EngineRuntimeException ere)
	{
		// turn the exception into an error stack and use its first error record

		ErrorStack es = ere.getAsErrorStack();
		// Only the first error record is used. With no records, the HRESULT, description and
		// source all stay null.
		ExceptionCode ec = es.getExceptionCode();
		String key = ec.getKey();
		ErrorRecord[] ers = es.getErrorRecords();
		ErrorRecord er = (ers.length > 0) ? ers[0] : null;
		String hresult = null;
		if (er != null) {
			Map diagnosticTypes = er.getDiagnosticTypes();
			// The "0x"/"0X" prefix is stripped so the value can be parsed as base 16 below. For
			// example, "0x80070005" becomes "80070005".
			hresult = (String) diagnosticTypes.get("HRESULT");
			if (hresult != null)
				if (hresult.startsWith("0x") || hresult.startsWith("0X"))
					hresult = hresult.substring(2);
		}

		String description = (er != null) ? er.getDescription() : null;
		if (description != null) {
			// strip trailing whitespace
			while (description.length() > 0 && Character.isWhitespace(description.charAt(description.length() - 1))) {
				description = description.substring(0, description.length() - 1);
			}
		}
		String source = (er != null) ? er.getSource() : null;
		// The message is built as "source;description [Code=hresult] ... target;
		// OMFC/object-method/hresult/key", with empty fields where hresult or key is null.
		String erString = (source == null) ? "" : (source + ";");
  	    // Note that we're *not* including the class name or method name,
	    // unless it comes from the error record's source field.
        erString += (description + " [Code=" + hresult + "]");
        // The locale is read up front because only the fallback message below is localized.
        Locale locale = rctx.getSessionForCredentials().getLocale();

		BaseObjectImpl boi = rctx.getTargetBaseObject();
		if (boi != null) {
			erString += (" ... " + boi.toStringSuitableForFraming());
		}
		
        erString += ("; OMFC/" + rctx.getObjectSlashMethod());
        erString += "/" + ((hresult == null) ? "" : hresult);
        erString += "/" + ((key == null) ? "" : key);

        // Without a key or an HRESULT, append the nested message so the
        // text still says something useful.
       if ((key == null) && (hresult == null)) {
           erString += (" // " + Util.getNestedMessage(ere, ere.getClass().getName(), null));
        }

		RuntimeException thrown = null;
		// A key with no mapping falls through to a plain RemoteServerException.
		Class exceptionClass = (Class) DaphneFacilities.exceptionFaultMap.get(key);
		if (exceptionClass != null) {
			// try to construct exception of the created class
			try {
				Class paramTypes[] = new Class[1];
				Object params[] = new Object[1];
				paramTypes[0] = String.class;
				params[0] = erString;
				Constructor constructor = exceptionClass.getDeclaredConstructor(paramTypes);
				try {
					thrown = (RuntimeException) constructor.newInstance(params);
				} catch (InvocationTargetException ite) {
					if (ite.getCause() instanceof BaseRuntimeException)
						throw (BaseRuntimeException) ite.getCause();
					throw ite;
				}
			} catch (BaseRuntimeException baseException) {
				ExceptionUtil.logCatch(baseException);
				thrown = baseException;
			}
			// All other exceptions are wrapped in a RemoteServerException
			// rather than passed through to the caller.
			catch (Exception reflectionException) {
				// This catches reflection failures, such as a missing (String) constructor, and a
				// failed cast when the mapped class is not a RuntimeException.
				ExceptionUtil.logCatch(reflectionException);
				thrown = new RemoteServerException(
						WcmString.localize(locale, "api.DaphneFacilities.argh", "An unknown internal error occurred while processing the following error:  {0}.", erString));
				ExceptionUtil.initCause(thrown, reflectionException);
			}
		} else {
			// no mapping for this key
			thrown = new RemoteServerException((erString == null) ? "" : erString);
		}

		// The fault code is set only on BaseRuntimeException and is 0 when the HRESULT is missing
		// or unparsable. The int cast keeps the low 32 bits, so 80070005 parses to 2147942405L and
		// is stored as -2147024891.
		if (thrown instanceof BaseRuntimeException) {
			long faultCode = 0;
			if ((hresult != null) && (hresult.length() > 0)) {
				try {
					faultCode = Long.parseLong(hresult, 16);
				} catch (NumberFormatException nfe) {
					ExceptionUtil.logCatch(nfe);
					faultCode = 0;
				}
			}
			((BaseRuntimeException) thrown).setFaultCode((int) faultCode);
		}

		return thrown;
	}
}
