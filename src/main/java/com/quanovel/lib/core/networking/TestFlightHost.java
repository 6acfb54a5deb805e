/*
 * Maps a network environment to the host requests go to. Production puts the value
 * StringUtils.sha1 returns for the secret in front of the fixed domain; staging and local return
 * fixed hosts.
 */
package com.quanovel.lib.core.networking;

import com.quanovel.lib.core.StringUtils;

public class TestFlightHost {

	public static final String PRODUCTION = "sdk.quanovel.com";
	public static final String STAGING = "sdk1.staging.as.quanovel.com";
	public static final String LOCAL = "0.0.0.0:9010";

	public static String getHost(NetworkEnvironment env, String secret) {
		if (env == NetworkEnvironment.PRODUCTION) {
			return StringUtils.sha1(secret) + "." + PRODUCTION;
		} else if (env == NetworkEnvironment.STAGING) {
			return STAGING;
		} else {
			// Any value other than PRODUCTION or STAGING, including null, falls through to the
			// local host.
			return LOCAL;
		}
	}
}
