/*
 * Frames messages on a stream as a fixed-width decimal length followed by the body; write and read
 * must use the same preLen. read fills the caller's buffer and returns the body length.
 */
package com.brinofen.util.socket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

public class HiSocketUtil {

	// 报文头为preLen位十进制长度，左补零
	public static void write(OutputStream out, byte[] msg, int preLen)
			throws IOException {
		// preLen 8 with a 3-byte body sends 00000003 then the body.
		out.write(StringUtils.leftPad(String.valueOf(msg.length), preLen, '0')
				.getBytes());
		out.write(msg);
		out.flush();
	}

	public static int read(InputStream in, ByteArrayOutputStream buf,
			int preLen) throws IOException {
		// trim tolerates space-padded headers; non-digits throw NumberFormatException.
		int len = Integer.parseInt(new String(readFully(in, preLen)).trim());
		buf.write(readFully(in, len));
		return len;
	}

	private static byte[] readFully(InputStream in, int len) throws IOException {
		// readNBytes stops early only at end of stream, so a short result means the peer closed
		// mid-message.
		byte[] b = in.readNBytes(len);
		if (b.length < len) {
			throw new EOFException("报文不完整: " + b.length + "/" + len);
		}
		return b;
	}
}
