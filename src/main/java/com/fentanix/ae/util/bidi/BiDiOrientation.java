package com.fentanix.ae.util.bidi;

import java.awt.ComponentOrientation;
import java.text.Bidi;
import java.util.Locale;

/**
 * Bidirectional text helpers for the Swing clients.
 */
public class BiDiOrientation
{
   /** Invisible mark with left-to-right direction */
   private static final char LRM = '\u200E';

   /** Invisible mark with right-to-left direction */
   private static final char RLM = '\u200F';

   private BiDiOrientation()
   {
   }

   /**
    * Formats a folder path for display so its names keep their order from the root in the
    * reading direction of the default locale, whatever the direction of the names themselves:
    * each separator (/ or \) is set between two marks of the locale's direction. A path that
    * needs no bidirectional layout in a left-to-right locale is returned unchanged, as is null.
    * @param path the path to format
    * @return the path for display
    */
   public static String formatPath(String path)
   {
      if (path == null)
         return null;
      boolean rightToLeft = !ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
      char[] chars = path.toCharArray();
      if (!rightToLeft && !Bidi.requiresBidi(chars, 0, chars.length))
         return path;

      char mark = rightToLeft ? RLM : LRM;
      StringBuffer buffer = new StringBuffer(chars.length * 2);
      for (int i = 0; i < chars.length; i++)
      {
         if (chars[i] == '/' || chars[i] == '\\')
            buffer.append(mark).append(chars[i]).append(mark);
         else
            buffer.append(chars[i]);
      }
      return buffer.toString();
   }
}
