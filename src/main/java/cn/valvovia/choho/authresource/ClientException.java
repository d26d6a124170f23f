/*
 * Defines a checked error type that pairs a fixed numeric code from ERROR with a message, and can
 * render itself as a JSON object with errcode and errmsg through CommonFun.object2Json.
 */
package cn.valvovia.choho.authresource;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.util.HashMap;
import java.util.Map;

public class ClientException extends Throwable {

	private static final long serialVersionUID = -715482307299858792L;
	
	public static enum ERROR{
		INVALID_ACCESS_TOKEN(30001, "invalid access_token"),
		INVALID_USER(30002, "invalid user"),
		SERVICE_ERROR(30003, "");
		
		private int code;
		
		private String message;
		
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
		private ERROR(int code, String message){
			this.code = code;
			this.message = message;
		}
	}
	
	private ERROR error;
	
	public ClientException(ERROR error){
		super(error.getMessage());
		this.error = error;
	}
	
	/**
	 * The message is the enum message, a comma and space, then the cause; SERVICE_ERROR's empty
	 * message with cause "timeout" gives ", timeout".
	 */
	public ClientException(ERROR error, String cause){
		super(error.getMessage() + ", " + cause);
		this.error = error;
	}
	
	public ClientException(ERROR error, Throwable cause){
		// The cause is appended through its string form and also kept as the chained cause.
		super(error.getMessage() + ", " + cause, cause);
		this.error = error;
	}

	public ERROR getError() {
		return error;
	}
	
	public String toJSON(){
		Map<String, Object> m = new HashMap<String, Object>();
		// errcode comes from the enum, while errmsg uses the full built message, including any
		// appended cause.
		m.put("errcode", error.code);
		m.put("errmsg", getMessage());
		return CommonFun.object2Json(m);
	}
}
