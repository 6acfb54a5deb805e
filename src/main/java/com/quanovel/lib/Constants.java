/*
 * Holds the SDK version string and the logging tag.
 */
package com.quanovel.lib;

public class Constants
{
	public static final String VERSION = TestFlightProperties.getString("tfsdk.version");
	public static final String LOG_TAG = "TestFlight SDK";
}
