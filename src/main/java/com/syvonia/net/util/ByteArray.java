package com.syvonia.net.util;

/**
 * 字节数组的拼接与截取
 */
public class ByteArray {
	/**
	 * 拼接两个字节数组，null 视为空数组
	 * @param first
	 * @param second
	 * @return 新数组，first 在前、second 在后
	 */
	public static byte[] joinTwoArray(byte[] first, byte[] second){
		int firstLength = first == null ? 0 : first.length;
		int secondLength = second == null ? 0 : second.length;
		byte[] result = new byte[firstLength + secondLength];
		if(first != null){
			System.arraycopy(first, 0, result, 0, firstLength);
		}
		if(second != null){
			System.arraycopy(second, 0, result, firstLength, secondLength);
		}
		return result;
	}
	
	/**
	 * 截取字节数组
	 * @param source
	 * @param begin 起始位置
	 * @param count 截取的字节数
	 * @return 新数组
	 */
	public static byte[] subBytes(byte[] source, int begin, int count){
		byte[] result = new byte[count];
		System.arraycopy(source, begin, result, 0, count);
		return result;
	}
}
