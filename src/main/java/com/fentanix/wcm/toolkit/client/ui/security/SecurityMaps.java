/*
 * A raw-typed ArrayList subclass with no added members, so elements are untyped.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import java.util.ArrayList;

public class SecurityMaps extends ArrayList {

}
