package com.fentanix.wcm.toolkit.server.util;

import java.io.Writer;

public class JavascriptUtil {
    /**
     * Writes JavaScript to open window.
     * 
     * @param w
     *          The Writer.
     * @param pageUrl
     *          The URL of the page in the window.
     * @param title
     *          The window title.
     * @param toolbar
     *          true to show toolbar.
     * @param addressbar
     *          true to show addressbar.
     * @param resizable
     *          true to make window resizeable.
     * @param scrollbars
     *          true to make scrollbar visible.
     * @param width
     *          The initial width of the window in pixels.
     * @param height
     *          The initial height of the window in pixels.
     * @param align
     *          The initial horizontal position of the window (left,center,right).
     * @param valign
     *          The initial vertical position of the window (top,center,bottom).
     * @param focus true to set focus on the window
     *
     *  @exception  Exception  A general error
     *
     */
    public static void openWindow(Writer w, String pageUrl, String title, boolean toolbar, boolean addressbar,
        boolean resizable, boolean scrollbars, int width, int height, String align, String valign, boolean focus) throws Exception {
      if ( width <= 0 )
          width = 800;
      if ( height <= 0)
          height = 600;
      w.write("<script language='javascript'>\n");
      w.write("var width = " + Integer.toString(width) + ";\n");
      w.write("var height = " + Integer.toString(height) + ";\n");
      w.write("var align = '" + escapeJs(align) + "';\n");
      w.write("var valign = '" + escapeJs(valign) + "';\n");
      w.write("var decoration = 30;\n");
      w.write("var x = (screen.width - width) / 2;\n");
      w.write("var y = (screen.height - decoration - height) / 2;\n");
      w.write("if ( align == 'left' )\n");
      w.write("x = 0\n");
      w.write("else if ( align == 'right' )\n");
      w.write("x = screen.width - (decoration/2) - width;\n");
      w.write("if ( valign == 'top' )\n");
      w.write("y = 0\n");
      w.write("else if ( valign == 'bottom' )\n");
      w.write("y = screen.height - decoration - height;\n");
      String displayToolbar = "no";
      if ( toolbar )
          displayToolbar = "yes";
      String displayAddressbar = "no";
      if ( addressbar )
          displayAddressbar = "yes";
      String displayResizable = "no";
      if ( resizable )
          displayResizable = "yes";
      String displayScrollbars = "no";
      if ( scrollbars )
          displayScrollbars = "yes";
      w.write("var popupFeatures = \"dependent=no,toolbar=" + displayToolbar + ",directories=no,location=" + displayAddressbar +
              ",menubar=no,resizable=" + displayResizable + ",scrollbars=" + displayScrollbars +
              ",status=yes,width=\" + width + \",height=\" + height + \",top=\" + y + \",left=\" + x;\n");
      w.write("var w = window.open(\"" + escapeJs(pageUrl) + "\", \"" + escapeJs(title) + "\", popupFeatures);\n");
      if ( focus )
        w.write("w.focus();\n");
      w.write("</script>\n");
    }

    /**
     * Writes JavaScript to close the current window.
     * 
     * @param w
     *          The Writer.
     *
     *  @exception  Exception  A general error
     *
     */
    public static void closeWindow(Writer w) throws Exception {
      w.write("<html><head>");
      w.write("<script language='javascript'>");
      w.write("function closeWindow()");
      w.write("{ top.window.close(); }");
      w.write("</script>");
      w.write("</head><body onLoad='closeWindow()'></body></html>");
    }

    /**
     * Writes JavaScript to close a current window containing a form.
     * 
     * @param w
     *          The Writer.
     *
     *  @exception  Exception  A general error
     *
     */
    public static void closeFormWindow(Writer w) throws Exception {
      w.write("<html><head>");
      w.write("<script language='javascript'>");
      w.write("function closeWindow()");
      w.write("{ if (top != self) top.closeWindow(); else self.close(); }");
      w.write("</script>");
      w.write("</head><body onLoad='closeWindow()'></body></html>");
    }

    /**
     * Writes JavaScript to change the window.opener window to specified URL.
     * 
     * @param w
     *          The Writer.
     * @param url
     *          The URL of the new page.
     *
     *  @exception  Exception  A general error
     *
     */
    public static void changeLocation(Writer w, String url) throws Exception {
      w.write("<html><head>");
      w.write("<script language='javascript'>");
      w.write("top.window.opener.location.replace('" + escapeJs(url) + "');");
      w.write("</script>");
      w.write("</head><body></body></html>");
    }

    /**
     * Writes JavaScript to change the current window location to specified URL.
     * 
     * @param w
     *          The Writer.
     * @param url
     *          The URL of the new page.
     *
     *  @exception  Exception  A general error
     *
     */
    public static void changeWindowLocation(Writer w, String url) throws Exception {
      w.write("<html><head>");
      w.write("<script language='javascript'>");
      w.write("top.window.location.replace('" + escapeJs(url) + "');");
      w.write("</script>");
      w.write("</head><body></body></html>");
    }

    private static String escapeJs(String s) {
      if ( s == null )
        return null;
      StringBuilder sb = new StringBuilder(s.length());
      for ( int i = 0; i < s.length(); i++ ) {
        char c = s.charAt(i);
        if ( c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
            || c < 0x20 || c == 0x2028 || c == 0x2029 )
          sb.append(String.format("\\u%04x", (int) c));
        else
          sb.append(c);
      }
      return sb.toString();
    }
}
