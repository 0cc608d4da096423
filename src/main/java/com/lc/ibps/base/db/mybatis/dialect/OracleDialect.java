/*
 * Wraps a query in Oracle ROWNUM subqueries for paging. A trailing " for update" is removed first
 * and put back after the wrapping, so it stays the last clause. The start and end wrappers either
 * replace the "{{pageSqlStart}}" and "{{pageSqlEnd}}" markers inside the SQL or are placed around
 * the whole statement.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

public class OracleDialect extends Dialect {

    @Override
    public boolean supportsLimit() {
        return true;
    }
    @Override
    public boolean supportsLimitOffset() {
        return true;
    }

    @Override
    public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
        // The trim must come before the suffix check so trailing whitespace can't hide " for
        // update"; 11 is that suffix's length.
        sql = sql.trim();
        boolean isForUpdate = false;
        if (sql.toLowerCase().endsWith(" for update")) {
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }
        
        String pageSqlStart = "";
        String pageSqlEnd = "";
        // With an offset, rownum_ is captured in an inner level so the outer filter can keep the
        // window (offset, offset+limit]: offset 20 and limit 10 keep rows 21 through 30 once the
        // placeholders are bound.
        if (offset > 0) {
        	pageSqlStart = "select * from ( select row_.*, rownum rownum_ from ( ";
        } else {
        	pageSqlStart = "select * from ( ";
        }
        if (offset > 0) {
            String endString = offsetPlaceholder + "+" + limitPlaceholder;
            pageSqlEnd = " ) row_ ) where rownum_ <= " + endString + " and rownum_ > " + offsetPlaceholder;
        } else {
            // Without an offset, ROWNUM filters the first limit rows directly, and one level of
            // nesting is enough.
            pageSqlEnd = " ) where rownum <= " + limitPlaceholder;
        }
        
        Map<String,String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlEnd)\\}\\}");
        if(BeanUtils.isNotEmpty(allMap)){
	        	Map<String,String> valueMap = new HashMap<String,String>();
	        	valueMap.put("pageSqlStart", pageSqlStart);
	        	valueMap.put("pageSqlEnd", pageSqlEnd);
	        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
	        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
	        	// In the template path " for update" is appended after the replacement, wherever
	        	// the markers sat in the text.
	        	if (isForUpdate) {
	        		sql = sql + " for update";
	            }
        	
	        	return sql;
        }else{
	        StringBuffer pagingSelect = new StringBuffer( sql.length()+100 );
	        pagingSelect.append(pageSqlStart).append(sql).append(pageSqlEnd);
	        if (isForUpdate) {
	            pagingSelect.append(" for update");
	        }
	        return pagingSelect.toString();
        }
    }
}
