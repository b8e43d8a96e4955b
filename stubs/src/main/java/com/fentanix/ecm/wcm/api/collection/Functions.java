// Stand-in for the web content API's Functions: a list of Function objects.
package com.fentanix.ecm.wcm.api.collection;

import java.util.ArrayList;

public class Functions extends ArrayList
{
}
