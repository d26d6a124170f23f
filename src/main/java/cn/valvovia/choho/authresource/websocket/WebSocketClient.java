/*
 * Calls a resource action over a websocket as request and reply. callAction creates one endpoint
 * with a fresh random id, connects, sends one message with that id, and then blocks on the latch
 * until a final reply, a close or Resource.request_timeout. Container threads write head, tblob,
 * reply and error, and the caller reads them after the latch. A multi reply arrives as a begin
 * message, then blob begin and end text frames with binary frames between them, written to temp
 * files, and then an end message. The reply is the begin message with a BlobItem placed at each
 * blob's path.
 */
package cn.valvovia.choho.authresource.websocket;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.ResourceException.ERROR;
import cn.valvovia.choho.authresource.bean.Authorization;
import cn.valvovia.choho.authresource.log;
import cn.valvovia.choho.authresource.util.CommonFun;
import cn.valvovia.choho.authresource.websocket.Message.STATE;
import cn.valvovia.choho.authresource.websocket.Message.TYPE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * 通过websocket调用资源的动作：发送一条消息，等待同一id的应答后关闭连接
 */
public class WebSocketClient extends Endpoint {
	/**
	 * Created on first use and shared by all calls; getContainer is synchronized, so concurrent
	 * first calls create only one container.
	 */
	private static WebSocketContainer container = null;

	/**
	 * Matches replies to this call: only messages whose id, or blobs whose msgid, equal this value
	 * are used.
	 */
	private String id = CommonFun.getITEMID();
	/**
	 * The begin message of a multi reply; its params are where blobs are inserted.
	 */
	private Message head = null;
	/**
	 * The blob currently taking binary frames; it is null outside a blob's begin and end.
	 */
	private Message tblob = null;
	private Message reply = null;
	private ResourceException error = null;
	/**
	 * Count of one: the first countDown, from a final reply or from onClose, releases callAction,
	 * and later calls change nothing.
	 */
	private CountDownLatch done = new CountDownLatch(1);

	private static synchronized WebSocketContainer getContainer() {
		if (container == null)
			container = ContainerProvider.getWebSocketContainer();
		return container;
	}

	/**
	 * 调用资源的动作，应答中的二进制内容写入文件，以BlobItem放在其路径上
	 * @param auth
	 * @param url
	 * @param action
	 * @param params
	 * @return 应答的参数
	 * @throws ResourceException
	 */
	public static Map<String, Object> callAction(Authorization auth, String url, String action, Map<String, Object> params) throws ResourceException {
		WebSocketClient client = new WebSocketClient();
		Message message = new Message();
		message.setType(TYPE.message);
		message.setId(client.id);
		message.setAction(action);
		message.setParams(params);
		Session session = null;
		try {
			// Any connect failure, including a malformed URI, becomes RESOURCE_DISCONNECTED.
			session = getContainer().connectToServer(client, ClientEndpointConfig.Builder.create().build(), new URI(url));
		} catch (Exception e) {
			throw new ResourceException(ERROR.RESOURCE_DISCONNECTED, e);
		}
		try {
			// object2Json goes through Message.serialize, so only the four fields set above are
			// sent.
			session.getBasicRemote().sendText(CommonFun.object2Json(message));
		} catch (Exception e) {
			// 服务端在连接时关闭的，由关闭的原因得知错误
			log.error(e.getMessage(), e);
		}
		try {
			// The result of await is ignored: on a timeout the code goes on, and the missing reply
			// is reported below.
			client.done.await(Resource.request_timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		try {
			// The session is closed in every case after the wait; a close reason from the server
			// has already been recorded by onClose.
			session.close();
		} catch (IOException e) {
		}
		// An error taken from the close reason is checked before the reply.
		if (client.error != null)
			throw client.error;
		// With neither a reply nor an error, the wait timed out or the server closed without a
		// JSON reason.
		if (client.reply == null)
			throw new ResourceException(ERROR.RESOURCE_DISCONNECTED);
		Map<String, Object> rtn = client.reply.getParams();
		// As in HttpClient.callAction, an errcode above 0 becomes a ResourceException with the
		// code mapped by ERROR.get.
		if (rtn.containsKey("errcode") && (Integer) rtn.get("errcode") > 0)
			throw new ResourceException(ERROR.get((Integer) rtn.get("errcode")), (String) rtn.get("errmsg"));
		return rtn;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// Both handlers are registered at open, so the server's text and binary frames are routed
		// to the two methods below.
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			@Override
			public void onMessage(String message) {
				onTextMessage(message);
			}
		});
		session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
			@Override
			public void onMessage(ByteBuffer message) {
				onBinaryMessage(message);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void onTextMessage(String text) {
		Message tmsg = new Message(text);
		// A plain message answers this call only if its id matches; a blob is matched by its msgid
		// instead and is taken only after a begin head exists.
		if (TYPE.message.equals(tmsg.getType()) && id.equals(tmsg.getId())) {
			// A single-frame reply ends the call at once.
			if (!tmsg.isMulti()) {
				reply = tmsg;
				done.countDown();
			} else if (STATE.begin.equals(tmsg.getState())) {
				head = tmsg;
			} else if (head != null) {
				// Any non-begin multi message after a head ends the call with the head as the
				// reply; that message's own content is dropped.
				reply = head;
				done.countDown();
			}
		} else if (TYPE.blob.equals(tmsg.getType()) && id.equals(tmsg.getMsgid()) && head != null) {
			if (STATE.begin.equals(tmsg.getState())) {
				try {
					// Each blob starts with a new empty temp file, named with the prefix _blob_
					// and the suffix .tmp, which is what a null suffix gives.
					tmsg.getBlob().setFile(File.createTempFile("_blob_", null));
					tblob = tmsg;
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			} else if (tblob != null && tblob.getId().equals(tmsg.getId())) {
				// 路径的第一段是params
				List<String> path = tblob.getPath();
				Map<String, Object> params = head.getParams();
				// Descends from head's params through the middle path segments: [params, data,
				// file] walks into params.data and stores under file, while [params, file] skips
				// the loop and stores directly in params.
				for (int i = 1; i < path.size() - 1; i++)
					params = (Map<String, Object>) params.get(path.get(i));
				// Replaces whatever value was at that key with the BlobItem that holds the
				// received bytes.
				params.put(path.get(path.size() - 1), tblob.getBlob());
				// Clearing tblob makes further binary frames be dropped until the next blob
				// begins.
				tblob = null;
			}
		}
	}

	private void onBinaryMessage(ByteBuffer message) {
		// Binary frames outside a begun blob are dropped.
		if (tblob == null)
			return;
		try {
			// Copies exactly the remaining bytes from the current position, so a backing buffer
			// larger than the frame adds nothing extra.
			byte[] dst = new byte[message.remaining()];
			message.get(dst);
			// Append mode: a blob split over several binary frames builds up in order in one file.
			FileOutputStream out = new FileOutputStream(tblob.getBlob().getFile(), true);
			out.write(dst);
			out.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClose(Session session, CloseReason reason) {
		// 应答之前关闭的，原因是服务端的错误JSON
		if (reply == null) {
			// Only a reason phrase that parses as JSON with errcode produces an error; any other
			// close leaves error null, and callAction reports RESOURCE_DISCONNECTED.
			Map<String, Object> rtn = CommonFun.json2Object(reason.getReasonPhrase(), Map.class);
			if (rtn != null && rtn.containsKey("errcode"))
				error = new ResourceException(ERROR.get((Integer) rtn.get("errcode")), (String) rtn.get("errmsg"));
		}
		// Released on every close, so a close before the reply never leaves callAction waiting for
		// the full timeout.
		done.countDown();
	}
}
