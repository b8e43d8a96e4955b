// Stands in for the content repository server's client API: an object that subscriptions can target.
package com.fentanix.api.core;

public interface Subscribable extends IndependentObject {
}
