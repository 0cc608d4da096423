/*
 * Lets Spring configure MyBatis mapper XML through summary files. Each summary is parsed, every
 * mapper element's resource pattern is resolved against the whole class path, and all matches
 * become the mapper locations. Read errors on a summary propagate as IOException.
 */
package com.lc.ibps.base.db.mybatis.spring;

import cn.hutool.core.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.w3c.dom.Element;

/**
 * <pre>
 * 描述：由汇总文件取得Mapper XML的SqlSessionFactoryBean。
 * 汇总文件中每个 &lt;mapper resource="..."/&gt; 为类路径下的位置，可带通配符。
 * </pre>
 */
public class MybatisSqlSessionFactoryBean extends SqlSessionFactoryBean {
	public void setMappingAllLocation(Resource[] mappingAllLocation) throws IOException {
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		List<Resource> mapperLocations = new ArrayList<Resource>();
		for (Resource mappingAll : mappingAllLocation) {
			try (InputStream in = mappingAll.getInputStream()) {
				for (Element mapper : XmlUtil.getElements(XmlUtil.readXML(in).getDocumentElement(), "mapper")) {
					String location = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + mapper.getAttribute("resource");
					mapperLocations.addAll(Arrays.asList(resolver.getResources(location)));
				}
			}
		}
		// Set once after all summaries are read, so every file's matches are kept; this replaces
		// any locations set earlier.
		setMapperLocations(mapperLocations.toArray(new Resource[0]));
	}
}
