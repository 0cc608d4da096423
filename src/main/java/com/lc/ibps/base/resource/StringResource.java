/*
 * Spring resource backed by the bytes of a string, encoded with the platform's default charset.
 */
package com.lc.ibps.base.resource;

import java.nio.charset.Charset;

import org.springframework.core.io.ByteArrayResource;

/**
 * <pre>
 * 描述：字符串资源，按平台默认字符集编码（读取方未指定编码时按同一字符集解码）
 * </pre>
 */
public class StringResource extends ByteArrayResource {
	public StringResource(String content) {
		// The bytes are fixed when the resource is built. A reader that decodes with a different
		// charset may garble non-ASCII text.
		super(content.getBytes(Charset.defaultCharset()));
	}
}
