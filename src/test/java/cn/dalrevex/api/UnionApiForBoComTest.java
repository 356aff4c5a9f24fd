/*
 * Checks UnionApiForBoCom through its shared singleton: fixed vectors and round trips for data and
 * PIN blocks, key decryption, SM2 and SM3, and the exact message for each refused input. It also
 * runs one framed socket exchange with a one-shot local peer thread. The helpers fix "APP01",
 * "0101" and "1", so tests vary only the algorithm and the payload.
 */
package cn.dalrevex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import cn.dalrevex.util.SM2KEY;

class UnionApiForBoComTest {

	static final UnionApiForBoCom api = UnionApiForBoCom.getInstance();
	static final String ACCOUNT = "6222021234567890123";
	static final String SOFT_KEY = "41118DEA8BCDC9BB3D1FDB85AD769439";
	static final String ZMK = "0123456789ABCDEFFEDCBA9876543210";

	static String encrypt(int alg, String text) throws Exception {
		return api.EncryptPlianDataForBoCom(alg, "APP01", "0101", "1", text);
	}

	static String decrypt(int alg, String hex) throws Exception {
		return api.DecryptDataForBoCom(alg, "APP01", "0101", "1", hex);
	}

	static void fails(String message, Executable call) {
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}

	@Test
	void encryptsAndDecryptsData() throws Exception {
		// Algorithm 1 gives 16 hex digits (one 8-byte block) for "hello"; algorithm 2 gives 32
		// (one 16-byte block).
		assertEquals("358F453F63C80DA8", encrypt(1, "hello"));
		assertEquals("50C3A94A4E0B193D58C5391044B4BC9E", encrypt(2, "hello"));
		for (int alg = 1; alg <= 2; alg++)
			for (String text : new String[] { "交通银行", "", "皜abc" })
				assertEquals(text, decrypt(alg, encrypt(alg, text)));
	}

	@Test
	void encryptsAndDecryptsPinBlocks() throws Exception {
		assertEquals("22CB9E117F972280", api.EncryptPinblockForBoCom(1, "APP01", "0101", "1", ACCOUNT, "123456"));
		assertEquals("E6B32380ACAA9AEE8FD612AFD7861B24",
				api.EncryptPinblockForBoCom(2, "APP01", "0101", "1", ACCOUNT, "123456"));
		assertEquals("123456", api.DescryptPinblockForBocom(1, "APP01", "0101", "1", ACCOUNT, "22CB9E117F972280"));
		assertEquals("123456",
				api.DescryptPinblockForBocom(2, "APP01", "0101", "1", ACCOUNT, "E6B32380ACAA9AEE8FD612AFD7861B24"));
	}

	@Test
	void decryptsKeysUnderSoftKey() throws Exception {
		// Results for "APP01"/"0101"/"1" must equal decrypting directly under SOFT_KEY, for both
		// single- and double-length input.
		assertEquals(api.DecryptWorkKeyForBoCom(1, SOFT_KEY, "0123456789ABCDEF"),
				api.DecryptKeyForBoCom(1, "APP01", "0101", "1", "0123456789ABCDEF"));
		assertEquals(api.DecryptWorkKeyForBoCom(2, SOFT_KEY, ZMK), api.DecryptKeyForBoCom(2, "APP01", "0101", "1", ZMK));
	}

	@Test
	void decryptsWorkKeys() throws Exception {
		assertEquals("AC80CF3A96F3104A", api.DecryptWorkKeyForBoCom(1, ZMK, "0123456789ABCDEF"));
		// The appended 16 digits equal the first half of ZMK, so the 48-digit key acts as K1 K2
		// K1, like the 32-digit one, and gives the same result.
		assertEquals("AC80CF3A96F3104A", api.DecryptWorkKeyForBoCom(1, ZMK + "0123456789ABCDEF", "0123456789ABCDEF"));
		// With equal halves, DES-EDE keying collapses to single DES, which is why both calls must
		// agree.
		assertEquals(api.DecryptWorkKeyForBoCom(1, "0123456789ABCDEF0123456789ABCDEF", "FEDCBA9876543210"),
				api.DecryptWorkKeyForBoCom(1, "0123456789ABCDEF", "FEDCBA9876543210"));
		assertEquals(ZMK, api.DecryptWorkKeyForBoCom(2, ZMK, "681EDF34D206965E86B3E94F536E4246"));
	}

	@Test
	void encryptsPinsWithSM2() throws Exception {
		SM2KEY key = api.genSM2KeyBocom();
		// 64 hex digits is a 32-byte private key, and 128 is a 64-byte X and Y pair.
		assertEquals(64, key.VK.length());
		assertEquals(128, key.PK.length());
		String pinByPK = api.encrypt(key.PK, "123456");
		assertEquals("123456", api.decryptPinByPKBocom(key.VK, pinByPK));
		// Decrypting with another pair's private key must throw rather than return wrong digits.
		assertThrows(Exception.class, () -> api.decryptPinByPKBocom(api.genSM2KeyBocom().VK, pinByPK));
	}

	@Test
	void hashesWithSM3() {
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", api.SM3("abc"));
	}

	@Test
	void refusesBadInput() {
		fails("algorithmID value not 1 or 2", () -> encrypt(3, "hello"));
		fails("algorithmID must be 1 or 2", () -> api.EncryptPinblockForBoCom(3, "APP01", "0101", "1", ACCOUNT, "1234"));
		fails("appID must not empty ", () -> api.EncryptPinblockForBoCom(1, "", "0101", "1", ACCOUNT, "1234"));
		fails("len of pin must be 4-12", () -> api.EncryptPinblockForBoCom(1, "APP01", "0101", "1", ACCOUNT, "123"));
		// Algorithm 2 needs a 32-digit PIN block, so this 16-digit algorithm-1 block is refused.
		fails("len of pinBlock must be 32", () -> api.DescryptPinblockForBocom(2, "APP01", "0101", "1", ACCOUNT, "22CB9E117F972280"));
		// The 16-digit ciphertext of "hello" cut to 14 digits is 7 bytes, which is not a whole
		// block.
		fails("plianData length not multiple of 16 bytes", () -> decrypt(1, "358F453F63C80D"));
		fails("data error! is not fill data", () -> decrypt(1, "0123456789ABCDEF"));
		// SOFT_KEY is 32 hex digits, well under the 192 the API requires.
		fails("pinByPK len error,must > 192", () -> api.decryptPinByPKBocom(SOFT_KEY + SOFT_KEY, SOFT_KEY));
	}

	/** 本机对端：收一个报文，回 reply 原样 **/
	static int peer(String reply, CompletableFuture<String> received) throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for one client.
		// The socket is bound here, so a client can connect as soon as the port is returned,
		// before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] head = new byte[8];
				in.readFully(head);
				// The 8-digit header is read as a decimal body length; for example, "00000066"
				// reads 66 bytes.
				byte[] body = new byte[Integer.parseInt(new String(head, "GBK"))];
				in.readFully(body);
				received.complete(new String(head, "GBK") + new String(body, "GBK"));
				// The reply is written raw, so the caller supplies its own 8-digit header; closing
				// the sockets afterwards ends the stream.
				s.getOutputStream().write(reply.getBytes("GBK"));
			} catch (Exception e) {
				received.completeExceptionally(e);
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	void comunicatesWithECSS() throws Exception {
		// "%066d" of 7 gives 65 zeros then 7, exactly 66 characters.
		String request = String.format("%066d", 7);
		CompletableFuture<String> received = new CompletableFuture<>();
		// "reply body" is 10 characters, matching the header "00000010", so the API must return
		// only the body.
		assertEquals("reply body", api.ComunicateWhithECSS("127.0.0.1", peer("00000010reply body", received), 5000, request));
		assertEquals("00000066" + request, received.get(5, TimeUnit.SECONDS));

		// The header promises 10 bytes, but only "reply" (5 bytes) arrives before the peer closes,
		// and the API must report both counts.
		int port = peer("00000010reply", new CompletableFuture<>());
		fails("remot host colse socket befor recv all response.\nexpect:10\nrecv len:5\n+reply",
				() -> api.ComunicateWhithECSS("127.0.0.1", port, 5000, request));
		fails("ipAddr error", () -> api.ComunicateWhithECSS("localhost", 9000, 5000, request));
		fails("port error", () -> api.ComunicateWhithECSS("127.0.0.1", 65536, 5000, request));
		fails("len of reqStr error, must >= 66", () -> api.ComunicateWhithECSS("127.0.0.1", 9000, 5000, "short"));
	}
}
