/*
 * Turns an EngineRuntimeException from a remote call into a RuntimeException for the caller. It
 * takes the HRESULT, description and source from the first error record and builds one message
 * from them, the call's target object and its object/method path. The error stack's key is then
 * looked up in DaphneFacilities.exceptionFaultMap, and the mapped class is built through its
 * String constructor. If there is no mapping, a RemoteServerException is used instead. Any
 * BaseRuntimeException result gets its fault code parsed from the hex HRESULT.
 */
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
	protected static RuntimeException convertDStack(RpcContext rctx, EngineRuntimeException ex)
	{
		ErrorStack es = ex.getAsErrorStack();
		ExceptionCode ec = es.getExceptionCode();
		String key = ec.getKey();

		ErrorRecord[] ers = es.getErrorRecords();
		// Only the first error record is read; with an empty array the HRESULT, description and
		// source all stay null.
		ErrorRecord er = ers.length > 0 ? ers[0] : null;
		String hresult = null;
		if (er != null)
		{
			Map diagnosticTypes = er.getDiagnosticTypes();
			hresult = (String)diagnosticTypes.get("HRESULT");
			if (hresult != null)
			{
				// Dropping the prefix lets the later base-16 parse succeed, e.g. "0x80070005"
				// becomes "80070005".
				if (hresult.startsWith("0x") || hresult.startsWith("0X"))
				{
					hresult = hresult.substring(2);
				}
			}
		}
		String description = er == null ? null : er.getDescription();
		if (description != null && description.length() > 0)
		{
			char last = description.charAt(description.length()-1);
			// Trailing whitespace is trimmed one char at a time; the break on empty stops
			// charAt(-1) when the description is all whitespace.
			while (Character.isWhitespace(last))
			{
				description = description.substring(0, description.length()-1);
				if (description.length() == 0) break;
				last = description.charAt(description.length()-1);
			}
		}
		String source = er == null ? null : er.getSource();

		String erString = "";
		if (source != null)
		{
			erString = source + ";";
		}
		erString += description + " [Code=" + hresult + "]";
		Locale locale = rctx.getSessionForCredentials().getLocale();

		BaseObjectImpl boi = rctx.getTargetBaseObject();
		if (boi != null)
		{
			erString += " ... " + boi.toStringSuitableForFraming();
		}

		erString += "; OMFC/" + rctx.getObjectSlashMethod();
		erString += "/" + (hresult == null ? "" : hresult);
		erString += "/" + (key == null ? "" : key);

		// With neither key nor HRESULT, the exception's nested message is appended so the text
		// still carries some detail.
		if (key == null && hresult == null)
		{
			erString += " // " + Util.getNestedMessage(ex, ex.getClass().getName(), null);
		}

		RuntimeException thro = null;
		Class buzzExceptionClass = null;
		if (key != null)
		{
			buzzExceptionClass = (Class)DaphneFacilities.exceptionFaultMap.get(key);
		}
		if (buzzExceptionClass != null)
		{
			try
			{
				Class[] paramTypes = new Class[1];
				Object[] params = new Object[1];
				paramTypes[0] = String.class;
				params[0] = erString;
				// The mapped class must declare a constructor taking one String; if it doesn't,
				// NoSuchMethodException falls to the generic catch below.
				Constructor con = buzzExceptionClass.getDeclaredConstructor(paramTypes);
				try
				{
					thro = (RuntimeException)con.newInstance(params);
				}
				catch (InvocationTargetException ite)
				{
					// A BaseRuntimeException thrown by the constructor itself is returned as the
					// result rather than being wrapped.
					if (ite.getCause() instanceof BaseRuntimeException)
					{
						throw (BaseRuntimeException)ite.getCause();
					}
					throw ite;
				}
			}
			catch (BaseRuntimeException ur)
			{
				ExceptionUtil.logCatch(ur);
				thro = ur;
			}
			catch (Exception e)
			{
				ExceptionUtil.logCatch(e);
				// Any other reflection failure yields a localized RemoteServerException quoting
				// erString, with the failure set as its cause.
				RemoteServerException rse = new RemoteServerException(
					WcmString.localize(
					locale,
					"api.DaphneFacilities.argh",
					"An unknown internal error occurred while processing the following error:  {0}.",
					erString));
				thro = rse;
				ExceptionUtil.initCause(thro, e);
			}
		}
		else
		{
			RemoteServerException rse = new RemoteServerException(erString != null ? erString : "");
			thro = rse;
		}
		if (thro instanceof BaseRuntimeException)
		{
			long faultCode = 0;
			if (hresult != null && hresult.length() > 0)
			{
				try
				{
					// The cast below keeps the low 32 bits: "80070005" parses to 2147942405 and
					// becomes the int -2147024891; text that isn't hex leaves the code at 0.
					faultCode = Long.parseLong(hresult, 16);
				}
				catch (NumberFormatException e)
				{
					ExceptionUtil.logCatch(e);
					faultCode = 0;
				}
			}
			((BaseRuntimeException)thro).setFaultCode((int)faultCode);
		}

		return thro;
	}
}
