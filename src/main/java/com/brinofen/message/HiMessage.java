/*
 * Holds a message as text; toString returns it unchanged, null included.
 */
package com.brinofen.message;

public class HiMessage {
	private String text;

	public HiMessage(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
