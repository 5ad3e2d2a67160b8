package com.sollario.common;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QbicUtils {

    /**
     * Lowercase hex string of the MD5 of the UTF-8 bytes, zero padded to 32 chars.
     */
    public static String MD5(String aText) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 hash of the device's security password, or null when none is set.
     */
    public static String getSecurityPasswd(Context aContext) {
        return Settings.System.getString(aContext.getContentResolver(), "qbic_security_passwd");
    }

    public static String addHttpHeaderIfNeed(String aUrl) {
        return aUrl.contains("://") ? aUrl : "http://" + aUrl;
    }
}
