package cn.dalrevex.util;

/** SM3杂凑算法，由 Bouncy Castle 实现 **/
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
