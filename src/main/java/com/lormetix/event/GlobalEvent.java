/*
 * Reports application events to the configured server as posts to the URL plus /notice/ and a
 * NoticeType value. Each public callback packs its details into a JSONObject and hands it to
 * sendMail. sendMail adds the current time and the app key, merges in the details and posts
 * through the inherited doPost. It logs only when the reply code is 10000, and it sends nothing
 * while Attr marks the client offline.
 */
package com.lormetix.event;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.Attr;
import com.lormetix.network.AbstractRequester;
import com.lormetix.upgrade.AppUpgrade;

import java.util.Map;

/**
 * 全局事件回调
 */
public class GlobalEvent extends AbstractRequester {
    private final Log log = LogFactory.get(GlobalEvent.class);

    public void whenRequestException(String path, String param, String message, Throwable t) {
        // 这里不处理通知请求相关错误
        if(path.contains("notice/")) return;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("url", path);
        jsonObject.put("data", param);
        jsonObject.put("message", message);
        jsonObject.put("exception", ExceptionUtil.stacktraceToString(t));
        this.sendMail(NoticeType.REQUEST_FAIL, jsonObject);
    }

    /**
     * 重试间隔超过上限时
     */
    public void whenRequestFail() {
        // The empty detail object means only time and app_key reach the server.
        this.sendMail(NoticeType.REQUEST_FAIL, new JSONObject());
    }

    /**
     * 请求重试恢复
     */
    public void whenRequestReconnected() {
        this.sendMail(NoticeType.RECONNECT, new JSONObject());
    }

    public void whenUpgradeFail(AppUpgrade upgrade, Exception e) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("upgrade", upgrade);
        jsonObject.put("message", e.getMessage());
        jsonObject.put("exception", ExceptionUtil.stacktraceToString(e));
        this.sendMail(NoticeType.UPGRADE_FAIL, jsonObject);
    }

    public void whenUpgradeComplete(AppUpgrade upgrade) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("upgrade", upgrade);
        this.sendMail(NoticeType.UPGRADE_SUCCESS, jsonObject);
    }

    public void whenUpgradeStart(AppUpgrade upgrade) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("upgrade", upgrade);
        this.sendMail(NoticeType.UPGRADE_START, jsonObject);
    }

    public void whenAppStart() {
        this.sendMail(NoticeType.APP_START, new JSONObject());
    }

    public void whenAppStop() {
        this.sendMail(NoticeType.APP_STOP, new JSONObject());
    }

    private void sendMail(String noticeType, JSONObject data) {
        // Returning before the request is built means an offline client sends no notice of any
        // type.
        if(Attr.OFFLINE) return;

        String requestUrl = Attr.authConfig.getUrl() + "/notice/" + noticeType;
        Map<String, Object> params = MapUtil.newHashMap();
        params.put("time", DateUtil.now());
        params.put("app_key", Attr.authConfig.getAppKey());
        // Details are merged last, so a time or app_key key in data would replace the values set
        // above.
        params.putAll(data);

        // Anything doPost throws is not caught here and reaches the caller.
        JSONObject resultJson = this.doPost(requestUrl, params);
        // Replies with any other code are ignored without a log line.
        if(resultJson.getInt("code") == 10000) {
            log.info("GlobalEvent通知成功");
        }
    }
}
