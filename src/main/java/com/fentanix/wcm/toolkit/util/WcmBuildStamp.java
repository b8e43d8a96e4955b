/*
 * Holds fixed identification strings and localizable WcmString banner lines for display. Each
 * WcmString pairs a resource key with a default pattern whose {n} placeholders are filled from the
 * arguments that follow it.
 */
package com.fentanix.wcm.toolkit.util;

public class WcmBuildStamp {
    /* Encapsulates useful information for display in a banner on the screen:
     */
    public static final String  companyName         = "IBM Corporation";
    public static final String  productName         = "IBM FileNet";
    public static final String  version             = "4.0.2";
    public static final String  buildVersion        = "per450.268";
    public static final String  jarVersion          = "4.02.450.268";
    /**
     * The pattern "{0}" makes the text just the single argument.
     */
    public static final WcmString  buildDate           = new WcmString("dummy", "{0}", "01/25/2012");
    public static final WcmString  oldBuildDate        = new WcmString("toolkit.WcmBuildStamp.buildDate", "09/01/2009");
    public static final WcmString  companyCopyrightString  = new WcmString("toolkit.WcmBuildStamp.companyCopyrightString",
                                                                           "{0} Copyright IBM Corp. {1}, {2}.  All Rights Reserved.",
                                                                           "\u00A9", "2002", "2009");
    /**
     * The four banner parts reuse the constants above as arguments, so changing a constant changes
     * the displayed banner; part 3 repeats the date literal instead of referring to buildDate.
     */
    public static final WcmString[] s_copyrightMessage    = new WcmString[] {
                                                                  new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart1",
                                                                                "{0}", companyName),
                                                                  new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart2",
                                                                                "{0}  {1} {2}", productName, "{0}", version),
                                                                  new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart3",
                                                                                "[{0} - {1}]", buildVersion, "01/25/2012"),
                                                                  new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart4",
                                                                                "{0}", companyCopyrightString)
                                                              };
}
