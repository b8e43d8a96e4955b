/*
 * Wraps a base object as a style template that serializes under the StyleTemplate object type.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.StyleTemplate;

/**
 * Implementation of StyleTemplate Interface.
 * 
 * @invisible
 */
public class StyleTemplateImpl extends CustomObjImpl implements StyleTemplate {
    StyleTemplateImpl(BaseObjectImpl boi) {
        super(boi);
        setSerializationObjectType( "StyleTemplate" );
    }
}
