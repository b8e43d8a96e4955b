package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Root WCM exception
 * All WCM custom exceptions are derived from this class.
 * It encapsulates an exception key and the parameters to be formated into
 * this exception.
 * The actual message created from a key + parmeters depends on the current
 * locale.
**/
public class WcmException extends Exception implements Serializable
{

   /**
    * The leading newlines separate the root trace from the outer trace in printStackTrace.
    */
   public static final WcmString rootException = new WcmString("toolkit.WcmException.rootException", "\n\nRoot Exception:\n");

   public static final int STATUS_ERROR = 0;
   public static final int STATUS_WARNING = 1;

   protected String key = null;
   protected Object[] args = null;
   protected Locale defaultLocale = null;
   /**
    * New exceptions are errors unless setStatus changes them.
    */
   protected int status = STATUS_ERROR;
   protected String returnUrl = null;
   protected Throwable targetException = null;

   /**
    * engString becomes the Throwable message and is also the fallback text when the key has no
    * resource. The constructors differ only in locale and argument count.
    */
   public WcmException( String aKey, String engString)
   {
      super(engString);
      configureException(null, aKey, null);
   }

   public WcmException( String aKey, String engString, Object first)
   {
      super(engString);
      configureException(null, aKey, new Object[] {first});
   }

   public WcmException( String aKey, String engString, Object first, Object second)
   {
      super(engString);
      configureException(null, aKey, new Object[] {first, second});
   }

   public WcmException( String aKey, String engString, Object first, Object second,Object third)
   {
      super(engString);
      configureException(null, aKey, new Object[] {first, second, third});
   }

  public WcmException( String aKey, String engString, Object[] arguments)
   {
      super(engString);
      configureException(null, aKey, arguments);
   }

   public WcmException( Locale locale, String aKey, String engString)
   {
      super(engString);
      configureException(locale, aKey, null);
   }

   public WcmException( Locale locale, String aKey, String engString, Object first)
   {
      super(engString);
      configureException(locale, aKey, new Object[] {first});
   }

   public WcmException( Locale locale, String aKey, String engString, Object first, Object second)
   {
      super(engString);
      configureException(locale, aKey, new Object[] {first, second});
   }

   public WcmException( Locale locale, String aKey, String engString, Object first, Object second,Object third)
   {
      super(engString);
      configureException(locale, aKey, new Object[] {first, second, third});
   }

   public WcmException( Locale locale, String aKey, String engString, Object[] arguments)
   {
      super(engString);
      configureException(locale, aKey, arguments);
   }

   /**
    * A null locale defers to the one passed to toString. With null arguments, the message is
    * formatted with no values.
    */
   private void configureException(Locale locale, String aKey, Object[] arguments)
   {
      defaultLocale = locale;
      key = aKey;
      args = arguments;
   }

   /**
    * Uses the passed in Locale to return the
    * localized message from a WcmException. For any other Throwable,
    * getLocalizedMessage() is called.
    **/
   public static String getLocalizedMessage(Locale locale, Throwable t)
   {
      return t instanceof WcmException ? ((WcmException)t).toString(locale) : t.getLocalizedMessage();
   }

   /** Returns -ONLY- the localized message for this exception; this will not display any
    * of the system information that would normally appear when logging an exception.
    * For example, this method will not display the exception class or a stack trace.
    * Instead it will be purely this exception's message, if one were defined.
    * Overrides the system toString() method
    **/
   public String toString()
   {
      return toString(null);
   }

   /**
    * Uses the passed in Locale to come up with the
    * localized message from a WCMException
    **/
   public String toString(Locale locale)
   {
      // The locale passed in wins, then the constructor locale. If both are null, null goes to the
      // resource lookup.
      locale = (locale == null) ? defaultLocale : locale;
      String result = WcmStringResources.getExceptionResource(locale, key, super.getMessage() );
      // Every message passes through MessageFormat. Single quotes in resource text must therefore
      // be doubled, and with no args a placeholder stays literal: "Parser error: {0}" prints
      // exactly like that.
      return MessageFormat.format(result, args);
   }

   /**
    * Throwable.toString and printStackTrace both go through toString here, so log output shows
    * only the localized message, without the class name.
    */
   public String getMessage() {
      return toString();
   }

   public String getLocalizedMessage() {
      return toString();
   }

   public String getKey()
   {
      return key;
   }

   public int getStatus()
   {
      return status;
   }

   public void setStatus(int value)
   {
      status = value;
   }

   public Throwable getTargetException()
   {
      return targetException;
   }

   public void setTargetException(Throwable value)
   {
      targetException = value;
   }

   public String getReturnUrl()
   {
      return returnUrl;
   }

   public void setReturnUrl(String value)
   {
      returnUrl = value;
   }

   /**
    * This will print out nice stack trace information, including the top most exception and the
    * root exception
   **/
   public void printStackTrace()
   {
      super.printStackTrace(System.err);
      // targetException is never passed to initCause here, so its trace has to be printed
      // explicitly.
      if (targetException != null)
      {
         System.err.print(rootException.toString());
         targetException.printStackTrace();
      }
   }

   public void printStackTrace(PrintStream printStream)
   {
      super.printStackTrace( printStream );
      if (targetException != null)
      {
         printStream.print(rootException.toString());
         targetException.printStackTrace(printStream);
      }
   }

   public void printStackTrace(PrintWriter printWriter)
   {
      super.printStackTrace( printWriter );
      if (targetException != null)
      {
         printWriter.print(rootException.toString());
         targetException.printStackTrace(printWriter);
      }
   }

   /**
    * A method to allow specification of a new WcmException resource property
    * file from a stream. This is to be used sparingly since the default is managed internally.
    **/
   public static void loadResource(InputStream in) throws IOException
   {
      // Passes true, where WcmString.loadResource passes false.
      WcmStringResources.addLegacyPRB(true, in);
   }

   /**
    * A method to allow specification of new WcmException resource properties
    * in a Map. This is to be used sparingly since the default is managed internally.
    **/
   public static void loadResource(Map m)
   {
      WcmStringResources.addLegacyPRB(true, m);
   }

}
