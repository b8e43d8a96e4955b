// Part of the stand-in for the content repository server's client API: a publish template document.
package com.fentanix.apiimpl.core;

import com.fentanix.api.publishing.PublishTemplate;

public class PublishTemplateImpl extends DocumentImpl implements PublishTemplate {
}
