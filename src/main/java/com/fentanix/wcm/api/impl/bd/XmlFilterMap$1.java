/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package com.fentanix.wcm.api.impl.bd;

class XmlFilterMap$1 {}
