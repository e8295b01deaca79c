/*
 * Carries a heartbeat delay in seconds as a mutable boxed Integer, so the value may be null.
 */
package com.lormetix.beat;

public class BeatInfo {
    /**
     * 距离下次心跳时间/秒
     */
    private Integer nextDelay;

    public BeatInfo(Integer nextDelay) {
        this.nextDelay = nextDelay;
    }

    public Integer getNextDelay() {
        return nextDelay;
    }

    public void setNextDelay(Integer nextDelay) {
        this.nextDelay = nextDelay;
    }
}
