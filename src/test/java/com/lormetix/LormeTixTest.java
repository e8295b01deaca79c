/*
 * Drives LormeTix start and stop against the default replies and checks the requests sent and the
 * state left behind.
 */
package com.lormetix;

import cn.hutool.core.util.StrUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LormeTixTest {
    private LocalAuthServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
    }

    @Test
    void startAsksForTokenAndKeepsTheRefusal() {
        new LormeTix().loadConfig(Attr.authConfig).start();

        // The app-start notice goes out before the token request, and the refused /token leaves
        // the message, an empty token and encryption off.
        assertEquals(Arrays.asList("/notice/app-start", "/token"), server.paths());
        assertEquals("test-key", server.received("/token").get(0).getStr("app_key"));
        assertEquals(LocalAuthServer.REFUSAL, Attr.getMessage());
        assertTrue(StrUtil.isEmpty(Attr.TOKEN));
        assertFalse(Attr.canEncrypt);
    }

    @Test
    void stopNoticesAndGoesOffline() {
        Attr.TOKEN = "granted-by-test";
        Attr.setMaxUser(5);

        new LormeTix().stop();

        // Stop sends only the app-stop notice, no logout, and zeroes the counts set before it.
        assertEquals(Arrays.asList("/notice/app-stop"), server.paths());
        assertEquals("test-key", server.received("/notice/app-stop").get(0).getStr("app_key"));
        assertTrue(StrUtil.isEmpty(Attr.TOKEN));
        assertTrue(Attr.OFFLINE);
        assertEquals(0, Attr.getMaxUser());
    }
}
