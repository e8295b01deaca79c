/*
 * Answers whether the running JVM reports Windows or Linux as its system.
 */
package com.lormetix.util;

import cn.hutool.system.SystemUtil;

/**
 * The operating system, from os.name.
 */
public class OSInfo {

    public static boolean isWindows() {
        return SystemUtil.getOsInfo().isWindows();
    }

    public static boolean isLinux() {
        return SystemUtil.getOsInfo().isLinux();
    }
}
