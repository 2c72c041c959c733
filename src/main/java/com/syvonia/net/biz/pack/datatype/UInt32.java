/*
 * Holds an unsigned 32-bit value in a long and converts it to and from four big-endian bytes, with
 * byte 0 the most significant.
 */
package com.syvonia.net.biz.pack.datatype;

public class UInt32{
	//Long默认是8个字节，这里取其低4个字节表示32位数
	public long u32;
	public UInt32() {
		u32 = 0;
	}
	public UInt32(long num) {
		this.u32 = num;
	}
	public UInt32(byte[] bytes) {
		long n3 = getUIntByByte(bytes[3]);
		long n2 = getUIntByByte(bytes[2]);
		long n1 = getUIntByByte(bytes[1]);
		long n0 = getUIntByByte(bytes[0]);
		long temu32=0;
		// For bytes {0x00,0x00,0x01,0x02} this yields 1*256+2 = 258; getUIntByByte maps negative
		// bytes into 128..255, e.g. -1 to 255.
		temu32+=n3;
		temu32+=n2*256;
		temu32+=n1*256*256;
		temu32+=n0*256*256*256;
		this.u32=temu32;
	}
	public long getLong() {
		return u32;
	}
	
	public int sizeofInBits() {
		return 32;
	}
	
	public byte[] getBytes(){
		byte[] tem = new byte[4];
		// Only the low 32 bits are written; any higher bits of u32 are dropped.
		byte n3 = (byte)( this.u32 & 0xff );
		byte n2 = (byte)( (this.u32&0xff00) >> 8 );
		byte n1 = (byte)( (this.u32 & 0xff0000) >> 16 );
		byte n0 = (byte)( (this.u32 & 0xff000000) >> 24 );
		tem[0] = n0;
		tem[1] = n1;
		tem[2] = n2;
		tem[3] = n3;
		return tem;
	}
	private int getUIntByByte(byte b){
		int sin = b;
		int value = sin<0 ? 256+sin  : sin;
		return value;
	}
}
