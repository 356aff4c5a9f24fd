/*
 * Thin alias of the hex decoder in CharacterArithmetic.
 */
package cn.dalrevex.util;

public class Util {

	public static byte[] hexToByte(String hex) {
		return CharacterArithmetic.hexString2Bytes(hex);
	}
}
