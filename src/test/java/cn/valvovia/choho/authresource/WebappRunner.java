package cn.valvovia.choho.authresource;

import cn.valvovia.choho.authresource.bean.Authorization;
import cn.valvovia.choho.authresource.http.HttpClient;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The stand-in of the authentication system, once for the whole run, and the webapp from
 * src/main/webapp in embedded Jetty, as under jetty:run (web.xml, annotation scanning).
 */
public class WebappRunner {
	public static final Properties config = load();
	public static final String auth_server = config.getProperty("auth_server");
	private static Process standin = null;
	private static Server server = null;

	private static Properties load() {
		try {
			return CommonFun.loadPropertiesFile("src/main/webapp/WEB-INF/auth.properties");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the stand-in with the README's command, on the port that auth_server names.
	 */
	public static synchronized void startStandIn() throws Exception {
		if (standin != null)
			return;
		int port = new URL(auth_server).getPort();
		standin = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "stubs/AuthServer.java", String.valueOf(port), "stubs/auth-data.json")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				standin.destroy();
			}
		});
		for (int i = 0; i < 150; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("the stand-in did not start");
	}

	/**
	 * A token from the stand-in, as Resource takes its own.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> token(String appid, String secret) throws Exception {
		startStandIn();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appid", appid);
		params.put("secret", secret);
		params.put("grant_type", "credential");
		return CommonFun.json2Object(HttpClient.post(auth_server + Resource.AUTH_INTERFACE.token.getUri(), params), Map.class);
	}

	/**
	 * Behind the licence check: the demo application's Authorization is set into Resource before
	 * the webapp starts, so that the refresh thread never reloads it.
	 */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		Field auth = Resource.class.getDeclaredField("auth");
		auth.setAccessible(true);
		auth.set(null, new Authorization(token(config.getProperty("AppId"), config.getProperty("AppSecret"))));
		server = startWebapp(8080);
	}

	private static Server startWebapp(int port) throws Exception {
		Server server = new Server(port);
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// the classes are shared with the test
		webapp.setParentLoaderPriority(true);
		webapp.getMetaData().setWebInfClassesDirs(Collections.singletonList(org.eclipse.jetty.util.resource.Resource.newResource("target/classes")));
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/**
	 * The start in a JVM of its own: Run and Resource.init take the token themselves.
	 */
	public static void main(String[] args) throws Exception {
		startWebapp(0).join();
	}
}
