/*
 * Hex and digest helpers used by the cipher utilities; every hex string produced here is upper
 * case.
 */
package cn.dalrevex.util;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;

public class CharacterArithmetic {

	/** 字符串(GBK)的MD5，32位十六进制 **/
	public static String toMD5(String data) throws Exception {
		return bytes2HexString(MessageDigest.getInstance("MD5").digest(data.getBytes("GBK")));
	}

	/** 两个十六进制串前len位异或 **/
	public static String UnionXOR(String data1, String data2, int len) {
		StringBuilder result = new StringBuilder();
		// XORs one hex digit at a time, e.g. A ^ 5 = 15 -> F; both inputs need at least len
		// characters.
		for (int i = 0; i < len; i++)
			result.append(Integer.toHexString(Character.digit(data1.charAt(i), 16) ^ Character.digit(data2.charAt(i), 16)));
		return result.toString().toUpperCase();
	}

	public static String bytes2HexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}

	public static byte[] hexString2Bytes(String hex) {
		return Hex.decode(hex);
	}
}
