/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

class WcmCtrlFactory$1 {
}
