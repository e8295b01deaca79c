/*
 * Clears the offline flag, sends the app-start notice unless restarting, then posts the app key to
 * /token. Code 10000 stores the token from object.access_token and clears the message; any other
 * code keeps the server's msg and turns canEncrypt off.
 */
package com.lormetix;

import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.beat.BeatReactor;
import com.lormetix.event.GlobalEvent;
import com.lormetix.network.AbstractRequester;

import java.util.Map;

/**
 * The start sequence: asks the server for a token, then starts the refresh and the heartbeat.
 */
public class Constructor {
    private final Log log = LogFactory.get(Constructor.class);

    public void execute() {
        execute(false);
    }

    /**
     * @param restart true when the client reconnects, so no app-start notice is sent
     */
    public void execute(boolean restart) {
        // Cleared first, because the app-start notice is silenced while OFFLINE is set.
        Attr.OFFLINE = false;
        if (!restart) {
            new GlobalEvent().whenAppStart();
        }

        String requestUrl = Attr.authConfig.getUrl() + "/token";
        Map<String, Object> params = MapUtil.newHashMap(1);
        params.put("app_key", Attr.authConfig.getAppKey());

        JSONObject resultJson = AbstractRequester.doPost(requestUrl, params);
        int code = resultJson.getInt("code");
        if (code == 10000) {
            Attr.TOKEN = resultJson.getJSONObject("object").getStr("access_token");
            Attr.setMessage("");
            Attr.canEncrypt = true;
            // The refresh is registered before the heartbeat begins.
            AutoRefresh.instance().register();
            BeatReactor.instance().beat();
        } else {
            // The previous TOKEN is left as it was; only the message and canEncrypt change.
            Attr.setMessage(resultJson.getStr("msg"));
            Attr.canEncrypt = false;
            log.error("App token refused, {}: {}", code, Attr.getMessage());
        }
    }
}
