/*
 * ECB encryption and decryption with DES, 3DES and SM4. Each call builds a fresh engine, so no
 * state is shared between calls.
 */
package cn.dalrevex.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** 3DES、SM4 ECB 加解密，不填充；密钥、数据、结果均为十六进制 **/
public class UnionUtil {

	public static String union3DesEncrypt(String key, String data) {
		return ecb(desEngine(key), true, key, data);
	}

	public static String union3DesDecrypt(String key, String data) {
		return ecb(desEngine(key), false, key, data);
	}

	public static String unionSm4Encrypt(String key, String data) {
		return ecb(new SM4Engine(), true, key, data);
	}

	public static String unionSm4Decrypt(String key, String data) {
		return ecb(new SM4Engine(), false, key, data);
	}

	/** 8字节密钥即单倍长，16、24字节为双倍长、三倍长 **/
	private static BlockCipher desEngine(String key) {
		// 16 hex digits (8 bytes) select single DES; 32 or 48 select DESede, where a 32-digit key
		// acts as K1 K2 K1.
		return key.length() == 16 ? new DESEngine() : new DESedeEngine();
	}

	private static String ecb(BlockCipher engine, boolean encrypt, String key, String data) {
		engine.init(encrypt, new KeyParameter(CharacterArithmetic.hexString2Bytes(key)));
		byte[] in = CharacterArithmetic.hexString2Bytes(data);
		byte[] out = new byte[in.length];
		// Without padding, the input must be a whole number of blocks (8 bytes for DES, 16 for
		// SM4), or the last processBlock throws; empty input gives an empty string.
		for (int i = 0; i < in.length; i += engine.getBlockSize())
			engine.processBlock(in, i, out, i);
		return CharacterArithmetic.bytes2HexString(out);
	}
}
