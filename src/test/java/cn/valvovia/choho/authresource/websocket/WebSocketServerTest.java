/*
 * Exercises the webapp's websocket endpoint in two ways. WebSocketClient is used for a normal call
 * and for a refused token. A raw endpoint is used for the multi-frame protocol, with a file sent
 * in each direction. Class setup starts the webapp and builds a URL with a freshly issued
 * client001 token, which every test except the refused-token one connects with.
 */
package cn.valvovia.choho.authresource.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.ResourceException.ERROR;
import cn.valvovia.choho.authresource.WebappRunner;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketServerTest {
	private static final String action = "prescription_audit.pharmacist.list";
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		WebappRunner.start();
		url = "ws://localhost:8080/websocket?appid=client001&access_token=" + WebappRunner.token("client001", "client001secret").get("access_token");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clientCallsAction() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", "2");
		// WebSocketClient.callAction never reads its auth argument, so null is enough here.
		Map<String, Object> rtn = WebSocketClient.callAction(null, url, action, params);
		assertEquals(0, rtn.get("errcode"));
		Map<String, Object> data = (Map<String, Object>) rtn.get("data");
		assertEquals("demo client", ((Map<String, Object>) data.get("clientinfo")).get("name"));
		assertEquals("2", ((Map<String, Object>) data.get("params")).get("page"));
	}

	@Test
	public void refusedTokenClosesWithError() throws Throwable {
		try {
			// An unknown token makes the server close with a JSON reason, and
			// WebSocketClient.onClose turns that reason into the error checked below.
			WebSocketClient.callAction(null, "ws://localhost:8080/websocket?appid=client001&access_token=unknown", action, null);
			fail();
		} catch (ResourceException e) {
			assertEquals(ERROR.AUTH_UNKOWN_ACCESS_TOKEN, e.getError());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fileBothWays() throws Exception {
		// Text frames are queued as parsed maps and binary frames as byte arrays, in arrival
		// order, so the polls below also check the order of the reply.
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						received.add(CommonFun.json2Object(message, Map.class));
					}
				});
				session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
					public void onMessage(ByteBuffer message) {
						byte[] b = new byte[message.remaining()];
						message.get(b);
						received.add(b);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), new URI(url));
		String msgid = CommonFun.getITEMID();
		// 5000 bytes: the container hands the frame over in a larger buffer
		byte[] bytes = new byte[5000];
		Arrays.fill(bytes, (byte) 'f');
		// A multi begin message with empty params; the blob frames that follow attach to it
		// through their msgid.
		session.getBasicRemote().sendText("{\"type\":\"message\",\"id\":\"" + msgid + "\",\"action\":\"" + action + "\",\"params\":{},\"multi\":true,\"state\":\"begin\"}");
		// Prefix shared by the blob's begin and end frames; the path [params, file] places the
		// file at params.file of the request.
		String blob = "{\"type\":\"blob\",\"id\":\"b1\",\"msgid\":\"" + msgid + "\",\"path\":[\"params\",\"file\"],\"state\":";
		session.getBasicRemote().sendText(blob + "\"begin\"}");
		session.getBasicRemote().sendBinary(ByteBuffer.wrap(bytes.clone()));
		session.getBasicRemote().sendText(blob + "\"end\"}");
		// Ends the multi request that began above.
		session.getBasicRemote().sendText("{\"type\":\"message\",\"id\":\"" + msgid + "\",\"multi\":true,\"state\":\"end\"}");

		// The reply repeats the request's protocol: a begin message with params, the blob head,
		// its bytes, the blob end and the message end, polled in that order.
		Map<String, Object> head = (Map<String, Object>) received.poll(10, TimeUnit.SECONDS);
		assertEquals("begin", head.get("state"));
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) head.get("params")).get("data");
		Map<String, Object> blobhead = (Map<String, Object>) received.poll(10, TimeUnit.SECONDS);
		// The begin reply holds the blob's id where the file goes; its path gains data and params
		// because the action echoes the request params under data, giving [params, data, params,
		// file].
		assertEquals(blobhead.get("id"), ((Map<String, Object>) data.get("params")).get("file"));
		assertEquals("[params, data, params, file]", blobhead.get("path").toString());
		// The 5000 bytes must come back unchanged as a single binary frame.
		assertArrayEquals(bytes, (byte[]) received.poll(10, TimeUnit.SECONDS));
		assertEquals("end", ((Map<String, Object>) received.poll(10, TimeUnit.SECONDS)).get("state"));
		assertEquals("end", ((Map<String, Object>) received.poll(10, TimeUnit.SECONDS)).get("state"));
		session.close();
		// removed after the reply is sent
		File dir = new File("wstmp", msgid);
		// Polls up to 50 times at 100 ms, about 5 seconds, for the server's per-message directory
		// wstmp/<msgid> to disappear.
		for (int i = 0; i < 50 && dir.exists(); i++)
			Thread.sleep(100);
		assertFalse(dir.exists());
	}
}
