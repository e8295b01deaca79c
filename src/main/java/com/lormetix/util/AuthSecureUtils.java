/*
 * Encoding helpers shared by requester and server: a map becomes one Base64 field, a field decodes
 * back into a map, and a url gets its parameters as a query string.
 */
package com.lormetix.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.util.Map;

/**
 * The protocol's request encoding: the parameters travel as one field s, the Base64 (UTF-8) of
 * their JSON. A reply carries its keys the same way in object.s.
 */
public class AuthSecureUtils {

    public static Map<String, Object> encodeKeysToMap(Map paramMap) {
        Map<String, Object> encoded = MapUtil.newHashMap(1);
        encoded.put("s", Base64.encode(JSONUtil.toJsonStr(paramMap), CharsetUtil.CHARSET_UTF_8));
        return encoded;
    }

    public static Map<String, Object> decodeKeys(String s) {
        return JSONUtil.parseObj(Base64.decodeStr(s, CharsetUtil.CHARSET_UTF_8));
    }

    public static String encodeRequestUrl(String url, Map paramMap) {
        // The final true URL-encodes each value in UTF-8 before it joins the query.
        return HttpUtil.urlWithForm(url, paramMap, CharsetUtil.CHARSET_UTF_8, true);
    }
}
