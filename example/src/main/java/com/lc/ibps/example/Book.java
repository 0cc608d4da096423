/*
 * Book entity with a title and an author; the ID and audit fields come from AbstractPo. BookDao
 * writes it and BookQueryDao reads it, and both use this class's name as their mapper namespace.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * <pre>
 * 描述：示例实体：图书（表EXAMPLE_BOOK）
 * </pre>
 */
public class Book extends AbstractPo<String> {
	private static final long serialVersionUID = 1L;

	private String title;
	private String author;

	public Book() {
	}

	public Book(String title, String author) {
		this.title = title;
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public String toString() {
		// Reads id, createBy and updateBy, which are inherited from AbstractPo.
		return "Book[id=" + id + ", title=" + title + ", author=" + author + ", createBy=" + createBy + ", updateBy=" + updateBy + "]";
	}
}
