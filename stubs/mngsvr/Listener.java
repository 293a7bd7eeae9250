/*
 * Stand-in for the listener server (mngsvr) that HiServiceRequest calls.
 * The real server drives other machines and is not rebuilt here: this one
 * only echoes. Usage: java stubs/mngsvr/Listener.java PORT[:PRELEN]...
 * On each port of 127.0.0.1 it reads one request framed by a PRELEN-digit
 * zero-padded decimal length (8 when not given), writes the same bytes back
 * framed the same way, and closes the connection.
 */
package mngsvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Listener {

	public static void main(String[] args) throws IOException {
		for (String arg : args) {
			String[] parts = arg.split(":");
			start(Integer.parseInt(parts[0]),
					parts.length > 1 ? Integer.parseInt(parts[1]) : 8);
		}
	}

	// Listens until the returned socket is closed
	public static ServerSocket start(int port, int preLen) throws IOException {
		ServerSocket server = new ServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					echo(s, preLen);
				} catch (IOException e) {
					if (!server.isClosed())
						e.printStackTrace();
				}
			}
		}).start();
		return server;
	}

	private static void echo(Socket s, int preLen) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[preLen];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head).trim())];
		in.readFully(body);
		OutputStream out = s.getOutputStream();
		out.write(head);
		out.write(body);
		out.flush();
	}
}
