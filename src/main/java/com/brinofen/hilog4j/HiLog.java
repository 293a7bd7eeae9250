/*
 * Returns a new Logger wrapper per call for the name.
 */
package com.brinofen.hilog4j;

public class HiLog {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
