// Stand-in for the remote analysis server. Run it with: java stubs/server/ApaServer.java PORT
// It listens on the loopback address only. To each connection it first sends its properties
// (KEY=VALUE lines up to an empty line), then the framed ready message, then answers each framed
// command: SHUTDOWN is acknowledged and the connection closed, any other command gets an error.
// A frame is a 40-byte header, whose first 10 bytes hold the decimal length of the whole frame
// and the next 30 the command's name, then the body.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ApaServer {
	static final int HEADER = 40;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("ApaServer listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void send(OutputStream out, String command, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
		String header = String.format("%010d%-" + (HEADER - 10) + "s", HEADER + data.length, command);
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.flush();
	}

	static void serve(Socket socket) {
		String peer = String.valueOf(socket.getRemoteSocketAddress());
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			out.write(("SERVERNAME=" + InetAddress.getLoopbackAddress().getHostName() + "\nSERVERVERSION=1.0.0\nRELEASE=1\n\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			send(out, "READY", "APA IS READY.\n");
			while (true) {
				byte[] header = new byte[HEADER];
				in.readFully(header);
				int length = Integer.parseInt(new String(header, 0, 10, StandardCharsets.ISO_8859_1).trim());
				byte[] body = new byte[length - HEADER];
				in.readFully(body);
				String command = new String(body, StandardCharsets.ISO_8859_1).trim().split("\\s+")[0];
				System.out.println(peer + ": " + command);
				if (command.equalsIgnoreCase("SHUTDOWN")) {
					send(out, command, "SHUTDOWN ACKNOWLEDGED\n");
					return;
				}
				send(out, command, "ERROR UNKNOWN COMMAND " + command + "\n");
			}
		} catch (IOException | RuntimeException e) {
			System.out.println(peer + ": connection ended (" + e + ")");
		}
	}
}
