/*
 * Runs the upgrade's SQL script when one is given, then downloads its files; an SQL failure is
 * rethrown before any file is fetched.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.core.util.StrUtil;

import com.lormetix.upgrade.AppUpgrade;
import com.lormetix.upgrade.SqlRunner;

import java.sql.SQLException;

public class CommonUpgradeManager extends AbstractUpgradeManager {

    @Override
    public void execute(AppUpgrade upgrade) {

        String sql = upgrade.getSqls();
        if (StrUtil.isNotBlank(sql)) {
            try {
                new SqlRunner().execute(sql);
            } catch (SQLException e) {
                throw new RuntimeException("执行升级SQL异常", e);
            }
        }

        downloadFile(upgrade);
    }
}
