/*
 * Holds one process-wide token from the authorization server and uses it in two directions.
 * Outbound, call looks up a resource's endpoints and invokes it over WebSocket or HTTP. Inbound,
 * checkRequest verifies a caller's token and execute hands the action to the configured
 * ResourceService class. All state is static and shared: init must run first to read the
 * properties file and start the refreshToken thread, which obtains the token through loadLicense.
 * Until a token exists, auth is null and getResource and checkRequest throw RESOURCE_NOT_READY.
 */
package cn.valvovia.choho.authresource;

import cn.valvovia.choho.authresource.ResourceException.ERROR;
import cn.valvovia.choho.authresource.bean.Authorization;
import cn.valvovia.choho.authresource.bean.License;
import cn.valvovia.choho.authresource.http.HttpClient;
import cn.valvovia.choho.authresource.util.CommonFun;
import cn.valvovia.choho.authresource.websocket.WebSocketClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

/**
 * The container creates this servlet at startup, but its only override is destroy, which relies on
 * rt, and only the static init creates rt.
 */
@WebServlet(loadOnStartup=1, urlPatterns = {"/chohoauthresourceinit"})
public class Resource extends HttpServlet{
	// Each path is appended to auth_server: token is used by loadLicense, getresource by
	// getResource, clientauth for openid callers and resourceauth for appid callers.
	public static enum AUTH_INTERFACE {
		token("/resource/token"),
		clientauth("/resource/auth"),
		resourceauth("/resource/client"),
		getresource("/resource/get");
		private String uri;
		AUTH_INTERFACE(String uri) {
			this.uri = uri;
		}
		
		public String getUri() {
			return uri;
		}
		
		/**
		 * Changes the shared enum constant, so the new path applies to every later request in the
		 * JVM.
		 */
		public void setUri(String uri) {
			this.uri = uri;
		}
		
	}
	/**
	 * 调用认证系统的接口获取应用的资源信息，并通过该应用对应的资源代码(resource_appid)调用相应的应用
	 * @param resource_appid
	 * @param action
	 * @param params
	 * @return
	 * @throws ResourceException
	 */
	public static Map<String, Object> call(String resource_appid, String action, Map<String, Object> params) throws ResourceException{
		// The try covers both transports, so an expired-token error from either one leads to a
		// token reload and a recursive retry.
		try {
			Map<String, Object> resource = getResource(resource_appid);
			if (params == null)
				params = new HashMap<String, Object>();
			String resource_url = null;
			Map<String, Object> rtn = null;
			// When a resource has both ws_url and http_url, ws_url wins.
			if (!CommonFun.isNe(resource.get("ws_url"))) {
				//如果配置了ws_url则需要通过websocket调用
				resource_url = (String) resource.get("ws_url");
				resource_url += "?access_token=" + auth.getAccess_token();
				resource_url += "&appid=" + AppId;
				rtn = WebSocketClient.callAction(auth, resource_url, action, params);
			} else {
				resource_url = (String) resource.get("http_url");
				resource_url += resource_url.endsWith("/")?"":"/";
				resource_url += action.replaceAll("\\.", "/");
				// When the caller passed a map, it is modified in place and keeps these two
				// entries afterwards.
				params.put("access_token", auth.getAccess_token());
				params.put("appid", AppId);
				rtn = HttpClient.callAction(auth, resource_url, params);
			}
			//日志中隐藏access_token
			log.info("call choho api[" + resource_url.replaceAll("access_token=[^&]*", "access_token=***") + "] success: " + rtn);
			return rtn;
		}catch(ResourceException e) {
			// Error 10014 clears auth and fetches a new token. loadLicense errors are swallowed
			// here, so if it fails, auth stays null and the retry's getResource throws
			// RESOURCE_NOT_READY.
			if (e.getError().equals(ERROR.AUTH_UNKOWN_ACCESS_TOKEN)) {
				auth = null;
				try{loadLicense();}catch(Exception ex) {}
				return call(resource_appid, action, params);
			}
			throw e;
		}
	}
	
	
	private static final long serialVersionUID = 8401840502981224136L;
	private static String auth_server = null;
	private static String AppId = null;
	private static String AppSecret = null;
	// Reassigned from the connect_timeout and request_timeout properties on each reload.
	public static int connect_timeout = 0;
	public static int request_timeout = 0;
	// The class name is instantiated afresh by reflection in execute and in loadLicense.
	private static String engnie_class = null;
	private static String configfile = null;
	
	/**
	 * 从认证系统中获取资源信息
	 * @param resource_appid
	 * @return
	 * @throws ResourceException
	 */
	public static Map<String, Object> getResource(String resource_appid) throws ResourceException{
		if (auth == null)
			throw new ResourceException(ERROR.RESOURCE_NOT_READY);
		// A cached entry stays valid for 600000 ms (10 minutes) after its refresh_time; an older
		// one is fetched again and replaced.
		if (resources.containsKey(resource_appid)) {
			Map<String, Object> resource = resources.get(resource_appid);
			if (System.currentTimeMillis() - (Long)resource.get("refresh_time") < 600000L)
				return resource;
		}
		Map<String, Object> reqparams = new HashMap<String, Object>();
		StringBuffer url = new StringBuffer();
		url.append(auth_server);
		url.append(AUTH_INTERFACE.getresource.getUri());
		reqparams.put("access_token", auth.getAccess_token());
		reqparams.put("appid", AppId);
		reqparams.put("resource_appid", resource_appid);
		String rtnstr = null;
		try{
			rtnstr = HttpClient.post(url.toString(), reqparams);
		}catch(Throwable e) {
			throw new ResourceException(ERROR.AUTH_BAD_REQUEST, e);
		}
		// A body that does not parse as JSON becomes UNKOWN, with the raw body in the message.
		Map<String, Object> rtn = CommonFun.json2Object(rtnstr, Map.class);
		if (rtn == null)
			throw new ResourceException(ERROR.UNKOWN, rtnstr);
		
		// A missing errcode or an errcode of 0 counts as success; codes that ERROR does not know
		// map to UNKOWN.
		if (rtn.containsKey("errcode") && (Integer)rtn.get("errcode") > 0) {
			throw new ResourceException(ERROR.get((Integer)rtn.get("errcode")), (String)rtn.get("errmsg"));
		}
		
		log.info("get choho resource info success: " + rtn);
		
		// The local properties resource.<appid>.ws_url and resource.<appid>.http_url override the
		// endpoints the server returned.
		if (!CommonFun.isNe(config.getProperty("resource." + resource_appid + ".ws_url"))) {
			rtn.put("ws_url", config.getProperty("resource." + resource_appid + ".ws_url"));
		}
		if (!CommonFun.isNe(config.getProperty("resource." + resource_appid + ".http_url"))) {
			rtn.put("http_url", config.getProperty("resource." + resource_appid + ".http_url"));
		}
		// The timestamp is stored in the returned map itself, so callers see refresh_time next to
		// the server's fields.
		rtn.put("refresh_time", System.currentTimeMillis());
		resources.put(resource_appid, rtn);
		
		return rtn;
	}
	// Keyed by resource_appid; ConcurrentHashMap lets concurrent getResource calls read and
	// replace entries.
	private static Map<String, Map<String, Object>> resources = new ConcurrentHashMap<String, Map<String, Object>>();
	// Modification time of the last file read; starting at 0 makes the first load go ahead.
	private static long lastmodify = 0;
	private static String workpath = null;
	private static Properties config = null;
	private static refreshToken rt = null;
	// Null means there is no usable token. loadLicense sets it; token errors and failed refresh
	// passes clear it.
	private static Authorization auth = null;
	public static void init(String workpath, String configfile)throws ClassNotFoundException {
		Resource.configfile = configfile;
		Resource.workpath = workpath;
		// A path is absolute if it starts with '/' or its second character is ':'. Otherwise it is
		// resolved against workpath, e.g. "/srv/app" plus "conf/auth.properties" gives
		// "/srv/app/conf/auth.properties".
		if (configfile.charAt(0) != '/' && configfile.charAt(1) != ':') {
			Resource.configfile = new File(Resource.workpath, configfile).getAbsolutePath();
		}
		// Must run before the thread starts, so that auth_server, AppId and AppSecret are set
		// before the first loadLicense.
		loadProperties();
		rt = new refreshToken();
		rt.start();
		log.debug("init authorization resource success.");
	}
	
	protected static String getWorkPath() {
		return workpath;
	}
	
	protected static String getProperty(String key) {
		// Reloading first means that edits to the file show up without a restart.
		loadProperties();
		return config.getProperty(key);
	}
	
	protected static String getProperty(String key, String default_value) {
		loadProperties();
		return config.getProperty(key, default_value);
	}
	
	private static void loadProperties() {
		File f = new File(configfile);
		// Reads the file only when its modification time is newer than the last one read.
		if (lastmodify >= f.lastModified())
			return;
		try {
			config = CommonFun.loadPropertiesFile(configfile);
		} catch (IOException e) {
			log.error("load auth.properties failed." , e);
		}
		lastmodify = f.lastModified();
		auth_server = config.getProperty("auth_server");
		AppId = config.getProperty("AppId");
		AppSecret = config.getProperty("AppSecret");
		engnie_class = config.getProperty("engnie_class");
		// Both timeout keys must hold integers; otherwise parseInt throws NumberFormatException
		// out of loadProperties and out of init.
		connect_timeout = Integer.parseInt(config.getProperty("connect_timeout"));
		request_timeout = Integer.parseInt(config.getProperty("request_timeout"));
	}

	// Background loop that keeps auth filled and renews it before it expires.
	private static class refreshToken extends Thread {
		private boolean running = true;
		private int MAX_RETRY = 100;
		private int retry_time = 0;
		
		protected void destory() {
			running = false;
			interrupt();
			try {
				// Bounded: when this thread itself ends the JVM (System.exit), the container's
				// shutdown calls destroy() while the thread waits for that shutdown to finish.
				join(1000);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		@Override
		public void run() {
			while(running) {
				try {
					// Polls every second while there is no token and every 60 seconds while one
					// exists.
					try{
						if (auth == null)
							sleep(1000);
						else
							sleep(60000);
					}catch(InterruptedException e) {}
					// destory interrupts the sleep; this check ends the loop without one last
					// token request.
					if (!running)
						return;
					// Renews once 4/5 of expires_in has passed. Example: expires_in 7200 s gives
					// 5,760,000 ms (96 minutes), so the renewal happens on the first 60-second
					// tick after that.
					if (auth == null || System.currentTimeMillis() - auth.getRefresh_time() > (auth.getExpires_in() * 1000L * 4 / 5))
						loadLicense();
					// A successful pass resets the counter, so only consecutive failures count
					// toward MAX_RETRY.
					retry_time = 0;
				}catch(Exception e) {
					// A failure clears auth, which switches the loop to 1-second polling. The
					// 101st consecutive failure ends the JVM with status -1.
					retry_time ++;
					auth = null;
					log.error(e.getMessage(), e);
					if (retry_time > MAX_RETRY) {
						log.error("init authorization resource failed. retry times = " + retry_time);
						System.exit(-1);
					}
				}
			}
		}
	}

	/**
	 * 将认证系统返回的请求中的用户信息或终端信息解析过来
	 * @param reqparams
	 * @return
	 * @throws ResourceException
	 */
	public static Map<String, Map<String, Object>> checkRequest(Map<String, Object> reqparams)throws ResourceException{
		if (auth == null)
			throw new ResourceException(ERROR.RESOURCE_NOT_READY);
		// Requires access_token plus at least one of openid, appid or clientid. clientid alone
		// passes here but is rejected further down, because the branches need openid or appid.
		if (CommonFun.isNe(reqparams.get("access_token")) || 
			(CommonFun.isNe(reqparams.get("openid")) && CommonFun.isNe(reqparams.get("appid")) && CommonFun.isNe(reqparams.get("clientid")))) {
			throw new ResourceException(ERROR.RESOURCE_BAD_REQUEST);
		}
		// Shallow copy taken before remove() strips the token and id from the caller's map.
		Map<String, Object> reqcopy = new HashMap<String, Object>(reqparams);
		try {
			String rtnstr = null;
			Map<String, Object> rtn = null;
			// openid takes precedence and is checked as a user through clientauth; otherwise appid
			// is checked as a client through resourceauth. Both requests send this server's own
			// token as resource_token.
			if (!CommonFun.isNe(reqparams.get("openid"))) {
				Map<String, Object> params = new HashMap<String, Object>();
				StringBuffer url = new StringBuffer();
				url.append(auth_server);
				url.append(AUTH_INTERFACE.clientauth.getUri());
				// remove() takes these entries out of the caller's map, so on success reqparams
				// keeps only the remaining request parameters.
				params.put("access_token", reqparams.remove("access_token"));
				params.put("openid", reqparams.remove("openid"));
				params.put("resource_token", auth.getAccess_token());
				params.put("resource_appid", AppId);
				try{
					rtnstr = HttpClient.post(url.toString(), params);
				}catch(Throwable e) {
					throw new ResourceException(ERROR.AUTH_BAD_REQUEST, e);
				}
				rtn = CommonFun.json2Object(rtnstr, Map.class);
				if (rtn == null)
					throw new ResourceException(ERROR.AUTH_UNKOWN_USER, rtnstr);
						
				if (rtn.containsKey("errcode") && (Integer)rtn.get("errcode") > 0) {
					throw new ResourceException(ERROR.get((Integer)rtn.get("errcode")), (String)rtn.get("errmsg"));
				}
				log.info("get choho userinfo success: " + rtn);
			} else {
				if (CommonFun.isNe(reqparams.get("appid")))
					throw new ResourceException(ERROR.RESOURCE_BAD_REQUEST);
				Map<String, Object> params = new HashMap<String, Object>();
				StringBuffer url = new StringBuffer();
				url.append(auth_server);
				url.append(AUTH_INTERFACE.resourceauth.getUri());
				params.put("access_token", reqparams.remove("access_token"));
				params.put("appid", reqparams.remove("appid"));
				params.put("resource_token", auth.getAccess_token());
				params.put("resource_appid", AppId);
				try{
					rtnstr = HttpClient.post(url.toString(), params);
				}catch(Throwable e) {
					throw new ResourceException(ERROR.AUTH_BAD_REQUEST, e);
				}
				rtn = CommonFun.json2Object(rtnstr, Map.class);
				if (rtn == null)
					throw new ResourceException(ERROR.AUTH_UNKOWN_APPID, rtnstr);
						
				if (rtn.containsKey("errcode") && (Integer)rtn.get("errcode") > 0) {
					throw new ResourceException(ERROR.get((Integer)rtn.get("errcode")), (String)rtn.get("errmsg"));
				}
				log.info("get choho client info success: " + rtn);
			}
			// Parses the body a second time, so the caller gets a fresh map rather than rtn.
			return CommonFun.json2Object(rtnstr, Map.class);
		}catch(ResourceException e) {
			// Error 10016 means this server's own token was rejected, so the token is reloaded as
			// in call.
			if (e.getError().equals(ERROR.AUTH_UNKOWN_RESOURCE_ACCESS_TOKEN)) {
				auth = null;
				try{loadLicense();}catch(Exception ex) {}
				// The retry needs the entries that remove() took out above.
				reqparams.putAll(reqcopy);
				return checkRequest(reqparams);
			}
			throw e;
		}
	}
	/**
	 * 在调起需要执行的实体类的{@link ResourceService#execute(Map, Map, String, Map)}方法，并返回结果
	 * @param clientinfo
	 * @param userinfo
	 * @param action
	 * @param params
	 * @return
	 * @throws ResourceException
	 */
	public static Map<String, Object> execute(Map<String, Object> clientinfo, Map<String, Object> userinfo, String action, Map<String, Object> params)throws ResourceException{
		log.info("call action: " + action);
		ResourceService service = null;
		try {
			// Builds a new service instance on every call with its no-arg constructor. Any failure
			// to load, create or cast it becomes RESOURCE_NOT_FOUND.
			service = (ResourceService) Class.forName(engnie_class).newInstance();
		} catch (Exception e) {
			log.error(ERROR.RESOURCE_NOT_FOUND.getMessage(), e);
			throw new ResourceException(ERROR.RESOURCE_NOT_FOUND, e);
		}
		Map<String, Object> rtn = new HashMap<String, Object>();
		try{
			// ResourceException extends Throwable rather than Exception, so one thrown by the
			// service passes through unchanged. Only other exceptions are wrapped as
			// RESOURCE_SERVICE_ERROR.
			rtn.put("data", service.execute(clientinfo, userinfo, action, params));
		}catch(Exception e) {
			throw new ResourceException(ERROR.RESOURCE_SERVICE_ERROR, e);
		}
		rtn.put("errcode", 0);///成功的时候为0 
		rtn.put("errmsg", "ok");//成功的时候为ok
		return rtn;
	}
	
	@Override
	public void destroy() {
		// Stops the refresh thread before the container tears down the servlet.
		rt.destory();
		super.destroy();
	}

	// Requests a token with a credential grant, using AppId and AppSecret.
	private static void loadLicense() throws Exception {
		StringBuffer url = new StringBuffer();
		url.append(auth_server);
		url.append(AUTH_INTERFACE.token.getUri());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appid", AppId);
		params.put("secret", AppSecret);
		params.put("grant_type", "credential");
		String rtnstr = null;
		try{
			rtnstr = HttpClient.post(url.toString(), params);
		}catch(Throwable e) {
			throw new Exception(e);
		}
		Map<String, Object> rtn = CommonFun.json2Object(rtnstr, Map.class);
		if (rtn == null)
			throw new Exception("get choho license failed. " + rtnstr);
		if (rtn.containsKey("errcode") && (Integer)rtn.get("errcode") > 0) {
			throw new Exception("get choho license failed [code=" + rtn.get("errcode") + ", error=" + rtn.get("errmsg") + "]. " + (CommonFun.isNe(rtn.get("cause"))?"":("cause by " + rtn.get("cause"))));
		}
		
		ResourceService service = (ResourceService) Class.forName(engnie_class).newInstance();
		// call and checkRequest null auth before they reload, so their reloads take this first
		// branch and fire loadedLicense. Only the timed renewal refreshes in place and fires
		// refreshedLicense.
		if (auth == null) {
			auth = new Authorization(rtn);
			service.loadedLicense();
		} else {
			auth.refresh(rtn);
			service.refreshedLicense();
		}
		log.info("get choho license success. " + auth);
		// Even after a token is obtained, a failed License check exits the JVM with -1.
		if (!License.validLicense()) {
			log.error("valid License failed, license expired! " + License.toJSON());
			System.exit(-1);
		}
		log.info(License.toJSON());
	}

}
