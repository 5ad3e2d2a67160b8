package com.sollario.common;

public class OtaDefines {
    /**
     * The update triggers an update xml may name.
     */
    public static final String[] VALUES_UPDATEMINUS = new String[] {"immediately", "alignDailyReboot"};
}
