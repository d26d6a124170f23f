/*
 * A WebSocket endpoint that checks each connection against its query parameters and then runs
 * actions that clients send as JSON text messages. A request can bring binary attachments: each
 * one is announced by a blob text frame, its bytes arrive in binary frames and are appended to a
 * file under the temp directory, and a blob end frame puts it into the queued request's params. A
 * request runs once it is complete, and the reply is sent back through the shared connection
 * registry. Any File or BlobItem in the result is split out into separate blob frames. The
 * registry is static and keyed by session id, while the text buffer, the request queue and the
 * current blob belong to each endpoint instance.
 */
package cn.valvovia.choho.authresource.websocket;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.log;
import cn.valvovia.choho.authresource.util.CommonFun;
import cn.valvovia.choho.authresource.websocket.Message.STATE;
import cn.valvovia.choho.authresource.websocket.Message.TYPE;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/websocket")
public class WebSocketServer {
	/**
	 * Root of the per-request upload directories, which sit under the process working directory.
	 */
	private static final String resource_path;
	
	static{
		resource_path = System.getProperty("user.dir") + "/wstmp";
	}
	
	/**
	 * Shared by all endpoint instances. sendMessage looks replies up here, so a session whose
	 * onOpen check failed never gets an entry.
	 */
	private static Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
	
	/**
	 * Stays null when the request check in onOpen fails.
	 */
	private Connection connection;
	
	/**
	 * Collects partial text frames until a frame arrives with the last flag set.
	 */
	private StringBuffer tmessage = null;
	private Map<String, Message> messagequenes = new HashMap<String, Message>();
	/**
	 * The blob whose binary frames are being written. While it is null, binary frames are ignored.
	 */
	private Message tblob = null;

	@OnOpen
	public void onOpen(Session session) throws IOException {
		log.info("接收到来自" + session.getId() + "的链接: " + session.getRequestURI());
		// A parameter with one value becomes a String, one with several becomes the List, and one
		// with none becomes null. For example, ?a=1&b=2&b=3 gives a="1" and b=["2","3"].
		Map<String, List<String>> req = session.getRequestParameterMap();
		Map<String, Object> params = new HashMap<String, Object>();
		Iterator<String> keys = req.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (req.get(key).size() == 1)
				params.put(key, req.get(key).get(0));
			else if (req.get(key).size() > 1)
				params.put(key, req.get(key));
			else
				params.put(key, null);
		}
		try {
			Map<String, Map<String, Object>> tmp = Resource.checkRequest(params);
			this.connection = new Connection(session, tmp.get("clientinfo"), tmp.get("userinfo"));
			connections.put(session.getId(), this.connection);
		} catch (ResourceException e) {
			log.error(e.getMessage(), e);
			try {
				session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, e.toJSON()));
			} catch (IOException e2) {
				session.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, e.getMessage()));
			} catch (IOException e2) {
				session.close();
			}
		}
	}

	/**
	 * Runs one queued request and sends its result, which replaces the request params. The
	 * request's upload directory and its queue entry are always removed afterwards.
	 */
	private void onMessage(String message_id) {
		if (messagequenes.containsKey(message_id)) {
			Message message = messagequenes.get(message_id);
			message.setState(STATE.end);
			try {
				Map<String, Object> rtn = null;
				try {
					rtn = Resource.execute(connection.getClientinfo(), connection.getUserinfo(), message.getAction(), message.getParams());
				} catch (ResourceException e) {
					log.error(e.getMessage(), e);
					// A ResourceException is turned into a normal reply whose params hold the
					// exception's JSON. Any other exception from execute reaches the outer catch,
					// which sends a TYPE.error frame for this message id instead.
					rtn = CommonFun.json2Object(e.toJSON(), Map.class);
				}

				try {
					log.info(message.getAction() + ": " + message.getParams());
					// The log line before this runs while params still hold the request, because
					// they are replaced here.
					message.setParams(rtn);
					this.sendMessage(this.connection.getSession().getId(), message);
				} catch (Exception e) {
					log.error("返回消息失败：" + e.getMessage(), e);
					// 反馈消息时出现异常
				}
			} catch (Exception e) {
				log.error("消息处理异常" + e.getMessage(), e);
				Message error = new Message();
				error.setType(TYPE.error);
				error.setId(message_id);
				error.setErrmsg(e.getMessage());
				try {
					this.connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(error));
				} catch (Exception e1) {
					// 反馈异常信息时出现异常
					log.error("反馈" + this.connection.getSession().getId() + "消息处理的异常信息异常" + e1.getMessage(), e1);
				}
			} finally {
				// The directory is named by the message id, matching where onTextMessage stores
				// that request's blobs.
				File dir = new File(resource_path, message.getId());
				if (isInsideResourcePath(dir))
					CommonFun.deleteFile(dir);
				messagequenes.remove(message_id);
			}
		}
	}

	/**
	 * The check compares canonical paths against the base plus a separator. This rejects the base
	 * itself, siblings such as "wstmp2", and ".." escapes: /app/wstmp/../etc resolves to /app/etc
	 * and returns false. Any IOException also returns false.
	 */
	private static boolean isInsideResourcePath(File f) {
		try {
			String base = new File(resource_path).getCanonicalPath();
			String target = f.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private void sendMessage(String session_id, Message message) throws IOException {
		Connection connection = connections.get(session_id);
		if (connection == null)
			throw new IOException("connection not found.");
		if (connection.getSession() == null)
			throw new IOException("connection not connected.");
		// The message starts out as a single frame and becomes multi only if computeblob finds
		// attachments.
		message.setType(TYPE.message);
		message.setState(STATE.end);
		message.setMulti(false);
		List<String> path = new ArrayList<String>();
		path.add("params");
		// The path starts with "params", matching onTextMessage, which skips index 0 when placing
		// a blob.
		message.setParams((Map<String, Object>) computeblob(message, message.getParams(), path));
		// Locking the connection keeps the frames of two replies on the same session from
		// interleaving.
		synchronized (connection) {
			// With attachments, the frames go out in this order: a header with state begin, then
			// for each blob a begin text, its binary data and an end text, and finally a closing
			// message frame with state end.
			if (message.getBlobs().size() != 0) {
				message.setMulti(true);
				message.setState(STATE.begin);
				connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(message.serialize()));
				for (Message bi : message.getBlobs()) {
					// The bytes must be read before setFile(null) clears the file reference.
					ByteBuffer bb = ByteBuffer.wrap(bi.getBlob().get());
					bi.getBlob().setFile(null);
					bi.setState(STATE.begin);
					Map<String, Object> t = bi.serialize();
					connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(t));
					connection.getSession().getBasicRemote().sendBinary(bb);
					// The blob's serialized map is reused, with only its state changed, for the
					// end frame.
					t.put("state", STATE.end);
					connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(t));
				}
				Message end = new Message();
				end.setId(message.getId());
				end.setType(TYPE.message);
				end.setState(STATE.end);
				end.setMulti(message.isMulti());
				connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(end.serialize()));
			} else {
				connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(message.serialize()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Object computeblob(Message message, Object parent, List<String> path) {
		if (parent != null) {
			if (parent instanceof BlobItem) {
				Message blob = new Message();
				blob.setId("_blob_" + CommonFun.getITEMID());
				blob.setType(TYPE.blob);
				blob.setState(STATE.begin);
				blob.setMsgid(message.getId());
				blob.setPath(path);
				blob.setBlob((BlobItem) parent);
				message.getBlobs().add(blob);
				parent = blob.getId();
			} else if (parent instanceof File) {
				Message blob = new Message();
				blob.setId("_blob_" + CommonFun.getITEMID());
				blob.setType(TYPE.blob);
				blob.setState(STATE.begin);
				blob.setMsgid(message.getId());
				blob.setPath(path);
				blob.setBlob(new BlobItem((File) parent));
				message.getBlobs().add(blob);
				parent = blob.getId();
			} else if (parent instanceof Map) {
				Map<String, Object> tmp = new HashMap<String, Object>();
				Iterator<String> keys = ((Map<String, Object>) parent).keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					List<String> np = new ArrayList<String>(path);
					np.add(key);
					tmp.put(key, computeblob(message, ((Map<String, Object>) parent).get(key), np));
				}
				parent = tmp;
			} else if (parent instanceof Collection) {
				Collection<Object> tmp = new ArrayList<Object>();
				int i = 0;
				for (Object t : (Collection<?>) parent) {
					i++;
					List<String> np = new ArrayList<String>(path);
					np.add(String.valueOf(i));
					tmp.add(computeblob(message, t, np));
				}
				parent = tmp;
			}
		}
		return parent;
	}

	@SuppressWarnings("unchecked")
	@OnMessage
	public void onTextMessage(Session session, String message, boolean last) {
		log.info(MessageFormat.format("接收到来自{0}的文本消息[{1}]：{2}", session.getId(), last, message));
		if (this.tmessage == null)
			this.tmessage = new StringBuffer();
		this.tmessage.append(message);
		if (last) {
			message = this.tmessage.toString();
			this.tmessage = null;
			Message tmsg = new Message(message);
			if (tmsg != null) {
				if (TYPE.message.equals(tmsg.getType())) {
					// Only the first frame seen for an id is queued. Later frames with that id do
					// not replace its params.
					if (!messagequenes.containsKey(tmsg.getId()))
						messagequenes.put(tmsg.getId(), tmsg);
					// A single-frame request runs at once. A multi-frame request waits for a frame
					// whose state is end, after its blobs have been attached.
					if (!tmsg.isMulti()) {
						onMessage(tmsg.getId());
					} else {
						if (STATE.end.equals(tmsg.getState())) {
							onMessage(tmsg.getId());
						}
					}
				} else if (TYPE.blob.equals(tmsg.getType())) {
					if (STATE.begin.equals(tmsg.getState())) {
						// The blob file lives at resource_path/msgid/blobid. The check below stops
						// ids that would resolve outside the base.
						File f = new File(resource_path, tmsg.getMsgid() + File.separator + tmsg.getId());
						if (!isInsideResourcePath(f)) {
							log.error("无效的二进制消息路径：" + tmsg.getMsgid() + "/" + tmsg.getId());
							this.tblob = null;
						} else {
							this.tblob = tmsg;
							if (!f.getParentFile().exists())
								f.getParentFile().mkdirs();
							// An existing file is deleted because binary frames are appended to
							// the end of the file.
							if (f.exists())
								f.delete();
							tblob.getBlob().setFile(f);
						}
					} else if (STATE.end.equals(tmsg.getState())) {
						// The end frame must name the current blob, and the request that owns it
						// must still be queued.
						if (tblob != null && tblob.getId().equals(tmsg.getId()) && messagequenes.containsKey(tblob.getMsgid())) {
							Message m = messagequenes.get(tblob.getMsgid());
							Map<String, Object> params = m.getParams();
							// The loop walks the path from index 1. Middle keys go down into
							// nested maps, and the last key receives the BlobItem. For example,
							// path [params,a,b] does params.get("a").put("b", blob). A path of
							// only "params" changes nothing.
							for (int i = 1; i < tblob.getPath().size(); i++) {
								if (i < tblob.getPath().size() - 1)
									params = (Map<String, Object>) params.get(tblob.getPath().get(i));
								else
									params.put(tblob.getPath().get(i), tblob.getBlob());
							}
						}
					}
				}
			}
		}
	}

	@OnMessage
	public void onBinaryMessage(Session session, ByteBuffer message, boolean last) {
		log.info(MessageFormat.format("接收到来自{0}的二进制消息[{1}]：{2}", session.getId(), last, message));
		try {
			if (this.tblob != null) {
				byte[] dst = new byte[message.remaining()];
				message.get(dst);
				RandomAccessFile blobfile = new RandomAccessFile(this.tblob.getBlob().getFile(), "rw");
				try {
					blobfile.seek(blobfile.length());
					blobfile.write(dst);
				} finally {
					blobfile.close();
				}
			}
		} catch (IOException e) {
			log.error(MessageFormat.format("接收到来自{0}的二进制消息[{1}]异常{2}", session.getId(), last, e.getMessage()), e);
			// On a write failure, an error carrying the blob id and message id is sent and the
			// partial file is deleted.
			if (this.tblob != null) {
				Message error = new Message();
				error.setType(TYPE.error);
				error.setId(this.tblob.getId());
				error.setMsgid(this.tblob.getMsgid());
				error.setErrmsg(e.getMessage());
				this.tblob.getBlob().getFile().delete();
				try {
					this.connection.getSession().getBasicRemote().sendText(CommonFun.object2Json(error));
				} catch (Exception e1) {
					// 反馈异常信息时出现异常
					log.error("反馈" + session.getId() + "二进制接收的异常信息异常" + e1.getMessage(), e1);
				}
			}
		}
	}

	@OnMessage
	public void onPongMessage(Session session, PongMessage message) {
		log.info(MessageFormat.format("接收到来自{0}的PONG消息：{1}", session.getId(), message));
	}

	@OnClose
	public void onClose(Session session, CloseReason reason) {
		// The shared entry exists only if onOpen succeeded, so removal is guarded by connection.
		if (this.connection != null) {
			this.connection = null;
			connections.remove(session.getId());
		}
		log.debug("和" + session.getId() + "断开");
		if (reason.getCloseCode() == CloseCodes.TLS_HANDSHAKE_FAILURE 
				|| (reason.getCloseCode() == CloseCodes.GOING_AWAY && "logout".equals(reason.getReasonPhrase()))) {
			
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		log.error("接收到来自" + session.getId() + "的异常：" + error.getMessage(), error);
	}
}
