// Part of the stand-in for the content repository server's client API: a publish style template.
package com.fentanix.apiimpl.core;

import com.fentanix.api.publishing.PublishStyleTemplate;

public class PublishStyleTemplateImpl extends ContainableImpl implements PublishStyleTemplate {
}
