/*
 * Builds 64-bit serial numbers from the current time in milliseconds plus a random low part, and
 * converts longs to and from 8-byte arrays. Decoding reads the bytes big-endian and widens each
 * one as unsigned, so a negative byte cannot sign-extend into the higher bits.
 */
package com.syvonia.net.util;

import com.syvonia.net.biz.pack.datatype.UInt32;

public class DataNumberGenerator {
	/**
	 * 产生一个64位长度的序列号
	 * @return 序列号
	 */
	public static long makeSerialNumber(){
		// 整个序列号使用8个字节表示；低两个字节用于随机，其余的用于时间记录
		long mark=0xFFFF;
		// The result runs from 0 to 65534, so it fits in the 16 low bits that the shift below
		// frees; a draw of 0.5 gives 500000 % 65535 = 41255.
		long random=(long)(Math.random()*1000000)%mark;
		long currentTime=System.currentTimeMillis();    // 取当前时间的毫秒数
		long result=currentTime<<16;
		// Because random stays below 65536, adding it never carries into the time bits.
		result=result+random;
		return result;
	}
	
	/**
	 * 产生8字节的长整型的java 字节对象序列
	 * @param num
	 * @return 高32位在前、低32位在后的8字节数组
	 */
	public static byte[] getBytesFromLong(long num){
		long high = num>>32;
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
				// Byte i lands (7-i)*8 bits up, so {0,0,0,0,0,0,1,2} yields 256+2 = 258; the bytes
				// never overlap, so adding equals OR-ing.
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
			// For example, byte -1 becomes 255.
			value = 256+sin;
		}else{
			value = sin;
		}
		return value ;	
	}
}
