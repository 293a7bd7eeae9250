/*
 * Maps four level methods onto java.util.logging: warn to WARNING, error to SEVERE, debug to FINE,
 * which default console handlers do not print.
 */
package com.brinofen.hilog4j;

// 日志交给java.util.logging输出
public class Logger {
	private java.util.logging.Logger log;

	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warning(msg);
	}

	public void error(String msg) {
		log.severe(msg);
	}

	public void debug(String msg) {
		log.fine(msg);
	}
}
