/*
 * Starts WebappRunner.main in a separate JVM, where the webapp gets its own token and licence, and
 * expects the process to exit with status 255 within 60 seconds after logging the loaded licence
 * and its expiry.
 */
package cn.valvovia.choho.authresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The webapp starts as under jetty:run, takes its token, and ends on the refused licence.
 */
public class StartTest {

	@Test
	public void endsOnRefusedLicence() throws Exception {
		// The authentication server must be listening first, because the child JVM's webapp asks
		// it for a token on start.
		WebappRunner.startStandIn();
		File out = File.createTempFile("start", ".log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.logging.config.file=src/test/resources/logging.properties",
				"-cp", System.getProperty("java.class.path"), WebappRunner.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the webapp did not end", p.waitFor(60, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		out.delete();
		// The child's whole output is the assertion message, so a failure shows what the webapp
		// logged.
		assertEquals(log, 255, p.exitValue());
		assertTrue(log, log.contains("load license success: {\"code\":\"demo\""));
		assertTrue(log, log.contains("valid License failed, license expired!"));
	}
}
