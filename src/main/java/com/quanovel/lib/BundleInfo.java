/*
 * Fills a caller-supplied map with identity data about the running app: package name, app token, a
 * build id, debug-signing flag, label and version. The build id is derived once per process from
 * the SHA1 digest entries of the APK manifest, XOR-folded into 16 bytes and hex-encoded, then
 * cached in a static field. The debug flag comes from the issuer of the first signing certificate.
 */
package com.quanovel.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BundleInfo
{
	/**
	 * Null until the first pack call; set to "" when no digests could be read, so a failed
	 * derivation is not retried.
	 */
	private static String sBuildUUID = null;

	private static final String DEBUG_DN_CN = "cn=android debug";


	public static void pack(final Context context, final String appToken, final Map<String,Object> o)
	{
		if (sBuildUUID == null) { initBuildUUID(context); }

		final String packageName = context.getPackageName();
		o.put("bundle_identifier", packageName);
		o.put("application_token", appToken);
		o.put("uuid", sBuildUUID);
		try
		{
			final PackageManager pm = context.getPackageManager();
			final ApplicationInfo applicationInfo = context.getApplicationInfo();

			// True only when the first signing certificate's issuer DN, lowercased, starts with
			// DEBUG_DN_CN; any exception while reading it yields false.
			o.put("beta", wasSignedWithDebugCertificate(pm, packageName));

			if ((applicationInfo != null) && (pm != null))
			{
				try
				{
					final String appName = pm.getApplicationLabel(applicationInfo).toString();
					o.put("app_name", appName);
				}
				catch (NullPointerException e)
				{
					Log.wtf("Did fail to get app name", e);
					o.put("app_name", "");
				}
			}
			else
			{
				o.put("app_name", packageName);
			}
			// If the package is not found, the exception is caught below, so app_version and
			// app_version_number are simply absent from the map.
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			o.put("app_version", packageInfo.versionName);
			o.put("app_version_number", packageInfo.versionCode);
		}
		catch (final PackageManager.NameNotFoundException ignored) {}
	}

	/**
	 * Derives a build id by XOR-folding the SHA1 digests of the APK manifest entries into 16 bytes.
	 */
	private static void initBuildUUID(final Context context)
	{
		// Sorted by entry name so the fold below sees digests in a fixed order; order matters
		// because the write position carries over between digests.
		final TreeMap<String, String> digests = new TreeMap<String, String>();
		String sourceDir;
		JarFile jar = null;
		Manifest mf = null;
		try
		{
			sourceDir = context.getApplicationInfo().sourceDir;
			jar = new JarFile(sourceDir);
			mf = jar.getManifest();
			jar.close();

			final Map<String,Attributes> map = mf.getEntries();
			final Attributes.Name key = new Attributes.Name("SHA1-Digest");
			for (Map.Entry<String,Attributes> entry : map.entrySet())
			{
				final Attributes atributes = entry.getValue();
				if (atributes.containsKey(key))
				{
					digests.put(entry.getKey(), atributes.getValue("SHA1-Digest"));
				}
			}
		}
		catch (Exception ignored) { }

		// Any exception above leaves this map empty, which gives the empty build id.
		if (digests.size() == 0)
		{
			sBuildUUID = "";
		}
		else
		{
			final byte[] bin = new byte[16];
			int p = 0;
			for (final Map.Entry<String, String> entry : digests.entrySet())
			{
				final byte[] e = Base64.decode(entry.getValue(), Base64.DEFAULT);
				for (byte b : e)
				{
					// A SHA-1 digest decodes to 20 bytes, so the first fills positions 0 to 15 and
					// wraps 4 bytes back onto 0 to 3, and the next digest starts at position 4.
					bin[p] ^= b;
					p = (p + 1) % 16;
				}
			}

			sBuildUUID = convertBytesToUUID(bin, false);
		}
	}

	private static String convertBytesToUUID(final byte[] bin, final boolean usesDashes)
	{
		String ans = "";
		for (int i = 0; i < 16; i++)
		{
			// A negative byte formats as its unsigned value, such as -1 giving "ff", so each byte
			// adds exactly two characters.
			final String byteString = String.format("%02x", Byte.valueOf(bin[i]));
			ans += byteString;
			// With dashes the 32 hex characters become 8-4-4-4-12 groups; pack uses the undashed
			// form.
			if (usesDashes && (i == 3 || i == 5 || i == 7 || i == 9))
			{
				ans += '-';
			}
		}
		return ans;
	}

	private static boolean wasSignedWithDebugCertificate(final PackageManager pm, final String packageName)
	{
		try
		{
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			final Signature[] signatures = packageInfo.signatures;
			final byte[] cert = signatures[0].toByteArray();

			final InputStream input = new ByteArrayInputStream(cert);
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			final String certIssuer = c.getIssuerDN().getName().toLowerCase(Locale.US);
			return certIssuer.startsWith(DEBUG_DN_CN);
		}
		catch (Exception e)
		{
			return false;
		}

	}

}
