/*
 * Holds the permission string that Main requires of senders of its dialog broadcasts.
 */
package com.sollario.usbservice;

public final class Manifest {

  public static final class permission {
      public static final String OTA = "com.sollario.permission.OTA";
  }
}
