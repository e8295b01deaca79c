/*
 * Executes a script against the upgrade DataSource, either statement by statement or as one JDBC
 * batch, after split cuts it into statements without their trailing ';'.
 */
package com.lormetix.upgrade;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs upgrade SQL on the DataSource given to LormeTix.loadDataSource.
 */
public class SqlRunner {

    /**
     * 逐条执行脚本
     */
    public void execute(String sql) throws SQLException {
        // A new connection per call, closed with the statement even when one throws; the first
        // failing statement ends the loop with its SQLException.
        try (Connection connection = UpgradeDataSource.instance().getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            for (String one : split(sql)) {
                statement.execute(one);
            }
        }
    }

    /**
     * 批量执行脚本
     */
    public void executeBatch(String sql) throws SQLException {
        try (Connection connection = UpgradeDataSource.instance().getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            for (String one : split(sql)) {
                statement.addBatch(one);
            }
            // All statements go to the driver in one call, after every line has been added.
            statement.executeBatch();
        }
    }

    /**
     * A statement ends with ';' at a line's end.
     */
    private static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (String line : StrUtil.split(script, '\n')) {
            builder.append(line).append('\n');
            if (StrUtil.trim(line).endsWith(";")) {
                statements.add(StrUtil.removeSuffix(StrUtil.trim(builder), ";"));
                builder = new StringBuilder();
            }
        }
        if (StrUtil.isNotBlank(builder)) {
            statements.add(StrUtil.trim(builder));
        }
        return statements;
    }
}
