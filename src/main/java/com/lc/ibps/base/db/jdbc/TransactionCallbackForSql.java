/*
 * Runs one SQL statement inside a Spring transaction, either once as plain SQL or once per
 * argument array, and reports failure by returning the error instead of throwing it.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 供事务中运行
 *
 */
public class TransactionCallbackForSql implements TransactionCallback<Throwable> {
    private JdbcTemplate jdbcTemplate;

    private String sql;
    private List<Object[]> args;

    public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
        this.jdbcTemplate = jdbcTemplate;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Throwable doInTransaction(TransactionStatus transactionStatus) {
        // A blank statement runs nothing and returns null, which the caller treats as success.
        if (StringUtil.isBlank(sql)) {
            return null;
        }

        try {
            // Without arguments the SQL is sent as a one-element batch of static statements.
            if (null == args) {
                jdbcTemplate.batchUpdate(new String[]{sql});
            } else {
                jdbcTemplate.batchUpdate(sql, args);
            }

            return null;
        } catch (Throwable e) {
            transactionStatus.setRollbackOnly();
            return e;
        }
    }
}
