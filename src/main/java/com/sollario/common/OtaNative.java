/*
 * Downloads a URL with HttpURLConnection into a body file and a header file, writing each to a
 * ".tmp" sibling and renaming both once the body is whole. downloadIfNeed reads the saved header
 * file back through getCurlFinalUrl and getHeader to make its request conditional, so the files
 * one call leaves steer the next call for the same paths. The user agent, the cancel flag and the
 * live connection are static and shared by every call; cancelDownload, run from another thread,
 * sets the flag and disconnects the connection held in sConnection.
 */
package com.sollario.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads of the OTA xml and image. A header file holds the final URL after redirects on
 * its first line, then one "Name: value" line per response header.
 */
public class OtaNative {
    private static final String TAG = OtaNative.class.getSimpleName();

    /**
     * Sent as User-Agent by every later download while non-null; volatile so a value set on one
     * thread is seen by a download running on another.
     */
    private static volatile String sUserAgent = null;
    /**
     * The connection of the download in progress, published so cancelDownload can reach it;
     * cleared in downloadIfNeed's finally block.
     */
    private static volatile HttpURLConnection sConnection = null;
    private static volatile boolean sCancel = false;

    public static void setUserAgent(String aUserAgent) {
        sUserAgent = aUserAgent;
    }

    /**
     * Disconnecting makes a blocked connect or read throw, which downloadIfNeed catches and
     * answers with 0; the flag also stops the copy loop after its current read.
     */
    public static void cancelDownload() {
        sCancel = true;
        HttpURLConnection conn = sConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Downloads aUrl into aBodyPath and its headers into aHeaderPath, both through a ".tmp" file
     * renamed when whole. A body already downloaded from aUrl is kept when the server answers 304
     * to its ETag / Last-Modified. With aResume, a ".tmp" body left by an interrupted try is continued.
     * aMaxBytesPerSecond caps the rate when above 0. Returns 0 on failure, 1 otherwise.
     */
    public static int downloadIfNeed(String aUrl, String aMethod, String aBodyPath, String aHeaderPath,
                                     boolean aResume, long aMaxBytesPerSecond) {
        // Cleared first so a cancel aimed at an earlier download does not stop this one.
        sCancel = false;
        File body = new File(aBodyPath);
        File bodyTmp = new File(aBodyPath + ".tmp");
        File header = new File(aHeaderPath);
        File headerTmp = new File(aHeaderPath + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(aUrl).openConnection();
            sConnection = conn;
            // A null or empty method falls back to GET; any other is upper-cased, so "head" is
            // sent as "HEAD".
            conn.setRequestMethod(aMethod == null || aMethod.isEmpty() ? "GET" : aMethod.toUpperCase(Locale.US));
            if (sUserAgent != null) {
                conn.setRequestProperty("User-Agent", sUserAgent);
            }
            // Conditional headers go out only when both saved files exist and the header file's
            // first line equals aUrl exactly; if a redirect changed the final URL, or another
            // address is asked for, the request is unconditional.
            if (body.exists() && header.exists() && aUrl.equals(getCurlFinalUrl(aHeaderPath))) {
                String etag = getHeader(aHeaderPath, "ETag");
                String lastModified = getHeader(aHeaderPath, "Last-Modified");
                if (etag != null) {
                    conn.setRequestProperty("If-None-Match", etag);
                }
                if (lastModified != null) {
                    conn.setRequestProperty("If-Modified-Since", lastModified);
                }
            }
            // A resume continues from the partial file's size: a 1000-byte ".tmp" asks for
            // "bytes=1000-". Without aResume the offset is 0 and an old ".tmp" is overwritten.
            long offset = (aResume && bodyTmp.exists()) ? bodyTmp.length() : 0;
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }

            int code = conn.getResponseCode();
            Log.d(TAG, "download " + aUrl + " code " + code);
            // A 304 with no body on disk falls through and returns 0, because 304 is neither 200
            // nor 206.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && body.exists()) {
                return 1;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return 0;
            }

            // Read after getResponseCode, conn.getURL() is the URL after the redirects the
            // connection followed; entries with a null key, such as the status line, are skipped.
            try (Writer w = new FileWriter(headerTmp)) {
                w.write(conn.getURL() + "\n");
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    for (String value : field.getValue()) {
                        if (field.getKey() != null) {
                            w.write(field.getKey() + ": " + value + "\n");
                        }
                    }
                }
            }

            // a 200 answer to a Range request starts the body over
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(bodyTmp, code == HttpURLConnection.HTTP_PARTIAL)) {
                byte[] buff = new byte[8192];
                long start = System.nanoTime();
                long done = 0;
                int len;
                while ((len = in.read(buff)) > 0 && !sCancel) {
                    out.write(buff, 0, len);
                    done += len;
                    if (aMaxBytesPerSecond > 0) {
                        // The target time for done bytes is done*1000/rate ms: at 8192 B/s, 16384
                        // bytes should take 2000 ms, so after 500 ms the loop sleeps 1500 ms.
                        long aheadMillis = done * 1000 / aMaxBytesPerSecond - (System.nanoTime() - start) / 1000000;
                        if (aheadMillis > 0) {
                            Thread.sleep(aheadMillis);
                        }
                    }
                }
            }
            // A cancelled download leaves both ".tmp" files in place, so a later call with aResume
            // can continue the body.
            if (sCancel) {
                return 0;
            }
            // Returns 1 only if both renames succeed.
            return (bodyTmp.renameTo(body) && headerTmp.renameTo(header)) ? 1 : 0;
        } catch (Exception e) {
            Log.e(TAG, "download " + aUrl + " fail: " + e);
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            sConnection = null;
        }
    }

    /**
     * The final URL saved in a header file, or null.
     */
    public static String getCurlFinalUrl(String aHeaderPath) {
        // Null both when the file cannot be read and when it is empty, since readLine gives null
        // at end of file.
        try (BufferedReader r = new BufferedReader(new FileReader(aHeaderPath))) {
            return r.readLine();
        } catch (IOException e) {
            Log.e(TAG, "read " + aHeaderPath + " fail", e);
            return null;
        }
    }

    /**
     * Names match case-insensitively with the colon included, so "ETag" finds "etag: x" but not
     * "ETag-Extra: x"; the first match wins and its value is trimmed.
     */
    private static String getHeader(String aHeaderPath, String aName) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(aHeaderPath))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.regionMatches(true, 0, aName + ":", 0, aName.length() + 1)) {
                    return line.substring(aName.length() + 1).trim();
                }
            }
        }
        return null;
    }
}
