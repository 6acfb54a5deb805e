/*
 * Adds the device's API level (an Integer), manufacturer and model, read straight from
 * android.os.Build, to a map the caller owns, replacing any earlier values under those keys.
 */
package com.quanovel.lib;

import android.content.Context;
import android.os.Build;

import java.util.Map;

public class DeviceInfo
{
	/**
	 * Puts the Android API level, the manufacturer and the model of the device into o.
	 */
	public static void pack(final Context context, final Map<String,Object> o)
	{
		o.put("android_api_level", Build.VERSION.SDK_INT);
		o.put("manufacturer", Build.MANUFACTURER);
		o.put("model", Build.MODEL);
	}
}
