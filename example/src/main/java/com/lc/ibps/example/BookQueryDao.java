/*
 * Read-side DAO for Book. It returns the same namespace string as BookDao, so reads and writes are
 * looked up in one mapper namespace.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.db.ddd.dao.MyBatisQueryDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * <pre>
 * 描述：图书的查询
 * </pre>
 */
@Repository
public class BookQueryDao extends MyBatisQueryDaoImpl<String, Book> {
	private static final long serialVersionUID = 1L;

	@Override
	public String getNamespace() {
		return Book.class.getName();
	}
}
