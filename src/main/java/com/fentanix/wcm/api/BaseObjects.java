package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

/**
 * <p/>
 * Interface that contains list of objects of type BaseObject.
 *
 * @see com.fentanix.wcm.api.BaseObject
 */
public interface BaseObjects extends List, Serializable {

}
