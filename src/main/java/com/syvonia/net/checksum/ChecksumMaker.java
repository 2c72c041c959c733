/*
 * Computes a CRC32 over the given bytes followed by a fixed key, returning a value in 0 to 2^32-1
 * that fits the header's 4-byte checksum field.
 */
package com.syvonia.net.checksum;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ChecksumMaker {
	static byte[] key="checksum.vendor.example".getBytes();
	/**
	 * 对字节数组生成校验码
	 * @param bytes
	 * @return
	 */
	public static long get32BitCheckSum(byte[] bytes){
		Checksum	checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);
		//防止被非法篡改
		checksum.update(key, 0, key.length);
		return checksum.getValue();
	}
}
