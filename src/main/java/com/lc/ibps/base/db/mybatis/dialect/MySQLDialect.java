/*
 * Adds MySQL LIMIT paging to a SQL string. When the lookup of a "{{pageSqlEnd}}" marker finds
 * something, the limit clause is put at that marker and "{{pageSqlStart}}" is blanked; otherwise
 * the clause is appended to the end of the statement.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

public class MySQLDialect extends Dialect {

	@Override
	public boolean supportsLimitOffset() {
        return true;
    }
    @Override
    public boolean supportsLimit() {
        return true;
    }

    @Override
    public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
        String pageSql = "";
        // The offset placeholder appears only for a positive offset: with "?" placeholders, offset
        // 20 gives " limit ?,?" and offset 0 gives " limit ?".
        if (offset > 0) {
        	pageSql = " limit " + offsetPlaceholder + "," + limitPlaceholder;
        } else {
        	pageSql = " limit " + limitPlaceholder;
        }
        
        // Only the end marker picks the template path; SQL holding just "{{pageSqlStart}}" goes to
        // the append branch and keeps that marker.
        Map<String,String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlEnd)\\}\\}");
        if(BeanUtils.isNotEmpty(allMap)){
        

        Map<String,String> valueMap = new HashMap<String,String>();
        	valueMap.put("pageSqlStart", "");
        	valueMap.put("pageSqlEnd", pageSql);
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
        	return sql;
        }else{
        return sql + pageSql;
        }
    }

}
