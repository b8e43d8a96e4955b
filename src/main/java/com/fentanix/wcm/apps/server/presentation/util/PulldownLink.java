package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmHeaderModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This is an utility class to help generate JavaScript menu anchor links that have images
 */
public class PulldownLink
{
   public static final String image = "images/web/common/DownArrow.gif";
   public static final String hoverImage = "images/web/common/DownArrowHover.gif";
   public static final String linkClassName = "wcmLink";

   /**
    * image and hoverImage are compile-time constants, so they are already set when these static
    * initializers call the format builders.
    */
   protected static final String imgElementFormat = getImgElementFormat();
   protected static final String linkFormat = getLinkFormat();
   protected static final String linkPathHandlerFormat = getLinkPathHandlerFormat();

   /**
    * This class cannot be instantiated.
    */
   private PulldownLink()
   {
      super();
   }

   // Private methods

   /**
    * Returns the image element format string.  This string has one varibale located at index 0 that specifies the image name.
    * <p>
    * @return the format string
    */
   private static String getImgElementFormat()
   {
      // {0} fills both id and name, so the anchor's handlers can find the element with
      // document.images[imageID].
      String[] result = new String[]
         {
            "<img border=\"0\" id=\"{0}\" name=\"{0}\" src=\"" + image + "\" align=\"baseline\" alt=\"\" style=\"margin-left: 0px; margin-right: 0px; margin-bottom: 2px; margin-top: 2px;\">"
         };

      return result[0];
   }

   /**
    * Returns the link format string.  This string has six variables located at indecies 0 to 5.
    * <p>
    * arg 0: id and name of the link <p>
    * arg 1: style class name <p>
    * arg 2: onClick handler <p>
    * arg 3: onContextMenu handler <p>
    * arg 4: image name <p>
    * arg 5: text for the link <p>
    * <p>
    * @return the format string
    */
   private static String getLinkFormat()
   {

      // In MessageFormat a doubled apostrophe gives one literal apostrophe, so ''{4}'' becomes a
      // JavaScript string such as 'arrow1' and {4} is still replaced. A single apostrophe would
      // start quoted text, and the placeholders after it would stay unreplaced.
      String[] result = new String[]
         {
            "<a id=\"{0}\" name=\"{0}\" class=\"{1}\" href=\"\" onClick=\"{2}\" onContextMenu=\"{3}\" onMouseOver=\"document.images[''{4}''].src=''" + hoverImage + "''\" onMouseOut=\"document.images[''{4}''].src=''" + image + "''\">{5}</a>",
         };

      return result[0];
   }

   /**
    * Returns the path link format string.  This string has three variables located at indecies 0 to 2.
    * <p>
    * arg 0: additional attributes of the anchor tag <p>
    * arg 1: image name <p>
    * arg 2: text for the link <p>
    * <p>
    * @return the format string
    */
   private static String getLinkPathHandlerFormat()
   {

      // The anchor's id, name and class are fixed, so every anchor built by the three path
      // overloads carries the id pathAnchorName. {0} is copied in as raw markup, such as
      // event-handler attributes.
      String[] result = new String[]
         {
            "<a id=\"pathAnchorName\" name=\"pathAnchorName\"  class=\"wcmLink\" href=\"\" {0} onMouseOver=\"document.images[''{1}''].src=''" + hoverImage + "''\" onMouseOut=\"document.images[''{1}''].src=''" + image + "''\">{2}</a>",
         };

      return result[0];
   }

   // Public methods

   /**
    * Returns an html tag string for the link using the default parameters.  The link text is in the locale format
    * represented by the specified locale.
    * <p>
    * @param locale specifies the locale of the link text
    * @param text the localized link text
    * @param linkID the id and name of the link tag
    * @param imageID the id and name of the image
    * @param onClick the name of the onClick handler
    * @param onContextMenu the name of the onContextMenu handler
    */
   public static String getHTML(Locale locale, WcmString text, String linkID, String imageID, String onClick, String onContextMenu)
   {
      // The arrow image element is argument 0 of the localized text, so the resource decides where
      // the arrow sits relative to the words. Its id equals imageID, which the anchor's hover
      // handlers look up.
      String imgElementString = MessageFormat.format(imgElementFormat, new String[]{imageID});
      String[] args = new String[]{imgElementString};

      // create the hyperlink
      String[] linkArgs = new String[]{linkID, linkClassName, onClick, onContextMenu, imageID, text.toString(locale, args)};

      // Arguments are inserted verbatim. MessageFormat does not reparse braces or apostrophes
      // inside them, and a null argument prints as the word null.
      return MessageFormat.format(linkFormat, linkArgs);
   }

   /**
    * Returns an html tag string for the link using the specified parameters.
    * <p>
    * @param linkText the link text format; the image element is passed as argument 0
    * @param linkID the id and name of the link tag
    * @param className the name of style class
    * @param imageID the id and name of the image
    * @param onClick the name of the onClick handler
    * @param onContextMenu the name of the onContextMenu handler
    */
   public static String getHTML(String linkText, String linkID, String className, String imageID, String onClick, String onContextMenu)
   {
      String[] linkArgs = new String[6];

      String[] args = new String[]{imageID};
      String imgElementString = MessageFormat.format(imgElementFormat, args);
      String[] linkTextArgs = new String[]{imgElementString};

      // create the hyperlink
      linkArgs[0] = linkID;
      linkArgs[1] = className;
      linkArgs[2] = onClick;
      linkArgs[3] = onContextMenu;
      // imageID is placed inside a single-quoted JavaScript string and in id and name attributes,
      // so it must not contain quotes.
      linkArgs[4] = imageID;
      // linkText is parsed as a MessageFormat pattern, so a literal apostrophe must be doubled.
      // "Don''t {0}" gives "Don't " followed by the image. "Don't {0}" drops the apostrophe and
      // leaves the rest as literal text, so {0} is not replaced.
      linkArgs[5] = MessageFormat.format(linkText, linkTextArgs);

      return MessageFormat.format(linkFormat, linkArgs);
   }

   /**
    * Returns the HTML tag string for the link using the default parameters.  This method returns an anchor tag that does
    * not require an associated onClick or onContextMenu method to be defined.
    * <p>
    * @param linkText the link text format; the image element is passed as argument 0
    * @param path the attributes placed into the anchor tag
    * @param imageID the id and name of the image
    */
   public static String getHTML(String linkText, String path, String imageID)
   {
      String[] linkArgs = new String[3];

      String[] args = new String[]{imageID};
      String imgElementString = MessageFormat.format(imgElementFormat, args);
      String[] linkTextArgs = new String[]{imgElementString};

      // create the hyperlink
      linkArgs[0] = path;
      linkArgs[1] = imageID;
      linkArgs[2] = MessageFormat.format(linkText, linkTextArgs);

      return MessageFormat.format(linkPathHandlerFormat, linkArgs);
   }

   /**
    * Returns the HTML tag string for the link using the default parameters.  This method returns an anchor tag that does
    * not require an associated onClick or onContextMenu method to be defined.
    * <p>
    * @param linkText the link text format; argument 0 is linkTextArg, argument 1 is the image element
    * @param linkTextArg the html link name
    * @param path the attributes placed into the anchor tag
    * @param imageID the id and name of the image
    */
   public static String getHTML(String linkText, String linkTextArg, String path, String imageID)
   {
      String[] linkArgs = new String[3];

      String[] args = new String[]{imageID};
      String imgElementString = MessageFormat.format(imgElementFormat, args);
      String[] linkTextArgs = new String[]{linkTextArg, imgElementString};

      // create the hyperlink
      linkArgs[0] = path;
      linkArgs[1] = imageID;
      linkArgs[2] = MessageFormat.format(linkText, linkTextArgs);

      return MessageFormat.format(linkPathHandlerFormat, linkArgs);
   }

   /**
    * Returns the HTML tag string for the link using the default parameters.  This method returns an anchor tag that does
    * not require an associated onClick or onContextMenu method to be defined.
    * <p>
    * @param text the localized string resource; argument 0 is linkTextArg, argument 1 is the image element
    * @param linkTextArg the html link name
    * @param path the attributes placed into the anchor tag
    * @param imageID the id and name of the image
    * @param locale specifies the locale of the path
    */
   public static String getHTML(WcmString text, String linkTextArg, String path, String imageID, Locale locale)
   {
      String[] args = new String[]{imageID};
      String imgElementString = MessageFormat.format(imgElementFormat, args);
      String result = text.toString(locale, new String[]{linkTextArg, imgElementString});

      // create the hyperlink
      String[] linkArgs = new String[3];
      linkArgs[0] = path;
      linkArgs[1] = imageID;
      linkArgs[2] = result;

      return MessageFormat.format(linkPathHandlerFormat, linkArgs);
   }

  /**
   * Includes the Preload Images needed to generate the link.
   * <p>
   * @param controller
   */
  public static void includeHeaders(WcmController controller)
  {
    // preload image references
    WcmHeaderModule header = WcmHeaderModule.getHeaderModule(controller);
    // Without a header module nothing is preloaded. The links still work, but the hover image
    // loads on the first mouse-over. The normal image needs no preloading because it is already
    // the img src.
    if (header != null)
    {
       header.addPreloadImage(hoverImage);
    }
  }
}
