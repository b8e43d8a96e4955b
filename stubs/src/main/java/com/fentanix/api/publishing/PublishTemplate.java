// Stands in for the content repository server's client API: a publish template document.
package com.fentanix.api.publishing;

import com.fentanix.api.core.Document;

public interface PublishTemplate extends Document {
}
