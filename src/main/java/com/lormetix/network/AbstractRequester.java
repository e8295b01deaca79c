/*
 * Sends HTTP requests to the remote service and turns POST replies into JSON. doPost calls
 * request, which can encode the parameters first. request then builds a form POST or a GET with
 * the parameters in the URL, and throws on transport errors or a 502 status. doPost catches any
 * such failure, reports it to GlobalEvent, and returns a made-up code 408 or 403 object chosen
 * from the per-URL failure time kept in RequestExceptionCache.
 */
package com.lormetix.network;

import cn.hutool.http.ContentType;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.event.GlobalEvent;
import com.lormetix.util.AuthSecureUtils;

import java.util.Map;

public abstract class AbstractRequester {

    private static final Log log = LogFactory.get(AbstractRequester.class);
    private final static String METHOD_GET = "GET";
    private final static String METHOD_POST = "POST";

    /**
     * 调用POST请求
     *
     * @param url 请求的地址
     * @param requestMap 请求的参数
     * @param isEncode 设置为true时，将加密请求参数
     * @return 结果值
     */
    public static JSONObject doPost(String url, Map requestMap, boolean isEncode) {
        String body = "";
        boolean isFailed=false;
        // The try-with-resources closes the response once the body has been read, so only the
        // string leaves this block.
        try (HttpResponse response = request(url, METHOD_POST, requestMap, isEncode)) {
            body = response.body();
        }catch(Exception ex){
            isFailed=true;
            new GlobalEvent().whenRequestException(url, JSONUtil.toJsonStr(requestMap), ex.getMessage(), ex);
        }
        // Trace: the first failure for a URL finds no record, so isExpired is false, the time is
        // stored and 408 is returned; each later failure within three days of the last stored time
        // also returns 408 and stores a new time; only a failure more than three days after it
        // returns 403.
        if(isFailed){
            if(RequestExceptionCache.isExpired(url)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 403);
                jsonObject.put("msg", "网络连接超时");
                return jsonObject;
            }else{
                RequestExceptionCache.put(url);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 408);
                jsonObject.put("msg", "网络超时，正在重试");
                return jsonObject;
            }

        }
        JSONObject resultJson = JSONUtil.parseObj(body);
        // When the reply's object holds an s field, the keys decoded from s are merged into that
        // same object, so callers read them beside its other fields.
        if(resultJson.containsKey("object")&&resultJson.getJSONObject("object").containsKey("s")){
            resultJson.getJSONObject("object").putAll(AuthSecureUtils.decodeKeys(resultJson.getJSONObject("object").getStr("s")));
        }
        return resultJson;
    }

    /**
     *  调用POST请求,默认加密请求参数
     */
    public static JSONObject doPost(String url, Map requestMap) {
        return doPost(url,requestMap,true);
    }

    /**
     *  调用GET请求
     */
    public static HttpResponse doGet(String url,Map requestMap) throws Exception{
        // Parameters are sent unencoded, and the open response goes back to the caller, who must
        // close it.
        return request(url, METHOD_GET, requestMap,false);
    }

    /**
     * @param isEncode 设置为true时，将加密请求参数
     */
    private static HttpResponse request(String url, String method, Map paramMap,boolean isEncode) throws Exception{
        HttpResponse result;
        HttpRequest request;

        // The map is replaced before either branch uses it, so GET and POST both carry the encoded
        // keys.
        if(isEncode){
            paramMap = AuthSecureUtils.encodeKeysToMap(paramMap);
        }

        try {
            if (METHOD_GET.equals(method)) {
                request = HttpUtil.createGet(AuthSecureUtils.encodeRequestUrl(url,paramMap));
            } else {
                request = HttpUtil.createPost(url)
                        .header("Content-Type", ContentType.FORM_URLENCODED.toString())
                        .form(paramMap);
            }

            log.debug(url);
            log.debug(paramMap.toString());
            log.debug(request.toString());

            result = request.execute();

        }catch (HttpException e){
            log.error("App network connection failed: {} ===> {}",url,e.getMessage(),e.getCause());
            throw e;
        }catch (Throwable t){
            log.error("App unknown network exception: {} ===> {}",url,t.getMessage(),t.getCause());
            throw new Exception(t.getMessage(),t);
        }

        // A 502 response is closed and turned into an exception, so doPost takes its failure path
        // instead of parsing the body.
        if(result.getStatus() == 502){
            result.close();
            log.error("App network response is 502: {} ===> {}",url);
            throw new HttpException("App network response is 502");
        }

        log.debug(result.toString());
        return result;
    }

}
