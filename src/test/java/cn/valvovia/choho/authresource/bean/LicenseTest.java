/*
 * Checks License and PopedomBean: a licence from the authentication server's token reply is
 * refused, one with is_forever "1" and empty popedom is accepted, and "1" flags read as true.
 */
package cn.valvovia.choho.authresource.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.valvovia.choho.authresource.WebappRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void standInLicenceIsRefused() throws Exception {
		// The Authorization instance is discarded; the test relies on its constructor initialising
		// License from the token reply.
		new Authorization(WebappRunner.token("choho123", "choho123secret"));
		assertEquals("choho123", License.getAppId());
		assertFalse(License.validLicense());
	}

	@Test
	public void foreverLicenceIsValid() {
		Map<String, Object> license = new HashMap<String, Object>();
		license.put("is_forever", "1");
		license.put("popedom", new ArrayList<Map<String, Object>>());
		License.init(license);
		assertTrue(License.validLicense());
	}

	@Test
	public void popedomFlags() {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("is_menu", "1");
		record.put("win_full", "1");
		record.put("tel_menu", "1");
		// An empty order_no must read as 0, and the absent win_new flag must read as false.
		record.put("order_no", "");
		PopedomBean p = new PopedomBean(record);
		assertTrue(p.isMenu());
		assertTrue(p.isWin_full());
		assertTrue(p.isTel_menu());
		assertFalse(p.isWin_new());
		assertEquals(0, p.getOrder_no());
	}
}
