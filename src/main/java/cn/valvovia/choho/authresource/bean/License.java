/*
 * Keeps the loaded application license as process-wide static state: identity fields, an expiry
 * date, free-form params and a list of PopedomBean permissions. Every field stays unset until init
 * runs, and each later init overwrites them all. validLicense only checks the expiry once init has
 * set needvalid, and toJSON summarizes the current state for logging.
 */
package cn.valvovia.choho.authresource.bean;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License {
	/**
	 * Stays false until init runs, so validLicense returns true before any license is loaded.
	 */
	private static boolean needvalid;
	
	private static String appid;
	private static String code;
	private static String name;
	private static String version;
	private static String isv;
	private static Date expire_date;
	private static boolean forever;
	private static String franchiser;
	
	/**
	 * 判断当前License是否有效
	 * @return 未失效返回true，已失效返回false
	 */
	public static boolean validLicense() {
		// The expiry check is skipped while needvalid is false, so expire_date is not read in that
		// case.
		if (needvalid && expire_date.getTime() <= System.currentTimeMillis()) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取License的失效时间
	 * @return License的失效时间
	 */
	public static Date getExpireDate() {
		return new Date(expire_date.getTime());
	}

	/**
	 * 获取当前所有的参数配置
	 * @return 当前所有的参数配置
	 */
	public static Map<String, String> getParams() {
		// Returns a copy, so callers can't change the stored params through it.
		return new HashMap<String, String>(params);
	}

	/**
	 * 获取当前所有的指定应用权限
	 * @return 当前所有的指定权限
	 */
	public static List<PopedomBean> getPopedoms() {
		// Returns the live list, which init later clears and refills in place.
		return popedoms;
	}

	/**
	 * 获取应用ID
	 * @return 应用ID
	 */
	public static String getAppId() {
		return appid;
	}

	/**
	 * 获取应用编码
	 * @return 应用编码
	 */
	public static String getAppCode() {
		return code;
	}

	/**
	 * 获取应用名称
	 * @return 应用名称
	 */
	public static String getAppName() {
		return name;
	}

	/**
	 * 获取应用版本
	 * @return 应用版本
	 */
	public static String getAppVersion() {
		return version;
	}

	/**
	 * 获取应用的ISV厂商
	 * @return 应用的ISV厂商
	 */
	public static String getAppISV() {
		return isv;
	}
	
	/**
	 * 获取应用的经销商
	 * @return 应用的经销商
	 */
	public static String getAppFranchiser() {
		return franchiser;
	}
	
	private static Map<String, String> params = new HashMap<String, String>();
	/**
	 * Kept as one list instance that init clears and refills rather than replaces.
	 */
	private static List<PopedomBean> popedoms = new ArrayList<PopedomBean>();
	
	/**
	 * Protected so that Authorization in the same package can load a license from a middleware
	 * response. A null map leaves all previous state unchanged.
	 */
	protected static void init(Map<String, Object> license) {
		if (license == null) {
			return;
		}
		needvalid = true;
		appid = (String) license.get("appid");
		code = (String) license.get("application_code");
		name = (String) license.get("application_name");
		version = (String) license.get("version");
		isv = (String) license.get("application_isv_name");
		franchiser = (String) license.get("franchiser_name");
		// Only the exact string "1" counts as forever, so a numeric 1 is read as not forever.
		forever = "1".equals(license.get("is_forever"));
		if (forever) {
			Calendar cal = Calendar.getInstance();
			// Calendar months count from zero, so 11 is December, giving 31 December 9999 23:59:59
			// in the default time zone.
			cal.set(9999, 11, 31, 23, 59, 59);
			expire_date = cal.getTime();
		} else {
			// Expects the expiry as a Long holding epoch milliseconds.
			expire_date = new Date((Long)license.get("expire_date"));
		}
		// Takes the map from the license by reference rather than copying it.
		params = (Map<String, String>)license.get("params");
		List<Map<String, Object>> pops = (ArrayList<Map<String, Object>>)license.get("popedom");
		popedoms.clear();
		for (Map<String, Object> pop : pops) {
			popedoms.add(new PopedomBean(pop));
		}
	}
	
	/**
	 * 按照JSON格式获取当前实例的主要信息
	 * @return 当前实例的相关信息（JSON格式）
	 */
	public static String toJSON() {
		// Reports only the number of popedoms, not the list itself.
		Map<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("appid", appid);
		tmp.put("code", code);
		tmp.put("name", name);
		tmp.put("version", version);
		tmp.put("isv", isv);
		tmp.put("franchiser", franchiser);
		tmp.put("expire_date", expire_date);
		tmp.put("params", params);
		tmp.put("popedom_num", popedoms.size());
		return CommonFun.object2Json(tmp);
	}
}
