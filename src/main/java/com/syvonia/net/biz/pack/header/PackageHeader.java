/*
 * Keeps a 33-byte package header in one byte array and reads or writes each field in place at a
 * fixed offset: bytes 0–7 client id, 8 content type, 9–16 data number, 17–20 package number, 21–24
 * total count, 25–28 checksum, 29–32 body length. The 4-byte fields go through UInt32 in
 * big-endian order, and the two 8-byte fields go through their own helpers, each getter using the
 * same helper as its setter. Pack builds headers with the public constructor, and fromBytes
 * rebuilds one from received bytes.
 */
package com.syvonia.net.biz.pack.header;

import com.syvonia.net.biz.pack.datatype.UInt32;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.util.ByteArray;
import com.syvonia.net.util.DataNumberGenerator;
import com.syvonia.net.util.DataType64BitUtil;

public class PackageHeader {
	/**
	 * Sized from packageHeaderLength, which must stay equal to the 33 bytes the setters write; a
	 * shorter array would make the later setters throw ArrayIndexOutOfBoundsException.
	 */
	private byte[] headerBytes = new byte[PredefineConstant.package_define.packageHeaderLength];
	/**
	 * Leaves every field zero; only fromBytes uses it, and it fills each field afterwards.
	 */
	private PackageHeader() {
	}
	public PackageHeader(			
			long clientId,
			byte packageType,
			long dataNumber,
			long packageNumber,	
			long totalPackageCount,
			long checksum,
			long packageBodyLength
			) {
		// Values above 32 bits given for the four UInt32 fields keep only their low 32 bits, since
		// UInt32.getBytes drops the rest.
		setClientId(clientId);
		setPackageType(packageType);
		setDataNumber(dataNumber);
		setPackageNumber(packageNumber);
		setTotalPackageCount(totalPackageCount);
		setChecksum(checksum);
		setPackageBodyLength(packageBodyLength);
	}
	
	/**
	 * 消息id，用以标示消息，便于判断接收到的消息的有序性
	 * @return
	 */
	public long getClientId() {
		byte[] cidBytes = ByteArray.subBytes(headerBytes, 0, 8);
		long cid = DataType64BitUtil.getLongFromBytes(cidBytes);
		return cid;
	}
	
	/**
	 * 消息id，用以标示消息，便于判断接收到的消息的有序性
	 */
	public void setClientId(long clientId) {
		byte[] bs=DataType64BitUtil.getBytesFromLong(clientId);
		headerBytes[0]=bs[0];
		headerBytes[1]=bs[1];
		headerBytes[2]=bs[2];
		headerBytes[3]=bs[3];
		headerBytes[4]=bs[4];
		headerBytes[5]=bs[5];
		headerBytes[6]=bs[6];
		headerBytes[7]=bs[7];
	}
	
	/**
	 * 包体的数据类型(1字节)
	 * 0--Json
	 * 1--Media
	 * 2--Serializable Object
	 * @return
	 */
	public byte getPackageType() {
		byte pkgType=headerBytes[8];
		return pkgType;
	}
	/**
	 * 包体的数据类型
	 */
	public void setPackageType(byte packageType) {
		headerBytes[8]=packageType;
	}
	/**
	 * 该包内容生成的数据号标号（编号)
	 * @return
	 */
	public long getDataNumber() {
		byte[] bs=ByteArray.subBytes(headerBytes, 9, 8);
		long dn=DataNumberGenerator.getLongFromBytes(bs);
		return dn;
	}
	/**
	 * 该包内容生成的数据号标号（编号)
	 */
	public void setDataNumber(long dataNumber) {
		byte[] bs=DataNumberGenerator.getBytesFromLong(dataNumber);
		headerBytes[9]=bs[0];
		headerBytes[10]=bs[1];
		headerBytes[11]=bs[2];
		headerBytes[12]=bs[3];
		headerBytes[13]=bs[4];
		headerBytes[14]=bs[5];
		headerBytes[15]=bs[6];
		headerBytes[16]=bs[7];
	}
	/**
	 * 包在该消息的所有包中的序号，n/N n@[0->N)
	 * @return 包序号
	 */
	public long getPackageNumber() {
		UInt32 pkgNumber=new UInt32(ByteArray.subBytes(headerBytes, 17, 4));
		return pkgNumber.getLong();
	}
	/**
	 * 包在该消息的所有包中的序号，n/N n@[0->N)
	 */
	public void setPackageNumber(long packageNumber) {
		UInt32 u32=new UInt32(packageNumber);
		byte[] bs=u32.getBytes();
		headerBytes[17]=bs[0];
		headerBytes[18]=bs[1];
		headerBytes[19]=bs[2];
		headerBytes[20]=bs[3];
	}
	/**
	 * 该消息的总包数
	 * @return
	 */
	public long getTotalPackageCount() {
		UInt32 totalPkgCount=new UInt32(ByteArray.subBytes(headerBytes, 21, 4));
		return totalPkgCount.getLong();
	}
	/**
	 * 该消息的总包数
	 */
	public void setTotalPackageCount(long totalPackageCount) {
		UInt32 u32=new UInt32(totalPackageCount);
		byte[] bs=u32.getBytes();
		headerBytes[21]=bs[0];
		headerBytes[22]=bs[1];
		headerBytes[23]=bs[2];
		headerBytes[24]=bs[3];
	}
	/**
	 * 包数据的校验码
	 * @return
	 */
	public long getChecksum() {
		// The offset (8+1)+8+4+4 evaluates to 25, matching setChecksum.
		UInt32 check=new UInt32(ByteArray.subBytes(headerBytes, ((8+1)+8+4+4),4));
		return check.getLong();
	}
	/**
	 * 包数据的校验码
	 */
	public void setChecksum(long checksum) {
		UInt32 u32=new UInt32(checksum);
		byte[] bs=u32.getBytes();
		headerBytes[25]=bs[0];
		headerBytes[26]=bs[1];
		headerBytes[27]=bs[2];
		headerBytes[28]=bs[3];
	}
	/**
	 * 包的包体的长度
	 * @return
	 */
	public long getPackageBodyLength() {
		// The offset evaluates to 29, matching setPackageBodyLength.
		UInt32 pkgBodyLength=new UInt32(ByteArray.subBytes(headerBytes, ((8+1+8+4+4)+4), 4));
		return pkgBodyLength.getLong();
	}
	/**
	 * 包的包体的长度
	 */
	public void setPackageBodyLength(long packageBodyLength) {
		UInt32 u32=new UInt32(packageBodyLength);
		byte[] bs=u32.getBytes();
		headerBytes[29]=bs[0];
		headerBytes[30]=bs[1];
		headerBytes[31]=bs[2];
		headerBytes[32]=bs[3];
	}
	
	public byte[] getBytes(){	
		// Returns the live array, not a copy, so bytes obtained earlier change when a setter runs
		// later, as setChecksum does in Pack.makePackages.
		return this.headerBytes;
	}
	/**
	 * 从字节数组中解析出包头对象
	 * @param headBytes
	 * @return
	 */
	public static PackageHeader fromBytes(byte[] headBytes){
		// Reads only the first 33 bytes of a package; anything after them, such as the body, is
		// not read.
		byte[] cidBytes=ByteArray.subBytes(headBytes, 0, 8);
		byte pkgType=headBytes[8];
		long dn=DataNumberGenerator.getLongFromBytes(ByteArray.subBytes(headBytes, 9, 8));
		UInt32 pkgNumber=new UInt32(ByteArray.subBytes(headBytes, 17, 4));
		UInt32 totalPkgCount=new UInt32(ByteArray.subBytes(headBytes, 21, 4));
		UInt32 check=new UInt32(ByteArray.subBytes(headBytes, ((8+1)+8+4+4),4));
		UInt32 pkgBodyLength=new UInt32(ByteArray.subBytes(headBytes, ((8+1+8+4+4)+4), 4));
		
		// Fields are decoded first and then written back through the setters, so the new object
		// gets its own array instead of sharing headBytes.
		PackageHeader ph=new PackageHeader();
		ph.setClientId(DataType64BitUtil.getLongFromBytes(cidBytes));
		ph.setPackageType(pkgType);
		ph.setDataNumber(dn);
		ph.setPackageNumber(pkgNumber.getLong());
		ph.setTotalPackageCount(totalPkgCount.getLong());
		ph.setChecksum(check.getLong());
		ph.setPackageBodyLength(pkgBodyLength.getLong());
		return ph;
	}
}
