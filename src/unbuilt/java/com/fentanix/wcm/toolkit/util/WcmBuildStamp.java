package com.fentanix.wcm.toolkit.util;

/**
 * Build identification values for the product.
 **/
public class WcmBuildStamp
{

   // -- do not change the value of 'companyName':
   public static final String companyName = "IBM FileNet Corporation";
   // -- do not change the value of 'productName':
   public static final String productName = "Workplace XT";
   // -- do not change the value of 'version':
   public static final String version = "1.1.5";
   // -- do not change the value of 'buildVersion':
   public static final String buildVersion = "orion115.237";
   // -- do not change the value of 'jarVersion':
   public static final String jarVersion = "1.15.115.237";
   // -- do not change the value of 'buildDate':
   public static final WcmString buildDate = new WcmString("toolkit.WcmBuildStamp.buildDate","12/08/2015");

   public static final WcmString companyCopyrightString =
      new WcmString("toolkit.WcmBuildStamp.companyCopyrightString",
                    "{0} Copyright IBM Corp. 2002, 2011.  All Rights Reserved.","\u00A9");

   // parts of the copyright message
   public static final WcmString[] s_copyrightMessage =
      {new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart1","{0}", WcmBuildStamp.companyName),
       new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart2","{0}  {1} {2}",
                      WcmBuildStamp.productName,"{0}", WcmBuildStamp.version),
       new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart3","[{0} - {1}]",
                     WcmBuildStamp.buildVersion,WcmBuildStamp.buildDate),
       new WcmString("toolkit.WcmBuildStamp.copyrightMessagePart4","{0}",
                      WcmBuildStamp.companyCopyrightString)};

} // end class definition
