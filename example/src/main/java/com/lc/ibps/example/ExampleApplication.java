/*
 * Runs a Book round trip against the configured database. It starts Spring, signs a user in and
 * clears rows left by earlier runs. It then creates two books, updates one, runs a filtered,
 * sorted and paged query, and deletes one, printing each result. The try-with-resources block
 * closes the context when the steps finish or when one of them throws.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.stub.StubCurrentContext;

import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <pre>
 * 描述：示例：在本机MariaDB上保存、修改、查询、删除图书，并打印每一步的结果。
 * 表由DatabaseInitializable按db/mysql/ddl中的脚本建立。
 * </pre>
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class ExampleApplication {
	public static void main(String[] args) {
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			BookDao dao = context.getBean(BookDao.class);
			BookQueryDao queryDao = context.getBean(BookQueryDao.class);
			context.getBean(StubCurrentContext.class).signIn("admin", "127.0.0.1", true);

			// 清除上次运行留下的图书
			dao.deleteByIds(queryDao.queryAll().stream().map(Book::getId).toArray(String[]::new));

			Book first = new Book("Dream of the Red Chamber", "Cao Xueqin");
			Book second = new Book("Journey to the West", "Wu Cheng'en");
			dao.create(first);
			dao.create(second);
			System.out.println("created: " + queryDao.get(first.getId()));
			System.out.println("created: " + queryDao.get(second.getId()));

			second.setTitle("Journey to the West (abridged)");
			dao.update(second);
			System.out.println("updated: " + queryDao.get(second.getId()));

			DefaultQueryFilter filter = new DefaultQueryFilter();
			// The IN value splits on commas into two bound values, giving AUTHOR_ in
			// (#{whereValues.v0},#{whereValues.v1}). Neither author name contains a comma, so each
			// name stays whole.
			filter.addFilter("AUTHOR_", "Cao Xueqin,Wu Cheng'en", QueryOP.IN);
			filter.getFieldSortList().add(new FieldSort("TITLE_", "DESC"));
			// Offset 0 and limit 10 select the first page of up to ten books.
			filter.setPage(new DefaultPage(new RowBounds(0, 10)));
			List<Book> found = queryDao.queryByQueryFilter(filter);
			found.forEach(book -> System.out.println("found: " + book));

			// Only first is deleted, so the final listing holds the updated second book.
			dao.delete(first.getId());
			System.out.println("deleted: " + first.getId() + ", left: " + queryDao.queryAll());
		}
	}
}
