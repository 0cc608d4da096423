/*
 * Runs several SQL statements in one Spring transaction. Each statement is a map key paired with
 * an optional list of argument arrays, and the first error is returned instead of thrown.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 事务执行多条sql
 *
 */
public class TransactionCallbackForSqls implements TransactionCallback<Throwable> {
    private JdbcTemplate jdbcTemplate;

    private Map<String, List<Object[]>> sqls;

    public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
        this.jdbcTemplate = jdbcTemplate;
        this.sqls = sqls;
    }

    @Override
    public Throwable doInTransaction(TransactionStatus transactionStatus) {
        // An empty map runs nothing and reports success.
        if (BeanUtils.isEmpty(sqls)) {
            return null;
        }

        try {
            // Statements run in the map's iteration order, so a caller that needs a fixed order
            // must pass an ordered map such as LinkedHashMap.
            for (Map.Entry<String, List<Object[]>> sql : sqls.entrySet()) {
                // A blank key is skipped and the remaining entries still run.
                if (StringUtil.isBlank(sql.getKey())) {
                    continue;
                }

                // A null value runs the key once as a static statement; otherwise the key runs
                // once per argument array.
                if (null == sql.getValue()) {
                	jdbcTemplate.batchUpdate(new String[]{sql.getKey()});
                } else {
                    jdbcTemplate.batchUpdate(sql.getKey(), sql.getValue());
                }
            }
            return null;
        } catch (Throwable e) {
            transactionStatus.setRollbackOnly();
            return e;
        }
    }
}
