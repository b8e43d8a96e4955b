/*
 * Static helpers shared by the API implementation: locale and GUID/OIID string handling, UTF-8 and
 * Base-64 conversion, user/domain splitting, stream gathering, stack-trace filtering, nested
 * exception messages, ISO date parsing, masking of passwords for logs, and classpath and manifest
 * introspection. The private constructor keeps the class from being instantiated, and its state is
 * small: a package prefix set by a static initializer, a getCause method looked up reflectively
 * once, two loggers, and a component name and version filled lazily from a jar manifest. The stack
 * helpers render a Throwable to text and scan it line by line. The log-masking helpers decode a
 * Base-64 password, mask it, and re-encode it in place.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.apiimpl.util.JarManifest;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;

/***************************************************************************
*
* Util - All-purpose utilities
*
****************************************************************************/
public final class Util
{
  /**
   * Compared case-insensitively against the start of a trimmed id in extractIdFromOIID.
   */
  private static final String OIID_DMA_PREFIX = "dma:///9bb79d30-7208-11d1-8a25-008048e14c74/";
  /**
   * Marker that must follow the prefix; the bare GUID text comes after it.
   */
  private static final String OIID_OBJID_PREFIX = ";guid=";

  // Private constructor so the class cannot be instantiated.
  private Util()
  {
  }

  /**
   * Locale whose language, country and variant are all empty strings.
   */
  protected static final Locale EMPTY_LOCALE = new Locale ("", "", "");
  /**
   * Copies every key and value into a new map; getKeys also yields keys from parent bundles, so
   * inherited entries are included. The bundle must not be null.
   */
  protected static final HashMap resourceBundleToHashMap(ResourceBundle bundle, boolean lowercaseKeys)
  {
    HashMap m = new HashMap();

    // Optionally lowercase the keys so callers can look them up without regard to case.

    Enumeration e = bundle.getKeys();
    while ( e.hasMoreElements() )
    {
      String key = (String) e.nextElement();
      Object value = bundle.getObject(key);
      // When lowercaseKeys is true, keys differing only in case collapse into one entry, and the
      // last one enumerated wins.
      m.put ( lowercaseKeys ? key.toLowerCase() : key, value);
      }

    return m;
    }

  /**
   * * Create and return a locale.
   */
  public static final Locale createLocale(String langCountry)
  {
    Locale locale = null;
    // An empty string yields the JVM default locale rather than an empty locale; a null argument
    // throws NullPointerException here.
    if ( langCountry.length() > 0 )
    {
      String language = "";
      String country = "";
      // Splits at the first underscore only: "en_US" gives language "en" and country "US", while
      // "en_US_POSIX" gives country "US_POSIX", since no variant is parsed.
      int index = langCountry.indexOf("_");
      //if language_country
      if ( index >= 0 )
      {
        language = langCountry.substring(0,index);

        country = langCountry.substring(index+1, langCountry.length());
      }
      // if language only
      else
      {
        // "fr" gives language "fr" and an empty country.
        language = langCountry;
      }

      locale = new Locale(language, country);
    }
    else
    {
      locale = Locale.getDefault();
    }
    return locale;
  }

  /**
   * *  Return the type id of the object underlying a pseudo object type.
   */
  protected static final int getUnderlyingObjectType(int objType)
  {
    // Maps pseudo types to the stored type that backs them: style templates and publish requests
    // are custom objects, while publish templates, stored searches and workflow definitions are
    // documents. Any other id is returned unchanged.
    switch (objType)
    {
      case BaseObject.TYPE_STYLE_TEMPLATE:
      case BaseObject.TYPE_PUBLISH_REQUEST:
      {
        return BaseObject.TYPE_CUSTOMOBJECT;
      }
      case BaseObject.TYPE_PUBLISH_TEMPLATE:
      case BaseObject.TYPE_STORED_SEARCH:
      case BaseObject.TYPE_WORKFLOWDEFINITION:
      {
        return BaseObject.TYPE_DOCUMENT;
      }
      default:
      {
        return objType;
      }
    }
  }

  /*** Say whether an Object "has" a GUID, not just an Id.
    ***
    ***/
  public static final boolean hasGuidId ( Object obj )
  {
    // True for instances of the five listed types or their subtypes; null fails every instanceof
    // test and yields false.
    if (obj instanceof ObjectStore ||
        obj instanceof ClassDescription ||
        obj instanceof Folder ||
        obj instanceof Document ||
        obj instanceof CustomObject
       )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Length of a braced GUID, 38 characters: 32 hex digits, four hyphens and two braces.
   */
  private static final int GUID_LENGTH = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}".length();
  public static final String nullGuid = "{00000000-0000-0000-0000-000000000000}";
  /*** Say whether a string looks like a GUID of the form {01234567-89AB-CDEF-0123-456789ABCDEF}
    ***/
  public static final boolean looksLikeAGuid ( String strg )
  {

    if (strg == null)
    {
      return false;
    }

    // Only the braces and the length are tested, not the hex digits or the hyphen positions, so
    // any 38-character string wrapped in braces passes.
    if ( strg.startsWith("{") && strg.endsWith("}") &&
         (strg.length() == GUID_LENGTH) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /*** See if a string begins with what looks to be a GUID.  This is heuristic.
    ***/
  public static final String startsWithAGuid ( String strg )
  {
    String earlyBits;

    if (strg == null)
    {
      return null;
    }

    // A string shorter than 38 characters cannot begin with a braced GUID.
    if (strg.length() < GUID_LENGTH)
    {
      return null;
    }

    // Only the first 38 characters are tested; any text after them is ignored, and the braced
    // prefix alone is returned.
    earlyBits = strg.substring(0, GUID_LENGTH);

    if ( looksLikeAGuid(earlyBits) )
    {
      return earlyBits;
    }
    else
    {
      return null;
    }
  }

  /*** Pull the GUID out of an OIID; anything else is returned unchanged.
    ***/
  public static final String extractIdFromOIID ( String idOrSomething )
  {
    // The trimmed copy is only a working value; when no GUID is extracted, the original untrimmed
    // argument is returned. A null argument throws.
    String temp = idOrSomething.trim();
    int dmaLen = OIID_DMA_PREFIX.length();
    int objIdLoc = temp.indexOf ( OIID_OBJID_PREFIX );

    // Extraction needs three things: the string is longer than the prefix, it starts with the
    // prefix ignoring case, and the ";guid=" marker appears somewhere after index 0.
    if ( (temp.length() > dmaLen) &&
         (temp.substring(0, dmaLen).compareToIgnoreCase(OIID_DMA_PREFIX)==0) &&
         (objIdLoc > 0) )
    {

      // Everything after the marker is wrapped in braces, and the result is kept only if it is
      // exactly 38 characters long. A 36-character hyphenated GUID after ";guid=" therefore
      // becomes "{...}", while a shorter or longer tail leaves the input unchanged.
      temp = "{" + temp.substring(objIdLoc + OIID_OBJID_PREFIX.length()) + "}";

      if ( temp.length() == GUID_LENGTH )
      {
        idOrSomething = temp;
      }
    }

    return idOrSomething;
  }


  /**
   * *  Encode a string into UTF-8.
   */
  protected static final byte[] getUTF8Bytes(String str)
  {
    try
    {
      // "UTF8" is a Java alias for UTF-8; if it is unsupported, the platform default encoding is
      // used instead.
      return str.getBytes("UTF8");
    }
    catch (java.io.UnsupportedEncodingException u)
    {
    }
    return str.getBytes();
  }

  /**
   * *  Decode UTF-8.
   */
  protected static final String getUnUTF8String(byte[] utf8)
  {
    String x = null;
    try
    {
      // Same fallback as getUTF8Bytes: the bytes are decoded with the platform default charset if
      // UTF-8 is unavailable.
      x = new String(utf8, "UTF8");
    }
    catch (java.io.UnsupportedEncodingException u)
    {
      x = new String(utf8);
    }
    return x;
  }

  /**
   * *  Return a string with a UTF-8 byte sequence extracted from a
   * *  Base-64 encoded string.
   */
  protected static final String getUnBase64UnUTF8String(String b64)
  {
    // Decodes Base-64 text with B64, then reads the resulting bytes as UTF-8.
    byte bytes[] = B64.decodeToBytes(b64);
    return getUnUTF8String(bytes);
  }

  /***
  ***   User@domainName schemes
  ***
  ***/
  //??? Bytes within user names need escaped to avoid conflict with thedelimiter
  public static final String combineUserDomain ( String user, String domainOrNull )
  {
    // Joins with "@", the delimiter splitUserDomain checks first, so splitting the result at its
    // first "@" gives back user and domain when the user contains no "@".
    return user + "@" + domainOrNull;
  }

  public static final String[] splitUserDomain ( String bothUserAndDomain )
  {
    String user;
    String domain = null;
    // Both delimiters are located, but "@" takes priority whenever it is present.
    int aaPoint = bothUserAndDomain.indexOf('@');
    int slPoint = bothUserAndDomain.indexOf('\\');

    // "user@dom" gives {"user", "dom"}; the split is at the first "@", so any later "@" stays in
    // the domain.
    if ( aaPoint >= 0 )
    {
      user = bothUserAndDomain.substring(0, aaPoint);
      domain = bothUserAndDomain.substring(aaPoint+1);
    }
    else if ( slPoint >= 0 )
    {
      domain = bothUserAndDomain.substring(0,slPoint);
      user = bothUserAndDomain.substring(slPoint+1);
    }
    else
    {
      // With no delimiter the whole string is the user and the domain stays null.
      user = bothUserAndDomain;
    }


    // Always two elements, user first, then the domain, which may be null.
    return new String[] { user, domain };
  }

  /***
  ***   Compose an array of values into a printable form, comma-separated
  ***
  ***/
  public static final String arrayAsString ( String[] strings )
  {
    // A null array is treated as empty and yields "".
    if (strings==null)
    {
      strings = new String[0];
    }

    StringBuffer out = new StringBuffer();

    for ( int ii = 0; ii < strings.length; ii++ )
    {
      out.append ( strings[ii] );

      // The separator goes only between elements: {"a","b","c"} gives "a, b, c"; null elements
      // appear as "null".
      if ( ii < (strings.length - 1) )
      {
        out.append ( ", " );
      }
    }

    return out.toString();
  }

  /***
  ***   Compose an array of values into a printable form, comma-separated
  ***
  ***/
  protected static final String intArrayAsString  ( int[] numbers )
  {
    if (numbers==null)
    {
      numbers = new int[0];
    }

    StringBuffer out = new StringBuffer();

    for ( int ii = 0; ii < numbers.length; ii++ )
    {
      // {1, 2, 3} gives "1, 2, 3"; an empty or null array gives "".
      out.append ( numbers[ii] );

      if ( ii < (numbers.length - 1) )
      {
        out.append ( ", " );
      }
    }

    return out.toString();
  }


  /***
  ***   Discover "where" (the package jar name and version/age) things are coming from.
  ***
  ***/

  protected static final String XERCES_JAR = "xerces.jar";
  protected static final String XML_PARSER = "XML_parser";
  protected static final String SOAP_JAR = "soap.jar";
  protected static final String JCE_JAR = "jce1_2_1.jar";
  protected static final String SUNJCE_PROVIDER_JAR = "sunjce_provider.jar";
  protected static final String LOG4J_JAR = "log4j.jar";
  protected static final String ACTIVATION_JAR = "activation.jar";
  protected static final String MAILAPI_JAR = "mailapi.jar";
  protected static final String JAVAAPI_JAR = "javaapi.jar";

  /**
   * Each row holds a tag, a resource path probed on the classpath, and a third column; whereOnPath
   * maps the tag to the URL where the path resolves.
   */
  private static final String[][] interestingJars = new String[][]
  {
      { XERCES_JAR, "/org/apache/xerces", "/org/apache/xerces/framework/Version.fVersion" }
      ,
      { XML_PARSER, "/javax/xml/parsers", null }
      ,
      { SOAP_JAR, "/org/apache/soap", null }
      ,
      { JCE_JAR, "/javax/crypto", null }
      ,
      { SUNJCE_PROVIDER_JAR, "/com/sun/crypto/provider", null }
      ,
      { LOG4J_JAR, "/org/apache/log4j", null }
      ,
      { ACTIVATION_JAR, "/javax/activation", null }
      ,
      { MAILAPI_JAR, "/javax/mail", null }
      ,
      {
        JAVAAPI_JAR, "/com/fentanix/wcm/api", null
      } };

  /*
   * This is the same class location regardless of exactly what static method is called.
   */
  private static final Class someClass = BaseObject.class;

  protected static final URL whereOnPath(String ofInterest)
  {
    // A path with a leading "/" is resolved absolutely through BaseObject's class loader; the
    // result is null when nothing is found.
    URL u = someClass.getResource(ofInterest);
    return u;
  }

  /**
   * Rows with a null or empty path are skipped. Other rows are stored even when the URL is null,
   * so a missing package appears as a key with a null value.
   */
  private static final void whereOnPath(HashMap hm, String c2d[][])
  {
    String tag, resource;
    URL u;
    int entries = c2d.length;

    for (int ii = 0; ii < entries; ii++)
    {
      tag = c2d[ii][0];
      resource = c2d[ii][1];
      if ( (resource != null) && (resource.length() > 0) )
      {
        u = whereOnPath(resource);
        hm.put(tag, u);
      }
    }
  }

  /* Locate the standard jars plus any the caller asks about.
   */
  public static final HashMap whereOnPath(String c2d[][])
  {
    HashMap hm;

    hm = new HashMap();

    // The standard table is loaded first and the caller's table second, so a caller row reusing a
    // standard tag replaces that entry.
    whereOnPath(hm, interestingJars);
    if (c2d != null)
    {
      whereOnPath(hm, c2d);
    }
    return hm;
  }

  public static final HashMap whereOnPath()
  {
    // The cast picks the String[][] overload instead of the single-String one.
    return whereOnPath((String[][]) null);
  }

  /***
  ***   Turn an InputStream, from a Blob or such, into an
  ***   array of bytes.
  ***
  ***/
  public static final byte[] gatherStreamToBytes(java.io.InputStream istr)
          throws IOException
  {
    // Reads until read returns -1. Each chunk buffer is sized by available(), or 10240 bytes when
    // available() reports nothing, and keeps only the count actually read.
    byte[] bytebuff;
    byte[] bytes;

    Vector blobs = new Vector();
    Vector sizes = new Vector();
    int available;
    int size;
    byte[] blob;

    while (true)
    {
      available = istr.available();
      bytebuff = new byte[(available > 0 ? available : 10240)];

      size = istr.read(bytebuff);
      // End of stream; the buffer allocated for this final attempt is discarded.
      if (size < 0)
      {
        break;
      }
      blobs.add(bytebuff);
      // The count is stored because read may fill less than the buffer.
      sizes.add(new Integer(size));
    }

    int pieces, size1, bytesSoFar;
    pieces = blobs.size();
    // One chunk that filled its buffer exactly is returned without copying: for example,
    // available() of 500, a read of 500, then -1.
    if (pieces == 1)
    {
      size1 = ((Integer) sizes.get(0)).intValue();
      bytebuff = (byte[]) blobs.get(0);
      if ( size1 == bytebuff.length )
      {
        // No need to allocate a new array or do the byte copy
        return bytebuff;
      }
    }
    // Otherwise the counts are summed and each chunk's filled prefix is copied in order. Chunks of
    // 10240 and 3000 bytes give a 13240-byte array. An empty stream gives zero pieces and a
    // zero-length array.
    int totalSize = 0;
    for (int ii = 0; ii < pieces; ii++)
    {
      size1 = ((Integer) sizes.get(ii)).intValue();
      totalSize += size1;
    }
    bytes = new byte[totalSize];
    bytesSoFar = 0;

    for (int ii = 0; ii < pieces; ii++)
    {
      size1 = ((Integer) sizes.get(ii)).intValue();
      blob = (byte[]) blobs.get(ii);

      for (int ib = 0; ib < size1; ib++)
      {
        bytes[bytesSoFar + ib] = blob[ib];
      }
      blobs.setElementAt(null, ii);

      // Allow each blob piece to be prematurely garbage collected

      bytesSoFar += size1;
    }

    return bytes;
  }

  public static String buzzCaller()
  {
    // Null arguments select a fresh Throwable and the default package prefix.
    return buzzCaller(null, null);
  }

  public static String buzzStack()
  {
    return buzzStack(null, null);
  }

  private static String buzzPackagePrefix;

  /**
   * The prefix comes from Session's package; getPackage can return null under some class loaders,
   * in which case the literal name is used.
   */
  static
  {
    Package pkg = Session.class.getPackage();

    if ( pkg != null )
    {
      buzzPackagePrefix = pkg.getName();
    }
    else
    {
      buzzPackagePrefix = "com.fentanix.wcm.api";
    }
  }

  private static final String JRE_HOME_PROP_NAME = "java.home";

  // Wildcard class id.
  public static final String ANY_CLASS_ID = "##ANYCLASSID##";

  public static final String buzzCaller(Throwable throwable, String packagePrefix)
  {
    String tag = null;

    // A new Throwable records the stack at this call. Its first frames belong to this class, which
    // lies inside the package, so the scan below skips them.
    if (throwable == null)
    {
      throwable = new Throwable();
    }

    if (packagePrefix == null)
    {
      packagePrefix = buzzPackagePrefix;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    // The trace is rendered to text; its first line is the throwable's description rather than a
    // frame, which is why it is discarded.
    throwable.printStackTrace(ps);

    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    LineNumberReader lnr = new LineNumberReader(new InputStreamReader(bais));

    try
    {
      lnr.readLine(); // Discard the first line.
      // Returns the first line that does not contain the prefix anywhere. Frame lines start with a
      // tab ("\tat pkg.Cls.m(F.java:9)"), and substring(1) removes it.
      while (tag == null)
      {
        String potentialCaller = lnr.readLine();
        if (potentialCaller == null)
        {
          // No frame outside the package was found.
          return "<unknown>";
        }
        if (potentialCaller.indexOf(packagePrefix) < 0)
        {
          // First frame outside the package; drop the leading tab.
          tag = potentialCaller.substring(1);
        }
      }
    }
    catch (Exception e)
    {
      // Any read failure is reported the same way as a missing caller.
      return "<unknown>";
    }
    return tag;
  }

  /**
   * * Returns a string which contains the stack trace filtered to include
   * * only those lines matching the package prefix.
   */
  public static final String buzzStack(Throwable throwable, String packagePrefix)
  {
    if (throwable == null)
    {
      throwable = new Throwable();
    }
    if (packagePrefix == null)
    {
      packagePrefix = buzzPackagePrefix;
    }
    // Get the stack dump from the throwable as a string
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    throwable.printStackTrace(ps);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    LineNumberReader lnr = new LineNumberReader(new InputStreamReader(bais));
    StringBuffer buzzStack = new StringBuffer();
    String frame;
    try
    {
      // Unlike buzzCaller, this keeps every frame line that contains the prefix and joins them
      // with newlines.
      lnr.readLine(); // Discard the first line.
      while ((frame = lnr.readLine()) != null)
      {
        if (frame.indexOf(packagePrefix) >= 0)
        {
          if (buzzStack.length() > 0)
          {
            // If we are adding another frame this should have a newline.
            buzzStack.append('\n');
          }
          // Strip the leading tab off the stack frame
          buzzStack.append(frame.substring(1));
        }
      }
    }
    catch (Exception e)
    {
      // Keep whatever was gathered so far.
    }
    // return the buzz stack, or "<unknown>" if nothing matched.
    return (buzzStack.length() > 0) ? buzzStack.toString() : "<unknown>";
  }

  /**
   * * Log a stack trace
   */
  public static final void logStack(String tag, Logger logobj)
  {
    // The trace is built only when debug logging is on. It is logged unfiltered, including the
    // Throwable line, after the tag and ": ".
    if (logobj.isDebugEnabled())
    {
      Throwable throwable = new Throwable();
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      java.io.PrintStream ps = new java.io.PrintStream(baos);
      throwable.printStackTrace(ps);
      java.io.ByteArrayInputStream bais =
              new java.io.ByteArrayInputStream(baos.toByteArray());
      java.io.InputStreamReader isr =
              new java.io.InputStreamReader(bais);
      // Sized from the byte count, which for single-byte characters matches the character count.
      StringBuffer sb = new StringBuffer(baos.size());
      try
      {
        int ci;
        // Copies character by character, decoding with the platform default charset.
        while ((ci = isr.read()) >= 0)
        {
          sb.append( (char) ci);
        }
      }
      catch (java.io.IOException noway)
      {
      }
      logobj.debug(tag + ": " + sb.toString());
    }
  }

  /***
  ***   Follow thisBaseObject() up the chain until an object
  ***   returns itself.
  ***
  ***/
  public static final BaseObject thisBaseObject(BaseObject bo)
  {
    // Follows thisBaseObject until an object returns itself, compared by identity. For example, a
    // wrapper returning its delegate, which returns itself, yields the delegate. The chain must
    // reach such a fixed point for the loop to end.
    if ( bo == null )
    {
      return null;
    }

    BaseObject ret = bo.thisBaseObject();

    while ( bo != ret )
    {
      bo = ret;
      ret = bo.thisBaseObject();
    }

    return ret;
  }

  /***
  ***   Intermittently useful stuffers
  ***
  ***/

  protected static final String jreStockingStuffer()
  {
    String jreLocation;

    // Any exception from the privileged lookup, such as a SecurityException, becomes "<unknown>"
    // in the result.
    try
    {
      jreLocation = getPrivilegedJreHome();
    }
    catch (Exception e)
    {
      jreLocation = "<unknown>";
    }

    return "java.home=" + jreLocation;
  }

  private static final String getPrivilegedJreHome()
  {
    Object o;
    // doPrivileged reads the property with this code's own permissions, so callers further up the
    // stack need no property permission when a security manager is installed.
    o = java.security.AccessController.doPrivileged
            (
                    new java.security.PrivilegedAction()
            {
              public Object run()
                      {
                        String homeDir = System.getProperty(JRE_HOME_PROP_NAME);
                        return homeDir;
                      }
            }
            );

    return (String) o;
  }


  /*
   *  Throwable.getCause is looked up reflectively; when it is
   *  not available, no cause is reported.
   */

  private static final Method getCauseMethodLookup()
  {
    Method gC = null;

    try
    {
      // A null parameter-type array selects the no-argument getCause; any lookup failure leaves
      // the result null.
      gC = Throwable.class.getMethod("getCause", null);
    }
    catch (Exception e)
    {
    }
    return gC;
  }
  /**
   * Looked up once when the class initializes; getCause relies on it afterwards.
   */
  private static final Method getCauseMethod = getCauseMethodLookup();
  /**
   * Obtain a cause/nested exception, if it exists.
   */
  protected static final Throwable getCause(Throwable t)
  {
    if (t == null)
    {
      return null;
    }

    if (getCauseMethod == null)
    {
      return null;  // Cause interface not supported
    }

    Throwable cause = null;

    try
    {
      // If there's no cause, returns null
      cause = (Throwable) getCauseMethod.invoke(t, null);
    }
    catch (Exception e)
    {
    }

    return cause;
  }

  /**
   * Walk down the exception nest (inner exceptions) and format
   * the messages all on one line.
   *
   * null first intro string means "Cause: "
   * null later intro string means "; Caused by: "
   */
  public static final String getNestedMessage(Throwable t,
          String firstIntro, String laterIntro)
  {
    if (t == null)
    {
      return null;
    }

    // The defaults apply separately, so a caller can override one intro and keep the other.
    final String ffirstIntro = (firstIntro == null) ? "Cause: " : firstIntro;
    final String llaterIntro = (laterIntro == null) ? "; Caused by: " : laterIntro;

    // For exception A caused by B, the result is "Cause: " + A.toString() + "; Caused by: " +
    // B.toString().
    StringBuffer accum = new StringBuffer(ffirstIntro);
    accum.append(t.toString());

    Throwable nested = null;

    // Walks the cause chain until getCause returns null, with one intro per level.
    while ((nested = getCause(t)) != null)
    {
      accum.append(llaterIntro).append(nested.toString());
      t = nested;
    }

    return accum.toString();
  }

  public static final void msleep(long msecs)
  {
    try
    {
      // Any exception from sleep, an interrupt for instance, is caught and only logged at debug
      // level, so the caller returns early with no exception.
      Thread.sleep(msecs);
    }
    catch (Exception stalledOut)
    {
      if (Util.logger.isDebugEnabled())
      {
        Util.logger.debug(msecs + "SLEEPIUS INTERUPTUS!!!!");
      }
    }
  }

  /**
   * * Parse an ISO format date string into a java.util.Date.
   * * @param str ISO date string
   * * @throws IllegalArgumentException when the string is not
   * *         a valid ISO date
   */

  // 1999-12-31T00:00:00.000Z
  public static final Date isoDateParser(String str)
  {
    String isoCAUtcDateisolike = (str);
    // Delimiter positions are checked first: hyphens at 4 and 7, 'T' at 10, colons at 13 and 16,
    // and a final 'Z'.
    if (!((str.charAt(4) == '-')
            && (str.charAt(7) == '-')
            && (str.charAt(10) == 'T')
            && (str.charAt(13) == ':')
            && (str.charAt(16) == ':')
            && ((str.charAt(str.length() - 1)) == 'Z')))
    {
      throw new IllegalArgumentException(
              "Not a valid ISO date/time (delimiters): " + isoCAUtcDateisolike);
    }

    // Only two lengths are accepted: 20 with no milliseconds, or 24 with a '.' at index 19.
    if (str.length() != 20)
    {
      if (str.length() != 24)
      {
        throw new IllegalArgumentException(
                "Not a valid ISO date/time (length): " + isoCAUtcDateisolike);
      }
      if ((str.charAt(19) != '.'))   //  ==24 &&  first millisec =. dot
      {
        throw new IllegalArgumentException(
                "Not a valid ISO date/time (millis dot): " + isoCAUtcDateisolike);
      }
    }

    // Fields are fixed width; parseInt throws NumberFormatException on non-digits.
    int year = Integer.parseInt(str.substring(0, 4));
    // Calendar months are zero-based, so "12" becomes 11.
    int month = Integer.parseInt(str.substring(5, 7)) - 1;
    int day = Integer.parseInt(str.substring(8, 10));
    int hour = Integer.parseInt(str.substring(11, 13));
    int minute = Integer.parseInt(str.substring(14, 16));
    int second = Integer.parseInt(str.substring(17, 19));
    int millis = 0;

    if (str.length() == 24)
    {
      // The three digits at indexes 20 to 22, between the dot and the 'Z'.
      millis = Integer.parseInt(str.substring(20, 23));
    }

    // GMT, because the trailing 'Z' marks UTC.
    Calendar cal = Calendar.getInstance(
            TimeZone.getTimeZone("GMT"));

    cal.set(year, month, day, hour, minute, second);
    // set(year, ...) leaves milliseconds untouched, so without this line the current time's
    // milliseconds would remain. "1999-12-31T00:00:00.000Z" gives 1999, month 11, day 31, time
    // 0:00:00.000 UTC.
    cal.set(cal.MILLISECOND, millis);

    return cal.getTime();
  }


  public static final SearchPropertyDescriptionImpl makeSearchPropertyDescriptionImpl(
          BaseObjectImpl boi, ObjectStores searchObjStores, String sMergeOption)
  {
    // Delegates straight to the constructor with the same three arguments.
    SearchPropertyDescriptionImpl srchPDI = new SearchPropertyDescriptionImpl(
            boi, searchObjStores, sMergeOption);
    return srchPDI;
  }

  /**
   * Used by msleep for its debug message.
   */
  private static final Logger logger = Logger.getLogger(Util.class);
  public static final Logger serializableLogger = Logger.getLogger("com.fentanix.wcm.api.Serializable");


  public static final InputStream stringToStream(String s)
  {
    InputStream rstream = null;
    try
    {
      // UTF-8 bytes; the fallback logs the exception and uses the platform default charset.
      rstream = new ByteArrayInputStream(s.getBytes("UTF8"));
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      ExceptionUtil.logCatch(e);
      rstream = new ByteArrayInputStream(s.getBytes());
    }
    return rstream;
  }

  // Node.getNodeValue() returns null for Element Nodes.
  public static final String getValueAtNodePath(Node node, String[] nodeNames)
  {
    // Searches the siblings from node for the first name in the path, ignoring case, then descends
    // into that match's first child for the next name. For example, {"a","b"} over <a><b>x</b></a>
    // returns "x". The result is null if a name is missing or the last node has no text child.
    String value = null;
    for (int pathdex = 0; pathdex < nodeNames.length; pathdex++)
    {
      String nodeName = nodeNames[pathdex];
      for (; node != null; node = node.getNextSibling())
      {
        if (!node.getNodeName().equalsIgnoreCase(nodeName))
        {
          continue;
        }
        if (pathdex == (nodeNames.length - 1))
        {
          Node chiNode;
          // Skips non-text children such as elements and comments; the first text child found may
          // hold only whitespace.
          for (chiNode = node.getFirstChild();
                  (chiNode != null)
                  && (!(chiNode.getNodeType() == Node.TEXT_NODE));
                  chiNode = chiNode.getNextSibling())
          {
          }
          value = (chiNode == null) ? null
                  : chiNode.getNodeValue();
          return value;
        }
        // Only the first match at each level is descended into; later siblings with the same name
        // are never searched.
        node = node.getFirstChild();
        break;
      }
    }
    return value;
  }


  private static final String passwordColon = "password:";

  /**
   * Keeps the first character and stars the rest, keeping the length: "secret" gives "s*****". A
   * null or empty input gives "".
   */
  public static final String loggablePassword(String password)
  {
    String loggablePassword = "";

    if (password != null && password.length() > 0)
    {
      loggablePassword = password.substring(0, 1);
      for (int ii = 0, starLength = password.length() - 1; ii < starLength; ++ii)
      {
        loggablePassword += "*";
      }
    }
    return loggablePassword;
  }

  public static final String loggableToken(String token)
  {

    // A token without "password:" is returned as it is.
    String loggableToken = token;

    if (token != null)
    {
      int pcolonAt;
      if ((pcolonAt = token.indexOf(passwordColon)) >= 0)
      {
        String right, left, leftOvers;
        String passwordB64, passwordPlain;

        // The password field runs from just after the first "password:" to the next ':' or to the
        // end of the token.
        int passwordAt = pcolonAt + passwordColon.length();

        left = token.substring(0, passwordAt);
        leftOvers = token.substring(passwordAt);

        int colonAt = leftOvers.indexOf(':');

        if (colonAt < 0)
        {
          passwordB64 = leftOvers;
          right = "";
        }
        else
        {
          passwordB64 = leftOvers.substring(0, colonAt);
          // right keeps its leading colon, so the text after the field is spliced back unchanged.
          right = leftOvers.substring(colonAt);
        }
        if (passwordB64.length() > 0)
        {
          // The field is Base-64 UTF-8 text. It is decoded, masked by loggablePassword, and
          // re-encoded, so the masked field is still Base-64. An empty field is left empty.
          passwordPlain = Util.getUnBase64UnUTF8String(passwordB64);
          String pwLoggable = loggablePassword(passwordPlain);
          passwordB64 = B64.encodeToString(Util.getUTF8Bytes(pwLoggable));
        }
        loggableToken = left + passwordB64 + right;
      }
    }
    return loggableToken;
  }

  public static final HashMap loggableHashMap(HashMap hm)
  {
    if (hm == null || !hm.containsKey("password"))
    {
      return hm;
    }
    // A copy is changed so the caller's map keeps the real value; the "password" value must be a
    // String, and a null value becomes "".
    HashMap loggableHashMap = new HashMap(hm);
    String password = (String) loggableHashMap.get("password");
    password = loggablePassword(password);
    loggableHashMap.put("password", password);
    return loggableHashMap;
  }

  private static final String DEFAULT_BUZZ_NAME = "(P8 Content Engine Java Compatiblity Layer)";
  private static final String DEFAULT_BUZZ_VERSION = "(unknown)";


  // JAR Manifest introspection stuff

  private static final String[] MANIFEST_ATTRIBUTE_NAMES =
  {
    "Specification-Title", "Specification-Version", "Implementation-Version"
  };

  // Computed lazily from the jar manifest.
  private static String componentVersion = null;
  private static String componentName = null;

  public static String getBuzzName()
  {
    // Either getter computes both fields on first use, so a later call to the other getter skips
    // the manifest read.
    if (componentName == null)
    {
      computeComponentInfo();
    }
    return componentName;
  }

  public static String getBuzzVersion()
  {
    if (componentVersion == null)
    {
      computeComponentInfo();
    }
    return componentVersion;
  }

  private static void computeComponentInfo()
  {
    // Values come back in the order of MANIFEST_ATTRIBUTE_NAMES; a null list means no manifest was
    // found, and the classes-directory path is tried next.
    List attributeValues = JarManifest.getManifestAttributes(null, JAVAAPI_JAR, MANIFEST_ATTRIBUTE_NAMES);
    if (attributeValues == null)
    {
      // Fall back to the classes directory location.
      attributeValues = JarManifest.getManifestAttributes(null, "api-buzz/classes/dbg/", MANIFEST_ATTRIBUTE_NAMES);
    }

    if (attributeValues != null)
    {   // there was a valid manifest
      componentName = (String) attributeValues.get(0); //  = MANIFEST_ATTRIBUTE_NAME  "Specifcation-Title"
      componentVersion = (String) attributeValues.get(1); // = MANIFEST_ATTRIBUTE_NAME1  "Specifcation-Version"

      String iVers = (String) attributeValues.get(2); // = MANIFEST_ATTRIBUTE_NAME2  "Implementation Version"
      // A differing implementation version is appended in parentheses: spec "X" and impl "Y" give
      // "X (Y)"; with no spec version the result is "(Y)".
      if (iVers != null && !iVers.equalsIgnoreCase(componentVersion))
      {
        componentVersion = (componentVersion == null ? "(" : componentVersion + " (") + iVers + ")";
      }
    }
    // else there was no manifest file or there was an error reading it
    // Version data will be assigned below.
    if (componentName == null)
    {
      // The defaults cover a missing manifest and missing attributes alike, so neither getter
      // returns null.
      componentName = DEFAULT_BUZZ_NAME;
    }
    if (componentVersion == null)
    {
      componentVersion = DEFAULT_BUZZ_VERSION;
    }
  }
}
