/*
 * Turns Apache SOAP Fault objects into typed runtime exceptions of this API. A static table maps
 * fault codes to exception classes. The class initializer builds it once through efm_put.
 * convertSoapFault strips the "SOAP-ENV:" prefix from the fault code and parses any hex text after
 * "Server.Unknown." into a numeric code. It builds a localized message from the fault string and
 * the "desc" and "message" children of the first fault entry, then makes the mapped class through
 * its String constructor, or falls back by code prefix when the table has no entry. The helpers
 * turn fault and detail entries into XML text for the message.
 */
package com.fentanix.wcm.api.impl.soapenc;

import org.apache.soap.Fault;
import org.apache.soap.util.xml.DOM2Writer;
import org.apache.soap.util.xml.DOMUtils;

import com.fentanix.wcm.api.BadPropertyValueException;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.CannotDeleteObjectException;
import com.fentanix.wcm.api.ConcurrentUpdateException;
import com.fentanix.wcm.api.ContentEngineHardwareException;
import com.fentanix.wcm.api.ContentEngineMemoryException;
import com.fentanix.wcm.api.ContentEngineNetworkException;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.ElementOrderException;
import com.fentanix.wcm.api.FreezeException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.InvalidContentEngineClassException;
import com.fentanix.wcm.api.InvalidCredentialsException;
import com.fentanix.wcm.api.NoContentInRefException;
import com.fentanix.wcm.api.ObjectCreationException;
import com.fentanix.wcm.api.ObjectLockedException;
import com.fentanix.wcm.api.ObjectStoreNotRespondingException;
import com.fentanix.wcm.api.PropertyRequiresValueException;
import com.fentanix.wcm.api.ReadOnlyObjectException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.ResourceContentionException;
import com.fentanix.wcm.api.TransactionConstraintException;
import com.fentanix.wcm.api.TransactionTimeoutException;
import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.PropertyCorral;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPFacilities
{
	/** indicator of a String containing a SOAP fault */
	public static final String SOAP_FAULT_INDICATOR = "<SOAP-ENV:Fault>";  //$NON-NLS-1$
	
	/**
	 * The prefix used to qualify SOAP fault codes.
	 */
	public static final String PREFIX = "SOAP-ENV:";   //$NON-NLS-1$

	/**
	 * Codes here are written without PREFIX, because convertSoapFault strips that prefix before
	 * any comparison or lookup. Every server-side code is built from SERVER, so an unmapped code
	 * still matches the startsWith(SERVER) fallback.
	 */
	private static final String PROTOCOL = "Protocol";   //$NON-NLS-1$
	private static final String SERVER = "Server";  //$NON-NLS-1$
	private static final String SERVER_DOT = SERVER + ".";  //$NON-NLS-1$
	private static final String TRANSACTION = SERVER + ".Buzz.TransactionConstraint";  //$NON-NLS-1$
	private static final String BADCREDS = SERVER + ".Buzz.LogonFailure";  //$NON-NLS-1$
	public static final String CREDSEXPIRED = SERVER + ".Buzz.CredentialsExpired";  //$NON-NLS-1$
	private static final String GENERIC = SERVER + ".Unknown";  //$NON-NLS-1$
	public static final String GENERIC_DOT = GENERIC + ".";  //$NON-NLS-1$
	/**
	 * Codes from here on append hex text to GENERIC_DOT. convertSoapFault parses that text with
	 * radix 16 to get the numeric fault code stored on the exception.
	 */
	private static final String TYPE_MISMATCH = GENERIC_DOT + "80020005";  //$NON-NLS-1$

    /**
     * The names of these keys are used as they stand. Only the string value matters to the lookup,
     * and each value is unique below.
     */
    private static final String  DMARC_BAD_OIID                        = GENERIC_DOT + "8004022F";   //$NON-NLS-1$
	private static final String  TRANSACTIONTIMEOUT                    = GENERIC_DOT + "800705b4";   //$NON-NLS-1$
    private static final String  NOPERMS                               = GENERIC_DOT + "80070005";   //$NON-NLS-1$
	private static final String  LACK_REQD_PRIV                        = GENERIC_DOT + "80070522";   //$NON-NLS-1$

    private static final String  DMARC_RESERVATION_EXISTS              = GENERIC_DOT + "8004023C";   //$NON-NLS-1$
    private static final String  DMARC_RESERVATION_NOT_ALLOWED         = GENERIC_DOT + "8004023B";   //$NON-NLS-1$
    private static final String  DMARC_RESERVATION_PENDING             = GENERIC_DOT + "8004023A";   //$NON-NLS-1$
    private static final String  DMARC_STALE_METADATA                  = GENERIC_DOT + "80040255";   //$NON-NLS-1$
    private static final String  DMARC_TIMEOUT                         = GENERIC_DOT + "80040250";   //$NON-NLS-1$
    private static final String  DMARC_VALUE_NOT_SET                   = GENERIC_DOT + "80040222";   //$NON-NLS-1$
    private static final String  DMARC_RESOURCE_NOT_FOUND              = GENERIC_DOT + "80040223";   //$NON-NLS-1$

    private static final String  DMARC_REQUIRED_VALUE_ABSENT           = GENERIC_DOT + "8004026B";   //$NON-NLS-1$
    private static final String  DMARC_REFERENCES_OTHERS               = GENERIC_DOT + "8004022B";   //$NON-NLS-1$
    private static final String  DMARC_READ_ONLY                       = GENERIC_DOT + "8004022D";   //$NON-NLS-1$
    private static final String  DMARC_OBJECT_REFERENCED               = GENERIC_DOT + "8004022C";   //$NON-NLS-1$
    private static final String  DMARC_OBJECT_MODIFIED                 = GENERIC_DOT + "8004021f";   //$NON-NLS-1$
    private static final String  DMARC_OBJECT_LOCKED                   = GENERIC_DOT + "8004021E";   //$NON-NLS-1$
    private static final String  DMARC_OBJECT_DELETED                  = GENERIC_DOT + "8004021D";   //$NON-NLS-1$
    private static final String  DMARC_NOT_UNIQUE                      = GENERIC_DOT + "8004025A";   //$NON-NLS-1$
    private static final String  DMARC_NOT_SUPPORTED                   = GENERIC_DOT + "8004021C";   //$NON-NLS-1$
    private static final String  DMARC_NOT_FOUND                       = GENERIC_DOT + "8004021a";   //$NON-NLS-1$
    private static final String  DMARC_NOT_CREATABLE                   = GENERIC_DOT + "8004023F";   //$NON-NLS-1$
    private static final String  DMARC_NO_RESERVATION                  = GENERIC_DOT + "80040256";   //$NON-NLS-1$
    private static final String  DMARC_NO_MEMORY                       = GENERIC_DOT + "8007000E";   //$NON-NLS-1$
    private static final String  DMARC_NETWORK_ERROR                   = GENERIC_DOT + "80040274";   //$NON-NLS-1$
    private static final String  DMARC_BAD_CLASSID                     = GENERIC_DOT + "80040204";   //$NON-NLS-1$
    private static final String  DMARC_BAD_DOCSPACE                    = GENERIC_DOT + "800402CC";   //$NON-NLS-1$
    private static final String  DMARC_BAD_INDEX                       = GENERIC_DOT + "8004020C";   //$NON-NLS-1$
    private static final String  DMARC_BAD_OBJECT                      = GENERIC_DOT + "80040209";   //$NON-NLS-1$
    private static final String  DMARC_BAD_REFERENCE                   = GENERIC_DOT + "8004026A";   //$NON-NLS-1$
    private static final String  DMARC_BAD_RESERVATION                 = GENERIC_DOT + "80040257";   //$NON-NLS-1$
    private static final String  DMARC_BAD_VALUE                       = GENERIC_DOT + "80040229";   //$NON-NLS-1$
    private static final String  DMARC_DATATYPE_MISMATCH               = GENERIC_DOT + "80040267";   //$NON-NLS-1$
    private static final String  DMARC_DEVICE_ERROR                    = GENERIC_DOT + "80040231";   //$NON-NLS-1$
    private static final String  DMARC_DISCONNECTED                    = GENERIC_DOT + "80040218";   //$NON-NLS-1$
    private static final String  DMARC_FOREIGN_OBJECT                  = GENERIC_DOT + "8004020D";   //$NON-NLS-1$
    private static final String  DMARC_ILLEGAL_OPERATION               = GENERIC_DOT + "8004025C";   //$NON-NLS-1$
    private static final String  DMARC_LOST_CONNECTION                 = GENERIC_DOT + "80040215";   //$NON-NLS-1$
    private static final String  DMARC_MISSING_REFERENCE               = GENERIC_DOT + "8004023D";   //$NON-NLS-1$
    private static final String  DMARC_MULTIPLE_CHECKIN_NOT_SUPPORTED  = GENERIC_DOT + "8004027B";  

    /**
     * These keys follow the same GENERIC_DOT plus hex pattern and are mapped in
     * initExceptionFaultMap like the ones above.
     */
    private static final String  E_WCM_NOCONTENTINREF                  = GENERIC_DOT + "80040300";
    private static final String  E_WCM_NOTARESERVATION                 = GENERIC_DOT + "80040301";
    private static final String  E_WCM_ELEMOUTOFORDER                  = GENERIC_DOT + "80040302";
    private static final String  INVALID_INDEX                         = GENERIC_DOT + "8002000b";   //$NON-NLS-1$
    private static final String  E_WCM_DOCFREEZE_EXCEPTION             = GENERIC_DOT + "80040303";
    private static final String  E_WCM_UNSUPPTOPERATION_EXCEPTION      = GENERIC_DOT + "80040304";
    private static final String  E_RETRY                               = GENERIC_DOT + "800704d5";


    /*
    ** This PropertyCorral is used for mapping SOAPFaults to their corresponding Exception
    ** using a key-value pair. In this case, key will be the fault code and value would be the
    ** Class of a RuntimeException. convertSoapFault creates objects of those classes
    ** whenever a fault needs to be converted.
    */
    public static final PropertyCorral exceptionFaultMap;

    
    /**
     * Adds one code-to-class entry and only reports problems to standard error, never throws. Both
     * checks print a warning and the entry is still stored, so startup continues even with a
     * faulty table.
     */
    private static void efm_put(PropertyCorral efm, String key, Class exClass)
    {
        Class oldExClass;

        // Looks up the existing entry first, so a code listed twice in initExceptionFaultMap is
        // reported rather than passing silently.
        oldExClass = (Class)efm.get(key);
        if (oldExClass != null)
        {
            System.err.println("\n**** DUPLICATE EFM ENTRY ****"); //$NON-NLS-1$
            System.err.println("**** Key " + key); //$NON-NLS-1$
            System.err.println("**** " + oldExClass.getName() + " vs " + exClass.getName());   //$NON-NLS-1$ //$NON-NLS-2$
            // The warning calls a duplicate harmless only when both entries name the same class,
            // because then the later put changes nothing.
            System.err.println("**** (" + (oldExClass.equals(exClass) ? "" : "NOT ") + "harmless)");  //$NON-NLS-1$ //$NON-NLS-2$
        }

        // A class that is not a RuntimeException is still stored. convertSoapFault would then fail
        // its cast and return a RemoteServerException wrapper instead.
        if (!RuntimeException.class.isAssignableFrom(exClass))
        {
            System.err.println("\n**** INAPPROPRIATE EFM ENTRY ****"); //$NON-NLS-1$
            System.err.println("**** Key " + key); //$NON-NLS-1$
            System.err.println("**** " + exClass.getName()); //$NON-NLS-1$
            System.err.println("**** NOT a subclass of RuntimeException");  //$NON-NLS-1$
        }

        // Stored after both checks, so on a duplicate the later call's class is the one passed to
        // put.
        efm.put(key, exClass);
    }


    /**
     * Builds the fault-code map once from the static initializer. Several codes share one
     * exception class.
     */
    private static PropertyCorral initExceptionFaultMap()
    {
        // The new table is filled here and then returned. The static block assigns it to
        // exceptionFaultMap.
        PropertyCorral efm = new PropertyCorral();

        // NO TRAILING PERIODS EXCEPT IN .GENERIC_DOT
        efm_put(efm, TYPE_MISMATCH, 
            BadPropertyValueException.class);
        efm_put(efm, BADCREDS,
            InvalidCredentialsException.class);
        // This matches only a fault code of exactly "Server.Unknown". A code like
        // "Server.Unknown.12345678" with no entry misses here and gets a RemoteServerException
        // from the startsWith(SERVER) branch of convertSoapFault instead.
        efm_put(efm, GENERIC,
            RemoteServerException.class);

        // Two different codes share InsufficientPermissionException, so callers cannot tell them
        // apart by class alone. The numeric code set by convertSoapFault still tells them apart.
        efm_put(efm, NOPERMS,
            InsufficientPermissionException.class);
        efm_put(efm, LACK_REQD_PRIV,
            InsufficientPermissionException.class);
        efm_put(efm, TRANSACTION,
            TransactionConstraintException.class);
        efm_put(efm, TRANSACTIONTIMEOUT,
            TransactionTimeoutException.class);
        efm_put(efm, DMARC_BAD_CLASSID,
            InvalidContentEngineClassException.class);
        efm_put(efm, DMARC_BAD_DOCSPACE,
            BadReferenceException.class);
        efm_put(efm, DMARC_BAD_INDEX,
            BadReferenceException.class);
        efm_put(efm, DMARC_BAD_OBJECT,
            BadReferenceException.class);
        efm_put(efm, DMARC_BAD_OIID,
            BadReferenceException.class);
        efm_put(efm, DMARC_BAD_REFERENCE,
            BadReferenceException.class);
        efm_put(efm, DMARC_BAD_RESERVATION,
            VersioningException.class);
        efm_put(efm, DMARC_BAD_VALUE,
            BadPropertyValueException.class);
        efm_put(efm, DMARC_DATATYPE_MISMATCH,
            BadPropertyValueException.class);
        efm_put(efm, DMARC_DEVICE_ERROR,
            ContentEngineHardwareException.class);
        efm_put(efm, DMARC_DISCONNECTED,
            ObjectStoreNotRespondingException.class);
        efm_put(efm, DMARC_FOREIGN_OBJECT,
            BadReferenceException.class);
        // This entry maps to the base BaseRuntimeException itself rather than a subclass.
        efm_put(efm, DMARC_ILLEGAL_OPERATION,
            BaseRuntimeException.class);
        efm_put(efm, DMARC_LOST_CONNECTION,
            ObjectStoreNotRespondingException.class);
        efm_put(efm, DMARC_MISSING_REFERENCE,
            BadReferenceException.class);
        efm_put(efm, DMARC_MULTIPLE_CHECKIN_NOT_SUPPORTED,
            VersioningException.class);
        efm_put(efm, DMARC_NETWORK_ERROR,
            ContentEngineNetworkException.class);
        efm_put(efm, DMARC_NOT_CREATABLE,
            ObjectCreationException.class);
        efm_put(efm, DMARC_NOT_FOUND,
            BadReferenceException.class);
        efm_put(efm, DMARC_NOT_SUPPORTED,
            ContentEngineUnsupportedOperationException.class);
        efm_put(efm, DMARC_NOT_UNIQUE,
            UniquenessConstraintException.class);
        efm_put(efm, DMARC_NO_MEMORY,
            ContentEngineMemoryException.class);
        efm_put(efm, DMARC_NO_RESERVATION,
            VersioningException.class);
        efm_put(efm, DMARC_OBJECT_DELETED,
            TransactionConstraintException.class);
        efm_put(efm, DMARC_OBJECT_LOCKED,
            ObjectLockedException.class);
        efm_put(efm, DMARC_OBJECT_MODIFIED,
            ConcurrentUpdateException.class);
        efm_put(efm, DMARC_OBJECT_REFERENCED,
            CannotDeleteObjectException.class);
        efm_put(efm, DMARC_READ_ONLY,
            ReadOnlyObjectException.class);
        efm_put(efm, DMARC_REFERENCES_OTHERS,
            CannotDeleteObjectException.class);
        efm_put(efm, DMARC_REQUIRED_VALUE_ABSENT,
            PropertyRequiresValueException.class);
        efm_put(efm, DMARC_RESERVATION_EXISTS,
            VersioningException.class);
        efm_put(efm, DMARC_RESERVATION_NOT_ALLOWED,
            VersioningException.class);
        efm_put(efm, DMARC_RESERVATION_PENDING,
            VersioningException.class);
        efm_put(efm, DMARC_RESOURCE_NOT_FOUND,
            TransactionConstraintException.class);
        efm_put(efm, DMARC_STALE_METADATA,
            TransactionConstraintException.class);
        efm_put(efm, DMARC_TIMEOUT,
            TransactionTimeoutException.class);
        efm_put(efm, DMARC_VALUE_NOT_SET,
            PropertyRequiresValueException.class);


        efm_put(efm, E_WCM_NOCONTENTINREF,
            NoContentInRefException.class);
        efm_put(efm, E_WCM_NOTARESERVATION,
            BadReferenceException.class);

        efm_put(efm, E_WCM_ELEMOUTOFORDER,
            ElementOrderException.class);
        // INVALID_INDEX sits under a different hex range from the E_WCM_ codes but shares
        // ElementOrderException with E_WCM_ELEMOUTOFORDER.
        efm_put(efm, INVALID_INDEX,
            ElementOrderException.class);

        efm_put(efm, E_WCM_DOCFREEZE_EXCEPTION,
            FreezeException.class);
        efm_put(efm, E_WCM_UNSUPPTOPERATION_EXCEPTION,
            ContentEngineUnsupportedOperationException.class);
        efm_put(efm, E_RETRY,
            ResourceContentionException.class);

        return efm;
    }

    /**
     * Returns a string representation of the node.
     * @param node the node to format
     * @return the string representing the node
     */
    private static String getSimplifiedNodeInfo(Element node)
    {
        // Serializes the element and its subtree to XML text with the Apache SOAP DOM2Writer.
        return DOM2Writer.nodeToString(node);
    }

    /**
     * Builds the readable message. The slots are the fault string, the localized detail, the
     * description, the code in hex and an empty fifth slot.
     */
    private static String constructFaultExceptionString(Fault fault, int code, Locale locale)
    {
        String sString, sDesc, sCode, sLocDetail;
        sString = fault.getFaultString();                               //exception string
        sDesc = getFaultDetailElementStringByName(fault, "desc");       //exception description   //$NON-NLS-1$
        sLocDetail = getFaultDetailElementStringByName(fault, "message");   //$NON-NLS-1$
        // The int code prints as unsigned hex. For example, wcode 0x80070005 cast to int is
        // -2147024891, and toHexString gives back "80070005".
        sCode = Integer.toHexString(code);
        String aFault[] = { sString, sLocDetail, sDesc, sCode, null };
        // A description with no localized message would read oddly on its own. So slot 1 gets a
        // lead-in, and the default pattern then yields, say, "Bad value. The property in the error
        // is: Title [Code=80040229] ".
        if ((aFault[2] != null) && (aFault[2].length() != 0) &&
            ((aFault[1] == null) || (aFault[1].length() == 0)))
        {
            aFault[1] = WcmString.localize(locale, 
                                             "api.WcmSoapCommand.propstr",   //$NON-NLS-1$
                                             "The property in the error is:");              //$NON-NLS-1$
        }

        // Every null slot becomes an empty string, so the format never prints the word null. A
        // fault with only a fault string "X" and code 0 renders as "X.  " with the default
        // pattern.
        for(int i=0; i<5; i++)
        {
            if(aFault[i] == null)
            {
                aFault[i] = "";   //$NON-NLS-1$
            }
        }

        // A zero code means no parsable hex followed GENERIC_DOT. The pattern without the
        // [Code=...] part is then used.
        if (code != 0)
        { 
            return WcmString.localize(locale, 
                                         "api.WcmSoapCommand.codeFaultFmt",   //$NON-NLS-1$
                                         "{0}. {1} {2} [Code={3}] ",   //$NON-NLS-1$
                                         aFault );
        }
        else
        {
            return WcmString.localize(locale, 
                                         "api.WcmSoapCommand.nocodeFaultFmt",   //$NON-NLS-1$
                                         "{0}. {1} {2}",  //$NON-NLS-1$
                                         aFault );
        }       
    }

    /**
     * Returns the first matching element, since a skip count of 0 stops at the first match.
     */
    private static String getFaultDetailElementStringByName( Fault fault, String drillString)
    {
        return getFaultDetailElementStringByName(fault, drillString, 0);
    }
    
    /**
     * Looks only at the direct children of the first fault entry. It compares local names
     * case-insensitively and passes over skipInt matches before returning one. It returns null
     * when there are no entries or too few matches.
     */
    private static String getFaultDetailElementStringByName( Fault fault, String drillString, int skipInt)
    {
        Vector vector = fault.getFaultEntries();
        if(vector != null  &&  !vector.isEmpty())
        {
            // Later fault entries are never searched. Only element children of entry 0 are
            // candidates.
            NodeList nodelist = ((Node) vector.get(0)).getChildNodes();
            for(int i = 0; nodelist != null && i < nodelist.getLength(); i++)
            {
                Node node = nodelist.item(i);
                if(node instanceof Element)
                {
                    Element element = (Element) node;
                    if( 0 == drillString.compareToIgnoreCase(element.getLocalName()) )
                    {
                        if(skipInt == 0)
                        {
                            // Returns the element's text with surrounding whitespace trimmed. For
                            // example, skipInt 1 with two <desc> children returns the second one's
                            // text.
                            return DOMUtils.getChildCharacterData(element).trim();
                        }
                        // Counts down only on a name match, so skipInt counts matching elements,
                        // not all children.
                        skipInt--;
                    }
                }           
            }
        }
        return null;
    }

    /**
     * Returns a string representation of the fault entries followed by the detail entries,
     * one per line.
     * @param fault the fault
     * @return the string
     */
    private static String getSimplifiedFaultDetailString(Fault fault)
    {
        // Returns an empty string when both vectors are null or hold no Element. convertSoapFault
        // then leaves out the newline and detail part.
        String s = ""; //$NON-NLS-1$
        Vector detail = fault.getDetailEntries();
        Vector foo = fault.getFaultEntries();

        // Fault entries come before detail entries. Objects that are not Elements are skipped
        // without a marker.
        for ( int i = 0; foo != null && i < foo.size(); ++i )
        {
            Object obj = foo.get(i);
            if (obj instanceof Element)
            {
                s += getSimplifiedNodeInfo((Element)obj) + "\n";    //$NON-NLS-1$
            }
        }

        for ( int i = 0; detail != null && i < detail.size(); ++i )
        {
            Object obj = detail.get(i);
            if (obj instanceof Element)
            {
                s += getSimplifiedNodeInfo((Element)obj) + "\n";    //$NON-NLS-1$
            }
        }

        return s;
    }


    /**
     * The call returns the exception and does not throw it. Callers decide whether to throw it.
     */
    public static RuntimeException convertSoapFault(String sUrl, String serviceName, BaseObjectImpl object, Fault soapFault, Locale locale)
    {
        String faultString = soapFault.getFaultString();
        // This raw XML dump ends up in the message only if the formatted message built below comes
        // out empty.
        String faultDetail= getSimplifiedFaultDetailString(soapFault);
        String buf = faultString;
        if (faultDetail != null && faultDetail.length() > 0)
        {
            buf += "\n" + faultDetail;   //$NON-NLS-1$
        }

        // Assumes the fault code begins with PREFIX. For example,
        // "SOAP-ENV:Server.Unknown.80070005" becomes "Server.Unknown.80070005", which is both the
        // lookup key and the code shown in the message.
        String code = soapFault.getFaultCode().substring(PREFIX.length() );
        long wcode = 0;
        if (code.startsWith(GENERIC_DOT))
        {
            String hstr = code.substring(GENERIC_DOT.length());
            try
            {
                // The number is parsed as a long, so eight hex digits at or above 80000000 parse
                // without overflow. The later int cast keeps only the low 32 bits.
                wcode = Long.parseLong(hstr, 16);
            }
            catch (NumberFormatException e)
            {
                // Non-hex text after GENERIC_DOT is logged and treated as code 0 rather than
                // failing the conversion.
                ExceptionUtil.logCatch(e);
                wcode = 0;
            }
        }

        // The int cast maps 0x80070005 (2147942405) to -2147024891. Integer.toHexString turns this
        // back into the same eight digits for the message.
        String buf2 = constructFaultExceptionString(soapFault, (int)wcode, locale);
        if (buf2 != null  &&  buf2.length() != 0)
        {
            // The formatted message replaces the fault string and XML dump, so that dump is lost
            // whenever formatting gives any text.
            buf = buf2;
        }

        if(object != null)
        {
            // Appends the affected object's text so the message names what was being worked on.
            buf += " ... " + object.toStringSuitableForFraming(); //$NON-NLS-1$
        }
        // The service name and the stripped code always end the message, whatever exception class
        // results.
        buf += "; OMFC/" + serviceName + "/" + code;    //$NON-NLS-1$ //$NON-NLS-2$

        Class             exceptionClass;
        RuntimeException  retval;

        // This lookup is an exact match on the stripped code. A hex code missing from the table
        // falls through to the prefix checks below.
        exceptionClass = (Class)SOAPFacilities.exceptionFaultMap.get(code);
        if (exceptionClass != null)
        {
            try
            {
                Class[]    paramTypes = new Class[1];
                Object[]   args = new Object[1];

                paramTypes[0] = String.class;
                args[0]       = buf;

                // Requires a public or otherwise declared constructor taking one String. The
                // message buf is its only argument.
                retval    = (RuntimeException)exceptionClass.getDeclaredConstructor(paramTypes).newInstance(args);
            }
            catch (BaseRuntimeException exx)
            {
                ExceptionUtil.logCatch(exx);
                retval = exx;
            }
            catch (Exception ex)
            {
                ExceptionUtil.logCatch(ex);
                RemoteServerException  shield;

                shield = new RemoteServerException(WcmString.localize(locale,
                                                                         "api.SOAPFacilities.argh",   //$NON-NLS-1$
                                                                         "An unknown internal error occurred while processing the following error:  {0}.",   //$NON-NLS-1$
                                                                         buf));

                ExceptionUtil.initCause(shield, ex);
                retval = shield;
            }
        }
        else if (code.startsWith(SERVER))
        {
            // Unmapped server codes, including unlisted "Server.Unknown.<hex>" codes, become
            // RemoteServerException with the full message.
            retval = new RemoteServerException(buf);
        }
        else if (code.startsWith(PROTOCOL))
        {
            // Protocol-level faults are reported against the listener URL, not the fault text.
            retval = ExceptionUtil.badListenerUrl(sUrl, locale);
        }
        else
        {
            // Any other code prefix gets the base exception with the full message.
            retval = new BaseRuntimeException(buf);
        }


        // The numeric code is set only on BaseRuntimeException results. It is 0 when the code had
        // no parsable hex after GENERIC_DOT.
        if (retval instanceof BaseRuntimeException)
        {
            ((BaseRuntimeException)retval).setFaultCode((int)wcode);
        }


        return retval;
    }


    /**
     * exceptionFaultMap is null until this block runs. Static initialization finishes before code
     * outside the class can call convertSoapFault.
     */
    static
    {
        exceptionFaultMap = initExceptionFaultMap();
    }
}
