/*
 * Adds PostgreSQL LIMIT/OFFSET paging, either at the "{{pageSqlEnd}}" marker of a templated query
 * or at the end of the statement. In the template path, "{{pageSqlStart}}" becomes empty because
 * no wrapping is needed.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

public class PostgreSQLDialect extends Dialect {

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
    	String pageSqlStart = "";
    	
    	// The limit placeholder comes before the offset one: offset 20 gives " limit ? offset ?"
    	// with "?" placeholders, and offset 0 leaves out the offset clause.
    	String pageSqlEnd = (offset > 0) ? " limit " + limitPlaceholder + " offset " + offsetPlaceholder : " limit " + limitPlaceholder;
        
        // As in the other dialects, only finding the end marker selects the template path.
        Map<String,String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlEnd)\\}\\}");
        if(BeanUtils.isNotEmpty(allMap)){
    	
            Map<String,String> valueMap = new HashMap<String,String>();
        	valueMap.put("pageSqlStart", pageSqlStart);
        	valueMap.put("pageSqlEnd", pageSqlEnd);
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
        	sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
    	
        	return sql;
        }else{  	  	    

        return new StringBuffer(sql).append(pageSqlEnd).toString();
        
        }
        
    }
}
