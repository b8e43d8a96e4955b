/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.fentanix.wcm.toolkit.util;

    class WcmStringResources$1
    {
    }
