/*
 * Looks up keys in a properties resource on the class path, loading it on the first call and
 * keeping it for the rest of the process.
 */
package com.quanovel.lib;

import com.quanovel.lib.core.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the properties shipped in the SDK's jar (tfsdk.properties).
 */
public class TestFlightProperties
{
	private static final String RESOURCE = "/tfsdk.properties";

	private static Properties sProperties;

	public static synchronized String getString(String key)
	{
		// The Properties is assigned before it is loaded, so if loading fails the empty set stays
		// cached and every later call returns null without reading again.
		if (sProperties == null)
		{
			sProperties = new Properties();
			try (InputStream in = TestFlightProperties.class.getResourceAsStream(RESOURCE))
			{
				sProperties.load(in);
			}
			catch (IOException e)
			{
				Logger.e("Unable to read " + RESOURCE, e);
			}
		}
		return sProperties.getProperty(key);
	}
}
