/*
 * Two private boxed Integer fields, a retry limit and an interval.
 */
package com.lormetix.config;

public class NetworkConfig {
    /**
     * 最大重试限制
     */
    private Integer maxRetry;

    /**
     * 重试时间间隔
     */
    private Integer retryTime;
}
