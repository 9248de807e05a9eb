/*
 * Passes the debug flag and user value straight to UtilsLog's initialisation.
 */
package com.jaldarix.baselib.center;

import com.jaldarix.utils.UtilsLog;

public class Config {
    public static void init(boolean debuggable, String user){
        UtilsLog.init(debuggable, user);
    }
}
