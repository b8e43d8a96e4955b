/*
 * Percent-encodes strings for URL query arguments and decodes such values, working on UTF-8 bytes
 * and falling back to the platform charset if UTF-8 is unavailable.
 */
package com.fentanix.wcm.api.impl.content;

import com.fentanix.wcm.api.impl.ExceptionUtil;

import java.io.UnsupportedEncodingException;

class ArgCoding
{
  private static final String hexs = "0123456789ABCDEF";
  
  private ArgCoding()
  {
  }
  
  static String encode(String value, boolean keepSlash)
  {
    byte[] bytes = null;
    try
    {
      bytes = value.getBytes("UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      ExceptionUtil.logCatch(e);
      bytes = value.getBytes();
    }
    int length = bytes.length;
    StringBuffer buffer = new StringBuffer(length);
    for (int index = 0; index < length; index++)
    {
      char ch = (char)(bytes[index] & 0xFF);
      // Letters, digits, '.', '-', '_', '*' and, when keepSlash is set, '/' pass through
      // unchanged. A space becomes '+', and every other byte becomes %XX in upper-case hex, so "a
      // b/é" without keepSlash gives "a+b%2F%C3%A9".
      if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= '0') && (ch <= '9')) || (ch == '.') || (ch == '-') || (ch == '_') || (ch == '*') || ((keepSlash) && (ch == '/')))
      {
        buffer.append(ch);
      }
      else if (ch == ' ')
      {
        buffer.append('+');
      }
      else
      {
        buffer.append('%');
        buffer.append("0123456789ABCDEF".charAt((ch >> 4 & 0xF)));
        buffer.append("0123456789ABCDEF".charAt((ch & 0xF)));
      }
    }
    return buffer.toString();
  }
  
  static String decode(String value)
  {
    int length = value.length();
    byte[] bytes = new byte[length];
    int count = 0;
    for (int index = 0; index < length; index++)
    {
      int ch = value.charAt(index);
      // A '%' without two hex digits after it resets count and stops, so the whole result becomes
      // an empty string; other characters are stored as their low byte.
      if (ch == '+')
      {
        bytes[(count++)] = ' ';
      }
      else if (ch == '%')
      {
        try
        {
          bytes[(count++)] = ((byte)Integer.parseInt(value.substring(index + 1, index + 3), 16));
          index += 2;
        }
        catch (Exception e)
        {
          ExceptionUtil.logCatch(e);
          count = 0;
          break;
        }
      }
      else
      {
        bytes[(count++)] = ((byte)ch);
      }
    }
    try
    {
      return new String(bytes, 0, count, "UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      ExceptionUtil.logCatch(e);
    }
    return new String(bytes, 0, count);
  }
}
