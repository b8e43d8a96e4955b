// Stand-in for the web content API's ReferenceValues: a list of ReferenceValue objects, the values a
// page, section or local section gives the reference definitions of its layout.
package com.fentanix.ecm.wcm.api.collection;

import java.util.ArrayList;

public class ReferenceValues extends ArrayList
{
}
