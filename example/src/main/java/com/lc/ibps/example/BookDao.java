/*
 * Write-side DAO for Book. getNamespace returns the full name of the Book class as the mapper
 * namespace for its statements.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * <pre>
 * 描述：图书的保存
 * </pre>
 */
@Repository
public class BookDao extends MyBatisDaoImpl<String, Book> {
	private static final long serialVersionUID = 1L;

	@Override
	public String getNamespace() {
		return Book.class.getName();
	}
}
