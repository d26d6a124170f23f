/*
 * Static wrapper over one java.util.logging logger: debug logs at FINE and appears only if that
 * level is enabled, and both error forms log at SEVERE.
 */
package cn.valvovia.choho.authresource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 中间件的日志，写入java.util.logging
 */
public class log {
	private static final Logger logger = Logger.getLogger("cn.valvovia.choho.authresource");

	public static void debug(String msg) {
		logger.fine(msg);
	}

	public static void info(String msg) {
		logger.info(msg);
	}

	public static void error(String msg) {
		logger.severe(msg);
	}

	public static void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
}
