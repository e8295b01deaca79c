/*
 * Tests keepAlive polling by running ClientLongPolling directly and reading the delay it queues
 * next from the reactor's private executor through reflection. setUp starts a beat and drops what
 * it queued, so each test begins with an empty queue and a token.
 */
package com.lormetix.beat;

import cn.hutool.core.util.StrUtil;
import com.lormetix.Attr;
import com.lormetix.AutoRefresh;
import com.lormetix.LocalAuthServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each poll is run here at once; the polls it schedules are read off the reactor's queue and
 * dropped, so none of them runs.
 */
class BeatReactorTest {
    private LocalAuthServer server;
    private final BeatReactor reactor = BeatReactor.instance();

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
        Attr.TOKEN = "granted-by-test";
        reactor.beat();
        scheduledDelay();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Dropping the queued poll keeps it from running against the next test's server state.
        scheduledDelay();
        Field connecting = BeatReactor.class.getDeclaredField("connecting");
        connecting.setAccessible(true);
        ((AtomicBoolean) connecting.get(reactor)).set(true);
    }

    /** Seconds until the poll that is queued, which is dropped; -1 when none is. */
    private static long scheduledDelay() throws Exception {
        Field field = BeatReactor.class.getDeclaredField("LONG_POLLING_EXECUTOR");
        field.setAccessible(true);
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field.get(null);
        // Queued tasks of a ScheduledThreadPoolExecutor are Delayed, so the longest remaining
        // delay is taken; an empty queue gives -1000 ms, reported as -1.
        long delay = executor.getQueue().stream().mapToLong(r -> ((Delayed) r).getDelay(TimeUnit.MILLISECONDS))
                .max().orElse(-1000);
        executor.getQueue().clear();
        // Rounding to whole seconds absorbs time spent since scheduling, e.g. 2,998 ms reads as 3.
        return Math.round(delay / 1000.0);
    }

    private void poll() {
        // An inner-class instance run on the test thread, so the poll and its requests finish
        // before the asserts.
        reactor.new ClientLongPolling().run();
    }

    @Test
    void aliveReplySchedulesTheNextPollInThreeSeconds() throws Exception {
        poll();

        assertEquals("test-key", server.received("/keepAlive").get(0).getStr("app_key"));
        // The default 10000 reply to keepAlive queues the next poll three seconds out.
        assertEquals(3, scheduledDelay());
    }

    @Test
    void failuresBackOffThenNoticeAndTheFirstSuccessReconnects() throws Exception {
        // With the 5 second step and an 8 second max, failures queue the next poll after 8 and
        // then 13 seconds, where it stays; request-fail notices come only after the second
        // failure, two having arrived after four.
        Attr.authConfig.setNetworkRetryMaxInterval(8);
        server.reply("/keepAlive", "{\"code\":500,\"msg\":\"busy\"}");
        poll();
        assertEquals(8, scheduledDelay());
        // A reply without a code counts as a failure too.
        server.reply("/keepAlive", "{\"msg\":\"no code\"}");
        poll();
        assertEquals(13, scheduledDelay());
        assertTrue(server.received("/notice/request-fail").isEmpty());
        poll();
        // The notice's own reply lacks a code, and the wait still stays at 13.
        server.reply("/notice/request-fail", "{\"msg\":\"no code\"}");
        poll();
        assertEquals(13, scheduledDelay());
        assertEquals(2, server.received("/notice/request-fail").size());

        server.reply("/keepAlive", "{\"code\":10000}");
        poll();
        // The first success after failures sends the reconnect notice and then asks for a token
        // again.
        assertEquals(Arrays.asList("/keepAlive", "/notice/reconnect", "/token"),
                server.paths().subList(server.paths().size() - 3, server.paths().size()));
        assertFalse(reactor.isDisconnecting());
    }

    @Test
    void refusedKeepAliveReconnects() throws Exception {
        server.reply("/keepAlive", "{\"code\":403,\"msg\":\"gone\"}");
        AutoRefresh.instance().register();
        poll();

        assertEquals(Arrays.asList("/keepAlive", "/notice/reconnect", "/token"), server.paths());
        assertTrue(StrUtil.isEmpty(Attr.TOKEN));
        assertEquals(LocalAuthServer.REFUSAL, Attr.getMessage());
        // A refused keepAlive queues no further poll, and the refresh registered before makes no
        // /data request afterwards.
        assertEquals(-1, scheduledDelay());
        AutoRefresh.instance().updateAppData();
        assertFalse(server.paths().contains("/data"));
    }
}
