/*
 * Builds a minimal APK and a debug signature under Robolectric and checks the uuid and beta flag
 * that BundleInfo.pack derives from them. The APK is a jar holding only a manifest with one
 * SHA1-Digest entry, and the package's signature is the certificate from the keystore that the
 * debug.keystore system property names.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

@RunWith(RobolectricTestRunner.class)
public class BundleInfoTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void buildIdFoldsTheApksDigestsAndDebugCertificateMakesBeta() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The digest bytes are 0, 1, ..., 19, twenty bytes, the length of a SHA-1.
        byte[] digest = new byte[20];
        for (int i = 0; i < digest.length; i++) {
            digest[i] = (byte) i;
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getEntries().put("classes.dex", new Attributes());
        // Stored Base64-encoded, the form jar manifests use for digests.
        manifest.getAttributes("classes.dex").putValue("SHA1-Digest", Base64.getEncoder().encodeToString(digest));
        File apk = mFolder.newFile("app.apk");
        // Writes a jar that has the manifest and no entries, and closes it at once.
        new JarOutputStream(new FileOutputStream(apk), manifest).close();
        // Points the app at this file as its installed APK.
        app.getApplicationInfo().sourceDir = apk.getPath();

        KeyStore debugKeys = KeyStore.getInstance("PKCS12");
        // The test needs the debug.keystore property set to the keystore's path; its certificate
        // entry is read under the alias "debug".
        try (FileInputStream in = new FileInputStream(System.getProperty("debug.keystore"))) {
            debugKeys.load(in, "changeit".toCharArray());
        }
        // Replaces the package's signatures with the single debug certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(debugKeys.getCertificate("debug").getEncoded()) };

        Map<String, Object> bundleInfo = new TreeMap<String, Object>();
        // The expected uuid matches an XOR fold: 0^16, 1^17, 2^18 and 3^19 each give 0x10, bytes 4
        // to 15 stay 04 to 0f, and the 16 bytes make 32 hex characters.
        BundleInfo.pack(app, FlightTest.TOKEN, bundleInfo);

        // Bytes 16 to 19 of the digest fold back onto bytes 0 to 3.
        assertEquals("101010100405060708090a0b0c0d0e0f", bundleInfo.get("uuid"));
        // beta is expected to be true because the package is signed with the debug certificate.
        assertEquals(true, bundleInfo.get("beta"));
    }
}
