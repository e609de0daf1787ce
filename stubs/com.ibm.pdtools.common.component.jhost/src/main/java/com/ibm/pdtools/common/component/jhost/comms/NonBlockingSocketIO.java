// Stand-in for the PD Tools connection manager: the socket of a host connection.
package com.ibm.pdtools.common.component.jhost.comms;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NonBlockingSocketIO {
	private final Socket socket;

	public NonBlockingSocketIO(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(250); // wake up to look at the cancel flag
	}

	/** Returns once length bytes have arrived or the stream ends (-1 when it ended before any). */
	public int readBytes(byte[] buffer, int offset, int length, IHowIsGoing howIsGoing)
			throws IOException, InterruptedException {
		int read = 0;
		while (read < length) {
			if (howIsGoing != null && howIsGoing.isCancelled()) {
				throw new InterruptedException("cancelled");
			}
			int n;
			try {
				n = socket.getInputStream().read(buffer, offset + read, length - read);
			} catch (SocketTimeoutException e) {
				continue;
			}
			if (n < 0) {
				return read == 0 ? -1 : read;
			}
			read += n;
		}
		return read;
	}

	public void writeBytes(byte[] buffer, int offset, int length, IHowIsGoing howIsGoing) throws IOException {
		socket.getOutputStream().write(buffer, offset, length);
		socket.getOutputStream().flush();
	}

	public void closeConnection() throws IOException {
		socket.close();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public Socket getSocket() {
		return socket;
	}
}
