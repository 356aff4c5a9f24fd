// Stand-in for the ECSS encryption server, an outside host that can't be had here.
// It listens on 127.0.0.1 and, for each connection, reads one request framed as
// 8 decimal digits of length then the body, and answers with the same body, framed the same way.
// Start: java stubs/EcssServer.java PORT
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EcssServer {

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[8];
					in.readFully(head);
					byte[] body = new byte[Integer.parseInt(new String(head, "GBK"))];
					in.readFully(body);
					s.getOutputStream().write(head);
					s.getOutputStream().write(body);
				} catch (Exception e) {
					System.err.println("EcssServer: " + e);
				}
			}
		}
	}
}
