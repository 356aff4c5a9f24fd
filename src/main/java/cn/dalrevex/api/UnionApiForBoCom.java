/*
 * Encrypts and decrypts data, PIN blocks and keys with 3DES or SM4 through UnionUtil, exchanges
 * length-prefixed messages over TCP, and wraps SM2 key generation, encryption, decryption and SM3
 * hashing. Most symmetric calls first turn appID, branchID and index into a key with
 * createSoftKey. Encryption pads or builds a block before the cipher call, and decryption checks
 * and strips that layout after it. Instances hold no fields, so calls share no state; the only
 * order that matters is that a PK from genSM2KeyBocom has its leading two characters removed,
 * which encrypt adds back.
 */
package cn.dalrevex.api;

import cn.dalrevex.util.CharacterArithmetic;
import cn.dalrevex.util.SM2KEY;
import cn.dalrevex.util.SM2Utils;
import cn.dalrevex.util.SM3Digest;
import cn.dalrevex.util.UnionUtil;
import cn.dalrevex.util.Util;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.bouncycastle.util.encoders.Hex;

public class UnionApiForBoCom {

	/**
	 * Selector values checked by every algorithmID parameter: 1 picks 3DES, 2 picks SM4, and
	 * anything else is rejected before or after the key is derived.
	 */
	public static final int DESFLAG = 1;
	public static final int SM4FLAG = 2;
	
	private UnionApiForBoCom() {

	}

	/**
	 * Each call returns a fresh object; since the class has no fields, separate instances behave
	 * identically.
	 */
	public static UnionApiForBoCom getInstance() {
		return new UnionApiForBoCom();
	}

	/** 交行数据加密,使用DES 加密,SM4 加密 **/
	public String EncryptPlianDataForBoCom(int algorithmID, String appID, String branchID, String index, String plianData)
			throws Exception {

		// Checks the character count, not the GBK byte count, so multi-byte text can exceed 2048
		// bytes.
		if (plianData.length() > 2048)
			throw new Exception("plianData length > 2048!");

		String result = "";

		// The key depends only on the three identifiers, so the same triple must be given to the
		// matching decrypt call.
		String key = createSoftKey(appID, branchID, index);

		if (algorithmID == DESFLAG) {
			plianData = fillDesEncryptData(plianData);
			result = UnionUtil.union3DesEncrypt(key, plianData);
		} else if (algorithmID == SM4FLAG) {
			plianData = fillSm4EncryptData(plianData);
			// Padding yields hex text, which is upper-cased before the SM4 call.
			result = UnionUtil.unionSm4Encrypt(key, plianData.toUpperCase());
		} else {
			throw new Exception("algorithmID value not 1 or 2");
		}

		return result;

	}

	/** 交行解密数据,使用DES 加密,SM4 加密 **/
	public String DecryptDataForBoCom(int algorithmID, String appID, String branchID, String index, String data)
			throws Exception {

		// Input is hex ciphertext, so 4096 characters equal at most 2048 cipher bytes.
		if (data.length() > 4096)
			throw new Exception("data length > 4096!");

		String result = "";
		String key = createSoftKey(appID, branchID, index);
		if (algorithmID == DESFLAG) {

			// Sixteen hex characters are one 8-byte DES block, so a partial block is rejected
			// before decrypting.
			if (data == null || "".equals(data) || data.getBytes("GBK").length % 16 != 0)
				throw new Exception("plianData length not multiple of 16 bytes");

			result = UnionUtil.union3DesDecrypt(key, data.toUpperCase());
			// Removes the 80 00.. padding added by fillDesEncryptData and turns the remaining hex
			// back into GBK text.
			result = analyseDesDecryptData(result);
		} else if (algorithmID == SM4FLAG) {

			if (data == null || "".equals(data) || data.getBytes("GBK").length % 32 != 0)
				throw new Exception("plianData length not multiple of 16 bytes");

			result = UnionUtil.unionSm4Decrypt(key, data.toUpperCase());
			result = analyseSm4DecryptData(result);
		} else {
			throw new Exception("algorithmID value not 1 or 2");
		}
		return result;

	}

	/** 交行加密pinbock **/
	public String EncryptPinblockForBoCom(int algorithmID, String appID, String branchID, String index, String account,
			String PIN) throws Exception {
		String result = "";
		if (algorithmID != DESFLAG && algorithmID != SM4FLAG) {
			throw new Exception("algorithmID must be 1 or 2");
		}
		if (appID.length() < 1)
			throw new Exception("appID must not empty ");
		if (branchID.length() < 1)
			throw new Exception("branchID must not empty ");
		if (index.length() < 1)
			throw new Exception("index must not empty ");
		String key = createSoftKey(appID,branchID,index);
		// The PIN block is built before encryption so its length matches the cipher: 16 hex
		// characters for DES, 32 for SM4.
		String pinblock = genPinBlock(algorithmID, account, PIN);
		if (algorithmID == DESFLAG) {

			result = UnionUtil.union3DesEncrypt(key, pinblock);
		} else {
			result = UnionUtil.unionSm4Encrypt(key, pinblock);
		}
		return result;
	}

	/** 交行解密pinbock **/
	public String DescryptPinblockForBocom(int algorithmID, String appID, String branchID, String index,
			String account, String pinBlock) throws Exception {
		
		String ppinblock = "";
		if (algorithmID != DESFLAG && algorithmID != SM4FLAG) {
			throw new Exception("algorithmID must be 1 or 2");
		}
		if (appID.length() < 1)
			throw new Exception("appID must not empty ");
		if (branchID.length() < 1)
			throw new Exception("branchID must not empty ");
		if (index.length() < 1)
			throw new Exception("index must not empty ");
		String key = createSoftKey(appID,branchID,index);
		// Checked before decryption so that only upper-case hex reaches the cipher call.
		if (!pinBlock.matches("[0-9A-F]*"))
			throw new Exception("the content of pinBlock must be 0-9 A-F");
		if (algorithmID == DESFLAG) {
			if (pinBlock.length() != 16)
				throw new Exception("len of pinBlock must be 16");
			ppinblock = UnionUtil.union3DesDecrypt(key, pinBlock);
		} else {
			if (pinBlock.length() != 32)
				throw new Exception("len of pinBlock must be 32");
			ppinblock = UnionUtil.unionSm4Decrypt(key, pinBlock);
		}
		// Decrypted block is XORed with the account digits and parsed back into the PIN, which
		// also checks the layout.
		return getPinFromPinBlock(algorithmID, account, ppinblock);
	}

	/** 通讯超时时间，单位ms **/
	public String ComunicateWhithECSS(String ipAddr, int port, int timeout, String reqStr) throws Exception {
		if (!isIP(ipAddr))
			throw new Exception("ipAddr error");
		if (port < 0 || port > 65535)
			throw new Exception("port error");
		// Shorter requests are refused before any socket is opened.
		if (reqStr.length() < 66)
			throw new Exception("len of reqStr error, must >= 66");

		SocketAddress addr = new InetSocketAddress(ipAddr, port);
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(true);
			// Socket.connect treats a timeout of 0 as no limit, and any failure closes the socket
			// before rethrowing.
			s.connect(addr, timeout);

		} catch (Exception e) {
			s.close();
			throw e;
		}
		OutputStreamWriter wr = null;
		try {
			// The same timeout bounds each read, but only when positive; otherwise reads may block
			// indefinitely.
			if (timeout > 0)
				s.setSoTimeout(timeout);
			wr = new OutputStreamWriter(s.getOutputStream());
		} catch (Exception e) {
			s.close();
			throw e;
		}
		// Frames the request with an 8-digit zero-padded decimal length, e.g. 66 characters become
		// "00000066" followed by the request.
		String str = String.format("%08d%s", reqStr.length(), reqStr);
		try {
			wr.write(str);
			wr.flush();
		} catch (Exception e) {
			s.close();
			throw e;
		}
		DataInputStream rd = null;
		try {
			rd = new DataInputStream(s.getInputStream());
		} catch (Exception e) {
			s.close();
			throw e;
		}
		byte buffer[] = new byte[8192];
		int len = 0;
		try {
			// read may return fewer bytes than asked, so it loops until the 8-byte length header
			// is complete or the peer closes.
			while (len < 8) {
				int ret = rd.read(buffer, len, 8 - len);
				if (ret == -1) // 对方关闭socket
					break;
				len += ret;
			}
		} catch (Exception e) {
			s.close();
			throw e;
		}

		if (len < 8) {
			s.close();
			throw new Exception("len of resheand error:" + new String(buffer, 0, 8, "GBK"));
		}
		int reslen = 0;
		try {
			// The header is parsed as a decimal length; a non-numeric header closes the socket and
			// rethrows.
			reslen = Integer.parseInt(new String(buffer, 0, 8, "GBK"));
			// Resetting len makes the body overwrite the header at the start of the buffer.
			len = 0;
		} catch (Exception e) {
			s.close();
			throw e;
		}

		try {
			// Reads until reslen body bytes arrive; a short read from a closed peer leaves len
			// below reslen and is reported after closing.
			while (len < reslen) {

				int ret = rd.read(buffer, len, reslen - len);
				if (ret == -1) // 对方关闭socket
					break;
				len += ret;
			}
		} catch (Exception e) {
			s.close();
			throw e;
		}
		s.close();
		if (len < reslen)
			throw new Exception("remot host colse socket befor recv all response.\nexpect:" + reslen + "\nrecv len:"
					+ len + "\n+" + new String(buffer, 0, len, "GBK"));
		// Returns only the body, decoded as GBK, without the length header.
		return new String(buffer, 0, len, "GBK");
	}

	/**
	 * Decrypts a hex key under the key derived from appID, branchID and index, returning the plain
	 * hex without any padding removal.
	 */
	public String DecryptKeyForBoCom(int algorithmID, String appID, String branchID, String index, String keyByZMK)
			throws Exception {

		if (keyByZMK.length() > 4096)
			throw new Exception("data length > 4096!");
		if (algorithmID != DESFLAG && algorithmID != SM4FLAG) {
			throw new Exception("algorithmID must be 1 or 2");
		}
		if (appID.length() < 1)
			throw new Exception("appID must not empty ");
		if (branchID.length() < 1)
			throw new Exception("branchID must not empty ");
		if (index.length() < 1)
			throw new Exception("index must not empty ");
		if (!keyByZMK.matches("[0-9A-F]*"))
			throw new Exception("the content of key must be 0-9 A-F");
		String result = "";
		// Derived here, after the format checks, so invalid input fails without hashing.
		String key = createSoftKey(appID, branchID, index);
		if (algorithmID == DESFLAG) {

			if (keyByZMK == null || "".equals(keyByZMK) || keyByZMK.getBytes("GBK").length % 16 != 0)
				throw new Exception("keyByZMK length not multiple of 16 bytes");

			result = UnionUtil.union3DesDecrypt(key, keyByZMK.toUpperCase());
		} else if (algorithmID == SM4FLAG) {

			if (keyByZMK == null || "".equals(keyByZMK) || keyByZMK.getBytes("GBK").length % 32 != 0)
				throw new Exception("keyByZMK length not multiple of 32 bytes");

			result = UnionUtil.unionSm4Decrypt(key, keyByZMK.toUpperCase());
		}
		return result;

	}
	
	/**
	 * Unlike DecryptKeyForBoCom, zmk is used directly as the cipher key and no key is derived.
	 */
	public String DecryptWorkKeyForBoCom(int algorithmID,String zmk,String keyByZMK)throws Exception {
		String result = "";
		if (keyByZMK.length() > 4096)
			throw new Exception("data length > 4096!");
		if (algorithmID != DESFLAG && algorithmID != SM4FLAG) {
			throw new Exception("algorithmID must be 1 or 2");
		}
		if (!zmk.matches("[0-9A-F]*"))
			throw new Exception("the content of key must be 0-9 A-F");
		if (!keyByZMK.matches("[0-9A-F]*"))
			throw new Exception("the content of key must be 0-9 A-F");
		
		if (algorithmID == DESFLAG) {
			// A DES zmk must be a multiple of 16 hex characters; for SM4 the branch below requires
			// 32.
			if (zmk == null || "".equals(zmk) || zmk.length() % 16 != 0)
				throw new Exception("zmk length not multiple of 16 bytes");
			if (keyByZMK == null || "".equals(keyByZMK) || keyByZMK.getBytes("GBK").length % 16 != 0)
				throw new Exception("keyByZMK length not multiple of 16 bytes");

			result = UnionUtil.union3DesDecrypt(zmk, keyByZMK.toUpperCase());
		} else if (algorithmID == SM4FLAG) {
			if (zmk == null || "".equals(zmk) || zmk.length() % 32!=0)
				throw new Exception("zmk length not multiple of 32 bytes");
			if (keyByZMK == null || "".equals(keyByZMK) || keyByZMK.getBytes("GBK").length % 32 != 0)
				throw new Exception("keyByZMK length not multiple of 32 bytes");
			result = UnionUtil.unionSm4Decrypt(zmk, keyByZMK.toUpperCase());
		}
		return result;
	}
	
	
	private boolean isIP(String ipAddr) {
		// Only the dotted shape of four groups of 1 to 3 digits is checked, so host names are
		// refused.
		return ipAddr.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
	}


	

	/**
	 * Builds the plain PIN block as PIN field XOR account field, both hex strings of the cipher
	 * block length.
	 */
	private String genPinBlock(int alid, String account, String pin) throws Exception {
		String result = "";
		if (pin.length() < 4 || pin.length() > 12)
			throw new Exception("len of pin must be 4-12");
		if (!pin.matches("[0-9]*"))
			throw new Exception("pin must be number");
		if (account.length() < 13)
			throw new Exception("len of account must be greater than 13");
		// Takes the 12 digits before the last account digit; for "6222021234567890123" (19
		// characters) this is substring(6, 18) = "123456789012".
		String nacc = account.substring(account.length() - 13, account.length() - 1);
		if (!nacc.matches("[0-9]*"))
			throw new Exception("account must be number");
		if (alid == DESFLAG) {
			nacc = "0000" + nacc;
			// For PIN "1234": "04" + "1234" + 10 F's = 16 characters, matched by "0000" plus 12
			// account digits; the SM4 branch pads to 32 with 26 F's and 20 zeros.
			pin = String.format("%02d%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(0, 14 - pin.length());
		} else {
			nacc = "00000000000000000000" + nacc;
			pin = String.format("%02d%s", pin.length(), pin)
					+ "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF".substring(0, 30 - pin.length());
		}
		// Both operands have the same length here, so the XOR covers the full block.
		result = CharacterArithmetic.UnionXOR(pin, nacc, pin.length());

		return result;
	}

	/**
	 * Reverses genPinBlock: XORs the decrypted block with the same account field, then reads the
	 * length-prefixed PIN and checks the F padding.
	 */
	private String getPinFromPinBlock(int alid, String account, String pinBlock) throws Exception {
		if (!pinBlock.matches("[0-9A-F]*"))
			throw new Exception("the content of pinBlock bust be 0-9 A-F");
		if (account.length() < 13)
			throw new Exception("len of account must be greater than 13");
		String nacc = account.substring(account.length() - 13, account.length() - 1);
		if (!nacc.matches("[0-9]*"))
			throw new Exception("account must be number");
		if (alid == DESFLAG) {
			if (pinBlock.length() != 16)
				throw new Exception("len of pinBlock must 16");
			nacc = "0000" + nacc;
		} else {
			if (pinBlock.length() != 32)
				throw new Exception("len of pinBlock must 32");
			nacc = "00000000000000000000" + nacc;
		}
		// XOR is its own inverse, so applying the account field again restores the "LL" + PIN +
		// F.. layout.
		String nblock = CharacterArithmetic.UnionXOR(nacc, pinBlock, nacc.length());
		int len = 0;
		try {
			// The first two characters hold the PIN length in decimal, e.g. "04" for four digits.
			len = Integer.parseInt(nblock.substring(0, 2));
		} catch (Exception e) {
			throw new Exception("plain pinblock error:" + nblock);
		}
		if (len < 4 || len > 12)
			throw new Exception("len of pin must be 4-12:" + nblock);
		String pin = nblock.substring(2, 2 + len);
		if (!pin.matches("[0-9]*"))
			throw new Exception("the content of pin must be 0-9:" + nblock);
		// At least one F must follow; with a 12-digit PIN in the DES case the two trailing
		// characters must both be F.
		if (!nblock.substring(2 + len).matches("[F]+"))
			throw new Exception("the end of pinlock must be F:" + nblock);
		return pin;
	}

	/** 由appID、branchID、index各自及拼接后的MD5异或得到密钥 **/
	private String createSoftKey(String appID, String branchID, String index) throws Exception {
		// The key is the XOR of four MD5 values: each identifier alone and all three concatenated,
		// combined over 32 characters.
		String appID_md5 = CharacterArithmetic.toMD5(appID);
		String branchID_md5 = CharacterArithmetic.toMD5(branchID);
		String index_md5 = CharacterArithmetic.toMD5(index);
		String all_md5 = CharacterArithmetic.toMD5(appID + branchID + index);
		String appIDOXBranchID = CharacterArithmetic.UnionXOR(appID_md5, branchID_md5, 32);
		String oXIndex = CharacterArithmetic.UnionXOR(appIDOXBranchID, index_md5, 32);
		String oXAll = CharacterArithmetic.UnionXOR(oXIndex, all_md5, 32);
		return oXAll;
	}

	/**
	 * Pads the GBK bytes as hex with 80 then zeros to a 16-character boundary; "AB" gives "4142"
	 * plus "800000000000" = "4142800000000000".
	 */
	private String fillDesEncryptData(String plianData) throws Exception {

		byte[] plianDataByte = plianData.getBytes("GBK");
		String plianDataHex = CharacterArithmetic.bytes2HexString(plianDataByte);
		String result = "";
		String fillData = "8000000000000000";
		// Already-aligned input still gains a whole block of padding, so the decrypt side can
		// always find the 80 marker.
		if (plianDataHex.length() % 16 == 0) {
			result = plianDataHex + fillData;
		} else {
			int r = 16 - plianDataHex.length() % 16;
			result = plianDataHex + fillData.substring(0, r);
		}
		return result;
	}

	/**
	 * Accepts the plaintext only if the last 16-character block contains an 80 followed by 00
	 * pairs.
	 */
	private String analyseDesDecryptData(String data) throws Exception {
		String result = "";
		if (data == null || data.length() % 16 != 0)
			throw new Exception("data length is not multiple of 8 bytes ");

		// Padding never spans more than one block, so only the last block is inspected.
		String endStr = data.substring(data.length() - 16, data.length());
		int index = endStr.lastIndexOf("80");
		if (index > -1) {
			String strEndFor80 = endStr.substring(index + 2, endStr.length());
			for (int i = 0; i < strEndFor80.length() - 1; i += 2) {
				String s = strEndFor80.substring(i, i + 2);
				if (!"00".equals(s)) {
					throw new Exception("data error! is not fill data");
				}
			}
		} else {
			throw new Exception("data error! is not fill data");
		}
		// Cuts at the last 80 in the whole string, which lies in the verified final block, and
		// drops everything from it on.
		int index1 = data.lastIndexOf("80");
		result = data.substring(0, index1);
		result = new String(CharacterArithmetic.hexString2Bytes(result), "GBK");
		return result;
	}

	/**
	 * Same padding as fillDesEncryptData but on 32-character (16-byte) blocks; "AB" gives "4142"
	 * plus "80" and 26 zeros.
	 */
	private String fillSm4EncryptData(String plianData) throws Exception {

		byte[] plianDataByte = plianData.getBytes("GBK");
		String plianDataHex = CharacterArithmetic.bytes2HexString(plianDataByte);
		String result = "";
		String fillData = "80000000000000000000000000000000";
		if (plianDataHex.length() % 32 == 0) {
			result = plianDataHex + fillData;
		} else {
			// r is the number of hex characters needed to reach the next 32-character boundary,
			// taken from the start of fillData so it begins with 80.
			int r = 32 - plianDataHex.length() % 32;
			result = plianDataHex + fillData.substring(0, r);
		}
		return result;
	}

	/**
	 * Mirror of analyseDesDecryptData for 32-character SM4 blocks.
	 */
	private String analyseSm4DecryptData(String data) throws Exception {
		String result = "";
		if (data == null || data.length() % 32 != 0)
			throw new Exception("data length is not multiple of 16 bytes ");

		String endStr = data.substring(data.length() - 32, data.length());
		int index = endStr.lastIndexOf("80");
		if (index > -1) {
			String strEndFor80 = endStr.substring(index + 2, endStr.length());
			for (int i = 0; i < strEndFor80.length() - 1; i += 2) {
				String s = strEndFor80.substring(i, i + 2);
				if (!"00".equals(s)) {
					throw new Exception("data error! is not fill data");
				}
			}
		} else {
			throw new Exception("data error! is not fill data");
		}
		int index1 = data.lastIndexOf("80");
		result = data.substring(0, index1);
		result = new String(CharacterArithmetic.hexString2Bytes(result), "GBK");
		return result;
	}


	/**
	 * vk must be 64 hex characters and pinByPK at least 192, covering the two fixed parts split
	 * off below.
	 */
	public String decryptPinByPKBocom(String vk, String pinByPK) throws Exception {
		byte[] pin;

		// vk.length
		if (vk.length() != 64)
			throw new Exception("vk len error,must be 64");
		// pinByPK.length
		if (pinByPK.length() < 192)
			throw new Exception("pinByPK len error,must > 192");
		if (!vk.matches("[0-9A-F]*"))
			throw new Exception("vk error,must be 0-9,A-F");
		if (!pinByPK.matches("[0-9A-F]*"))
			throw new Exception("pinByPK error,must be 0-9,A-F");

		// Input is laid out as c1 (128 chars), c3 (64 chars), then c2 (the rest); it is
		// reassembled as "04" + c1 + c2 + c3 for SM2Utils.decrypt.
		String c1 = pinByPK.substring(0, 128);
		String c3 = pinByPK.substring(128, 192);
		String c2 = pinByPK.substring(192);
		// The decrypted bytes are decoded with the platform default charset, matching
		// pin.getBytes() in encrypt.
		pin = SM2Utils.decrypt(Util.hexToByte(vk), Util.hexToByte("04" + c1 + c2 + c3));

		return new String(pin);
	}

	/**
	 * Regenerates until VK is exactly 64 hex characters, as decryptPinByPKBocom requires.
	 */
	public SM2KEY genSM2KeyBocom() throws Exception {
		SM2KEY key;
		do {
			key = SM2Utils.generateKeyPair();
		} while (key.VK.length() != 64);

		// Drops the first two characters of PK; encrypt puts "04" back in front before use.
		key.PK = key.PK.substring(2, key.PK.length());
		return key;
	}

	/**
	 * pk is expected without its leading "04", as returned by genSM2KeyBocom.
	 */
	public String encrypt(String pk, String pin) throws Exception {
		String PK = "04" + pk;
		return SM2Utils.encrypt(Util.hexToByte(PK), pin.getBytes());
	}

	/**
	 * SM3杂凑算法
	 * @param data 输入的明文数据
	 * @return 输出杂凑后字符串
	 * */
	public String SM3(String data) {
		// The SM3 digest is 32 bytes, so the result is 64 upper-case hex characters.
		byte[] md = new byte[32];
		byte[] msg = data.getBytes();
		SM3Digest sm3 = new SM3Digest();
		sm3.update(msg, 0, msg.length);
		sm3.doFinal(md, 0);
		// Input bytes come from the platform default charset, so the same text can hash
		// differently on hosts with different defaults.
		String s = new String(Hex.encode(md));
		return s.toUpperCase();
	}
}
