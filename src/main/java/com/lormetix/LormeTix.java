package com.lormetix;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.config.AuthConfig;
import com.lormetix.config.EncryptDogConfig;
import com.lormetix.upgrade.UpgradeDataSource;
import com.lormetix.upgrade.UpgradeProcessor;

import javax.sql.DataSource;

/**
 * 核心模块
 */
public class LormeTix {
    private final Log log = LogFactory.get();

    /**
     * 加载并启动 LormeTix
     *
     * @return LormeTix
     */
    public LormeTix start() {
        log.info("LormeTix init");
        // Start only runs the constructor sequence, so call loadConfig first. The beat and notice
        // code reads Attr.authConfig without a null check.
        new Constructor().execute();

        return this;
    }

    public LormeTix stop() {
        log.info("LormeTix stop");
        // The app state is re-initialised before the client goes offline.
        ClientLogin.initApp();
        Client.offline();

        return this;
    }

    /**
     * 加载配置文件
     *
     * @param authConfig 核心配置
     * @return LormeTix
     */
    public LormeTix loadConfig(AuthConfig authConfig) {
        // This is stored in the static Attr, so the last call wins for every LormeTix instance.
        Attr.authConfig = authConfig;

        return this;
    }

    /**
     * 加载数据库信息
     *
     * @param dataSource 数据库信息
     * @return LormeTix
     */
    public LormeTix loadDataSource(DataSource dataSource) {
        // Each loader returns this so calls can be chained before start.
        UpgradeDataSource.instance().loadDataSource(dataSource);

        return this;
    }

    /**
     * 更新文件存放目录
     *
     * @param path 目录路径
     * @return LormeTix
     */
    public LormeTix setCourseRootPath(String path) {
        UpgradeProcessor.instance().setCourseRootPath(path);

        return this;
    }

    /**
     * 加载加密狗配置
     *
     * @param config 配置
     * @return LormeTix
     */
    public LormeTix loadEncryptDog(EncryptDogConfig config) {
        return this;
    }
}
