/*
 * Static helpers for the middleware: JSON conversion through one shared Jackson ObjectMapper,
 * loading a properties file, flattening servlet parameters, deleting files recursively, making
 * random ids and checking strings. The mapper is their only state. json2Object turns parse errors
 * into null, and callers such as HttpClient and Message test for that null.
 */
package cn.valvovia.choho.authresource.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

public class CommonFun {
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * 判断对象是否为空
	 * @param o
	 * @return null或空字符串时返回true
	 */
	public static boolean isNe(Object o) {
		// Any object whose toString is empty counts as empty, not only strings; an empty
		// StringBuilder, for example, gives true.
		return o == null || o.toString().length() == 0;
	}

	public static String object2Json(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException e) {
			// A serialization failure becomes an unchecked exception, so callers need no throws
			// clause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 将JSON字符串转换为对象
	 * @return 字符串为null或无法解析时返回null
	 */
	public static <T> T json2Object(String json, Class<T> clazz) {
		if (json == null)
			return null;
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			// Malformed JSON, or JSON that doesn't fit clazz, gives null instead of an exception.
			return null;
		}
	}

	public static Properties loadPropertiesFile(String file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	public static String getContextPath(HttpServletRequest req) {
		return req.getContextPath();
	}

	/**
	 * 请求参数，单个值为String，多个值为List
	 */
	public static Map<String, Object> requestMap(HttpServletRequest req) {
		Map<String, Object> params = new HashMap<String, Object>();
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = req.getParameterValues(name);
			// A parameter sent once becomes a String and a repeated one becomes a List, so
			// ?a=1&a=2&b=3 gives {a=[1, 2], b=3}.
			if (values.length == 1)
				params.put(name, values[0]);
			else
				params.put(name, Arrays.asList(values));
		}
		return params;
	}

	/**
	 * 删除文件，目录连同其中的所有文件
	 */
	public static void deleteFile(File f) {
		// listFiles gives null for a plain file, which ends the recursion; children are removed
		// first because File.delete removes only an empty directory.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children)
				deleteFile(child);
		}
		f.delete();
	}

	public static String getITEMID() {
		// A random UUID with its dashes removed: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String capitalize(String s) {
		if (isNe(s))
			return s;
		// Only the first character is upper-cased and the rest is kept, so "abc" gives "Abc".
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
