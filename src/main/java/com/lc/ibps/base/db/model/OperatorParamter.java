/*
 * Holds key/value pairs that fill "{{key}}" placeholders in SQL text. Builder collects pairs
 * through chained add calls, and build turns them into an array. replace substitutes every pair of
 * a given array into a SQL string, and get looks up one value by key. Both work only on the array
 * passed in, not on the builder's own list, so callers pass build()'s result to them.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class OperatorParamter {
	/**
	 * key
	 */
	private String key;
	
	/**
	 * 替换的值
	 */
	private String value;
	
	public OperatorParamter(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public static class Builder{

		/**
		 * Grows with each add; build copies it into a new array through toArray, so adds after a
		 * build call don't alter arrays already returned.
		 */
		private List<OperatorParamter> paramters = new ArrayList<OperatorParamter>();
		
		private Builder(){}
		
		public static Builder create(){
			return new Builder();
		}
		
		/**
		 * 
		 * <pre>
		 * 描述：构建sql替换参数
		 * </pre>
		 * @param sql
		 * @param operatorParamters
		 * @return
		 */
		public String replace(String sql, OperatorParamter... operatorParamters){
			if(BeanUtils.isNotEmpty(operatorParamters)){
				for (OperatorParamter param : operatorParamters) {
					// A pair with a blank key or an empty value is skipped, so it never erases a
					// placeholder: key "org" with value "" leaves "{{org}}" in the text.
					if(StringUtil.isBlank(param.getKey()) || StringUtil.isEmpty(param.getValue())){
						continue;
					}
					// String.replace swaps every occurrence, so key "tbl" with value "t_user"
					// turns "select * from {{tbl}} join {{tbl}}" into two "t_user" references.
					sql = sql.replace("{{" + param.getKey() + "}}", param.getValue());
				}
			}
			
			return sql;
		}
		
		public Builder add(String key, String value){
			paramters.add(new OperatorParamter(key, value));
			return this;
		}
		
		public String get(String key, OperatorParamter... operatorParamters){
			if(BeanUtils.isNotEmpty(operatorParamters)){
				for (OperatorParamter param : operatorParamters) {
					if(StringUtil.isBlank(param.getKey()) || StringUtil.isEmpty(param.getValue())){
						continue;
					}
					// With duplicate keys the first usable pair wins; null comes back when nothing
					// matches or the array is empty.
					if(param.getKey().equals(key)){
						return param.getValue();
					}
				}
			}
			
			return null;
		}
		
		public OperatorParamter[] build(){
			return  paramters.toArray(new OperatorParamter[] {});
		}
	} 
	
	
}
