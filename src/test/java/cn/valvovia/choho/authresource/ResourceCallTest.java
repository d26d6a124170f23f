/*
 * Runs Resource.call against the embedded webapp and checks that the demo action's echo comes back
 * with the caller's appid and parameters. The two call tests differ only in the resource appid,
 * which selects that resource's entry in the authentication data. A third test checks the error
 * for an unknown appid.
 */
package cn.valvovia.choho.authresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.valvovia.choho.authresource.ResourceException.ERROR;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceCallTest {

	@BeforeClass
	public static void start() throws Exception {
		WebappRunner.start();
	}

	@SuppressWarnings("unchecked")
	private static void assertDemoReply(String resource_appid) throws ResourceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", "2");
		Map<String, Object> rtn = Resource.call(resource_appid, "prescription_audit.pharmacist.list", params);
		// The errcode 0 is compared as an Integer, which matches how Jackson parses small numbers.
		assertEquals(0, rtn.get("errcode"));
		Map<String, Object> data = (Map<String, Object>) rtn.get("data");
		assertEquals("choho123", ((Map<String, Object>) data.get("clientinfo")).get("appid"));
		assertEquals("2", ((Map<String, Object>) data.get("params")).get("page"));
	}

	@Test
	public void callOverHttp() throws Throwable {
		assertDemoReply("choho456");
	}

	@Test
	public void callOverWebSocket() throws Throwable {
		assertDemoReply("choho123");
	}

	@Test
	public void unknownResource() {
		try {
			// An appid absent from the authentication data must throw AUTH_UNKOWN_RESOURCE_APPID;
			// reaching fail means no exception was thrown.
			Resource.getResource("nobody");
			fail();
		} catch (ResourceException e) {
			assertEquals(ERROR.AUTH_UNKOWN_RESOURCE_APPID, e.getError());
		}
	}
}
