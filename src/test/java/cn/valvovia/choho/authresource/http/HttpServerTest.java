/*
 * Calls the demo action through the webapp's HTTP endpoint with plain GET requests and checks the
 * JSON replies. The client test first gets a real token for client001 from the authentication
 * server. The user test uses an openid and token fixed in the authentication data. The error test
 * checks the errcode for missing or unknown credentials and for an unknown action path.
 */
package cn.valvovia.choho.authresource.http;

import static org.junit.Assert.assertEquals;

import cn.valvovia.choho.authresource.WebappRunner;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServerTest {
	private static final String list = "http://localhost:8080/http/prescription_audit/pharmacist/list";

	@BeforeClass
	public static void start() throws Exception {
		WebappRunner.start();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes next return the whole stream as one token.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return CommonFun.json2Object(body, Map.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clientCallsAction() throws Exception {
		String token = (String) WebappRunner.token("client001", "client001secret").get("access_token");
		// A client is identified by its appid together with its token; page goes through as an
		// ordinary parameter and comes back as a String.
		Map<String, Object> rtn = get(list + "?access_token=" + token + "&appid=client001&page=2");
		assertEquals(0, rtn.get("errcode"));
		Map<String, Object> data = (Map<String, Object>) rtn.get("data");
		assertEquals("demo client", ((Map<String, Object>) data.get("clientinfo")).get("name"));
		assertEquals("2", ((Map<String, Object>) data.get("params")).get("page"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void userCallsAction() throws Exception {
		// A user is identified by openid together with its token, with no appid.
		Map<String, Object> rtn = get(list + "?access_token=user001token&openid=user001");
		assertEquals(0, rtn.get("errcode"));
		Map<String, Object> data = (Map<String, Object>) rtn.get("data");
		assertEquals("demo user", ((Map<String, Object>) data.get("userinfo")).get("name"));
	}

	@Test
	public void errors() throws Exception {
		// Missing either part of the appid and token pair gives 20002, while a complete pair with
		// an unknown token gives 10014.
		assertEquals(20002, get(list + "?appid=client001").get("errcode"));
		assertEquals(20002, get(list + "?access_token=x").get("errcode"));
		assertEquals(10014, get(list + "?access_token=unknown&appid=client001").get("errcode"));
		String token = (String) WebappRunner.token("client001", "client001secret").get("access_token");
		// A valid token on a path with no matching action gives 20006.
		assertEquals(20006, get("http://localhost:8080/http/demo/nothing/list?access_token=" + token + "&appid=client001").get("errcode"));
	}
}
