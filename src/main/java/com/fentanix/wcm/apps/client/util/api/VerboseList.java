package com.fentanix.wcm.apps.client.util.api;

import java.util.List;

// Marker interface to contain a list of the verbose P8 objects.
public interface VerboseList extends List
{
}
