/*
 * Settings bean that every request reads through Attr.authConfig; each new instance starts with
 * the retry defaults, so replacing the config also restores them.
 */
package com.lormetix.config;

/**
 * Server address, app key and the heartbeat's retry settings. The retry settings default to a 5
 * second step, a 30 second max and notices on.
 */
public class AuthConfig {
    /**
     * 授权服务器地址
     */
    private String url;

    /**
     * Sent as app_key on /token and on the notices.
     */
    private String appKey;

    /**
     * 重试时间递增间隔/秒
     */
    private Integer networkRetryInterval = 5;

    /**
     * 重试时间间隔上限/秒
     */
    private Integer networkRetryMaxInterval = 30;

    /**
     * 重试间隔达到上限时是否通知
     */
    private Boolean networkRetryNoticeEnabled = true;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getNetworkRetryInterval() {
        return networkRetryInterval;
    }

    public void setNetworkRetryInterval(Integer networkRetryInterval) {
        this.networkRetryInterval = networkRetryInterval;
    }

    public Integer getNetworkRetryMaxInterval() {
        return networkRetryMaxInterval;
    }

    public void setNetworkRetryMaxInterval(Integer networkRetryMaxInterval) {
        this.networkRetryMaxInterval = networkRetryMaxInterval;
    }

    public Boolean getNetworkRetryNoticeEnabled() {
        return networkRetryNoticeEnabled;
    }

    public void setNetworkRetryNoticeEnabled(Boolean networkRetryNoticeEnabled) {
        this.networkRetryNoticeEnabled = networkRetryNoticeEnabled;
    }
}
