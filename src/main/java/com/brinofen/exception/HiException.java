/*
 * Checked exception whose message is the code, a space, then the text, so callers identify the
 * code by a message prefix; wrapping returns an existing HiException unchanged.
 */
package com.brinofen.exception;

public class HiException extends Exception {

	public HiException(String code, String msg) {
		super(code + " " + msg);
	}

	public HiException(String code, String msg, Throwable cause) {
		super(code + " " + msg, cause);
	}

	public static HiException makeException(Throwable t) {
		// With the empty code the message starts with a space; a cause whose getMessage is null
		// yields " null".
		return makeException("", t.getMessage(), t);
	}

	// 已是HiException的原样返回，保留内层错误码
	public static HiException makeException(String code, String msg,
			Throwable t) {
		if (t instanceof HiException) {
			return (HiException) t;
		}
		return new HiException(code, msg, t);
	}
}
