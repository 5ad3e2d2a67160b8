/*
 * Downloads an update descriptor XML and then the firmware image it names, checks both, and either
 * installs the image through RecoverySystem or leaves it for a later daily-reboot install.
 * Settings read from the default SharedPreferences at construction drive the descriptor request
 * and the install timing. perform() walks the steps in order and checks the volatile cancel flag
 * between the long downloads, so cancel() can stop it. Before install, the image is checked
 * against the descriptor's MD5 and then by QbicOtaUtils; verify() runs that second check on a file
 * moved into place. clean() and createDirs() are static and manage the fixed working paths.
 */
package com.sollario.usbservice.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.OtaDefines;
import com.sollario.common.OtaNative;
import com.sollario.usbservice.QbicOtaUtils;
import com.sollario.usbservice.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

public class OtaUpdater {
    private static final String TAG = OtaUpdater.class.getSimpleName();

    /**
     * Descriptor and header files live under the app's files directory, while the image itself
     * goes to /cache/ota. These paths are fixed, so perform(), verify(), clean() and
     * installPackage() all work on the same files.
     */
    @SuppressLint("SdCardPath")
    private static final String APP_FILES_PATH = "/data/data/com.sollario.usbservice/files";
    private static final String APP_OTA_PATH = APP_FILES_PATH + "/ota";
    private static final String CACHE_OTA_PATH = "/cache/ota";
    private static final String XML_HEADER_PATH = APP_OTA_PATH + "/update.xml.header";
    private static final String XML_BODY_PATH = APP_OTA_PATH + "/update.xml";
    private static final String OTA_HEADER_PATH = APP_OTA_PATH + "/image.zip.header";
    private static final String OTA_BODY_PATH = CACHE_OTA_PATH + "/image.zip";

    /**
     * Speed value passed as the last argument of downloadIfNeed for image downloads: 100 * 1024 =
     * 102400 normally, and MAX_SPEED when the trigger is "immediately".
     */
    private static final long NORMAL_SPEED = 100 * 1024;
    private static final long MAX_SPEED = 1153434L;

    private final String mAction;
    private final String mMethod;
    /**
     * Not final: it starts as the stored preference and perform() replaces it when the descriptor
     * carries a recognised trigger attribute.
     */
    private String mUpdateMinus;
    /**
     * Checksum saved by an earlier run that deferred install to the daily reboot; a non-empty
     * value means such an install was pending when this instance was built.
     */
    private final String mXmlChecksum;
    private final Context mContext;
    /**
     * volatile so a write from cancel() on another thread is seen by perform(), which polls it
     * between download steps.
     */
    private volatile boolean mIsCancel = false;

    OtaUpdater(Context aContext) {
        mContext = aContext;
        // All four values are read once here and default to an empty string when a key is absent,
        // so later preference changes need a new instance.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAction = sp.getString("action", "");
        mMethod = sp.getString("method", "");
        mUpdateMinus = sp.getString("updateMinus", "");
        mXmlChecksum = sp.getString("checksum", "");
    }

    /**
     * Runs the whole check, download and install sequence. Every return path yields true, so
     * failures show only in the log and in which files are left behind.
     */
    boolean perform() {
        // The directories must exist before any download writes into them.
        boolean createDirRet = createDirs();
        if (!createDirRet) {
            Log.d(TAG, "Create ota dir fail, reset alarm");
        } else {
            int dlRet = OtaNative.downloadIfNeed(mAction, mMethod
                    , XML_BODY_PATH, XML_HEADER_PATH, false, 0);
            Log.d(TAG, "Xml download ret is " + dlRet);

            // A cancel stops the run here, before the descriptor is parsed.
            if (!mIsCancel) {
                // Throughout this method a dlRet of 0 is treated as a failed download.
                if (dlRet == 0) {
                    // need to download xml
                    Log.e(TAG, "Download xml fail, retry later");
                } else {
                    // check xml body
                    OtaXmlReader xmlreader = new OtaXmlReader(XML_BODY_PATH);
                    Bundle data = xmlreader.perform();
                    if (data == null) {
                        // need to download xml
                        Log.e(TAG, "Xml format incorrect, retry later");
                    } else {
                        // clear any pending daily reboot install
                        if (!TextUtils.isEmpty(mXmlChecksum)) {
                            //need to reset daily reboot install path
                            OtaService.setDailyRebootInstallPath(mContext, "");
                            // need to reset saved checksum
                            saveChecksum(null);
                        }

                        // product name not match then return
                        if (data.containsKey("model")) {
                            // Compared with ro.product.device. A mismatch ends the run without
                            // downloading the image; a descriptor with no model skips the check
                            // entirely.
                            String productName = data.getString("model", "");
                            String sysProductName = Utils.getSystemProperties(mContext, "ro.product.device");
                            if (!TextUtils.equals(sysProductName, productName)) {
                                Log.e(TAG, "product name different [" + sysProductName + "] [" + productName + "]");
                                return true;
                            }
                        }

                        //check if ota is later to current rom build date
                        if (data.containsKey("buildtime")) {
                            try {
                                Log.d(TAG, "Checking build date utc...");
                                // Build.TIME is in milliseconds, so dividing by 1000 compares in
                                // seconds. For example, current 5000 and descriptor 5000 skip the
                                // download, because only a strictly newer build goes ahead. An
                                // unparsable buildtime is logged and the download proceeds.
                                long currBuildTime = Build.TIME/1000;
                                long otaBuildTime = Long.parseLong(data.getString("buildtime"));
                                if (otaBuildTime <= currBuildTime) {
                                    Log.e(TAG, "Not download image because ota time " + otaBuildTime + " smaller than current rom time " + currBuildTime);
                                    return true;
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "build time number format exception", e);
                            }
                        }

                        if (data.containsKey("trigger")) {
                            String updateMinus = data.getString("trigger");
                            // The trigger is matched case-insensitively and the canonical spelling
                            // from OtaDefines is kept, so the later exact checks for "immediately"
                            // and "alignDailyReboot" work. An unknown trigger leaves the
                            // preference value in place.
                            for (int u=0; u<OtaDefines.VALUES_UPDATEMINUS.length; u++) {
                                if (OtaDefines.VALUES_UPDATEMINUS[u].equalsIgnoreCase(updateMinus)) {
                                    mUpdateMinus = OtaDefines.VALUES_UPDATEMINUS[u];
                                    break;
                                }
                            }
                        }


                        // source is tried first as a complete URL.
                        String otaSrc = data.getString("source");
                        if (TextUtils.isEmpty(otaSrc)) {
                            Log.e(TAG, "No src information");
                        } else {
                            // download image body
                            if (!mIsCancel) {
                                // first treat otaSrc as an absolute url
                                dlRet = OtaNative.downloadIfNeed(otaSrc, ""
                                        , OTA_BODY_PATH, OTA_HEADER_PATH, true
                                        , ("immediately".equals(mUpdateMinus) ? MAX_SPEED : NORMAL_SPEED));
                                Log.d(TAG, "First time, Absolute image download ret is " + dlRet);

                                if (!mIsCancel) {
                                    // treat otaSrc as relative path, and re-construct uri
                                    // if otaSrc is start with http:// or https://, then skip
                                    // this step
                                    if (dlRet == 0
                                            && !(otaSrc.toLowerCase(Locale.US).startsWith("http://")
                                            || otaSrc.toLowerCase(Locale.US).startsWith("https://"))) {
                                        // This step runs only when the absolute attempt failed and
                                        // source has no http or https scheme. source is then
                                        // resolved against the final URL recorded in the
                                        // descriptor's header file. For example, a final URL
                                        // ending "/dir/update.xml" with source "image.zip" gives
                                        // one ending "/dir/image.zip". Any exception here leaves
                                        // dlRet at 0.
                                        String xmlFinalUrl = null;
                                        try {
                                            xmlFinalUrl = OtaNative.getCurlFinalUrl(XML_HEADER_PATH);
                                            String otaImageUrl = new URL(new URL(xmlFinalUrl), otaSrc).toString();
                                            dlRet = OtaNative.downloadIfNeed(otaImageUrl, ""
                                                    , OTA_BODY_PATH, OTA_HEADER_PATH, true
                                                    , ("immediately".equals(mUpdateMinus) ? MAX_SPEED : NORMAL_SPEED));
                                            Log.d(TAG, "Second time, Relative image download ret is " + dlRet);
                                            if (mIsCancel) {
                                                return true;
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Exception during re-construct uri " + xmlFinalUrl + " " + otaSrc, e);
                                        }
                                    }

                                    if (dlRet == 0) {
                                        // need to download ota image
                                        Log.e(TAG, "Download image fail, retry later");
                                    } else {
                                        File otaFile = new File(OTA_BODY_PATH);
                                        if (!otaFile.exists()) {
                                            // need to download ota image
                                            Log.e(TAG, "Ota file not found, retry later");
                                        } else {
                                            // The image is made readable by all users before it is
                                            // checked.
                                            otaFile.setReadable(true, false);
                                            // The descriptor checksum is compared byte for byte
                                            // with md5()'s lowercase, zero-padded, 32-character
                                            // hex, so the descriptor must give lowercase hex to
                                            // match.
                                            byte[] xmlMd5Checksum = data.getString("checksum").getBytes();
                                            byte[] result = md5(OTA_BODY_PATH);
                                            if (xmlMd5Checksum == null || !Arrays.equals(xmlMd5Checksum, result)) {
                                                // need to download ota image
                                                Log.e(TAG, "MD5 not match, retry later"
                                                        + ", xml:" + (xmlMd5Checksum == null ? null : new String(xmlMd5Checksum))
                                                        + ", result:" + (result == null ? null : new String(result)));
                                            } else {
                                                // perform ota jar validation
                                                if (checkOtaJarValid() == QbicOtaUtils.OTA_OK) {
                                                    // After validation, a cancel still prevents install.
                                                    // With alignDailyReboot the checksum is saved and
                                                    // the image path is handed to OtaService for the
                                                    // reboot; any other trigger installs at once.
                                                    if (!mIsCancel) {
                                                        if ("alignDailyReboot".equals(mUpdateMinus)) {
                                                            // save checksum for daily reboot
                                                            saveChecksum(data.getString("checksum"));

                                                            OtaService.setDailyRebootInstallPath(mContext, OTA_BODY_PATH);
                                                            Log.d(TAG, "Install image during dailyReboot");
                                                        } else {
                                                            // install package immediately
                                                            installPackage();
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Moves the given file into the image path and validates it. Returns -1 when the move fails,
     * otherwise the code from checkOtaJarValid().
     */
    public int verify(String filepath) {
        int result = -1;
        if (mvOtaFile(filepath)) {
            result = checkOtaJarValid();
        }
        return result;
    }

    /**
     * Renames only when the source exists and nothing is at the destination yet, so an existing
     * image blocks the move. renameTo can fail, for example across filesystems, and then returns
     * false.
     */
    private boolean mvOtaFile(String filepath) {
        boolean ret = false;
        if (!TextUtils.isEmpty(filepath)) {
            File src = new File(filepath);
            File dst = new File(OTA_BODY_PATH);
            if (src != null && src.exists()) {
                if (dst != null && !dst.exists()) {
                    try {
                        ret = src.renameTo(dst);
                    } catch (Exception e) {
                        Log.e(TAG, "fail to rename from " + src.getName() + " to " + dst.getName());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Passes OTA_OK, OTA_ERROR_VERSION and OTA_ERROR_CERT through unchanged and maps any other
     * result to -1, logging each non-OK case.
     */
    private int checkOtaJarValid() {
        int result = -1;
        String otaPath = OTA_BODY_PATH;

        int validResult = 0;
        if ((validResult = QbicOtaUtils.checkOtaJarValid(mContext, otaPath)) == QbicOtaUtils.OTA_OK) {
            result = validResult;
        } else if (validResult == QbicOtaUtils.OTA_ERROR_VERSION) {
            result = validResult;
            Log.e(TAG, "Not pass jar validation result:" + validResult);
        } else if (validResult == QbicOtaUtils.OTA_ERROR_CERT) {
            result = validResult;
            Log.e(TAG, "Not pass jar validation result:" + validResult);
        } else {
            Log.e(TAG, "Not pass jar validation result:" + validResult);
        }
        return result;
    }


    /**
     * RecoverySystem.installPackage normally reboots into recovery. An IOException returns false
     * and leaves the image in place.
     */
    public boolean installPackage() {
        Log.d(TAG, "Install image just now");
        try {
            RecoverySystem.installPackage(mContext, new File(OTA_BODY_PATH));
        } catch (IOException e) {
            Log.e(TAG, "IOException during install package", e);
            return false;
        }
        Log.d(TAG, "Start to install package");
        return true;
    }

    /**
     * The flag is set before the native layer is asked to stop, so perform() sees the cancel when
     * the blocking download returns.
     */
    public void cancel() {
        mIsCancel = true;
        OtaNative.cancelDownload();
    }

    public boolean isCancel() {
        return mIsCancel;
    }

    /**
     * Deletes the descriptor, header and image files plus their .tmp variants. It first ensures
     * the directories and does nothing if that fails; failed deletions are only logged.
     */
    public static void clean() {
        if (createDirs()) {
            String[] fns = new String[]{XML_HEADER_PATH, XML_HEADER_PATH+".tmp"
                    , XML_BODY_PATH, XML_BODY_PATH+".tmp"
                    , OTA_HEADER_PATH, OTA_HEADER_PATH+".tmp"
                    , OTA_BODY_PATH, OTA_BODY_PATH+".tmp"};
            for (String fn : fns) {
                File f = new File(fn);
                if (f.exists()) {
                    boolean ret = f.delete();
                    if (!ret) {
                        Log.d(TAG, "clean, rm " + f.getName() + " fail " + ret);
                    }
                }
            }
        }
    }

    /**
     * A null or empty checksum removes the key rather than storing an empty string; apply() writes
     * asynchronously.
     */
    private void saveChecksum(String checksum) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        if (TextUtils.isEmpty(checksum)) {
            editor.remove("checksum");
        } else {
            editor.putString("checksum", checksum);
        }
        editor.apply();
    }

    /**
     * Returns the digest as ASCII bytes of lowercase hex, or null if the file cannot be read or
     * MD5 is unavailable.
     */
    private byte[] md5(String aPath) {
        byte[] result = null;
        MessageDigest md5 = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(aPath);
            md5 = MessageDigest.getInstance("MD5");
            byte[] data = new byte[8192];
            int len = -1;
            md5.reset();
            // read() returns -1 at end of stream, which ends the loop.
            while ((len = fis.read(data)) > 0) {
                md5.update(data, 0, len);
            }
            result = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "md5, NoSuchAlgorithmException", e);
        } catch (IOException e) {
            Log.e(TAG, "md5, IOException", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "md5, IOException during closing fis", e);
                }
            }
        }

        // lowercase hex string, zero padded to 32 chars
        byte[] tmp = null;
        if (result != null) {
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a yields 31 digits; %32s pads that with a leading space, which
            // becomes '0'.
            BigInteger bi = new BigInteger(1, result);
            String strhex = bi.toString(16);
            strhex = String.format("%32s",strhex).replace(' ', '0');
            tmp = strhex.getBytes();
        }
        return tmp;
    }

    /**
     * All three directories are attempted even after a failure. The result is true only if each
     * one exists as a directory afterwards.
     */
    private static boolean createDirs() {
        boolean ret;
        // cache path
        ret = createDir(CACHE_OTA_PATH);
        // files path
        ret &= createDir(APP_FILES_PATH);
        // app ota path
        ret &= createDir(APP_OTA_PATH);
        return ret;
    }

    /**
     * A plain file occupying the path is deleted, the directory is created if missing, and it is
     * then made readable and traversable by all users. Returns false if no directory is there at
     * the end.
     */
    private static boolean createDir(String aPath) {
        boolean ret = true;
        File f = new File(aPath);
        // F is file, remove it
        if (f.exists() && !f.isDirectory()) {
            f.delete();
        }
        // F not exists, create it
        if (!f.exists()) {
            f.mkdirs();
        }
        // F is dir
        if (f.exists() && f.isDirectory()) {
            f.setReadable(true, false);
            f.setExecutable(true, false);
        } else {
            ret = false;
            Log.e(TAG, "fail to create dir " + aPath);
        }
        return ret;
    }
}
