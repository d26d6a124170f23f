/*
 * Holds the shared access token returned by the authorization resource middleware, with its
 * lifetime and the local time it was last set. Building it from a response map, or calling refresh
 * with a later one, also loads the application license into License when the response carries one.
 * The license step only runs when appinfo holds both license and popedom.
 */
package cn.valvovia.choho.authresource.bean;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.Serializable;
import java.util.Map;

/**
 * 认证资源中间件得到的框架应用认证信息对象
 */
public class Authorization implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 4496042356250603654L;
	
	private String access_token;
	/**
	 * Lifetime in seconds, while refresh_time is in epoch milliseconds, so 7200 here means the
	 * token lapses 7,200,000 ms after refresh_time.
	 */
	private long expires_in;
	private long refresh_time;
	
	public Authorization() {
	}
	
	public Authorization(Map<String, Object> rtn) {
		this.access_token = (String)rtn.get("access_token");
		// Parsing the toString form accepts an Integer, a Long or a numeric String in the
		// response.
		this.expires_in = Long.parseLong(rtn.get("expires_in").toString());
		this.refresh_time = System.currentTimeMillis();
		if (rtn.containsKey("appinfo")) {
			Map<String, Object> appinfo = (Map<String, Object>)rtn.get("appinfo");
			if (appinfo.containsKey("license") && appinfo.containsKey("popedom")) {
				Map<String, Object> license = (Map<String, Object>)appinfo.get("license");
				// Puts the popedom list into the license map itself, which changes the caller's
				// nested map, so that License.init finds it under the "popedom" key.
				license.put("popedom", appinfo.get("popedom"));
				License.init(license);
			}
		}
	}
	
	/**
	 * Does the same work as the map constructor but on an existing instance, so holders of this
	 * object see the new token.
	 */
	public void refresh(Map<String, Object> rtn) {
		this.access_token = (String)rtn.get("access_token");
		this.expires_in = Long.parseLong(rtn.get("expires_in").toString());
		this.refresh_time = System.currentTimeMillis();
		if (rtn.containsKey("appinfo")) {
			Map<String, Object> appinfo = (Map<String, Object>)rtn.get("appinfo");
			if (appinfo.containsKey("license") && appinfo.containsKey("popedom")) {
				Map<String, Object> license = (Map<String, Object>)appinfo.get("license");
				license.put("popedom", appinfo.get("popedom"));
				License.init(license);
			}
		}
	}
	
	/**
	 * 获取当前的公共TOKEN
	 * @return 当前的公共TOKEN
	 */
	public String getAccess_token() {
		return access_token;
	}

	/**
	 * 设置公共TOKEN
	 * @param access_token 公共TOKEN
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	/**
	 * 获取公共TOKEN有效期
	 * @return 公共TOKEN有效期(秒)
	 */
	public long getExpires_in() {
		return expires_in;	// s
	}

	/**
	 * 设置公共TOKEN有效期
	 * @param expires_in 公共TOKEN有效期(秒)
	 */
	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	/**
	 * 获取公共TOKEN最近刷新时间
	 * @return 公共TOKEN最近刷新时间
	 */
	public long getRefresh_time() {
		return refresh_time;
	}

	/**
	 * 设置公共TOKEN最近刷新时间
	 * @param refresh_time 公共TOKEN最近刷新时间
	 */
	public void setRefresh_time(long refresh_time) {
		this.refresh_time = refresh_time;
	}

	@Override
	public String toString() {
		return CommonFun.object2Json(this);
	}
	
}
