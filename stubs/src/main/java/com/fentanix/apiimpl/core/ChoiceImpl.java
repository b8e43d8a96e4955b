// Part of the stand-in for the content repository server's client API: an entry of a choice list.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Choice;

public class ChoiceImpl extends EngineObjectImpl implements Choice {
}
