/*
 * Covers the requester's failure handling and reply decoding: an unreachable url answers 408 and
 * reports itself to the server, an old cached failure answers 403, and keys packed in object.s are
 * merged back into object.
 */
package com.lormetix.network;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONObject;
import com.lormetix.LocalAuthServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractRequesterTest {
    private LocalAuthServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
    }

    @Test
    void failedRequestIsReportedThenAnsweredExpiredOnceTheWindowHasPassed() throws Exception {
        String url = LocalAuthServer.deadUrl() + "/keepAlive";
        Map<String, Object> params = MapUtil.of("app_key", "test-key");

        // The failure comes back as code 408 rather than an exception, and a request-fail notice
        // goes to the configured server with the url, the parameters as JSON, the app key, a time
        // and the exception.
        assertEquals(408, AbstractRequester.doPost(url, params).getInt("code"));
        JSONObject notice = server.received("/notice/request-fail").get(0);
        assertEquals(url, notice.getStr("url"));
        assertEquals("{\"app_key\":\"test-key\"}", notice.getStr("data"));
        assertEquals("test-key", notice.getStr("app_key"));
        assertNotNull(notice.getStr("time"));
        assertNotNull(notice.getStr("exception"));

        // The cached failure is older than the three day window now.
        RequestExceptionCache.get(url).setTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        // Once the cached failure is that old, the same url answers 403 instead of 408.
        assertEquals(403, AbstractRequester.doPost(url, params).getInt("code"));
    }

    @Test
    void failedNoticeSendsNoFurtherNotice() throws Exception {
        assertEquals(408, AbstractRequester.doPost(LocalAuthServer.deadUrl() + "/notice/app-start", MapUtil.newHashMap()).getInt("code"));
        // A failed request to a notice path sends no request-fail notice, so one failing notice
        // does not trigger another.
        assertTrue(server.paths().isEmpty());
    }

    @Test
    void replyKeysInObjectSAreMergedIntoObject() {
        String keys = Base64.encode("{\"maxUser\":7,\"name\":\"例\"}");
        server.reply("/probe", "{\"code\":10000,\"object\":{\"s\":\"" + keys + "\",\"plain\":1}}");

        JSONObject object = AbstractRequester.doPost(server.url() + "/probe", MapUtil.of("name", "例"))
                .getJSONObject("object");

        assertEquals(7, object.getInt("maxUser"));
        assertEquals("例", object.getStr("name"));
        assertEquals(1, object.getInt("plain"));
        // The plain key stays beside the merged ones, and the non-ASCII parameter arrives intact
        // through the UTF-8 encoding.
        assertEquals("例", server.received("/probe").get(0).getStr("name"));
    }
}
