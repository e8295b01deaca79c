package com.lormetix;

import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.beat.BeatReactor;
import com.lormetix.network.AbstractRequester;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoRefresh {

    private final Log log = LogFactory.get();

    private final ScheduledExecutorService executorService;

    private final long periodTime = 2312L;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private AutoRefresh() {
        executorService = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                // Daemon threads keep the scheduler from holding the JVM open.
                thread.setDaemon(true);
                thread.setName("com.lormetix.scheduler");
                return thread;
            }
        });
    }

    public static AutoRefresh instance() {
        return _Inner.instance;
    }

    /**
     * Holder class creates the single instance lazily and thread-safely on the first instance()
     * call.
     */
    private static class _Inner {
        private static final AutoRefresh instance = new AutoRefresh();
    }

    public void register() {
        // Must be set before scheduling, or refreshClient returns without queuing anything.
        running.set(true);
        refreshClient(56);
    }

    public void refreshClient(int delay) {
        if (!running.get()) {
            return;
        }
        executorService.schedule(() -> {
            try {
                updateAppData();
            } catch (Exception e) {
                log.error("update app date error", e);
            } finally {
                // Rescheduling in finally keeps the cycle alive after a failed update; the chain
                // ends only when stop() clears running before the next check.
                refreshClient(delay);
            }
            Date endTime = Attr.END_TIME;
            Date now = new Date();
            if (endTime != null && endTime.getTime() < now.getTime()) {

            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * 刷新应用信息
     */
    public void updateAppData() {
        if (Attr.OFFLINE || BeatReactor.instance().isDisconnecting()) {
            return;
        }
        if (!running.get()) {
            return;
        }
        String requestUrl = Attr.authConfig.getUrl() + "/data";
        Map<String, Object> params = MapUtil.newHashMap();

        params.put("access_token", Attr.TOKEN);

        JSONObject resultJson = AbstractRequester.doPost(requestUrl, params);

        int code = resultJson.getInt("code");
        if (code == 10000) {
            JSONObject json = resultJson.getJSONObject("object");
            Attr.setMaxUser(json.getInt("maxUser"));
            Attr.setIntervals(json.getInt("intervals"));
            // Debug mode is on only when a debug object is present and its value is 1.
            Attr.DEBUG_MODE = json.getJSONObject("debug") == null ? false : json.getJSONObject("debug").getInt("value") == 1;
            Client.setEndTime(Attr.getIntervals());
            Attr.canEncrypt = true;
        } else {
            // Any non-success code drops the user limit to zero.
            Attr.setMaxUser(0);
            ClientLogin.initApp();
            if (code == 403) {
                Attr.setMessage(resultJson.getStr("msg"));
                Attr.canEncrypt = true;
                // A 403 ends the refresh cycle, so no further updates are queued after this one.
                instance().stop();
                new Constructor().execute(true);
            } else {
                Attr.setMessage(resultJson.getStr("msg"));
                Attr.canEncrypt = false;
            }
        }
        log.debug("update app data & max user = {}", Attr.getMaxUser());
    }

    public void stop() {
        running.set(false);
    }
}
