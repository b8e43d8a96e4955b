package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

/**
 * This is a collection of value objects.
 */
public interface Values extends List, ValueObject, Serializable
{

}
