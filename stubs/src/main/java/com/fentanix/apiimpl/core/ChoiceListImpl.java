// Part of the stand-in for the content repository server's client API: a choice list.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ChoiceList;

public class ChoiceListImpl extends EngineObjectImpl implements ChoiceList {
}
