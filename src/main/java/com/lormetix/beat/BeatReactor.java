/*
 * Runs a keep-alive loop against the configured server on one scheduled thread. beat() queues a
 * ClientLongPolling task after a delay, and that task posts to /keepAlive and, by reply code,
 * calls beat(), resume() or retry(). retry() marks the connection lost and lengthens the delay
 * after each failure, so the next successful reply routes beat() into resume(), which rebuilds the
 * session through Constructor. All state lives on the single holder-created instance, and beat()
 * queues nothing while Attr marks the client offline or without a token.
 */
package com.lormetix.beat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.Attr;
import com.lormetix.AutoRefresh;
import com.lormetix.Client;
import com.lormetix.Constructor;
import com.lormetix.event.GlobalEvent;
import com.lormetix.network.AbstractRequester;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BeatReactor {
    private final Log log = LogFactory.get(BeatReactor.class);

    /**
     * 长轮询Executors
     */
    private static final ScheduledExecutorService LONG_POLLING_EXECUTOR = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("com.lormetix.beat.ClientLongPolling", false));

    /**
     * 距离下次心跳时间/秒
     */
    private int nextDelay = 3;

    /**
     * 重试次数
     */
    private long retryCount = 0;

    /**
     * 首次发生重试时间/秒
     */
    private long firstRetryDateTime = 0;

    /**
     * 是否连接上服务器
     */
    private final AtomicBoolean connecting = new AtomicBoolean(true);

    private BeatReactor() {}

    public static BeatReactor instance() {
        // The holder class is initialized on the first call, which creates the one instance lazily
        // under the JVM's class-initialization lock.
        return _Inner.instance;
    }

    private static class _Inner {
        private static final BeatReactor instance = new BeatReactor();
    }

    /**
     * True from the first retry() until resume() runs.
     */
    public boolean isDisconnecting() {
        return !connecting.get();
    }

    /**
     * 心跳间隔3秒
     */
    public void beat() {
        // Going back to 3 seconds means a success after a run of retries returns to the normal
        // cadence instead of keeping the lengthened retry delay.
        nextDelay = 3;
        this.beat(nextDelay);
    }

    /**
     * 重新定义下次心跳时间
     */
    public void beat(int nextDelay) {
        // 未进行登录
        if(Attr.OFFLINE || StrUtil.isEmpty(Attr.TOKEN)) return;

        // 断线恢复连接
        if(isDisconnecting()) {
            // A success after retries lands here: connecting is false, so the session is rebuilt
            // through resume() and this call queues no poll itself.
            resume();
            return;
        }
        this.nextDelay = nextDelay;

        // 重置重试
        retryCount = 0;
        firstRetryDateTime = 0;

        // The pool has one thread, so polling tasks run one at a time, and a reply handler that
        // calls beat() or retry() queues the next round from that thread.
        LONG_POLLING_EXECUTOR.schedule(new ClientLongPolling(), nextDelay, TimeUnit.SECONDS);
    }

    /**
     * 重试心跳
     */
    public void retry() {
        // Marking the connection lost makes the next successful reply go through resume() by way
        // of beat().
        connecting.set(false);

        // 重试状态
        if(firstRetryDateTime == 0) firstRetryDateTime = DateUtil.currentSeconds();
        // firstRetryDateTime keeps the epoch second of the first failure in a run and retryCount
        // counts the failures; a successful beat zeroes both.
        retryCount += 1;

        // 重试时间间隔
        if(nextDelay <= Attr.authConfig.getNetworkRetryMaxInterval()) {
            // 重试时间递增
            nextDelay += Attr.authConfig.getNetworkRetryInterval();
        } else if(Attr.authConfig.getNetworkRetryNoticeEnabled()) {
            // 重试间隔达到上限提醒
            try {
                // Failures of the notice post are caught so they cannot stop the retry from being
                // rescheduled below.
                new GlobalEvent().whenRequestFail();
            } catch (Exception e) {
                log.error(e);
            }
        }

        // Example with an interval of 5 and a maximum of 20, starting at 3: the delays go 8, 13,
        // 18, 23, then stay at 23 because 23 exceeds the maximum, and from then on each retry
        // sends the request-fail notice when notices are enabled.
        LONG_POLLING_EXECUTOR.schedule(new ClientLongPolling(), nextDelay, TimeUnit.SECONDS);
    }

    /**
     * 恢复连接
     */
    public void resume() {
        // Set first, so any beat() call made while the session is rebuilt queues a poll instead of
        // re-entering resume().
        connecting.set(true);

        // 重试恢复通知
        if(Attr.authConfig.getNetworkRetryNoticeEnabled()) {
            new GlobalEvent().whenRequestReconnected();
        }

        Attr.setMessage("");
        Attr.canEncrypt = true;

        // 关闭授权循环检测
        AutoRefresh.instance().stop();
        // 移除令牌
        Client.offline(true);

        // 重新执行构造
        new Constructor().execute(true);
    }

    /**
     * 客户端长轮询
     */
    class ClientLongPolling implements Runnable {
        @Override
        public void run() {
            String requestUrl = Attr.authConfig.getUrl() + "/keepAlive";
            Map<String, Object> params = MapUtil.newHashMap(1);
            params.put("app_key", Attr.authConfig.getAppKey());

            try {
                JSONObject resultJson = AbstractRequester.doPost(requestUrl, params);
                String message = resultJson.getStr("msg");
                // If the reply has no code, unboxing throws and the catch below treats it as a
                // failed beat.
                int code = resultJson.getInt("code");

                // 请求通道正常
                if(code == 10000) {
                    log.debug("Beat it~");
                    beat();
                } else if(code == 403) {
                    // 心跳回复异常
                    log.error("App keep alive fail, {}: {}", code, message);
                    // A 403 skips the retry back-off and rebuilds the session at once.
                    resume();
                } else {
                    log.error("App keep alive error, {}: {}", code, message);
                    retry();
                }
            } catch (Exception e) {
                log.error(e);
                // Network errors and malformed replies take the same back-off path as an
                // unexpected code.
                retry();
            }
        }
    }
}
