// Part of the stand-in for the content repository server's client API: a publish request.
package com.fentanix.apiimpl.core;

import com.fentanix.api.publishing.PublishRequest;

public class PublishRequestImpl extends ContainableImpl implements PublishRequest {
}
