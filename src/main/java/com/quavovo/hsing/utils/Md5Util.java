/*
 * Computes MD5 digests of strings or byte arrays and returns them as 32-character lowercase hex.
 * Each call gets a fresh MessageDigest, so calls share no state.
 */
package com.quavovo.hsing.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 加密工具类
 *
 */
public class Md5Util
{

	/**
	 * 对字符串加密，按默认编码转换成字节流
	 */
	public static String md5(String plainText) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// Passing null makes md5WithCharset use the platform default charset.
		return md5WithCharset(plainText, null);
	}

	/**
	 * 对字节数组加密
	 */
	public static String md5OfBytes(byte[] bb)
	{
		// Any failure is printed and null is returned instead of being thrown.
		try
		{
			MessageDigest md = getMd5Digest();
			md.update(bb);
			return toHex(md.digest());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 按指定编码转换字节流
	 */
	public static String md5WithCharset(String plainText, String charsetName)
			throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// A null or empty charset name falls back to the platform default encoding.
		byte[] bb = (charsetName == null || "".equals(charsetName)) ? plainText.getBytes() : plainText.getBytes(charsetName);
		MessageDigest md = getMd5Digest();
		md.update(bb);

		return toHex(md.digest());
	}

	private static String toHex(byte[] digest)
	{
		char hexDigits[] =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		int len = digest.length;
		char buf[] = new char[len * 2];
		for (int i = 0, j = 0; i < len; i++)
		{
			// The high nibble comes first, so byte 0xA3 gives 'a' then '3'. The mask after the
			// shift drops the sign bits of negative bytes.
			buf[j++] = hexDigits[digest[i] >>> 4 & 0xf];
			buf[j++] = hexDigits[digest[i] & 0xf];
		}
		return new String(buf);
	}

	/**
	 * 获取MD5算法处理器
	 */
	private static MessageDigest getMd5Digest() throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("MD5");
	}

}
