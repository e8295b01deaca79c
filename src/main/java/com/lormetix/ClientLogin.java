/*
 * Session-side helpers: zeroing the app values, reporting a login record's logout to the server,
 * and stripping login attributes from an HTTP session.
 */
package com.lormetix;

import cn.hutool.core.map.MapUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.network.AbstractRequester;

import javax.servlet.http.HttpSession;
import java.util.Map;

public class ClientLogin {
    private static final Log log = LogFactory.get(ClientLogin.class);

    /**
     * 重置应用信息
     */
    public static void initApp() {
        // Counts go to 0 and the message to empty, so getMessage no longer returns null after
        // this.
        Attr.setMaxUser(0);
        Attr.setIntervals(0);
        Attr.setMessage("");
    }

    /**
     * The server stamps the logout time of login record id.
     */
    public static void saveLogoutInfo(int id) {
        String requestUrl = Attr.authConfig.getUrl() + "/logout";
        Map<String, Object> params = MapUtil.newHashMap(2);
        params.put("access_token", Attr.TOKEN);
        params.put("id", id);
        // The reply is not read, so a failed logout is neither reported nor retried here.
        AbstractRequester.doPost(requestUrl, params);
    }

    /**
     * 用户退出，移除会话中的登录属性
     */
    public static void logout(Integer userId, HttpSession session, String[] attrs) {
        for (String attr : attrs) {
            session.removeAttribute(attr);
        }
        log.info("user {} logged out", userId);
    }
}
