/*
 * Pairs each failure with a numeric code from ERROR. Resource turns the errcode in
 * authorization-server replies into constants through ERROR.get. toJSON builds an errcode/errmsg
 * body, the same keys Resource.execute returns on success.
 */
package cn.valvovia.choho.authresource;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it.
 */
public class ResourceException extends Throwable{
	private static final long serialVersionUID = -715482307299858792L;

	/**
	 * The AUTH_ constants use codes 10001–18888 and the RESOURCE_ constants use 20001–20009. Every
	 * code is unique even where messages repeat.
	 */
	public static enum ERROR{
		SUCCESS(0, "ok"), 
		UNKOWN(99999, "unkown error"), 
		CLIENT_NOT_READY(30001, "client is not ready"),
		RESOURCE_NOT_READY(20001, "service not ready"), 
		RESOURCE_BAD_REQUEST(20002, "invalid request params"), 
		RESOURCE_NOT_FOUND(20003, "action not found"),
		RESOURCE_NOT_LOGIN(20004, "need login"), 
		RESOURCE_NO_RIGHT(20005, "no right to get resource"), 
		RESOURCE_SERVICE_ERROR(20006, "service execute error"),
		RESOURCE_DISCONNECTED(20009, "disconnect from resource"), 
		AUTH_NO_EXISTS(10001, "invalid application"),
		AUTH_ERROR_REDIRECT(10002, "invalid redirect domain"),
		AUTH_UNKOWN_SCOPE(10003, "invalid scope"),
		AUTH_UNKOWN_CERT(10004, "login timeout"),
		AUTH_UNKOWN_USER(10005, "invalid user"),
		AUTH_UNKOWN_CODE(10006, "invalid code"),
		AUTH_UNKOWN_CMD(10007, "invalid code"),
		AUTH_UNKOWN_GRANT_TYPE(10008, "invalid code"),
		AUTH_NOT_LOGIN(10009, "not login"),
		AUTH_UNKOWN_REFRESH_TOKEN(10010, "invalid refresh token"),
		AUTH_UNKOWN_OPENID(10011, "invalid openid"), 
		AUTH_UNKOWN_APPID(10013, "invalid appid"), 
		AUTH_UNKOWN_ACCESS_TOKEN(10014, "invalid access token"), 
		AUTH_UNKOWN_RESOURCE_APPID(10015, "invalid appid"), 
		AUTH_UNKOWN_RESOURCE_ACCESS_TOKEN(10016, "invalid access token"), 
		AUTH_BAD_REQUEST(10012, "bad request"),
		AUTH_NEED_BUY(18888, "the application need to buy"),
		;
		private int code;
		private String message;
		
		
		
		public int getCode() {
			return code;
		}

		/**
		 * The setters change shared constants for the whole JVM.
		 */
		public void setCode(int code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		private ERROR(int code, String message) {
			this.code = code;
			this.message = message;
		}
		
		/**
		 * Linear scan; since codes are unique, at most one constant matches. An unknown code such
		 * as 12345 returns UNKOWN.
		 */
		public static ERROR get(int code) {
			for(ERROR e : ERROR.values()) {
				if (e.getCode() == code)
					return e;
			}
			return ERROR.UNKOWN;
		}
	}
	private ERROR error;
	
	public ResourceException(ERROR error) {
		super(error.getMessage());
		this.error = error;
	}
	
	public ResourceException(ERROR error, String cause) {
		// Example: AUTH_BAD_REQUEST with cause "timeout" gives the message "bad request, timeout".
		super(error.getMessage() + ", " + cause);
		this.error = error;
	}
	
	public ResourceException(ERROR error, Throwable cause) {
		// The cause appears twice: as text in the message and as the chained cause.
		super(error.getMessage() + ", " + cause, cause);
		this.error = error;
	}

	public ERROR getError() {
		return error;
	}
	
	public String toJSON() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("errcode", error.code);
		// Uses the full message, so any appended cause text is included. A bare
		// RESOURCE_BAD_REQUEST gives errcode 20002 and errmsg "invalid request params".
		m.put("errmsg", this.getMessage());
		return CommonFun.object2Json(m);
	}
}
