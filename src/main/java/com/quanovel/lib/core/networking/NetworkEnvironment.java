/*
 * Chooses which host and which URL scheme the networking code uses.
 */
package com.quanovel.lib.core.networking;

public enum NetworkEnvironment {
	LOCAL, STAGING, PRODUCTION
}
