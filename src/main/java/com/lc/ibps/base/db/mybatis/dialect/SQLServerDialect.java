/*
 * Pages SQL Server queries with TOP only, so a positive offset throws
 * UnsupportedOperationException. The limit goes into the SQL as a number, and the three-argument
 * overload passes null placeholders. In a templated query " top n" goes right after the select
 * that follows "{{pageSqlStart}}"; otherwise it goes after the first select or select distinct.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

public class SQLServerDialect extends Dialect {
    @Override
    public boolean supportsLimitOffset() {
        return false;
    }

    @Override
    public boolean supportsLimit() {
        return true;
    }

    static int getAfterSelectInsertPoint(String sql) {
        int selectIndex = sql.toLowerCase().indexOf("select");
        int selectDistinctIndex = sql.toLowerCase().indexOf("select distinct");
        // The point moves past 15 characters only when the first "select" starts "select
        // distinct": "SELECT DISTINCT a FROM t" gives 15, so limit 5 yields "SELECT DISTINCT top 5
        // a FROM t".
        return selectIndex + (selectDistinctIndex == selectIndex ? 15 : 6);
    }

	@Override
    public String getLimitString(String sql, int offset, int limit) {
		return getLimitString(sql, offset,null,limit,null);
	}
	@Override
	public String getLimitString(String sql, int offset, String offsetPlaceholder,int limit, String limitPlaceholder) {
		if (offset > 0) {
            throw new UnsupportedOperationException("sql server has no offset");
        }
        String pageSqlStart = "";
        String pageSqlEnd = "";
        
        String topSql = " top " + limit;
        StringBuffer sqlBuffer = new StringBuffer(sql);
        Map<String,String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlStart)\\}\\}");
        if(BeanUtils.isNotEmpty(allMap)){
        	// The marker may be followed by at most one character before select (in any case); a
        	// wider gap means no TOP is added at that spot.
        	String keyAndSelectReg = "\\{\\{(pageSqlStart)\\}\\}(.?)((?i)select)";
        	Map<String,String> selectMap = StringFormater.transferKeyAndToReplace(sql, keyAndSelectReg);
        	for(String key : selectMap.keySet() ) {
        		selectMap.put(key, key + topSql);
        	}
        	sql = StringFormater.replaceByMap(sql, selectMap, "\\{\\{(pageSqlStart)\\}\\}(.?)((?i)select)");
        	Map<String,String> valueMap = new HashMap<String,String>();
        	valueMap.put("pageSqlStart", pageSqlStart);
        	valueMap.put("pageSqlEnd", pageSqlEnd);
        	// The markers are cleared only after TOP is inserted, because the select pattern above
        	// needs the marker as its anchor.
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");

        	return sql;
        }else{
            return	 sqlBuffer.insert(getAfterSelectInsertPoint(sql), topSql).toString();
        }
	}
}
