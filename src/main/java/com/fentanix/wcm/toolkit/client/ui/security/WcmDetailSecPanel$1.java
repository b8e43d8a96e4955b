/*
 * Declares an empty package-private class that holds no fields, methods or behavior.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

class WcmDetailSecPanel$1
{
    
}
