/*
 * Holds six int permission masks for one entry: allow and deny values from direct, inherited and
 * security-policy sources, all filled by the constructor.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

class AccessMask {
	int allow;
	int deny;
	int inheritedAllow;
	int inheritedDeny;
	int secPolicyAllow;
	int secPolicyDeny;

	AccessMask(int allow, int deny, int inheritedAllow, int inheritedDeny, int secPolicyAllow, int secPolicyDeny) {
		this.allow = allow;
		this.deny = deny;
		this.inheritedAllow = inheritedAllow;
		this.inheritedDeny = inheritedDeny;
		this.secPolicyAllow = secPolicyAllow;
		this.secPolicyDeny = secPolicyDeny;

	}

}
