/*
 * Runs one-time schema setup when the application starts. When multi-tenancy is off and the table
 * metadata reports empty, it finds the classpath directory of DDL scripts for the current database
 * type and runs every regular file in it. After that it does the same with the DML directory. Each
 * file is read as UTF-8 and run through Spring's ScriptUtils on a connection borrowed from the
 * JdbcTemplate's data source. Any failure is rethrown as a BaseException.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * <pre>
 * 描述：数据库初始化
 * </pre>
 */
@Lazy(false)
public class DatabaseInitializable extends AbstractInitializable {

    private final static Logger logger = LoggerFactory.getLogger(DatabaseInitializable.class);
	
	@Resource
	private ITableMeta tableMeta;
	@Resource
	private JdbcTemplate jdbcTemplate;
	
	public DatabaseInitializable(){
		logger.debug("DatabaseInitializable init...");
	}
		
	@Override
	public int getOrder() {
		return 0;
	}
	
	@Override
	public String getType() {
		return "database";
	}
	
	@Override
	public long getDelay() {
		return -1;
	}

	/**
	 * DatabaseConfigure registers this as the bean's initMethod, so it runs as soon as the bean is
	 * built.
	 */
	@Override
	public void initialize() {
		// 多租户不做初始化
		if(TenantUtil.isTenantEnabled()) return;
		
		execute();
	}

	/**
	 * 执行数据库初始化
	 */
	private void execute() {	
		try {
			// Scripts run only against empty table metadata, so a later restart skips the whole
			// process.
			if(!tableMeta.isEmpty()){
				// 已经初始化过
				return;
			}

			logger.warn("Initialize database cannot work under IDE environment!!!");
			logger.debug("Starting to initialize database------------------>");
			// Only regular files pass, so subdirectories of the script folders are ignored.
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return FileUtil.isFile(pathname);
				}
			};
			
			// 执行建表SQL（建表和其他非插入数据的操作）
    		String dirCreate = DbConstant.getDirAutoDDLSQL(DbUtil.getCurDBtype());
    		// A script directory that is not found on the classpath ends initialization quietly,
    		// without an error.
    		URL url = URLUtil.getURL(dirCreate);
    		if(null == url) return;
    		logger.debug("Dir of create table sql {}.",url.getFile());
    		// The decoded path turns escapes such as %20 back into real characters, so that File
    		// can find directories whose names contain spaces.
    		File dirCreateFile = new File(URLUtil.getDecodedPath(url));
    		if(FileUtil.exist(dirCreateFile) && FileUtil.isDirectory(dirCreateFile)){
    			File[] createFiles = dirCreateFile.listFiles(filter);
    			if(createFiles == null) return;
    			for(File createFile : createFiles){
    				execute(createFile);
    				logger.debug("Execute sql file {} success.", createFile.getAbsolutePath());
    			}
    			
    			// 执行插入SQL（插入数据，需在建表操作后进行）
    			String dirInsert = DbConstant.getDirAutoDMLSQL(DbUtil.getCurDBtype());
				logger.debug("Dir of insert data sql {}.",dirInsert);
    			url = URLUtil.getURL(dirInsert);
        		if(null == url) return;
        		File dirInsertFile = new File(URLUtil.getDecodedPath(url));
    			if(FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)){
    				File[] insertFiles = dirInsertFile.listFiles(filter);
    				if(null == insertFiles) return;
        			for(File insertFile : insertFiles){
        				execute(insertFile);
        				logger.debug("Execute sql file {} success.", insertFile.getAbsolutePath());
        			}
    			}
    			logger.debug("Ending of initialize database------------------>");
    		}
    		
		} catch (Exception e) {
			throw new BaseException(e);
		}

	}

	/**
	 * ScriptUtils splits the whole file into statements and runs each one. The finally block
	 * releases the connection even when getConnection failed and it is still null.
	 */
	private void execute(File sqlFile) throws SQLException, FileNotFoundException {
		Connection connection = null;
		try {
			connection = jdbcTemplate.getDataSource().getConnection();
			String templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			org.springframework.core.io.Resource resource = new StringResource(templateScript);
			ScriptUtils.executeSqlScript(connection, resource);
		}catch (Exception e){
			throw new BaseException("执行初始化SQL失败",e);
		}finally {
			DataSourceUtils.releaseConnection(connection,jdbcTemplate.getDataSource());
		}
	}
}
