/*
 * Static file helpers for the logger: creating and probing storage folders, sizing folders and
 * free space, and appending raw bytes or text lines to logs. They also zip a finished log, prune
 * the oldest zipped logs, and move logs to another folder with size-checked copies. Most methods
 * report trouble by logging and returning false, null, 0 or an empty string.
 * copyFileUsingFileStreams instead lets IOException reach copyFolder, which retries. zipFile and
 * copyFolder delete their sources on success, so callers should treat them as moves.
 */
package com.sollario.qbiclogger;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.sollario.usbservice.App;
import com.sollario.usbservice.R;
import com.sollario.usbservice.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class QbicLogUtils {

    private static final String TAG = QbicLogUtils.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Reports whether mPath/mFolder exists as a directory, without creating it.
     */
    public static boolean isStorageFolderExist(QbicLogSettings.STORAGE_TYPE aType) {
        String folderPath = aType.mPath + File.separator +  aType.mFolder;
        File folder = new File(folderPath);
        return  folder.isDirectory();
    }

    /**
     * Creates the log folder with a single mkdir when it is missing; returns true if it already
     * existed or was just created.
     */
    public static boolean checkAndCreateFolder(QbicLogSettings.STORAGE_TYPE aType) {
        String folderPath = aType.mPath + File.separator +  aType.mFolder;
        File folder = new File(folderPath);
        boolean mkFolder = true;
        if (!folder.exists()) {
            mkFolder = folder.mkdir();
        }
        return mkFolder;
    }

    /**
     * Maps an Environment media state string to the QbicLogSettings state codes; null and every
     * state other than mounted or read-only count as unmounted.
     */
    public static int getStorageState(String state) {
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            return QbicLogSettings.INT_STATE_MOUNTED;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return QbicLogSettings.INT_STATE_READONLY;
        } else {
            return QbicLogSettings.INT_STATE_UNMOUNTED;
        }
    }

    /**
     * Lists plain .log files directly inside folder, skipping subfolders. Returns null for a null
     * or missing folder, and an empty list when nothing matches.
     */
    public static ArrayList<File> getUnzipLogFile(File folder) {
        ArrayList<File> result = null;
        if (folder != null && folder.exists()) {
            result = new ArrayList<>();
            for (File fileEntry : folder.listFiles()) {
                if (fileEntry.isFile() &&
                        fileEntry.getName().endsWith(QbicLogSettings.STR_LOG_EXTENSION)) {
                    result.add(fileEntry);
                }
            }
        }
        return result;
    }

    /**
     * Sums file lengths in bytes, recursing into subfolders; 0 for a null or missing folder.
     */
    public static long getFolderSize(File folder) {
        long result = 0;

        if (folder != null && folder.exists()) {
            long foldersize = 0;
            for (File fileEntry : folder.listFiles()) {
                if (fileEntry.isFile()) {
                    foldersize += fileEntry.length();
                } else {
                    foldersize += getFolderSize(fileEntry);
                }
            }
            result = foldersize;
        }
        return result;
    }

    /**
     * Writes aSrcFile into a new zip at aDstFile as one entry named after the source. It then
     * syncs the file, makes it readable and writable by all, and deletes the source. Any
     * IOException returns false and keeps the source.
     */
    public static boolean zipFile(File aSrcFile, File aDstFile) {
        int length;
        try(FileOutputStream fos = new FileOutputStream(aDstFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            FileInputStream fis = new FileInputStream(aSrcFile)){
            Log.d(TAG, "Zip file: " + aSrcFile.getName()+" to:"+aDstFile.getPath());

            byte[] buffer = new byte[1024];
            zos.putNextEntry(new ZipEntry(aSrcFile.getName()));

            // read returns -1 at end of stream, which ends the loop.
            while((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
            fos.getFD().sync();

            fis.close();
            zos.close();
            fos.close();

            aDstFile.setReadable(true, false);
            aDstFile.setWritable(true, false);

            Log.v(TAG, "delete file:" + aSrcFile.getAbsolutePath());
            aSrcFile.delete();

        } catch(IOException e) {
            Log.e(TAG, "zipFile failed:", e);
            return false;
        }
        return true;
    }

    /**
     * Among .zip names that contain a log tag, finds the logcat file and the kmsg file with the
     * smallest number before the first underscore, the serial from getFileName. The oldest logcat
     * zip is deleted whenever one exists. The oldest kmsg zip is deleted only when there is no
     * logcat zip or its number is lower. E.g. logcat 5 and 9 with kmsg 3 delete 5 and 3; with kmsg
     * 7 only logcat 5 goes. Returns true when a delete was attempted.
     */
    public static boolean deleteOldestFile(File folder){
        Log.v(TAG, "deleteOldestFile:" + folder.getAbsolutePath());
        if (!folder.isDirectory()) {
            return false;
        }
        File files[] = folder.listFiles();

        File logcat_log = null;
        int logcat_log_number = -1;
        File kmsg_log = null;
        int kmsg_log_number = -1;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String filePath = file.getName();
            if (filePath != null && filePath.endsWith(QbicLogSettings.STR_ZIP_EXTENSION)) {
                // Logcat is tested first, so a name containing both tags counts as logcat.
                if (filePath.contains(QbicLogSettings.LOG_TYPE.LOG_LOGCAT.mPrefix)) {
                    String[] filename_array = filePath.split("_");
                    if (filename_array.length > 0) {
                        // Check the first filename pattern is number or not.
                        // If not, move to another file.
                        int tmp_number = 0;
                        try {
                            // Leading zeros parse normally, so 0000042 gives 42; a name not
                            // starting with digits is skipped.
                            tmp_number = Integer.parseInt(filename_array[0]);
                        } catch (Exception e) {
                            Log.e(TAG, "parsing int error", e);
                            continue;
                        }

                        // If this file is older than current, set it to check list.
                        // There is two condition to set this file to check list.
                        // 1. This is the first file.
                        // 2. The number of this file is less than previous.
                        if (logcat_log_number < 0 || tmp_number < logcat_log_number) {
                            logcat_log = file;
                            logcat_log_number = tmp_number;
                        }
                    }
                } else if (filePath.contains(QbicLogSettings.LOG_TYPE.LOG_KMSG.mPrefix)) {
                    String[] filename_array = filePath.split("_");
                    if (filename_array.length > 0) {
                        // Check the first filename pattern is number or not.
                        // If not, move to another file.
                        int tmp_number = 0;
                        try {
                            tmp_number = Integer.parseInt(filename_array[0]);
                        } catch (Exception e) {
                            Log.e(TAG, "parsing int error", e);
                            continue;
                        }

                        // If this file is older than current, set it to check list.
                        // There is two condition to set this file to check list.
                        // 1. This is the first file.
                        // 2. The number of this file is less than previous.
                        if (kmsg_log_number < 0 || tmp_number < kmsg_log_number) {
                            kmsg_log = file;
                            kmsg_log_number = tmp_number;
                        }
                    }
                }
            }
        }

        boolean ret = false;

        if (logcat_log != null) {
            logcat_log.delete();
            ret = true;
            Log.v(TAG, "deleteOldestFile delete:" + logcat_log.getPath());
        }

        if (kmsg_log != null && (logcat_log == null || kmsg_log_number < logcat_log_number)) {
            kmsg_log.delete();
            ret = true;
            Log.v(TAG, "deleteOldestFile delete:" + kmsg_log.getPath());
        }
        return ret;
    }

    /**
     * Available blocks times block size, in KB, e.g. 1000 blocks of 4096 bytes give 4000 KB; 0
     * when path is null or missing.
     */
    public static long getFreeSpaceKb(File path) {
        long result = 0;
        if (path != null && path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            long blockSizeLong = stat.getBlockSizeLong();
            long availableBlocksLong = stat.getAvailableBlocksLong();
            result = availableBlocksLong * blockSizeLong / 1024;
        }
        return result;
    }

    /**
     * Integer division truncates, so 1536 bytes gives 1 KB.
     */
    public static long getFileSizeKb(File f) {
        long length = f.length();
        return Integer.parseInt(String.valueOf(length / 1024));
    }

    /**
     * Creates or resizes the file to sizeInKB * 1024 bytes without writing content; errors are
     * only logged.
     */
    public void createDummyFile(String path, long sizeInKB) {
        try {
            RandomAccessFile f = new RandomAccessFile(path, "rw");
            f.setLength(1024L * sizeInKB);
            f.close();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Parses the text between the first '[' and the first ']' as a number. E.g. <6>[  12.345678]
     * gives 12.345678, because parseDouble trims the spaces. Both brackets must sit at index 2 to
     * 99 with ']' after '['; otherwise, or when the text is not numeric, it returns 0.
     */
    public static double strToTime(String strTimestamp) {
        double timeStamp = 0;
        int front = strTimestamp.indexOf('[');
        int back = strTimestamp.indexOf(']');
        if (back > front && back > 1 && back < 100 && front > 1 && front < 100) {
            String substring = strTimestamp.substring(front + 1, back);
            try {
                timeStamp = Double.parseDouble(substring);
            } catch (NumberFormatException e) {
                timeStamp = 0;
                Log.d("andialogger", "NumberFormatException" + substring);
                e.printStackTrace();
            }
        }
        return timeStamp;
    }

    /**
     * Appends the first size bytes of buff and syncs the descriptor, so the data is on storage
     * before returning; I/O errors are logged, not thrown.
     */
    public static void writeLog(byte[] buff, int size, File logFile) {
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream aFileOutputStream = new FileOutputStream(logFile, true)) {
            aFileOutputStream.write(buff, 0, size);
            aFileOutputStream.flush();
            aFileOutputStream.getFD().sync();
            aFileOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "writeLog() e:" + e.getMessage());
        }
    }

    /**
     * Appends text plus a line separator in the default charset; I/O errors are logged, not
     * thrown.
     */
    public static void appendLog(String text, File logFile) {
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            Log.e(TAG, "appendLog() e:" + e.getMessage());
        }
    }

    /**
     * Deletes only the direct entries of srcPath and keeps the folder itself. Non-empty subfolders
     * remain, because File.delete cannot remove them. Returns true once the listing succeeds,
     * whatever each delete reports.
     */
    public static boolean deleteFolder(String srcPath) {
        boolean result = false;
        File srcFolder = new File(srcPath);
        if (!srcFolder.isDirectory()) {
            Log.v(TAG, "src =" + srcFolder.isDirectory());
            return result;
        }
        File[] files = srcFolder.listFiles();
        if (files == null) {
            return result;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            Log.v(TAG, "delete file:" + file.getAbsolutePath());
            file.delete();
        }
        result = true;
        return result;
    }

    /**
     * Moves every file in srcPath whose name ends with fileExtension into dstPath, creating
     * dstPath with one mkdir if needed. Matches are counted first, so the toast can show progress
     * as current/total, e.g. 3/10. Each file gets up to three attempts, and only a size-verified
     * copy deletes the source. A file that fails all three stays in place. Returns false only when
     * either path is not a directory or the listing fails.
     */
    public static boolean copyFolder(String srcPath, String dstPath, String fileExtension) {
        File srcFolder;
        File dstFolder;
        boolean ret = false;

        srcFolder = new File(srcPath);
        dstFolder = new File(dstPath);
        Log.v(TAG, "copyFolder from:" + srcPath + " to:" + dstPath + " ext:" + fileExtension);
        if (!dstFolder.exists()) {
            dstFolder.mkdir();
        }
        if (!srcFolder.isDirectory() || !dstFolder.isDirectory()) {
            Log.v(TAG, "src =" + srcFolder.isDirectory() + " dst =" + dstFolder.isDirectory());
            return ret;
        }

        File files[] = srcFolder.listFiles();
        if (files == null) {
            return ret;
        }

        int ext_count = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String filePath = file.getName();
            if (filePath != null && filePath.endsWith(fileExtension)) {
                ext_count++;
            }
        }

        int cur_count = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String filePath = file.getName();
            if (filePath != null && filePath.endsWith(fileExtension)) {
                File dstfile = new File(dstPath + File.separator + filePath);
                cur_count++;
                // Exceptions from the toast or the copy are caught inside the loop, so an
                // IOException from copyFileUsingFileStreams counts as one failed attempt and the
                // next try follows.
                for (int b=0; b < 3; b++) {
                    try {
                        Utils.showToast(App.getAppContext().getResources().getString(R.string.usb_copy) + " " + cur_count + File.separator + ext_count + " " + file.getName(), 15000);
                        Thread.sleep(50L);
                        ret = copyFileUsingFileStreams(file, dstfile);
                        if (ret) {
                            Log.v(TAG, "delete file:" + file.getAbsolutePath());
                            file.delete();
                            break;
                        } else {
                            continue;
                        }
                    } catch(Exception e) {
                        Log.v(TAG, "copy log file failed");
                    }
                }
            }
        }

        return true;
    }

    private static boolean copyFileUsingFileChannel(File src, File dst) {
        try {
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);
            FileChannel inC = in.getChannel();
            FileChannel outC = out.getChannel();
            inC.transferTo(0, inC.size(), outC);
            inC.force(true);
            inC.close();
            outC.force(true);
            outC.close();
            in.close();
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Byte copy that overwrites dst, then compares lengths; a mismatch deletes dst and returns
     * false. A missing source returns false. Open, read or write failures throw IOException to the
     * caller after the streams are closed.
     */
    private static boolean copyFileUsingFileStreams(File src, File dst) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        Log.v(TAG, "copyFileUsingFileStreams: from:" + src.getAbsolutePath() + " to:" + dst.getAbsolutePath());
        long srcSize = src.length();
        try {
            if (!src.exists()) {
                Log.e(TAG, "src is not exist");
                return false;
            }
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            output.flush();
        } finally {
            Log.v(TAG, "copyFileUsingFileStreams--close()");
            // streams stay null when the source is missing or opening failed
            if (input != null) {
                input.close();
            }
            if (output != null) {
                try {
                    // Syncs dst to storage before closing; the inner finally still closes it if
                    // the sync throws.
                    output.getFD().sync();
                } finally {
                    output.close();
                }
            }
        }
        dst.setReadable(true, false);
        dst.setWritable(true, false);
        long desSize = dst.length();
        Log.v(TAG, "copyFileUsingFileStreams: size from:" + srcSize + " to:" + desSize);
        if (desSize != srcSize) {
            Log.e(TAG, "des file size error, delete:" + dst.getAbsolutePath());
            dst.delete();
            return false;
        }
        return true;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. Any failure or
     * non-String result yields an empty string, so callers never get null.
     */
    public static String getSystemProperty(String property) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            Object ret = get.invoke(null, property);
            if (ret != null) {
                if (ret instanceof String) {
                    return (String)ret;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to get " + property, e);
        }
        return "";
    }
}
