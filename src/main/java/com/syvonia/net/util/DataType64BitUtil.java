/*
 * Converts longs to and from 8-byte arrays. Encoding splits the value into its high and low 32-bit
 * halves. Decoding rejects any array that is not exactly 8 bytes and rebuilds the value
 * big-endian, widening each byte as unsigned.
 */
package com.syvonia.net.util;

import com.syvonia.net.biz.pack.datatype.UInt32;

/**
 * 功能：用于处理64bit类型数据的工具类
 *
 */
public class DataType64BitUtil {
	/**
	 * 产生8字节的长整型的java 字节对象序列
	 * @param num
	 * @return 高32位在前、低32位在后的8字节数组
	 */
	public static byte[] getBytesFromLong(long num){
		long high = num>>32;
		// The mask keeps bits 0 to 31 as a non-negative value.
		long low = num&0xFFFFFFFFL;
		UInt32 h = new UInt32(high);
		UInt32 l = new UInt32(low);
		byte[] hbs = h.getBytes();
		byte[] lbs = l.getBytes();
		byte[] result = ByteArray.joinTwoArray(hbs, lbs);
		return result;
	}
	
	/**
	 * 将8字节 java byte 对象转换为长整型
	 * @param bytes
	 * @return 长整型值
	 */
	public static long getLongFromBytes(byte[] bytes){
		long result=0;
		if(bytes==null||bytes.length!=8){
			throw new NumberFormatException("\u8f93\u5165\u7684\u5b57\u8282\u6570\u7ec4\u957f\u5ea6\u5fc5\u987b\u662f8!");
		}
			for(int i=0;i<bytes.length;i++)
			{
				int len=bytes.length-i-1;
				long num=getUIntByByte(bytes[i]);
				// The first byte goes to the top 8 bits, so {1,0,0,0,0,0,0,0} gives 1<<56.
				result=result+(num<<len*8);
			}
		return result;
	}
	
	/**
	 * 目的：将单个byte扩展成无符号的int值。对于负值的byte，加上256后返回。
	 * 
	 * @param bt
	 * @return 0到255之间的值
	 */
	private static int getUIntByByte(byte bt){
		int sin = bt;
		int value=0;
		if(sin<0){
			// Maps -128..-1 onto 128..255; for example, -128 becomes 128.
			value = 256+sin;
		}else{
			value = sin;
		}
		return value ;	
	}
}
