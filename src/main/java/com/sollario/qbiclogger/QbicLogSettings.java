/*
 * Constants and helpers that decide where logs are saved and what they are named. getSaveStorage
 * reads the chosen storage number from a system property. STORAGE_TYPE maps that number to a base
 * path, a subfolder and a minimum free space. getFilePath joins these with a name from
 * getFileName. Each name carries a seven-digit serial kept in the app's shared preferences, so
 * naming changes persistent state and is synchronized. getStorageState and createUsbLogFolder
 * query or prepare removable storage, caching device properties and the last mount states they saw
 * in static fields.
 */
package com.sollario.qbiclogger;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.sollario.usbservice.App;
import com.sollario.usbservice.UsbService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QbicLogSettings {

    private static final String TAG = QbicLogSettings.class.getSimpleName();

    public static final String KEY_SERIAL_NO = "serial";
    public static final String STR_KEY_STORAGE_TYPE = "storage_type";
    public static final String STR_PROPERTY_STORAGE = "persist.sys.logstorage";
    public static final String STR_PROPERTY_SERIALNO = "ro.serialno";
    public static final String STR_PROPERTY_DEVICE = "ro.product.device";

    public static final String STR_INTERNAL_FOLDER = "_internal_debug_log";
    public static final String STR_USB_FOLDER = "_dump_debug_log";
    public static final String STR_SD_FOLDER = "_sd_debug_log";
    public static final String STR_LOG_EXTENSION = ".log";
    public static final String STR_ZIP_EXTENSION = ".zip";

    /**
     * Equals INT_STORAGE_NONE, so an unset or unparsable storage property resolves to no storage.
     */
    public static final int INT_DEFAULT_STORAGE = 3;
    public static final int INT_STATE_MOUNTED = 1;
    public static final int INT_STATE_READONLY = 2;
    public static final int INT_STATE_UNMOUNTED = 3;
    public static final int INT_STATE_UNKNOWN = 0;
    public static final int INT_STORAGE_UNKNOWN = -1;
    public static final int INT_STORAGE_INTERNAL = 0;
    public static final int INT_STORAGE_SD = 1;
    public static final int INT_STORAGE_USB = 2;
    public static final int INT_STORAGE_NONE = 3;

    public static final int INT_THREAD_WAITING_IO_TIMEOUT_MS = 5000;
    /**
     * The _KB forms below multiply each MB value by 1024, e.g. 105 MB gives 107520 KB, 500 MB
     * gives 512000 KB and 50 MB gives 51200 KB.
     */
    public static final float INT_MINIMAL_SD_STORAGE_MB = 105;
    public static final float INT_MINIMAL_INTERAL_STORAGE_MB = 500;
    public static final float INT_MINIMAL_USB_STORAGE_MB = 50;
    public static final long INT_MINIMAL_SD_STORAGE_KB = (long)(INT_MINIMAL_SD_STORAGE_MB * 1024);
    public static final long INT_MINIMAL_INTERAL_STORAGE_KB = (long)(INT_MINIMAL_INTERAL_STORAGE_MB * 1024);
    public static final long INT_MINIMAL_USB_STORAGE_KB = (long)(INT_MINIMAL_USB_STORAGE_MB * 1024);

    public static final float INT_MAXIMUM_LOG_FILE_MB = 100;
    public static final float INT_MAXIMUM_INTERAL_TOTAL_LOG_MB = 1024;
    /**
     * 100 MB per log file is 102400 KB; the 1024 MB internal total is 1048576 KB.
     */
    public static final long INT_MAXIMUM_LOG_FILE_KB = (long)(INT_MAXIMUM_LOG_FILE_MB * 1024);
    public static final long INT_MAXIMUM_INTERNAL_TOTAL_LOG_KB = (long)(INT_MAXIMUM_INTERAL_TOTAL_LOG_MB * 1024);

    public static final String STR_LOGCAT_TERM = "logcat";
    /**
     * Reads the main, system, crash and events buffers with time-stamped lines; STR_LOGCAT_TERM
     * also serves as the file-name tag for LOG_LOGCAT.
     */
    public static final String STR_LOGCAT_CMD =
            STR_LOGCAT_TERM +
            " -vtime -b main -b system -b crash -b events";

    public static final String STR_KMSG_TERM = "kmsg";
    public static final String STR_KMSG_CMD = "dmesg";

    private static final String PREF_KEY_LOGCAT_SERIAL_NUMBER = "logcat_serial_number";
    private static final String PREF_KEY_KMSG_SERIAL_NUMBER = "kmsg_serial_number";
    /**
     * Width of the zero-padded serial at the start of each file name; INT_MAX_FILE_COUNT, 9999999,
     * is the largest value that fits in it.
     */
    private static final int FILENAME_LENGHT = 7;

    // >= 0: check succeed. The return value is the storage type.
    public static int getSaveStorage() {
        // Used when the property is empty or not an integer. getSystemProperty returns an empty
        // string rather than null on failure, so both cases fall back here. Any integer that
        // parses is returned as is.
        int int_store = INT_DEFAULT_STORAGE;
        String getStore = QbicLogUtils.getSystemProperty(STR_PROPERTY_STORAGE);
        if (getStore != null && !getStore.isEmpty()) {
            try {
                int_store = Integer.parseInt(getStore);
            } catch (Exception e) {
                Log.e(TAG, "getSaveStorage exception", e);
            }
        }

        return int_store;
    }

    /**
     * Internal storage is reported mounted without a check. For SD and USB, the platform state
     * string maps to 1 for mounted, 2 for read-only and 3 for anything else, and the result is
     * also cached in sSdState or sUsbState. Other types return INT_STATE_UNKNOWN (0).
     */
    public static int getStorageState(STORAGE_TYPE aType) {
        String state = null;
        int int_state = INT_STATE_UNKNOWN;
        switch (aType) {
            case STORAGE_INTERNAL:
                int_state = INT_STATE_MOUNTED;
                break;
            case STORAGE_SD:
                File sdCard = new File(STORAGE_TYPE.STORAGE_SD.mPath);
                state = Environment.getExternalStorageState(sdCard);
                sSdState = QbicLogUtils.getStorageState(state);
                int_state = sSdState;
                break;
            case STORAGE_USB:
                File usbDrive = new File(STORAGE_TYPE.STORAGE_USB.mPath);
                state = Environment.getExternalStorageState(usbDrive);
                sUsbState = QbicLogUtils.getStorageState(state);
                int_state = sUsbState;
                break;
            default:
                break;
        }

        return int_state;
    }
    /**
     * Advances the persisted counter by one and returns it padded to seven digits. aType is not
     * used, so logcat and kmsg names share one sequence. Synchronized so two callers in the
     * process cannot get the same number. E.g. stored 41 becomes 42, gets 7 - 2 = 5 leading zeros
     * to give 0000042, and 42 is written back.
     */
    private static synchronized String getSerialNumber(LOG_TYPE aType) {
        String ret = "";
        SharedPreferences prefs =((App)App.getAppContext()).getAppSharedPreferences();

        long fileNumber = prefs.getLong(KEY_SERIAL_NO, 0) + 1;

        // once fileNumber reaches INT_MAX_FILE_COUNT,
        // delete log folders, reset fileNumber and exit
        if (fileNumber >= INT_MAX_FILE_COUNT) {
            // Reached when the stored value is 9999998, so serials never exceed seven digits. The
            // USB folder is not cleared. The reset value is committed before exit, so the next
            // run's first name gets 0000001.
            fileNumber = 0;
            QbicLogUtils.deleteFolder(QbicLogSettings.STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath());
            QbicLogUtils.deleteFolder(QbicLogSettings.STORAGE_TYPE.STORAGE_SD.getFolderPath());
            prefs.edit().putLong(KEY_SERIAL_NO, fileNumber).commit();
            System.exit(0);
         }

        int zero_count = 0;
        zero_count = FILENAME_LENGHT - String.valueOf(fileNumber).length();
        for (int i = 0; i < zero_count; i++) {
            ret += "0";
        }
        ret += String.valueOf(fileNumber);
        // commit() writes synchronously, so the new value is stored before the name is handed out.
        prefs.edit().putLong(KEY_SERIAL_NO, fileNumber).commit();

        return ret;
    }

    /**
     * Builds serial + _yyyyMMdd_HHmmss_ + type tag + .log, e.g. 0000042_<date>_<time>_logcat.log.
     * LOG_UNKNOWN gets null and leaves the counter unchanged; every other call uses up one serial.
     */
    public static String getFileName(LOG_TYPE aType) {
        final String fileName;

        if (aType == LOG_TYPE.LOG_UNKNOWN) {
            fileName = null;
        } else {
            final SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd_HHmmss_");
            final Date now = new Date();
            final String date = formatter.format(now);
            fileName = getSerialNumber(aType) + date + aType.mPrefix + QbicLogSettings.STR_LOG_EXTENSION;
        }

        return fileName;
    }

    public static String getFilePath(STORAGE_TYPE aStorageType, LOG_TYPE aType) {
        // Calls getFileName, so every path requested advances the serial counter; request it once
        // per file and keep the result.
        return aStorageType.mPath + File.separator + aStorageType.mFolder + File.separator + getFileName(aType);
    }

    /**
     * Device name and serial are read from system properties on first use and reused by later
     * createUsbLogFolder calls.
     */
    private static String sDeviceName = null;
    private static String sSerialNo = null;
    private static int sSdState = INT_STATE_UNKNOWN;
    private static int sUsbState = INT_STATE_UNKNOWN;

    /**
     * Creates a folder named <device>_<yyyyMMdd_HHmmss>_<serial> inside the USB log folder and
     * returns its path, or null if either folder cannot be made. mkdir makes a single level, so
     * the USB mount path must already exist. An existing folder with the same name is reused.
     */
    public static String createUsbLogFolder() {
        if (sDeviceName == null) {
            sDeviceName = QbicLogUtils.getSystemProperty(STR_PROPERTY_DEVICE);
        }
        if (sSerialNo == null) {
            sSerialNo = QbicLogUtils.getSystemProperty(STR_PROPERTY_SERIALNO);
        }
        final SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd_HHmmss_");
        final Date now = new Date();
        final String date = formatter.format(now);
        String folderName = sDeviceName + date + sSerialNo;
        Log.v(TAG, "show usb folder name:" + folderName);
        if (QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_USB)) {
            File dirDump = new File(STORAGE_TYPE.STORAGE_USB.getFolderPath() + File.separator + folderName);
            boolean mkFolder = true;
            if (!dirDump.exists()) {
                mkFolder = dirDump.mkdir();
            }
            if (mkFolder) {
                return dirDump.getPath();
            }
        }
        return null;
    }

    /**
     * Each storage links the numeric code stored in persist.sys.logstorage to a base path, a log
     * subfolder and the minimum free space in KB. STORAGE_NONE reuses the USB values, and
     * STORAGE_UNKNOWN has empty ones.
     */
    public enum STORAGE_TYPE {
        STORAGE_INTERNAL (
                INT_STORAGE_INTERNAL,
                UsbService.INTERNAL_STORAGE_PATH,
                STR_INTERNAL_FOLDER,
                INT_MINIMAL_INTERAL_STORAGE_KB),
        STORAGE_SD (
                INT_STORAGE_SD,
                UsbService.SD_STORAGE_PATH,
                STR_SD_FOLDER,
                INT_MINIMAL_SD_STORAGE_KB),
        STORAGE_USB (
                INT_STORAGE_USB,
                UsbService.USB_STORAGE_PATH,
                STR_USB_FOLDER,
                INT_MINIMAL_USB_STORAGE_KB),
        STORAGE_NONE (
                INT_STORAGE_NONE,
                UsbService.USB_STORAGE_PATH,
                STR_USB_FOLDER,
                INT_MINIMAL_USB_STORAGE_KB),
        STORAGE_UNKNOWN (
                INT_STORAGE_UNKNOWN,
                "",
                "",
                0);

        /**
         * Cached values() so lookups reuse one array; declaration order decides which constant
         * fromInt and fromName find first.
         */
        public static final QbicLogSettings.STORAGE_TYPE[] ALL = QbicLogSettings.STORAGE_TYPE.values();
        public static final int LENGTH = QbicLogSettings.STORAGE_TYPE.ALL.length;

        public final int mValue;
        public final String mPath;
        public final String mFolder;
        public final long mMinStorageKb;

        STORAGE_TYPE(int value, String path, String folder, long kb) {
            mValue = value;
            mPath = path;
            mFolder = folder;
            mMinStorageKb = kb;
        }

        public String getFolderPath() {
            return mPath + File.separator + mFolder;
        }

        /**
         * Returns the first constant whose code equals i, e.g. 2 gives STORAGE_USB; a code with no
         * match gives STORAGE_UNKNOWN.
         */
        public static STORAGE_TYPE fromInt(int i) {
            for (STORAGE_TYPE x : ALL) {
                if (x.mValue == i) {
                    return x;
                }
            }
            return STORAGE_UNKNOWN;
        }

        /**
         * Matches by substring of the lowercased path in declaration order. STORAGE_USB wins over
         * STORAGE_NONE, which has the same path. STORAGE_UNKNOWN's empty path is contained in any
         * string, so it is reached only when nothing earlier matches. path must not be null.
         */
        public static STORAGE_TYPE fromName(String path) {
            for (STORAGE_TYPE type : ALL) {
                if (path.toLowerCase().contains(type.mPath)) {
                    return type;
                }
            }
            return STORAGE_UNKNOWN;
        }
    }

    /**
     * mPrefix is the tag written into file names and later used to recognise them; LOG_UNKNOWN has
     * empty values.
     */
    public enum LOG_TYPE {
        LOG_LOGCAT (STR_LOGCAT_TERM, PREF_KEY_LOGCAT_SERIAL_NUMBER),
        LOG_KMSG (STR_KMSG_TERM, PREF_KEY_KMSG_SERIAL_NUMBER),
        LOG_UNKNOWN ("", "");

        public static final QbicLogSettings.LOG_TYPE[] ALL = QbicLogSettings.LOG_TYPE.values();
        public static final int LENGTH = QbicLogSettings.LOG_TYPE.ALL.length;

        public final String mPrefix;
        public final String mPrefkey;

        LOG_TYPE(String prefix, String prefkey) {
            mPrefix = prefix;
            mPrefkey = prefkey;
        }

        /**
         * Returns the first type whose tag appears in the lowercased name, e.g.
         * 0000042_..._kmsg.log gives LOG_KMSG. LOG_UNKNOWN's empty tag matches anything, so
         * unmatched names land there too.
         */
        public static LOG_TYPE fromName(String filename) {
            for (LOG_TYPE type : ALL) {
                if (filename.toLowerCase().contains(type.mPrefix)) {
                    return type;
                }
            }
            return LOG_UNKNOWN;
        }
    }

    private static final int INT_MAX_FILE_COUNT = 9999999;
}
