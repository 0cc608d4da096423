/*
 * Rewrites a SELECT into a ROW_NUMBER() window query for SQL Server 2005 paging, putting the
 * literal offset and limit numbers into the SQL. The keywords select, distinct and order by are
 * lowercased first so the later plain-text searches match them. Subqueries holding distinct and
 * order by get TOP 100 PERCENT. The outer ORDER BY drives ROW_NUMBER(). delOrderByPart reuses the
 * same normalising steps to return the query with its outer ORDER BY cut off.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLServer2005Dialect extends Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public boolean supportsLimitOffset() {
        return true;
    }

	@Override
	public String getLimitString(String querySqlString, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
        // The placeholders are ignored; offset and limit go into the BETWEEN clause as numbers.
        return transferSql(querySqlString, offset, limit);
    }


	protected String transferSql(String querySqlString,int offset, int limit) {
		StringBuffer result = new StringBuffer();
	    StringBuffer pagingBuilder = new StringBuffer();
	    // Must run first, because getOrderByPart, the startsWith checks and the fixed keyword
	    // lengths below all expect lowercase keywords.
	    querySqlString = keywordsToLowerCase(querySqlString);
	    String distinctStr = "";
	    
	    String pageSqlStart = "";
    	String pageSqlEnd = "";
	    
	    
	    // Here the start marker decides, and both markers become empty since the whole statement
	    // gets wrapped anyway.
	    Map<String,String> allMap = StringFormater.transferKeyAndToReplace(querySqlString, "\\{\\{(pageSqlStart)\\}\\}");
        if(BeanUtils.isNotEmpty(allMap)){
	        Map<String,String> valueMap = new HashMap<String,String>();
	    	valueMap.put("pageSqlStart", pageSqlStart);
	    	valueMap.put("pageSqlEnd", pageSqlEnd);
	    	querySqlString = StringFormater.replaceByMap(querySqlString, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
	    	querySqlString = StringFormater.replaceByMap(querySqlString, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
        }
	    // The text from "order by" to the end, searched only after the last ")", so an ORDER BY
	    // inside a subquery is never taken as the outer one.
	    String orderby = getOrderByPart(querySqlString);
        querySqlString = insertInternalTop(querySqlString).trim();
	    String sqlPartString = querySqlString;
	    if (querySqlString.startsWith("select")) {
	        // 6 and 15 are the lengths of "select" and "select distinct"; stripping the keyword
	        // lets the outer SELECT with ROW_NUMBER be built in front of the column list.
	        int index = 6;
	        if (querySqlString.startsWith("select distinct")) {
	            distinctStr = "DISTINCT ";
	            index = 15;
	        }
	        sqlPartString = sqlPartString.substring(index);
	    }

	    String betweenStart = "SELECT * FROM ( ";
	    String select       = "SELECT ";
	    String top          = "TOP 100 PERCENT ";
	    String rowNumber    = "ROW_NUMBER() OVER (";
	    String as           = "";
	    String ttt          = "";

	    // BETWEEN is inclusive and numbering starts at 1, so offset 20 and limit 10 keep rows 21
	    // through 30.
	    StringBuffer betweenEnd = new StringBuffer(" ) query WHERE query.__row_number__ BETWEEN ")
	          .append(offset + 1).append(" AND ").append(offset + limit)
	          .append(" ORDER BY query.__row_number__");

	    if (querySqlString.startsWith("select distinct")) {
	        // The outer order by, found after the last ")"; one inside a subquery stays.
	        int orderby2idx = StringUtil.isBlank(orderby) ? -1 : sqlPartString.lastIndexOf(orderby.trim());
	        if (orderby2idx != -1) {
	            // The outer ORDER BY is cut from the distinct query here and moved to the
	            // ROW_NUMBER and ttt levels.
	            sqlPartString = "SELECT DISTINCT " + sqlPartString.substring(0, orderby2idx);

	            orderby = orderby.toLowerCase();
	            // Drops "order by" and each column's table alias, so "order by t.name, code" becomes
	            // "ORDER BY name, code", usable against ttt.
	            String tmp = orderby.substring(8, orderby.length()).replaceAll("\\w+\\.", "").trim();

	            orderby = (tmp.length() > 0) ? "ORDER BY " + tmp : "";
	        } else {
	            sqlPartString = "SELECT DISTINCT " + sqlPartString;
	        }

	        pagingBuilder.append(sqlPartString);
	        if (StringUtil.isBlank(orderby)) {
	            // ROW_NUMBER() requires an ORDER BY, so with none found the constant
	            // CURRENT_TIMESTAMP is used, and numbering then follows no column.
	            orderby = "ORDER BY CURRENT_TIMESTAMP";
	        }

	        as = ") as __row_number__, ttt.*, CURRENT_TIMESTAMP curTime from (";
	        ttt = ") ttt " + orderby + " ";
	    } else {
	        pagingBuilder.append(sqlPartString);
	        if (StringUtil.isBlank(orderby)) {
	            orderby = "ORDER BY CURRENT_TIMESTAMP";
	        }

	        as = ") as __row_number__, ";
	    }

	    result.append(betweenStart).append(select).append(distinctStr).append(top).append(rowNumber)
	        .append(orderby).append(as).append(pagingBuilder)
	        .append(ttt).append(betweenEnd);

	    return result.toString();	
	}

	private String getOrderByPart(String sql) {
		// With no ")" the search starts at the beginning of the SQL.
		int lastBracketIdx = sql.lastIndexOf(")");
		if(lastBracketIdx < 0){
			lastBracketIdx = 0;
		}
		int orderByIndex = sql.indexOf("order by" , lastBracketIdx);
		if (orderByIndex != -1) {
			return sql.substring(orderByIndex);
		} else {
			return "";
		}
	}
	
	// 为含 distinct 与 order by 的子查询加上 top 100 percent
	private static String insertInternalTop(String sql){
		// A match is a "(" followed by select, distinct, order and by, matched lazily up to the
		// first ")" after them, so a subquery with its own nested parentheses may be cut short.
		Map<String,String> map = StringFormater.transferKeyAndToReplace(sql, "\\((.*?)select(.*?)((?i)distinct(?-i))+(.*?)order(.*?)by(.*?)\\)");
		Iterator<String> it = map.values().iterator();
        while (it.hasNext()) {
             // Drops the opening "(", then TOP goes after the select and its distinct, wherever
             // the select stands.
             String subsql = it.next().substring(1);
             // replace changes every copy of that subquery text, and replaceFirst adds TOP only
             // after its first select.
             sql = sql.replace(subsql, subsql.replaceFirst("select(\\s+distinct)?", "select$1 top 100 percent"));
        }
		return sql ;
	}
	

	/**
	 * Returns the SQL with keywords lowercased and TOP added to qualifying subqueries, so apart
	 * from the cut ORDER BY it can still differ from the input.
	 */
	public static String delOrderByPart (String sql) {
		sql = keywordsToLowerCase(sql);
		sql = insertInternalTop(sql);
		int lastBracketIdx = sql.lastIndexOf(")");
		if(lastBracketIdx < 0){
			lastBracketIdx = 0;
		}
		int orderByIndex = sql.indexOf("order by" , lastBracketIdx);
		if (orderByIndex != -1) {
			return sql.substring(0,orderByIndex);
		} else {
			return sql;
		}
	}
	
	
	/**
	 * The passes run in the order select, distinct, order…by; only the matched keyword text is
	 * lowercased. The order pattern is lazy and also lowercases whatever lies between "order" and
	 * the next "by".
	 */
	private static String keywordsToLowerCase(String sql){
		String selectReg = "((?i)select(?-i))+";
		sql = keywordsToLowerCase(sql,selectReg);
		String distinctReg = "((?i)distinct(?-i))+";
		sql = keywordsToLowerCase(sql,distinctReg);
		String orderReg = "((?i)order(.*?)by(?-i))+";
		sql = keywordsToLowerCase(sql,orderReg);
		return sql;
	}
	/**
	 * Finds the matches of reg, maps each to its lowercase form, and writes them back through
	 * replaceByMap with the same pattern.
	 */
	private static String keywordsToLowerCase(String sql,String reg){
		
		Map<String,String> matchMap = StringFormater.transferKeyAndToReplace(sql,reg);
		
		for (Map.Entry<String, String> entry : matchMap.entrySet()) {
			matchMap.put(entry.getKey(), entry.getValue().toLowerCase());
		}
	    
		sql = StringFormater.replaceByMap(sql,matchMap,reg);
		return sql;
	}

}
