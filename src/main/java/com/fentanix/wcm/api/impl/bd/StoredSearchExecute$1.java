/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentanix.wcm.api.impl.bd;

class StoredSearchExecute$1
{

}
