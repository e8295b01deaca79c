/*
 * Holds settings for an encryption dongle: the beginPwd and endPwd strings and a lock id. Each has
 * a plain getter and setter with no validation or defaults, so unset fields stay null.
 */
package com.lormetix.config;

public class EncryptDogConfig {
    private String beginPwd;
    private String endPwd;

    /**
     * 加密狗Id
     */
    private String lockId;

    public String getBeginPwd() {
        return beginPwd;
    }

    public void setBeginPwd(String beginPwd) {
        this.beginPwd = beginPwd;
    }

    public String getEndPwd() {
        return endPwd;
    }

    public void setEndPwd(String endPwd) {
        this.endPwd = endPwd;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }
}
