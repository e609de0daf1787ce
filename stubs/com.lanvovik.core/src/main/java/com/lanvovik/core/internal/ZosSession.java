// Stand-in for the core plug-in's session with the remote analysis server. A frame is a header of
// tcpipHeaderOffset bytes, whose first 10 hold the decimal length of the whole frame, then the body.
package com.lanvovik.core.internal;

import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.IConnectionExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ZosSession {
	public static int tcpipHeaderOffset = 40;
	public Socket socket;
	public InputStream inputstream;
	public OutputStream outputstream;
	public byte[] responseArray;
	public ByteBuffer headerBuffer = ByteBuffer.allocate(1000);
	public IProgressMonitor monitor = new NullProgressMonitor();
	public String CommonServerPort = "";
	public String CommonServerName = "";
	public String CommonServerVersion = "";
	public String CommonServerRelease = "";
	public int doCmdResp_rc = 0;

	public int getDoCmdRespRc() {
		return doCmdResp_rc;
	}

	public static byte[] frame(String command, String body) {
		byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
		String header = String.format("%010d%-" + (tcpipHeaderOffset - 10) + "s", tcpipHeaderOffset + data.length,
				command.split(" ")[0]);
		ByteBuffer frame = ByteBuffer.allocate(tcpipHeaderOffset + data.length);
		return frame.put(header.getBytes(StandardCharsets.ISO_8859_1)).put(data).array();
	}

	/** Sends the command to the server and reads its answer into the command's queue file. */
	public int doCmdResp(String command, String dataSource) {
		CorePlugin.getDefault().log.debug("doCmdResp " + command + " (" + dataSource + ")");
		IConnectionExtension extension = CorePlugin.getDefault().connectionextension;
		doCmdResp_rc = extension.zosWrite(frame(command, command), monitor);
		// zosRead sets its own code (-99) for some failures; any other failure is -1
		if (doCmdResp_rc == 0 && extension.zosRead(command, monitor) < 0 && doCmdResp_rc == 0) {
			doCmdResp_rc = -1;
		}
		return doCmdResp_rc;
	}

	/** The file that receives the answer to the command, in the product's folder. */
	public String queueFile(String command) {
		CorePlugin core = CorePlugin.getDefault();
		File folder = core.getStateLocation().append(core.productextension.getProductFolder()).toFile();
		folder.mkdirs();
		return new File(folder, command.split(" ")[0] + ".que").getPath();
	}

	/** Text of the header buffer, as far as the last answer filled it. */
	public String byteBufToString(int offset, int length) {
		int n = Math.max(0, Math.min(length, headerBuffer.position() - offset));
		return new String(headerBuffer.array(), offset, n, StandardCharsets.ISO_8859_1);
	}

	public void endSession() throws IOException {
		try {
			if (inputstream != null) {
				inputstream.close();
			}
			if (outputstream != null) {
				outputstream.close();
			}
			if (socket != null) {
				socket.close();
			}
		} finally {
			inputstream = null;
			outputstream = null;
			socket = null;
		}
	}
}
