/*
 * Checks how a /data reply changes the client state: a granted reply stores counts, debug and end
 * time, another code zeroes the counts, and a refusal halts the refresh. Each test starts with a
 * token and a registered refresh, and stops the refresh afterwards so nothing carries over.
 */
package com.lormetix;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoRefreshTest {
    private LocalAuthServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
        Attr.TOKEN = "granted-by-test";
        AutoRefresh.instance().register();
    }

    @AfterEach
    void tearDown() {
        AutoRefresh.instance().stop();
    }

    @Test
    void grantedDataIsKept() {
        server.reply("/data", "{\"code\":10000,\"object\":{\"maxUser\":20,\"intervals\":600,\"debug\":{\"value\":1}}}");

        AutoRefresh.instance().updateAppData();

        assertEquals("granted-by-test", server.received("/data").get(0).getStr("access_token"));
        assertEquals(20, Attr.getMaxUser());
        assertEquals(600, Attr.getIntervals());
        assertTrue(Attr.DEBUG_MODE);
        assertTrue(Attr.canEncrypt);
        // intervals 600 puts END_TIME 600 seconds ahead; the lower bound leaves five seconds for
        // the request.
        long inSeconds = (Attr.END_TIME.getTime() - System.currentTimeMillis()) / 1000;
        assertTrue(inSeconds > 595 && inSeconds <= 600, "END_TIME in " + inSeconds + " s");
    }

    @Test
    void otherCodeResetsTheAppValuesAndKeepsTheMessage() {
        Attr.setMaxUser(20);
        Attr.setIntervals(600);
        Attr.canEncrypt = true;
        server.reply("/data", "{\"code\":500,\"msg\":\"expired\"}");

        AutoRefresh.instance().updateAppData();

        assertEquals(0, Attr.getMaxUser());
        assertEquals(0, Attr.getIntervals());
        // The counts are zeroed but the server's msg stays, so the message is set after the reset.
        assertEquals("expired", Attr.getMessage());
        assertFalse(Attr.canEncrypt);
    }

    @Test
    void refusalStopsTheRefreshAndAsksForANewToken() {
        AutoRefresh.instance().updateAppData();
        AutoRefresh.instance().updateAppData();

        // After both calls the server has seen just the refused /data and one /token request,
        // which the default reply refuses as well.
        assertEquals(Arrays.asList("/data", "/token"), server.paths());
        assertEquals(LocalAuthServer.REFUSAL, Attr.getMessage());
        assertFalse(Attr.canEncrypt);
    }
}
