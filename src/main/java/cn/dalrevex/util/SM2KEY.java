/*
 * Plain holder for one key pair as two mutable hex strings.
 */
package cn.dalrevex.util;

/** SM2密钥对：PK 公钥，VK 私钥，十六进制 **/
public class SM2KEY {

	public String PK;
	public String VK;

	public SM2KEY(String PK, String VK) {
		this.PK = PK;
		this.VK = VK;
	}
}
