/*
 * Names the kinds of event GlobalEvent reports, each string becoming the last path segment after
 * /notice/ in the request URL. As interface fields they are implicitly public, static and final.
 */
package com.lormetix.event;

public interface NoticeType {
    /**
     * 自动更新发生异常通知
     */
    String UPGRADE_FAIL = "upgrade-fail";

    /**
     * 自动更新完成通知
     */
    String UPGRADE_SUCCESS = "upgrade-success";

    /**
     * 更新网络资源
     */
    String UPGRADE_START = "upgrade-start";

    /**
     * 请求失败或服务器异常
     */
    String REQUEST_FAIL = "request-fail";

    /**
     * 需要重启服务
     */
    String RESTART_START = "restart-start";

    /**
     * 恢复连接
     */
    String RECONNECT = "reconnect";

    /**
     * 服务启动时
     */
    String APP_START = "app-start";

    /**
     * 服务停止时
     */
    String APP_STOP = "app-stop";
}
