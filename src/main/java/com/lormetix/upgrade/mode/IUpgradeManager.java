package com.lormetix.upgrade.mode;

import com.lormetix.upgrade.AppUpgrade;

/**
 * 定义了项目的升级前置处理
 */
public interface IUpgradeManager {

    /**
     * 执行升级
     */
    void execute(AppUpgrade upgrade);

}
