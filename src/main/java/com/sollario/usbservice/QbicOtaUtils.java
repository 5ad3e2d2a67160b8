/*
 * Finds update zips on USB storage and checks whether one may be installed. The scan returns up to
 * two zip paths and notes whether a flexupdate marker file is present. checkOtaJarValid opens a
 * zip as a JarFile and picks build.prop or flex.prop. getCertificates reads that entry line by
 * line, setting static flags, and returns its certificates. The flags are then checked,
 * certificates are compared with a fixed digest, and every other non-signature entry must carry a
 * matching certificate. All state is static and shared between calls, so a validation uses the
 * flex marker from the most recent scan.
 */
package com.sollario.usbservice;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class QbicOtaUtils {
    private static final String TAG = QbicOtaUtils.class.getSimpleName();

    private static final boolean IS_SUPPORT_USB_FOLDER = false;
    private static JarEntry jarBuildProp;
    private static JarEntry jarFlexProp;
    private static final String check_file_build = "system/build.prop";
    private static final String check_file_flex = "flex/flex.prop";
    private static final String flex_identify = "flexupdate";
    /**
     * Holds no "=", so getCertificates strips the key plus "=" to get the package's flex version.
     */
    private static final String flex_version_ = "ro.qbic.flex.version";
    private static final String flex_vendor_ = "ro.qbic.flex.vendor";
    /**
     * Read as a system property. Only the value "true" makes a full update also require
     * flex/flex.prop in the package.
     */
    private static final String ota_withflex_prop = "ro.qbic.ota.withflex";
    /**
     * Matched at line start. The rest of the line is parsed as seconds and compared with
     * Build.TIME / 1000.
     */
    private static final String build_time_prefix = "ro.build.date.utc=";
    private static final String build_product_name_prefix = "ro.product.device=";
    /**
     * These flags are set while getCertificates reads a property file and are read by
     * checkOtaJarValid, which resets them before each check.
     */
    private static boolean build_product_name_equal = false;
    private static boolean build_time_bigger = false;
    private static boolean flex_version_diff = false;
    private static boolean is_flex_update = false;
    /**
     * Set by the USB scan when the storage holds a flexupdate file.
     */
    private static boolean is_usb_flex_update = false;

    /**
     * Replaced on every checkOtaJarValid call and used by getCertificates to read system
     * properties.
     */
    private static Context mContext;

    /**
     * Digest of the accepted certificate's encoded form. Each certificate is digested with the MD5
     * MessageDigest and compared against it byte for byte.
     */
    private static final byte[] QBIC_CERT_MD5 = {
            (byte) 0x98, (byte) 0x88, (byte) 0xcb, (byte) 0x72,
            (byte) 0x30, (byte) 0xb6, (byte) 0x4b, (byte) 0x82,
            (byte) 0x04, (byte) 0x30, (byte) 0xb2, (byte) 0xd6,
            (byte) 0x6c, (byte) 0xf7, (byte) 0x68, (byte) 0xc9,
    };

    /**
     * Result codes of checkOtaJarValid. Any exception during validation maps to OTA_ERROR_CERT.
     */
    public static final int OTA_OK = 0;
    public static final int OTA_ERROR_CERT = 1;
    public static final int OTA_ERROR_VERSION = 2;

    /**
     * Returns at most two .zip paths. It also sets is_usb_flex_update when a file named flexupdate
     * (any case) is seen. An exception ends the walk but keeps the paths found so far.
     */
    public static List<String> findZipAtMost2FilesFromUSB() {

        // Reset at the start of each scan so a marker seen on earlier storage does not carry over.
        is_usb_flex_update = false;

        List<String> fns = new ArrayList<String>(2);

        String dir = UsbService.USB_STORAGE_PATH;

        // Only the root is pushed, and directories found are logged but never pushed. So only
        // files directly under USB_STORAGE_PATH are examined.
        Stack<String> folders = new Stack<String>();
        folders.add(dir);

        try {
            while (folders.size() != 0) {
                String curdir = folders.pop();

                File d2 = new File(curdir);
                File[] list = d2.listFiles();

                // listFiles returns null when the path is not a readable directory; such paths are
                // skipped like empty ones.
                if (list == null || list.length == 0)
                    continue;

                for (File f : list) {
                    String name = f.getName();
                    String fn = f.getPath();
                    // Skips lost.dir in any case, plus any name starting with "$" or ".".
                    if (name.toLowerCase().equals("lost.dir")
                            || name.startsWith("$")
                            || name.startsWith(".")) {
                        Log.d(TAG, "Bypass file " + f.getPath());
                        continue;
                    }
                    if (f.isDirectory()) {
                        Log.d(TAG, "ByBypass file " + f.getPath());
                    } else if (f.isFile() && (TextUtils.equals(name.toLowerCase(), flex_identify))) {
                        is_usb_flex_update = true;
                    } else if (f.isFile() && name.toLowerCase().endsWith(".zip")) {
                        Log.d(TAG, "Find file " + fn);
                        fns.add(fn);
                        // The scan returns as soon as a second zip appears, in listFiles order. A
                        // marker file listed after that second zip is never seen.
                        if (fns.size() > 1) {
                            return fns;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception during traversal " + dir, e);
        }
        return fns;
    }

    /**
     * Returns OTA_OK only if the chosen property entry yields certificates, passes the version
     * checks, carries the expected certificate, and every other non-signature entry is signed with
     * it too.
     */
    public static int checkOtaJarValid(Context ctx, String fn) {
        MessageDigest md = null;
        JarFile jf = null;
        mContext = ctx;

        boolean found_corrent_cert_file = false;
        byte[] buff = new byte[8192];
        // Clears every result of a previous call, because getCertificates only ever sets these
        // flags to true.
        jarFlexProp = null;
        jarBuildProp = null;
        build_product_name_equal = false;
        build_time_bigger = false;
        flex_version_diff = false;
        // Seeded from the last USB scan. An entry named flexupdate inside the zip also turns it
        // on.
        is_flex_update = is_usb_flex_update;
        boolean is_ota_followed_by_flex = false;

        if (TextUtils.equals("true", Utils.getSystemProperties(mContext, ota_withflex_prop))){
            is_ota_followed_by_flex = true;
            Log.d(TAG, "OTA package should include flex content");
        }
        try {
            md = MessageDigest.getInstance("MD5");
            jf = new JarFile(fn);
            // First pass records only the property entries. If a name occurs twice, the later
            // entry wins.
            for (Enumeration<JarEntry> entries = jf.entries(); entries.hasMoreElements();) {
                JarEntry je = entries.nextElement();
                if (je == null) {
                    Log.e(TAG, "empty je");
                    return OTA_ERROR_CERT;
                }
                if (TextUtils.equals(je.getName(), flex_identify)){
                    is_flex_update = true;
                    Log.d(TAG, "je.getName(): " +je.getName());
                } else if (TextUtils.equals(je.getName(), check_file_build)){
                    jarBuildProp = je;
                } else if (TextUtils.equals(je.getName(), check_file_flex)){
                    jarFlexProp = je;
                }
            }
            JarEntry je;
            // The flex path validates flex/flex.prop and the full path validates
            // system/build.prop. If the chosen entry is absent, je is null, and the
            // NullPointerException on je.getName() is caught below as OTA_ERROR_CERT.
            if (is_flex_update)
                je = jarFlexProp;
            else
                je = jarBuildProp;
            Log.d(TAG, "getCertificates in " + je.getName() + "; is_flex_update=" + is_flex_update);
            // Reading the entry here is what sets the flags tested just below, so this call must
            // come before those checks.
            Certificate[] certs = getCertificates(jf, je, buff);
            if (certs == null || certs.length < 1) {
                Log.e(TAG, "empty certs for je " + je.getName());
                return OTA_ERROR_CERT;
            }
            // A full update must match the device name and be strictly newer. With a current build
            // time of 1000 s and a package time of 1000, the difference is 0, so the result is
            // OTA_ERROR_VERSION.
            if (!is_flex_update) {
                if (!build_product_name_equal) {
                    Log.e(TAG, "OTA_ERROR_VERSION! product name not equal");
                    return OTA_ERROR_VERSION;
                }
                if (!build_time_bigger) {
                    Log.e(TAG, "OTA_ERROR_VERSION!");
                    Log.d(TAG, "build_time_bigger=" + build_time_bigger);
                    return OTA_ERROR_VERSION;
                }
                if (is_ota_followed_by_flex) {
                    if (jarFlexProp == null || !TextUtils.equals(jarFlexProp.getName(), check_file_flex)) {
                        Log.e(TAG, "OTA_ERROR_VERSION: has no flex content!");
                        return OTA_ERROR_VERSION;
                    }
                }
            } else if (!flex_version_diff) {
                Log.d(TAG, "OTA_ERROR_VERSION!flex_version_diff=" + flex_version_diff);
                return OTA_ERROR_VERSION;
            }
            for (Certificate cert : certs) {
                if (cert != null) {
                    // digest() also resets md, so each certificate is hashed on its own.
                    byte[] md5sum = md.digest(cert.getEncoded());
                    if (Arrays.equals(QBIC_CERT_MD5, md5sum)) {
                        found_corrent_cert_file = true;
                        break;
                    }
                }
            }
            if (!found_corrent_cert_file) {
                Log.e(TAG, "je " + je.getName() + " do not has correct cert");
                return OTA_ERROR_CERT;
            }
            // Second pass reads every file entry fully. Directories and top-level META-INF
            // signature files are exempt.
            for (Enumeration<JarEntry> entries = jf.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || isSignatureEntry(entry.getName())) {
                    continue;
                }
                if (!hasQbicCert(jf, entry, buff, md)) {
                    Log.e(TAG, "je " + entry.getName() + " do not has correct cert");
                    return OTA_ERROR_CERT;
                }
            }
            return OTA_OK;
        } catch (Exception e) {
            Log.e(TAG, "exception during read jf", e);
            return OTA_ERROR_CERT;
        } finally {
            // Runs on every return path, including the early error returns, so the JarFile is
            // always closed once opened.
            try {
                if (jf != null)
                    jf.close();
            } catch (Exception e) {
                Log.e(TAG, "exception during close jf", e);
            }
        }
    }

    /**
     * Case-insensitive. Index 9 is just past "META-INF/", so only files directly in that folder
     * qualify. "META-INF/CERT.RSA" is true; "META-INF/a/CERT.RSA" and "META-INF/x.txt" are false.
     */
    private static boolean isSignatureEntry(String name) {
        String upper = name.toUpperCase();
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', 9) >= 0) {
            return false;
        }
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF")
                || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    private static boolean hasQbicCert(JarFile jf, JarEntry entry, byte[] buff, MessageDigest md)
            throws Exception {
        // Exceptions from reading propagate to checkOtaJarValid, which returns OTA_ERROR_CERT.
        InputStream is = jf.getInputStream(entry);
        try {
            // The entry must be read through before its certificates are available.
            while (is.read(buff) != -1) {
            }
        } finally {
            is.close();
        }
        // Null means the entry is unsigned, which counts as a failure. Otherwise the first
        // certificate whose digest matches returns true.
        Certificate[] certs = entry.getCertificates();
        if (certs == null) {
            return false;
        }
        for (Certificate cert : certs) {
            if (cert != null && Arrays.equals(QBIC_CERT_MD5, md.digest(cert.getEncoded()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the property entry as UTF-8 lines. In full mode it sets the build-time and
     * product-name flags; in flex mode it sets the version flag. It then returns the entry's
     * certificates, or null on any exception.
     */
    private static Certificate[] getCertificates(JarFile jf, JarEntry je, byte[] buff) {
        InputStream is = null;
        Certificate[] certs = null;

        try {
            is = jf.getInputStream(je);
            String line;
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // The entry must be read through before its certificates are available.
            while((line = bufReader.readLine()) != null) {
                if (!is_flex_update) {
                    if (line.startsWith(build_time_prefix)) {
                        String ota_build_time_string = line.replace(build_time_prefix, "");
                        // A non-numeric value throws here. The catch returns null, which the
                        // caller reports as OTA_ERROR_CERT.
                        long ota_time = Long.valueOf(ota_build_time_string);
                        // Build.TIME is in milliseconds, so dividing by 1000 puts both times in
                        // seconds.
                        long curr_date_time = Build.TIME / 1000;
                        Log.i(TAG, "ota build time:" + ota_build_time_string + "; current system build time:" +
                            String.valueOf(curr_date_time));
                        if ((ota_time - curr_date_time) > 0) {
                            build_time_bigger = true;
                        }
                    } else if (line.startsWith(build_product_name_prefix)) {
                        String ota_product_name = line.replace(build_product_name_prefix, "");
                        String sys_product_name = Build.DEVICE;
                        Log.i(TAG, "ota product name:" + ota_product_name + "; current system product.name=" + sys_product_name);
                        // Requires an exact, case-sensitive match with Build.DEVICE.
                        if (TextUtils.equals(ota_product_name, sys_product_name)) {
                            build_product_name_equal = true;
                        }
                    }
                } else {
                    if (line.startsWith(flex_version_)) {
                        String ota_flex_version = line.replace(flex_version_ + "=", "");
                        Log.i(TAG, "ota flex version:" + ota_flex_version + "; current flex vendor:" +
                            Utils.getSystemProperties(mContext, flex_version_));
                        // Compared against the current value of the same property on the running
                        // system.
                        if (!TextUtils.equals(ota_flex_version, Utils.getSystemProperties(mContext, flex_version_))) {
                            flex_version_diff = true;
                        }
                    }
                }
            }
            // Called only after the loop has reached end of stream, as JarEntry certificates
            // require.
            certs = je.getCertificates();
        } catch (Exception e) {
            Log.e(TAG, "getCertificates fail " + je.getName(),e);
            certs = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "getCertificates close is fail " + je.getName(),e);
            }
        }
        return certs;
    }
}
