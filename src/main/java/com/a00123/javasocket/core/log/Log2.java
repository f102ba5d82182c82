/*
 * The flag starts false, so debug and info output stays off until setDebug(true); error output
 * ignores the flag.
 */
package com.a00123.javasocket.core.log;

import com.orhanobut.logger.Logger;

/**
 * SDK日志，经 GYSocket.init 配置的 Logger 输出；debug 与 log 只在 DEBUG 模式下输出
 */
public class Log2 {
    private static boolean debug = false;

    private Log2() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void debug(String msg) {
        if (debug) {
            Logger.d(msg);
        }
    }

    public static void log(String msg) {
        if (debug) {
            Logger.i(msg);
        }
    }

    public static void error(String msg) {
        Logger.e(msg);
    }
}
