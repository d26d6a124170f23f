/*
 * Sends an HTTP form POST to a resource and turns its JSON answer into a map or a
 * ResourceException. post builds a UTF-8 form body, writes it and reads the whole reply as text.
 * callAction wraps post, turns any I/O failure into RESOURCE_DISCONNECTED, parses the body as JSON
 * and throws when it carries a positive errcode. Both timeouts come from Resource's static
 * settings.
 */
package cn.valvovia.choho.authresource.http;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.ResourceException.ERROR;
import cn.valvovia.choho.authresource.bean.Authorization;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

	/**
	 * 以表单方式POST参数，返回应答的内容
	 * @param url
	 * @param params
	 * @return 应答的内容
	 * @throws IOException
	 */
	public static String post(String url, Map<String, Object> params) throws IOException {
		StringBuffer form = new StringBuffer();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Entries with a null value are left out entirely, so {a=1, b=null} gives the body
			// "a=1".
			if (e.getValue() == null)
				continue;
			// An ampersand goes only between pairs, never before the first one.
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(Resource.connect_timeout);
			conn.setReadTimeout(Resource.request_timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// For status 400 and above the error stream is read, so the server's error body is
			// still returned as text instead of getInputStream throwing; the error stream can be
			// null, and then the result is an empty string.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4096-byte chunks until end of stream; with no stream the loop body never
			// runs.
			for (int n; in != null && (n = in.read(buf)) != -1;)
				body.write(buf, 0, n);
			if (in != null)
				in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is released even when writing or
			// reading throws.
			conn.disconnect();
		}
	}

	/**
	 * 通过HTTP调用资源的动作，返回资源的应答
	 * @param auth
	 * @param url
	 * @param params
	 * @return 资源的应答
	 * @throws ResourceException
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> callAction(Authorization auth, String url, Map<String, Object> params) throws ResourceException {
		String rtnstr = null;
		try {
			rtnstr = post(url, params);
		} catch (IOException e) {
			throw new ResourceException(ERROR.RESOURCE_DISCONNECTED, e);
		}
		Map<String, Object> rtn = CommonFun.json2Object(rtnstr, Map.class);
		// json2Object gives null for a body that is not valid JSON, so an HTML error page, for
		// example, ends up as UNKOWN with the raw text.
		if (rtn == null)
			throw new ResourceException(ERROR.UNKOWN, rtnstr);
		// A missing errcode or an errcode of 0 counts as success; the cast relies on Jackson
		// parsing a small number such as 10014 as an Integer.
		if (rtn.containsKey("errcode") && (Integer) rtn.get("errcode") > 0)
			throw new ResourceException(ERROR.get((Integer) rtn.get("errcode")), (String) rtn.get("errmsg"));
		return rtn;
	}
}
