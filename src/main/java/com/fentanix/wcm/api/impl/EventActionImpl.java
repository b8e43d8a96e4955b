/*
 * Object wrapper that sets "WorkflowAction" as its serialization object type and adds nothing else
 * to BaseObjectImpl.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.EventAction;

public class EventActionImpl extends BaseObjectImpl implements EventAction
{
    EventActionImpl(BaseObjectImpl boi){
		super(boi);
		setSerializationObjectType( "WorkflowAction" );
	}
}
