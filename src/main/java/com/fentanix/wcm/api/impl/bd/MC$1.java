/*
 * Declares a package-private class here that has no fields, methods or constructors.
 */
package com.fentanix.wcm.api.impl.bd;

class MC$1{
    
}
