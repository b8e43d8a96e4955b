// Stands in for the content repository server's client API: a publish style template.
package com.fentanix.api.publishing;

import com.fentanix.api.core.CustomObject;

public interface PublishStyleTemplate extends CustomObject {
}
