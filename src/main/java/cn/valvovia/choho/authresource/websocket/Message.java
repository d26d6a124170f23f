/*
 * Models one JSON text frame of the websocket protocol and converts it in both directions. The
 * String constructor parses a received frame field by field, and any field absent from the JSON
 * stays null, or false for multi. serialize, marked @JsonValue, is what Jackson writes when
 * CommonFun.object2Json sends a Message: it drops null fields and leaves out blob and blobs. A
 * parsed blob frame gets an empty BlobItem, which the receiver fills with a file before the binary
 * frames arrive.
 */
package cn.valvovia.choho.authresource.websocket;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * websocket上传递的消息，以JSON文本发送；二进制内容由blob消息及其后的二进制帧传递
 */
public class Message {
	public static enum TYPE {
		message, blob, error
	}

	public static enum STATE {
		begin, end
	}

	private TYPE type;
	private String id;
	private String action;
	private Map<String, Object> params;
	private STATE state;
	private boolean multi;
	private String msgid;
	private List<String> path;
	private String errmsg;
	private BlobItem blob;
	/**
	 * serialize leaves this list out, so it is never sent.
	 */
	private List<Message> blobs = new ArrayList<Message>();

	public Message() {
	}

	/**
	 * 解析收到的JSON文本，blob消息带一个空的BlobItem
	 * @param message JSON文本
	 */
	@SuppressWarnings("unchecked")
	public Message(String message) {
		// Text that is not a JSON object leaves every field unset, so type is null and the message
		// matches no branch in WebSocketClient.onTextMessage.
		Map<String, Object> m = CommonFun.json2Object(message, Map.class);
		if (m == null)
			return;
		if (m.get("type") != null)
			this.type = TYPE.valueOf((String) m.get("type"));
		if (m.get("state") != null)
			this.state = STATE.valueOf((String) m.get("state"));
		this.id = (String) m.get("id");
		this.action = (String) m.get("action");
		this.params = (Map<String, Object>) m.get("params");
		// Only a JSON true sets multi; a missing value, false or the string "true" all leave it
		// false.
		this.multi = Boolean.TRUE.equals(m.get("multi"));
		this.msgid = (String) m.get("msgid");
		this.path = (List<String>) m.get("path");
		this.errmsg = (String) m.get("errmsg");
		// Only the holder is created here; its file stays null until the receiver assigns one.
		if (TYPE.blob.equals(this.type))
			this.blob = new BlobItem();
	}

	/**
	 * 发送的内容：已设置的字段，不含blobs
	 * @return 发送的内容
	 */
	@JsonValue
	public Map<String, Object> serialize() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", type);
		m.put("id", id);
		m.put("action", action);
		m.put("params", params);
		m.put("state", state);
		// multi is a primitive, so it is always written, as false when unset; type and state are
		// written by Jackson as their enum names.
		m.put("multi", multi);
		m.put("msgid", msgid);
		m.put("path", path);
		m.put("errmsg", errmsg);
		// Removes every entry whose value is null, so unset fields are absent from the JSON
		// instead of being sent as null.
		m.values().removeAll(Collections.singleton(null));
		return m;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public List<String> getPath() {
		return path;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public BlobItem getBlob() {
		return blob;
	}

	public void setBlob(BlobItem blob) {
		this.blob = blob;
	}

	public List<Message> getBlobs() {
		return blobs;
	}
}
