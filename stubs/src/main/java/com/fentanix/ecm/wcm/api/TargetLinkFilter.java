// Stand-in for the web content API's TargetLinkFilter: which conversion target links a document lists.
package com.fentanix.ecm.wcm.api;

public class TargetLinkFilter
{
    /** One link for each target document (the latest). */
    public static final int uniqueTarget = 1;
}
