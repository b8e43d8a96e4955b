// Stand-in for the web content API's ReconvertRequests: a list of ReconvertRequest objects.
package com.fentanix.ecm.wcm.api.collection;

import java.util.ArrayList;

public class ReconvertRequests extends ArrayList
{
}
