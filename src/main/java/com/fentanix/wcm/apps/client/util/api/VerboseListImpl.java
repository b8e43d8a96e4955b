package com.fentanix.wcm.apps.client.util.api;

import java.util.ArrayList;

// Default implementation of the VerboseList interface.
public class VerboseListImpl extends ArrayList implements VerboseList
{
}
