// Stands in for the content repository server's client API: a custom object: a containable object with properties only.
package com.fentanix.api.core;

public interface CustomObject extends Containable {
}
