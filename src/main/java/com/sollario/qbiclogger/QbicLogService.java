/*
 * Captures device logs into rotating files on the configured storage, compresses finished files,
 * and copies the archives to a USB stick when one is mounted. onStartCommand calls initService on
 * a restart or at boot; initService starts a file-handler thread, which runs ZipFileJob and
 * EraseSpaceJob one at a time, and a monitor thread that reposts MonitorJob every two seconds.
 * MonitorJob applies storage-setting changes, reacts to low space, and starts LogcatThread and
 * KmsgThread when they are missing. notifyEvent sends USB mounts to handleUsbMountedEvent, which
 * sets shared static flags and wakes both capture threads. Each capture thread then hands its
 * current file to a USB-reason ZipFileJob, and once both are marked done the archives are copied
 * to USB and the flags are reset.
 */
package com.sollario.qbiclogger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sollario.qbiclogger.QbicLogSettings.STORAGE_TYPE;
import com.sollario.usbservice.R;
import com.sollario.usbservice.UsbService;
import com.sollario.usbservice.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class QbicLogService extends Service {
    /**
     * Size of each raw read from the logcat stream, so one write to the log file carries at most
     * 4096 bytes.
     */
    private static final int INT_BUFFER_LENGTH = 4096;
    static final String TAG = QbicLogService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     */
    private static QbicLogService sService = null;
    /**
     * Each capture-thread reference is created under its lock and set back to null by the thread's
     * own finish(), so null means MonitorJob or handleUsbMountedEvent may start a fresh thread.
     */
    private static LogcatThread sLogcatThread =null;
    private static KmsgThread sKmsgThread = null;
    private static HandlerThread sMonitorThread = null;
    private static Handler sMonitorHandler = null;
    private static HandlerThread sFileHandlerThread = null;
    private static Handler sFileHandler = null;
    /**
     * Set by handleUsbMountedEvent and cleared by ZipFileJob only after both the logcat and the
     * kmsg USB copies are marked done; while it is true under the NONE setting, capture threads
     * open a file without folder or space checks.
     */
    private static boolean isUsbMountedEvent = false;
    private static boolean isKmsgCopyDone = false;
    private static boolean isLogcatCopyDone = false;
    /**
     * These four storage values are read once when the class loads; MonitorJob recomputes all four
     * together whenever the saved setting changes, and they must stay consistent with each other.
     */
    private static int sStorage = QbicLogSettings.getSaveStorage();
    private static STORAGE_TYPE sStorageType = STORAGE_TYPE.fromInt(sStorage);
    private static long sMinSpaceKb = sStorageType.mMinStorageKb;
    /**
     * Null when the storage type has an empty path.
     */
    private static File sStorageFile = (sStorageType.mPath.isEmpty()?null:new File(sStorageType.mPath));
    /**
     * Set when EraseSpaceJob fails to delete the oldest file; while it is true, ZipFileJob deletes
     * finished logs instead of zipping them, and MonitorJob stops capture when space is low.
     */
    private static boolean isDeleteLogFailed = false;
    /**
     * Timestamp of the last kernel line written. Each kmsg poll re-reads the whole dump, so only
     * lines newer than this are appended; 0 means nothing has been written yet, and any line is
     * then accepted.
     */
    private static double sLastKmsgTime = 0;
    /**
     * Null means the owning thread must open a new file before writing; zipUnzipLogFile skips
     * files whose paths contain these names.
     */
    private static File sCurLogcatFile = null;
    private static File sCurKmsgFile = null;
    /**
     * Marker written to logcat at USB mount time; LogcatThread searches its own captured stream
     * for it to learn that everything logged before the mount is already in the current file.
     */
    private static String sUsbMountedStr = null;
    static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    /**
     * Guards creation and clearing of sLogcatThread; sKmsgThreadLock does the same for
     * sKmsgThread, and sUsbMountedLock guards the USB flags.
     */
    private static Object sLogcatThreadLock = new Object();
    private static Object sKmsgThreadLock = new Object();
    private static Object sUsbMountedLock = new Object();

    public static QbicLogService getInstance(){
        return sService;
    }

    public class MyBinder extends Binder {
        QbicLogService getService() {
            return QbicLogService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a null binder, so clients cannot bind; the service is driven through
        // onStartCommand and getInstance.
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        sService = this;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        sService = null;
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Queues a zip job for every uncompressed log in the storage folder except the files currently
     * being written, so leftover logs from an earlier run get compressed.
     */
    private void zipUnzipLogFile(STORAGE_TYPE aStorageType){
        ArrayList<File> aList = QbicLogUtils.getUnzipLogFile(new File(aStorageType.getFolderPath()));
        String curKmsgName = (sCurKmsgFile==null?"":sCurKmsgFile.getName());
        String curLogcatName = (sCurLogcatFile==null?"":sCurLogcatFile.getName());

        if(aList!=null){
            for(int i=0;i<aList.size();i++){
                // Empty names are excluded first because String.contains("") is true for every
                // path and would skip every file; for example, a current logcat name "a.log" skips
                // only paths containing "a.log".
                if(!(!curKmsgName.isEmpty()&&aList.get(i).getPath().contains(curKmsgName))&&
                        !(!curLogcatName.isEmpty()&&aList.get(i).getPath().contains(curLogcatName))){
                    // Needs sFileHandler, which initService creates before its own calls.
                    sFileHandler.post(new ZipFileJob(aList.get(i),ZipFileJob.INT_REASON_NORMAL));
                }
            }
        }
    }

    /**
     * Every step is guarded by a null check, so repeated calls (restart or boot) reuse the
     * existing threads and handlers.
     */
    private void initService(){
        if(sFileHandlerThread == null){
            sFileHandlerThread = new HandlerThread("LogFileHandler");
            sFileHandlerThread.start();
        }
        // The file handler must exist before zipUnzipLogFile runs, because that method posts to
        // it.
        if(sFileHandler == null){
            sFileHandler = new Handler(sFileHandlerThread.getLooper());
        }

        zipUnzipLogFile(STORAGE_TYPE.STORAGE_INTERNAL);
        zipUnzipLogFile(STORAGE_TYPE.STORAGE_SD);

        //start thread
        if(sMonitorThread == null){
            sMonitorThread = new HandlerThread("MonitorHandler");
            sMonitorThread.start();
        }
        // The first MonitorJob is posted only when the handler is created; each MonitorJob posts
        // its successor, so this keeps a single repeating chain.
        if(sMonitorHandler == null){
            sMonitorHandler = new Handler(sMonitorThread.getLooper());
            MonitorJob monitor = new MonitorJob();
            sMonitorHandler.post(monitor);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged as a blank action.
        Log.v(TAG, "onStartCommand Action:" + (intent==null?" ":intent.getAction()));

        // With START_STICKY, a service killed by the system is restarted with a null intent, so
        // this branch reinitializes the threads; actions other than boot are only logged.
        if(intent == null){
            //service is killed by system
            Log.v(TAG, "Service restart");
            initService();
        }
        else if(intent.getAction().equals(BOOT_ACTION)){
            Log.v(TAG, "Service Boot completed");
            initService();
        }
        return START_STICKY;
    }

    /**
     * Logs free space for each storage in MB (e.g. 2048000 KB prints 2000), logs generated file
     * names, and creates the log folders.
     */
    private void runTestFunction(){
        Log.v(TAG, "runTestFunction getFreeSpace USB_STORAGE_PATH:" + QbicLogUtils.getFreeSpaceKb(new File(STORAGE_TYPE.STORAGE_USB.mPath))/1024);
        Log.v(TAG, "runTestFunction getFreeSpace SD_STORAGE_PATH:" + QbicLogUtils.getFreeSpaceKb(new File(STORAGE_TYPE.STORAGE_SD.mPath))/1024);
        Log.v(TAG, "runTestFunction getFreeSpace INTERNAL_STORAGE_PATH:" + QbicLogUtils.getFreeSpaceKb(new File(STORAGE_TYPE.STORAGE_INTERNAL.mPath))/1024);

        Log.v(TAG, "runTestFunction getFileName:" + QbicLogSettings.getFileName(QbicLogSettings.LOG_TYPE.LOG_LOGCAT));
        Log.v(TAG, "runTestFunction getFileName:" + QbicLogSettings.getFileName(QbicLogSettings.LOG_TYPE.LOG_KMSG));

        Log.v(TAG, "runTestFunction getFileName:" + QbicLogSettings.getFileName(QbicLogSettings.LOG_TYPE.LOG_LOGCAT));
        Log.v(TAG, "runTestFunction getFileName:" + QbicLogSettings.getFileName(QbicLogSettings.LOG_TYPE.LOG_LOGCAT));
        Log.v(TAG, "runTestFunction getFileName:" + QbicLogSettings.getFileName(QbicLogSettings.LOG_TYPE.LOG_KMSG));

        QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_INTERNAL);
        QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_SD);
        QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_USB);

        QbicLogSettings.createUsbLogFolder();
    }
    
    private void handleUsbMountedEvent(){
        Log.v(TAG, "handleUsbMountedEvent");
        // When QbicLogUtils.isStorageFolderExist reports false for USB, the event is only logged.
        if(!QbicLogUtils.isStorageFolderExist(STORAGE_TYPE.STORAGE_USB)){
            Log.v(TAG, "handleUsbMountedEvent usb folder isn't exist");
        }
        else {
            // Free space is in KB; multiplying by 1024 gives bytes for comparison with
            // getFolderSize.
            long usbfreeKb = QbicLogUtils.getFreeSpaceKb(new File(UsbService.USB_STORAGE_PATH));
            Log.v(TAG, "handleUsbMountedEvent getFreeSpace USB_STORAGE_PATH:" + usbfreeKb/1024);

            File aSdFolder = new File(STORAGE_TYPE.STORAGE_SD.getFolderPath());
            File aInternalFolder = new File(STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath());
            switch(sStorage){
                case QbicLogSettings.INT_STORAGE_INTERNAL:
                case QbicLogSettings.INT_STORAGE_SD:
                    QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_USB);
                    // The USB stick must hold both local log folders, e.g. 512000 KB free gives
                    // 524288000 bytes; if SD plus internal folders exceed that, a toast is shown
                    // and the mount is ignored.
                    if(usbfreeKb*1024 < QbicLogUtils.getFolderSize(aSdFolder)+QbicLogUtils.getFolderSize(aInternalFolder)){
                        Utils.showToast(getResources().getString(R.string.usb_storage_isfull));
                        return;
                    }
                    break;
                case QbicLogSettings.INT_STORAGE_NONE:
                    // Under the NONE setting the capture threads write to sStorageType's folder,
                    // so the space check also includes its minimum margin (strictly more is
                    // required) and the folder must be creatable.
                    if(usbfreeKb*1024 <= sStorageType.mMinStorageKb*1024 + QbicLogUtils.getFolderSize(aSdFolder) + QbicLogUtils.getFolderSize(aInternalFolder)){
                        Utils.showToast(getResources().getString(R.string.usb_storage_isfull));
                        return;
                    }
                    else if(!QbicLogUtils.checkAndCreateFolder(sStorageType)){
                        Utils.showToast(getResources().getString(R.string.usb_storage_cant_create_folder));
                        return;
                    }
                    break;
                // Any other setting skips the space checks.
                default:
                    break;
            }
            
            // Both copy-done flags are reset so the ZipFileJob pair for this mount starts fresh;
            // threads are created if missing (MonitorJob never starts them under NONE) and are
            // then flagged.
            synchronized (sUsbMountedLock) {
                sUsbMountedStr = "Usb storage is mounted at time "+SystemClock.elapsedRealtime();
                Log.v(TAG, sUsbMountedStr);
                isUsbMountedEvent = true;
                isLogcatCopyDone = false;
                isKmsgCopyDone = false;
                synchronized (sLogcatThreadLock) {
                    if (sLogcatThread == null) {
                        sLogcatThread = new LogcatThread();
                        sLogcatThread.start();
                    }
                    sLogcatThread.notifyUsbMounted();
                }
                synchronized (sKmsgThreadLock) {
                    if (sKmsgThread == null) {
                        sKmsgThread = new KmsgThread();
                        sKmsgThread.start();
                    }
                    sKmsgThread.notifyUsbMounted();
                }
            }
        }
    }

    /**
     * The storage type comes from an intent extra, defaulting to unknown, which falls through to
     * the default case; unmount events are only logged.
     */
    public void notifyEvent(Intent intent){
        int aStorageType = intent.getIntExtra(QbicLogSettings.STR_KEY_STORAGE_TYPE,QbicLogSettings.INT_STORAGE_UNKNOWN);
        if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
            Log.v(TAG, "send storage:" + aStorageType +" mounted");
            switch(aStorageType){
                case QbicLogSettings.INT_STORAGE_SD:
                    Log.v(TAG, "runTestFunction getFreeSpace SD_STORAGE_PATH:" + QbicLogUtils.getFreeSpaceKb(new File(UsbService.SD_STORAGE_PATH)));
                    // On an SD mount, the SD folder is created and any uncompressed logs left
                    // there are queued for zipping.
                    QbicLogUtils.checkAndCreateFolder(STORAGE_TYPE.STORAGE_SD);
                    zipUnzipLogFile(STORAGE_TYPE.STORAGE_SD);
                    break;
                case QbicLogSettings.INT_STORAGE_USB:
                    handleUsbMountedEvent();
                    break;
                default:
                    break;
            }
        }
        else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            Log.v(TAG, "send storage:" + aStorageType +" unmounted");
        }
   }

   /**
    * Streams raw logcat output in chunks into sCurLogcatFile, rotating the file when it grows past
    * the size limit or when the USB marker appears.
    */
   class LogcatThread extends Thread{
        Process mLogcatProcess = null;
        InputStream  mInputStream = null;
        BufferedReader mBufferedReader = null;
        /**
         * isTerminate is set by finish and ends the run loop; bUsbMountedEvent is this thread's
         * pending-mount flag, cleared once its file has been handed off.
         */
        boolean isTerminate = false;
        boolean bUsbMountedEvent = false;

       public void notifyUsbMounted(){
           synchronized (sUsbMountedLock) {
               bUsbMountedEvent = true;
           }
       }
        /**
         * Closes the streams, destroys the logcat process and clears the static reference so a new
         * thread can be started; isTerminate makes repeated calls do nothing. It is called from
         * run's finally and, after interrupt(), from other threads.
         */
        public void finish(){
           if(!isTerminate){
               synchronized (sLogcatThreadLock) {
                   if (mBufferedReader != null) {
                       try {
                           mBufferedReader.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                       mBufferedReader = null;
                   }
                   if (mInputStream != null) {
                       try {
                           mInputStream.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       } finally {
                           mInputStream = null;
                       }
                   }
                   if (mLogcatProcess != null) {
                       mLogcatProcess.destroy();
                       mLogcatProcess = null;
                   }
                   synchronized (sLogcatThreadLock) {
                       sLogcatThread = null;
                   }
                   isTerminate = true;
               }
           }
        }

        @Override
        public void run() {
            Log.v(TAG, "LogcatThreadJob run()");
            try {
                // One logcat process serves the thread's whole life, unlike KmsgThread, which
                // starts a process on each poll.
                mLogcatProcess = Runtime.getRuntime().exec(QbicLogSettings.STR_LOGCAT_CMD);
                mInputStream = mLogcatProcess.getInputStream();
                int count=0;
                byte [] buff = new byte[INT_BUFFER_LENGTH];
                String strRead = "";

                while(!isTerminate) {
                    if(sCurLogcatFile == null){
                        // Under NONE with a mount pending, the file opens at once, without the
                        // folder or space checks below.
                        if(sStorage == QbicLogSettings.INT_STORAGE_NONE && isUsbMountedEvent){
                            sCurLogcatFile =  new File(QbicLogSettings.getFilePath(sStorageType,QbicLogSettings.LOG_TYPE.LOG_LOGCAT));
                        }
                        else {
                            synchronized (sUsbMountedLock) {
                                // sCurLogcatFile is null here, so the job zips nothing but still
                                // marks the logcat USB copy done, letting the copy to USB proceed.
                                if(bUsbMountedEvent){
                                    if(sFileHandler != null){
                                        sFileHandler.post(new ZipFileJob(sCurLogcatFile,ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED));
                                    }
                                    bUsbMountedEvent = false;
                                }
                            }
                            // Both failures wait 2 s and retry, e.g. with a 102400 KB minimum and
                            // 50000 KB free the thread keeps sleeping until space is freed.
                            if(!QbicLogUtils.checkAndCreateFolder(sStorageType)){
                                sleep(2000);
                                continue;
                            }
                            else if(sMinSpaceKb>QbicLogUtils.getFreeSpaceKb(sStorageFile)){
                                sleep(2000);
                                continue;
                            }
                            sCurLogcatFile =  new File(QbicLogSettings.getFilePath(sStorageType,QbicLogSettings.LOG_TYPE.LOG_LOGCAT));
                        }
                    }
                    // Blocks until logcat produces output; count is the number of bytes then
                    // appended to the current file.
                    count = mInputStream.read(buff);
                    QbicLogUtils.writeLog(buff, count, sCurLogcatFile);
                    long fileSize =  QbicLogUtils.getFileSizeKb(sCurLogcatFile);
                    // Text is accumulated across reads only while a mount is pending, so a marker
                    // split over two 4096-byte chunks is still found.
                    if(sUsbMountedStr!=null&&bUsbMountedEvent) {
                        strRead += new String(buff, 0, count);
                        // Finding the marker means the file holds everything up to the mount, so
                        // it is handed off with the logcat USB reason and a new file is started.
                        if(strRead.contains(sUsbMountedStr)){
                            strRead = "";
                            if(sFileHandler != null){
                                sFileHandler.post(new ZipFileJob(sCurLogcatFile,ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED));
                            }
                            sCurLogcatFile = null;
                            synchronized (sUsbMountedLock) {
                                bUsbMountedEvent = false;
                            }
                            if (sStorage == QbicLogSettings.INT_STORAGE_NONE) {
                                // Under NONE the thread ends after the hand-off; its finally posts
                                // nothing more, and MonitorJob never restarts it under NONE, so
                                // capture resumes only at the next mount.
                                return;
                            } else {
                                // Stopping the kmsg thread makes its finally hand over its own
                                // file with the kmsg USB reason; MonitorJob starts a new one on
                                // its next pass.
                                synchronized (sKmsgThreadLock) {
                                    if (sKmsgThread != null) {
                                        sKmsgThread.interrupt();
                                        sKmsgThread.finish();
                                    }
                                }
                            }
                            continue;
                        }
                    }
                    // Rotation: a file over INT_MAXIMUM_LOG_FILE_KB is zipped and a new one
                    // started, and the kmsg thread is stopped so its file rotates too; MonitorJob
                    // restarts it within about 2 s.
                    if(sStorage != QbicLogSettings.INT_STORAGE_NONE && fileSize > QbicLogSettings.INT_MAXIMUM_LOG_FILE_KB) {
                        if(sFileHandler != null){
                            sFileHandler.post(new ZipFileJob(sCurLogcatFile,ZipFileJob.INT_REASON_NORMAL));
                        }
                        sCurLogcatFile = null;
                        synchronized (sKmsgThreadLock) {
                            if(sKmsgThread!=null){
                                sKmsgThread.interrupt();
                                sKmsgThread.finish();
                            }
                        }
                        continue;
                    }
                }
            }
            catch(InterruptedException e){
                Log.e(TAG, "LogcatThread got interrupted");
            } catch (Exception e) {
                Log.e(TAG, "LogcatThread exception", e );
            }
            finally {
                // A pending mount posts a USB-reason job even with a null file, so the logcat copy
                // is still marked done; otherwise any open file is zipped normally.
                synchronized (sUsbMountedLock) {
                    if(bUsbMountedEvent){
                        if(sFileHandler != null){
                            sFileHandler.post(new ZipFileJob(sCurLogcatFile,ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED));
                        }
                    }
                    else if(sFileHandler != null&&sCurLogcatFile != null){
                        sFileHandler.post(new ZipFileJob(sCurLogcatFile,ZipFileJob.INT_REASON_NORMAL));
                    }
                    bUsbMountedEvent = false;
                }
                if(sCurLogcatFile != null) {
                    sCurLogcatFile = null;
                }
                finish();
            }
        }
   }

    /**
     * Polls kernel messages by running STR_KMSG_CMD on each pass and appending only lines newer
     * than sLastKmsgTime; it repeats every 3 s, but makes only a single pass under NONE.
     */
    class KmsgThread extends Thread{
        Process mKmsgProcess = null;
        InputStreamReader  mInputStreamReader = null;
        BufferedReader mBufferedReader = null;
        boolean isTerminate = false;
        boolean bUsbMountedEvent = false;

        public void notifyUsbMounted(){
            synchronized (sUsbMountedLock) {
                bUsbMountedEvent = true;
            }
        }

        public void finish(){
            if(!isTerminate){
                synchronized (sKmsgThreadLock) {
                    if (mBufferedReader != null) {
                        try {
                            mBufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mBufferedReader = null;
                    }
                    if (mInputStreamReader != null) {
                        try {
                            mInputStreamReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            mInputStreamReader = null;
                        }
                    }
                    if (mKmsgProcess != null) {
                        mKmsgProcess.destroy();
                        mKmsgProcess = null;
                    }

                    synchronized (sKmsgThreadLock) {
                        sKmsgThread = null;
                    }
                    isTerminate = true;
                }
            }
        }

        @Override
        public void run() {
            Log.v(TAG, "KmsgThread run()");
            try {
                while(!isTerminate) {
                    if (sCurKmsgFile == null) {
                        // File opening matches LogcatThread, without USB handling; the USB
                        // hand-off happens only in finally, when the thread is stopped.
                        if(sStorage == QbicLogSettings.INT_STORAGE_NONE && isUsbMountedEvent){
                            sCurKmsgFile = new File(QbicLogSettings.getFilePath(sStorageType,QbicLogSettings.LOG_TYPE.LOG_KMSG));
                        }
                        else {
                            if (!QbicLogUtils.checkAndCreateFolder(sStorageType)) {
                                sleep(2000);
                                continue;
                            }
                            else if(sMinSpaceKb>QbicLogUtils.getFreeSpaceKb(sStorageFile)){
                                sleep(2000);
                                continue;
                            }
                            sCurKmsgFile = new File(QbicLogSettings.getFilePath(sStorageType,QbicLogSettings.LOG_TYPE.LOG_KMSG));
                        }
                    }

                    // A new process and reader are made on each pass, overwriting the fields
                    // finish() releases.
                    mKmsgProcess = Runtime.getRuntime().exec(QbicLogSettings.STR_KMSG_CMD);
                    mInputStreamReader = new InputStreamReader(mKmsgProcess.getInputStream());
                    mBufferedReader = new BufferedReader(mInputStreamReader);

                    String oneLine = null;
                    while ((oneLine = mBufferedReader.readLine()) != null) {
                        double tmpLogTime = QbicLogUtils.strToTime(oneLine);
                        // Example: with sLastKmsgTime at 12.5, a line parsed as 12.4 is dropped
                        // and one at 12.6 is appended, which keeps repeated dumps from duplicating
                        // lines.
                        if (tmpLogTime > sLastKmsgTime||sLastKmsgTime==0) {
                            QbicLogUtils.appendLog(oneLine, sCurKmsgFile);
                            sLastKmsgTime = tmpLogTime;
                        }
                    }
                    // Each poll runs its own dmesg, so this one's stream and process are released.
                    mBufferedReader.close();
                    mKmsgProcess.destroy();
                    // Under NONE one pass is enough, so the loop breaks and finally hands the file
                    // over.
                    if (sStorage != QbicLogSettings.INT_STORAGE_NONE) {
                        sleep(3000);
                        continue;
                    }
                    else {
                        break;
                    }
                }
            }
            catch(InterruptedException e){
                Log.e(TAG, "KmsgThread got interrupted");
            } catch (Exception e) {
                Log.e(TAG, "KmsgThread exception", e );
            }
            finally {
                // If no file was ever opened, a path is still created so a pending USB hand-off
                // has a file; ZipFileJob writes a placeholder into it if it is missing.
                if(sCurKmsgFile == null){
                    sCurKmsgFile =  new File(QbicLogSettings.getFilePath(sStorageType,QbicLogSettings.LOG_TYPE.LOG_KMSG));
                }
           
                if (bUsbMountedEvent) {
                    if(sFileHandler != null){
                        sFileHandler.post(new ZipFileJob(sCurKmsgFile,ZipFileJob.INT_REASON_KMSG_USBMOUNTED));
                    }
                    synchronized (sUsbMountedLock) {
                        bUsbMountedEvent = false;
                    }
                } else if (sFileHandler != null&&sCurKmsgFile != null){
                    sFileHandler.post(new ZipFileJob(sCurKmsgFile,ZipFileJob.INT_REASON_NORMAL));
                }
                sCurKmsgFile = null;
                // sCurKmsgFile is cleared before finish so the next KmsgThread opens a new file.
                finish();
            }
        }
    }

    /**
     * Runs on the file-handler thread, so zipping, copying and erasing never overlap; the reason
     * decides whether the job also counts toward the USB copy.
     */
    class ZipFileJob implements Runnable{

        public static final int INT_REASON_NORMAL = 1;
        public static final int INT_REASON_LOGCAT_USBMOUNTED = 2;
        public static final int INT_REASON_KMSG_USBMOUNTED = 3;
        File mFile ;
        int mReason ;

        ZipFileJob(File aFile,int aReason){
            mFile = aFile;
            mReason = aReason;
        }

        @Override
        public void run() {
            try {
                // USB-reason jobs are ignored once that log's copy is done or no mount is pending,
                // e.g. a second post from both the logcat loop and its finally.
                if (mReason == ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED && (isLogcatCopyDone || !isUsbMountedEvent)) {
                    return;
                }
                
                if (mReason == ZipFileJob.INT_REASON_KMSG_USBMOUNTED && (isKmsgCopyDone || !isUsbMountedEvent)) {
                    return;
                }
                
                // A missing file is created with a "null" line so every hand-off yields a
                // non-empty archive.
                if (mFile != null) {
                    //last time file may be no content, it must be has content
                    if (!mFile.exists()) {
                        mFile.createNewFile();
                        try (BufferedWriter file = new BufferedWriter(new FileWriter(mFile, true))) {
                            file.append("null");
                            file.newLine();
                        }
                    }
                    // The last extension is replaced, e.g. "logcat_1.log" becomes "logcat_1.zip"
                    // in the same folder.
                    String dstFilePath = mFile.getPath().substring(0, mFile.getPath().lastIndexOf(".")) + ".zip";
                
                    // Once old logs could not be deleted, new ones are discarded instead of zipped
                    // to avoid filling storage further.
                    if(isDeleteLogFailed){
                        mFile.delete();
                    }
                    else {
                        QbicLogUtils.zipFile(mFile,new File(dstFilePath));
                    }
                }
            
                if (mReason == ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED) {
                    isLogcatCopyDone = true;
                    Log.v(TAG, "Usb mounted save logcat log is done");
                } else if (mReason == ZipFileJob.INT_REASON_KMSG_USBMOUNTED) {
                    isKmsgCopyDone = true;
                    Log.v(TAG, "Usb mounted save kmsg log is done");
                }
            
                // Only when both the logcat and the kmsg hand-offs are done are the zip files from
                // all three local folders copied into a new USB folder.
                if (isLogcatCopyDone && isKmsgCopyDone) {
                    String usbFolderPath = QbicLogSettings.createUsbLogFolder();
                    if (usbFolderPath != null) {
                        QbicLogUtils.copyFolder(STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath(), usbFolderPath, ".zip");
                        QbicLogUtils.copyFolder(STORAGE_TYPE.STORAGE_SD.getFolderPath(), usbFolderPath, ".zip");
                        QbicLogUtils.copyFolder(STORAGE_TYPE.STORAGE_NONE.getFolderPath(), usbFolderPath, ".zip");
                        Utils.showToast(getResources().getString(R.string.usb_storage_isfinish));
                    }
                }
            }   catch (Exception e) {
                Log.e(TAG, "ZipFileJob", e );
                // A failed hand-off still counts as done, with a failure toast, so the pair can
                // complete and the mount state is reset.
                if (mReason == ZipFileJob.INT_REASON_LOGCAT_USBMOUNTED ) {
                    Utils.showToast(getResources().getString(R.string.usb_storage_isfailed));
                    isLogcatCopyDone = true;
                }
                else if (mReason == ZipFileJob.INT_REASON_KMSG_USBMOUNTED) {
                    Utils.showToast(getResources().getString(R.string.usb_storage_isfailed));
                    isKmsgCopyDone = true;
                }
            }  finally {
                // Resets all mount state so the next USB mount starts over.
                if (isLogcatCopyDone && isKmsgCopyDone) {
                    //all logfile have copied done
                    synchronized (sUsbMountedLock) {
                        isLogcatCopyDone = false;
                        isKmsgCopyDone = false;
                        sUsbMountedStr = null;
                        isUsbMountedEvent = false;
                    }
                }
            }
        }
    }

    /**
     * When the storage is mounted and free space is below its minimum, deletes the oldest log; for
     * internal storage it also caps the folder's total size. It records whether the deletion
     * failed.
     */
    class EraseSpaceJob implements Runnable{
        @Override
        public void run() {
            try {
                if(QbicLogSettings.getStorageState(sStorageType) == QbicLogSettings.INT_STATE_MOUNTED){
                    long freeSpace = QbicLogUtils.getFreeSpaceKb(sStorageFile);
                    if (sMinSpaceKb > freeSpace) {
                        isDeleteLogFailed =!QbicLogUtils.deleteOldestFile(new File(sStorageType.getFolderPath()));
                    }
                    else if(sStorageType == STORAGE_TYPE.STORAGE_INTERNAL&& sStorageFile!=null){
                        // The KB cap times 1024 gives bytes to compare with getFolderSize.
                        if(QbicLogSettings.INT_MAXIMUM_INTERNAL_TOTAL_LOG_KB*1024 < QbicLogUtils.getFolderSize(new File(sStorageType.getFolderPath()))) {
                            isDeleteLogFailed =!QbicLogUtils.deleteOldestFile(new File(sStorageType.getFolderPath()));
                        }
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, "EraseSpaceJob exception",e);
            }
        }
    }

   /**
    * Runs every 2 s on the monitor thread, applying setting changes, handling low space and
    * restarting missing capture threads.
    */
   class MonitorJob implements Runnable{
		@Override
		public void run() {
            try {
                boolean lowSpace = false;
                //log change settings
                int aNewStorage = QbicLogSettings.getSaveStorage();
                // On a setting change both threads are stopped first (their finally blocks zip
                // their files) and the four storage statics are then updated together.
                if(aNewStorage != sStorage) {
                    Log.v(TAG, "MonitorJob-- storage setting is changed to "+aNewStorage);
                    synchronized (sLogcatThreadLock) {
                        if (sLogcatThread != null) {
                            sLogcatThread.interrupt();
                            sLogcatThread.finish();
                        }
                    }

                    synchronized (sKmsgThreadLock) {
                        if (sKmsgThread != null) {
                            sKmsgThread.interrupt();
                            sKmsgThread.finish();
                        }
                    }

                    sStorage = aNewStorage;
                    sStorageType = STORAGE_TYPE.fromInt(sStorage);
                    sMinSpaceKb = sStorageType.mMinStorageKb;
                    sStorageFile = (sStorageType.mPath.isEmpty()?null:new File(sStorageType.mPath));
                }


                // Space is managed only for SD and internal storage; USB and NONE are skipped.
                if(sStorage == QbicLogSettings.INT_STORAGE_SD ||sStorage == QbicLogSettings.INT_STORAGE_INTERNAL){
                    long freeSpace = QbicLogUtils.getFreeSpaceKb(sStorageFile);
                    if(QbicLogSettings.getStorageState(sStorageType) == QbicLogSettings.INT_STATE_MOUNTED &&
                            sMinSpaceKb > freeSpace){
                        // Low space after a failed deletion stops capture, and lowSpace keeps it
                        // from restarting this pass; an erase job is still queued.
                        if(isDeleteLogFailed){
                            synchronized (sLogcatThreadLock) {
                                if(sLogcatThread!=null){
                                    sLogcatThread.interrupt();
                                    sLogcatThread.finish();
                                }
                            }

                            synchronized (sKmsgThreadLock) {
                                if (sKmsgThread != null) {
                                    sKmsgThread.interrupt();
                                    sKmsgThread.finish();
                                }
                                lowSpace = true;
                            }
                        }

                        if(sFileHandler !=null){
                            sFileHandler.post(new EraseSpaceJob());
                        }
                    }
                    else {
                        // Enough space clears the failure flag so zipping resumes; internal
                        // storage is still trimmed when over its total cap.
                        isDeleteLogFailed = false;
                        if(sStorageType == STORAGE_TYPE.STORAGE_INTERNAL&&sStorageFile!=null){
                            if(QbicLogSettings.INT_MAXIMUM_INTERNAL_TOTAL_LOG_KB*1024 < QbicLogUtils.getFolderSize(new File(sStorageType.getFolderPath()))) {
                                if(sFileHandler !=null){
                                    sFileHandler.post(new EraseSpaceJob());
                                }
                            }
                        }
                    }
                }

                synchronized (sLogcatThreadLock) {
                    // Under NONE threads start only through handleUsbMountedEvent.
                    if (sLogcatThread == null && sStorage != QbicLogSettings.INT_STORAGE_NONE && !lowSpace) {
                        sLogcatThread = new LogcatThread();
                        sLogcatThread.start();
                    }
                }

                synchronized (sKmsgThreadLock) {
                    if (sKmsgThread == null && sStorage != QbicLogSettings.INT_STORAGE_NONE && !lowSpace) {
                        sKmsgThread = new KmsgThread();
                        sKmsgThread.start();
                    }
                }
		    }
            catch (Exception e) {
                Log.e(TAG, "MonitorJob exception", e );
            }
            finally {
                // Reposting in finally keeps the 2 s chain alive even after an exception.
                if(sMonitorHandler != null){
                    sMonitorHandler.postDelayed(new MonitorJob(),2*1000);
                }
		    }
		}
	}
}
