/*
 * Keeps the time of the last recorded failure for each URL in a concurrent map shared by all
 * callers, and tells whether that time is older than a given span.
 */
package com.lormetix.network;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestExceptionCache {

    private static final Map<String,Date> cache = new ConcurrentHashMap<>();
    public static void put(String url){
        cache.put(url,new Date());
    }

    public static Date get(String url){
        return cache.get(url);
    }


    public static boolean isExpired(String url){
        return isExpired(url,3, DateField.DAY_OF_YEAR);
    }

    /**
     * Example: a failure stored at noon on day 1, with the default three days, gives noon on day
     * 4, after which this returns true; a URL never stored returns false.
     */
    public static boolean isExpired(String url,int time, DateField dateField){
        Date date = get(url);
        if(date==null){
            return false;
        }
        date = DateUtil.offset(date,dateField,time);
        Date now = new Date();
        return date.getTime()<now.getTime();
    }

}
