/*
 * Demo action that echoes its three inputs back under the keys clientinfo, userinfo and params;
 * the tests read these from the data field of the reply.
 */
package cn.valvovia.choho.demo.action.prescription_audit;

import java.util.HashMap;
import java.util.Map;

/**
 * 演示的动作：prescription_audit.pharmacist.*
 */
public class PharmacistAction {

	/**
	 * 返回调用者的信息和参数，调用者由此可见整个调用过程已执行
	 */
	public Map<String, Object> list(Map<String, Object> clientinfo, Map<String, Object> userinfo, Map<String, Object> params) {
		Map<String, Object> rtn = new HashMap<String, Object>();
		rtn.put("clientinfo", clientinfo);
		rtn.put("userinfo", userinfo);
		rtn.put("params", params);
		return rtn;
	}
}
