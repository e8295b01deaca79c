/*
 * Sets the licence end time and takes the client offline, either fully or, when reconnecting, by
 * dropping only the token.
 */
package com.lormetix;

import cn.hutool.core.date.DateUtil;

import com.lormetix.event.GlobalEvent;

import java.util.Date;

public class Client {

    /**
     * 授权到期时间 = 当前时间 + intervals 秒
     */
    public static void setEndTime(int intervals) {
        // For intervals 600, END_TIME lands ten minutes after the call.
        Attr.END_TIME = DateUtil.offsetSecond(new Date(), intervals);
    }

    public static void offline() {
        offline(false);
    }

    /**
     * @param reconnect true when the constructor runs again at once, so only the token is dropped
     */
    public static void offline(boolean reconnect) {
        Attr.TOKEN = null;
        if (!reconnect) {
            // The notice goes out before OFFLINE is set, which silences all notices.
            new GlobalEvent().whenAppStop();
            AutoRefresh.instance().stop();
            Attr.OFFLINE = true;
        }
    }
}
