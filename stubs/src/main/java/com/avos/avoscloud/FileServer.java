package com.avos.avoscloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the LeanCloud service: hands out the bytes of saved files over HTTP on
 * 127.0.0.1, at the port of the system property "avoscloud.filePort" (0, the default: any free
 * port). It starts with the first file URL asked for and serves the current server's files; a
 * query string (such as a thumbnail suffix) is ignored.
 */
final class FileServer {
	private static ServerSocket socket;

	static synchronized String url(String fileId) {
		if (socket == null) {
			try {
				socket = new ServerSocket(Integer.getInteger("avoscloud.filePort", 0), 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new IllegalStateException("File server cannot listen: " + e.getMessage(), e);
			}
			Thread acceptor = new Thread(FileServer::accept, "avoscloud-files");
			acceptor.setDaemon(true);
			acceptor.start();
		}
		return "http://127.0.0.1:" + socket.getLocalPort() + "/" + fileId;
	}

	private static void accept() {
		while (true) {
			try {
				Socket client = socket.accept();
				Thread thread = new Thread(() -> serve(client), "avoscloud-file");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			String[] request = readLine(in).split(" ");
			while (!readLine(in).isEmpty()) {
				// headers are not needed
			}
			String path = request.length > 1 ? request[1].split("\\?")[0] : "/";
			byte[] bytes = Server.get().file(path.substring(1));
			OutputStream out = c.getOutputStream();
			if (bytes == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			} else {
				String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
						+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				if (!"HEAD".equals(request[0])) {
					out.write(bytes);
				}
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}
}
