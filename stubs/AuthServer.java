/*
 * Stand-in of the authentication system, for trying and testing this middleware on one machine:
 * not the real server. It answers only what Resource posts (form parameters), from its data file,
 * as JSON, errors as {errcode, errmsg}. The licence it issues always refuses: it expires as it is issued.
 *
 * Start (jackson-databind on the classpath): java -cp <classpath> stubs/AuthServer.java <port> stubs/auth-data.json
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static Map<String, Map<String, Object>> applications;
	private static Map<String, Map<String, Object>> users;
	// token -> the appid it was issued to
	private static Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, Object> data = mapper.readValue(new File(args[1]), Map.class);
		applications = (Map<String, Map<String, Object>>) data.get("applications");
		users = (Map<String, Map<String, Object>>) data.get("users");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/resource/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, Object> rtn = answer(exchange.getRequestURI().getPath(), form(exchange));
				byte[] body = mapper.writeValueAsBytes(rtn);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.out.println("authentication stand-in listening on port " + args[0]);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> answer(String path, Map<String, String> p) {
		Map<String, Object> rtn = new HashMap<String, Object>();
		if (path.equals("/resource/token")) {
			Map<String, Object> app = applications.get(p.get("appid"));
			if (app == null || app.get("secret") == null || !app.get("secret").equals(p.get("secret")))
				return error(10001, "invalid application");
			if (!"credential".equals(p.get("grant_type")))
				return error(10008, "invalid grant_type");
			String token = UUID.randomUUID().toString();
			tokens.put(token, p.get("appid"));
			Map<String, Object> license = new HashMap<String, Object>();
			if (app.get("license") != null)
				license.putAll((Map<String, Object>) app.get("license"));
			license.put("is_forever", "0");
			license.put("expire_date", System.currentTimeMillis());
			Map<String, Object> appinfo = new HashMap<String, Object>();
			appinfo.put("license", license);
			appinfo.put("popedom", app.get("popedom") == null ? new Object[0] : app.get("popedom"));
			rtn.put("access_token", token);
			rtn.put("expires_in", 7200);
			rtn.put("appinfo", appinfo);
		} else if (path.equals("/resource/client")) {
			if (!issued(p.get("resource_token"), p.get("resource_appid")))
				return error(10016, "invalid resource access token");
			if (!issued(p.get("access_token"), p.get("appid")))
				return error(10014, "invalid access token");
			rtn.put("clientinfo", applications.get(p.get("appid")).get("clientinfo"));
		} else if (path.equals("/resource/auth")) {
			if (!issued(p.get("resource_token"), p.get("resource_appid")))
				return error(10016, "invalid resource access token");
			Map<String, Object> user = users.get(p.get("openid"));
			if (user == null || !user.get("access_token").equals(p.get("access_token")))
				return error(10014, "invalid access token");
			rtn.put("userinfo", user.get("userinfo"));
		} else if (path.equals("/resource/get")) {
			if (!issued(p.get("access_token"), p.get("appid")))
				return error(10014, "invalid access token");
			Map<String, Object> resource = applications.get(p.get("resource_appid"));
			if (resource == null)
				return error(10015, "invalid resource appid");
			if (resource.get("http_url") != null)
				rtn.put("http_url", resource.get("http_url"));
			if (resource.get("ws_url") != null)
				rtn.put("ws_url", resource.get("ws_url"));
		} else {
			return error(10012, "bad request");
		}
		return rtn;
	}

	private static boolean issued(String token, String appid) {
		return token != null && appid != null && appid.equals(tokens.get(token));
	}

	private static Map<String, Object> error(int errcode, String errmsg) {
		Map<String, Object> rtn = new HashMap<String, Object>();
		rtn.put("errcode", errcode);
		rtn.put("errmsg", errmsg);
		return rtn;
	}
}
