/*
 * Runs each UnionApiForBoCom call once and prints each result beside its decrypted form, or beside
 * the digest for SM3, so a mismatch shows on the console. With a port argument it also sends one
 * request to an ECSS service on 127.0.0.1.
 */
import cn.dalrevex.api.UnionApiForBoCom;
import cn.dalrevex.util.SM2KEY;

/** 每类调用各一次；给出端口时与 127.0.0.1 上的 ECSS 服务通讯一次 **/
public class Example {

	public static void main(String[] args) throws Exception {
		UnionApiForBoCom api = UnionApiForBoCom.getInstance();

		String data = api.EncryptPlianDataForBoCom(UnionApiForBoCom.SM4FLAG, "APP01", "0101", "1", "交通银行 hello");
		System.out.println("data:     " + data + " -> "
				+ api.DecryptDataForBoCom(UnionApiForBoCom.SM4FLAG, "APP01", "0101", "1", data));

		String pinBlock = api.EncryptPinblockForBoCom(UnionApiForBoCom.DESFLAG, "APP01", "0101", "1", "6222021234567890123",
				"123456");
		System.out.println("pinblock: " + pinBlock + " -> "
				+ api.DescryptPinblockForBocom(UnionApiForBoCom.DESFLAG, "APP01", "0101", "1", "6222021234567890123", pinBlock));

		SM2KEY key = api.genSM2KeyBocom();
		String pinByPK = api.encrypt(key.PK, "123456");
		System.out.println("SM2 VK:   " + key.VK + "\nSM2 PK:   " + key.PK);
		System.out.println("SM2 PIN:  " + pinByPK + " -> " + api.decryptPinByPKBocom(key.VK, pinByPK));

		System.out.println("SM3(abc): " + api.SM3("abc"));

		// The request is "EXAMPLE-REQUEST-" (16 characters) plus 50 zero digits, 66 characters in
		// all, the shortest length the API accepts.
		if (args.length > 0)
			System.out.println("ECSS:     " + api.ComunicateWhithECSS("127.0.0.1", Integer.parseInt(args[0]), 5000,
					"EXAMPLE-REQUEST-" + String.format("%050d", 0)));
	}
}
