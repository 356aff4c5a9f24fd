/*
 * SM2 key generation, encryption and decryption over the sm2p256v1 curve, all sharing one static
 * curve and domain built at class load. Key generation and encryption return upper-case hex, while
 * decryption returns raw bytes.
 */
package cn.dalrevex.util;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/** SM2，曲线 sm2p256v1 **/
public class SM2Utils {

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

	/** PK 为 04 X Y，VK 为私钥，十六进制 **/
	public static SM2KEY generateKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		// getEncoded(false) gives the uncompressed point 04||X||Y, 65 bytes or 130 hex digits.
		byte[] pk = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
		BigInteger vk = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
		// toString(16) drops leading zeros, so VK can be shorter than 64 hex digits.
		return new SM2KEY(CharacterArithmetic.bytes2HexString(pk), vk.toString(16).toUpperCase());
	}

	/** 公钥为 04 X Y；返回 C1(不含04) C3 C2，十六进制 **/
	public static String encrypt(byte[] publicKey, byte[] data) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		ECPublicKeyParameters key = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), DOMAIN);
		engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
		// The engine writes C1 as an uncompressed point, so dropping the first two hex digits
		// removes its 04. A 6-byte PIN yields 64 + 32 + 6 = 102 bytes, or 204 hex digits.
		return CharacterArithmetic.bytes2HexString(engine.processBlock(data, 0, data.length)).substring(2);
	}

	/** 密文为 04 C1 C2 C3 **/
	public static byte[] decrypt(byte[] privateKey, byte[] data) throws Exception {
		// Expects the 04 prefix and C2 before C3, so output of encrypt must be rearranged before
		// it reaches here; a failed C3 check throws.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
		return engine.processBlock(data, 0, data.length);
	}
}
