/*
 * Holds a websocket session together with the client and user info maps given at construction; the
 * maps are kept as passed, so later changes to them show through the getters.
 */
package cn.valvovia.choho.authresource.websocket;

import java.util.Map;

import javax.websocket.Session;

/**
 * 经认证系统认证的websocket连接
 */
public class Connection {
	private Session session;
	private Map<String, Object> clientinfo;
	private Map<String, Object> userinfo;

	public Connection(Session session, Map<String, Object> clientinfo, Map<String, Object> userinfo) {
		this.session = session;
		this.clientinfo = clientinfo;
		this.userinfo = userinfo;
	}

	public Session getSession() {
		return session;
	}

	public Map<String, Object> getClientinfo() {
		return clientinfo;
	}

	public Map<String, Object> getUserinfo() {
		return userinfo;
	}
}
