/*
 * Client-wide state kept in static fields and one synchronized map, so one JVM holds one client:
 * Constructor and Client write the token, flags and end time, and the map getters return 0 for an
 * unset count and null for a message never set.
 */
package com.lormetix;

import cn.hutool.core.map.MapUtil;

import com.lormetix.config.AuthConfig;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's shared state. The app values are kept under the key names of Constant.
 */
public class Attr {

    /**
     * Must be set before any request, since the url and app key are read from it without a null
     * check.
     */
    public static AuthConfig authConfig;

    /**
     * 访问令牌，未授权时为空
     */
    public static String TOKEN;

    /**
     * 客户端已下线
     */
    public static boolean OFFLINE;

    public static boolean DEBUG_MODE;

    public static boolean canEncrypt;

    /**
     * 授权到期时间
     */
    public static Date END_TIME;

    private static final Map<String, Object> APP = Collections.synchronizedMap(new HashMap<>());

    public static void setMaxUser(int maxUser) {
        APP.put(Constant.MAX_USER, maxUser);
    }

    public static int getMaxUser() {
        return MapUtil.getInt(APP, Constant.MAX_USER, 0);
    }

    public static void setIntervals(int intervals) {
        APP.put(Constant.INTERVALS, intervals);
    }

    public static int getIntervals() {
        return MapUtil.getInt(APP, Constant.INTERVALS, 0);
    }

    /**
     * The message tells why the licence is refused; it is empty while the licence holds.
     */
    public static void setMessage(String message) {
        APP.put(Constant.MESSAGE, message);
    }

    public static String getMessage() {
        return MapUtil.getStr(APP, Constant.MESSAGE);
    }
}
