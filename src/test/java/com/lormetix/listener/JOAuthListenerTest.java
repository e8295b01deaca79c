/*
 * Checks that ending a web session reports the login record's logout and strips the user from the
 * session, using a proxy session backed by a plain map.
 */
package com.lormetix.listener;

import com.lormetix.Attr;
import com.lormetix.ClientUser;
import com.lormetix.LocalAuthServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class JOAuthListenerTest {
    private LocalAuthServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
        Attr.TOKEN = "granted-by-test";
    }

    /** A session over a map: only the attribute methods that the listener calls. */
    private static HttpSession session(Map<String, Object> attributes) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> {
                    if ("getAttribute".equals(method.getName())) {
                        return attributes.get(args[0]);
                    }
                    if ("removeAttribute".equals(method.getName())) {
                        attributes.remove(args[0]);
                    }
                    // Every other session method returns null, which suits only methods with
                    // object return types.
                    return null;
                });
    }

    @Test
    void sessionEndClosesTheLogin() {
        ClientUser user = new ClientUser();
        user.setId(3);
        Map<String, Object> attributes = new HashMap<>();
        // The record id under lormetix_login_record_id becomes the id of the /logout request.
        attributes.put("lormetix_login_record_id", 42);
        attributes.put("session_user_attr", user);
        attributes.put("other", "kept");

        new JOAuthListener().sessionDestroyed(new HttpSessionEvent(session(attributes)));

        assertEquals(42, server.received("/logout").get(0).getInt("id"));
        assertEquals("granted-by-test", server.received("/logout").get(0).getStr("access_token"));
        // The user attribute is gone while unrelated attributes survive.
        assertFalse(attributes.containsKey("session_user_attr"));
        assertEquals("kept", attributes.get("other"));

        // A session with no attributes sends no request, so /logout is still the only path seen.
        new JOAuthListener().sessionDestroyed(new HttpSessionEvent(session(new HashMap<>())));
        assertEquals(1, server.paths().size());
    }
}
