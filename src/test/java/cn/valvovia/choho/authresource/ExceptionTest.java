/*
 * Checks ERROR lookup by numeric code, with an unknown code falling back to UNKOWN, and that
 * toJSON of both exception types gives errcode plus an errmsg that joins the error's text and the
 * cause with a comma and a space.
 */
package cn.valvovia.choho.authresource;

import static org.junit.Assert.assertEquals;

import cn.valvovia.choho.authresource.ResourceException.ERROR;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.util.Map;

import org.junit.Test;

public class ExceptionTest {

	@Test
	public void errorOfCode() {
		assertEquals(ERROR.AUTH_UNKOWN_ACCESS_TOKEN, ERROR.get(10014));
		assertEquals(ERROR.UNKOWN, ERROR.get(12345));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void toJSONCarriesCodeAndCause() {
		Map<String, Object> m = CommonFun.json2Object(new ResourceException(ERROR.AUTH_BAD_REQUEST, "timeout").toJSON(), Map.class);
		assertEquals(10012, m.get("errcode"));
		assertEquals("bad request, timeout", m.get("errmsg"));
		m = CommonFun.json2Object(new ClientException(ClientException.ERROR.INVALID_USER, "locked").toJSON(), Map.class);
		assertEquals(30002, m.get("errcode"));
		assertEquals("invalid user, locked", m.get("errmsg"));
	}
}
