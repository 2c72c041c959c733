/*
 * Turns a message into wire packages: makePackages serializes the message, subpackage cuts the
 * bytes into bodies no longer than packageBodyMaxLength, and each body is prefixed with a
 * PackageHeader. That header carries the client id, message type, data number, sequence index,
 * total count, checksum and body length. The checksum covers the header with its checksum field
 * zeroed plus the body, so a receiver must zero that field the same way before recomputing it.
 */
package com.syvonia.net.biz.pack;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.pack.header.PackageHeader;
import com.syvonia.net.checksum.ChecksumMaker;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.log.Log;
import com.syvonia.net.util.ByteArray;

/**
 * 源数据到打好包的数据的转换
 * 
 *
 */
public class Pack {
	/**
	 * 消息转换为字节数组
	 * @param message
	 * @return
	 */
	public static byte[] messageToBytes(BasicMessage message){
		return message.toBytes();
	}
	/**
	 * 消息封包
	 * @param clientId
	 * @param dataNumber
	 * @param message
	 * @return
	 */
	public static byte[][] makePackages(long clientId,long dataNumber,BasicMessage message){
		//原始数据的分包
		byte[][] bodys=subpackage(message.toBytes(), PredefineConstant.package_define.packageBodyMaxLength);
		//消息所有的总包个数
		long totalPackageNumber = bodys.length;
		//包的内容的类型
		byte packageType=message.getMessageType();
		byte[][] packages=new byte[(int)totalPackageNumber][];
		for(int i=0;i<bodys.length;i++){
			//每个包的包体
			byte[] body=bodys[i];
			//每个包在包含的包中的序列，从0开始
			long packageSerialNumber= i;
			//当前包的校验码，由包体数据生成
			long checksum=ChecksumMaker.get32BitCheckSum(body);
			//当前的包体数据长度
			long bodyDataLength = body.length;
			//生成包头
			PackageHeader packageHeader=new PackageHeader(clientId, packageType, dataNumber, 
					                        packageSerialNumber, totalPackageNumber, checksum, bodyDataLength);
			//去除校验码生成部分
			packageHeader.setChecksum(0);
			// The pkg joined from these bytes holds a zero checksum field, so once the real
			// checksum is set the header and body are joined again below.
			byte[] header=packageHeader.getBytes();
			//包头和包体组合成包
			byte[] pkg= ByteArray.joinTwoArray(header, body);
			//计算校验码
			long cs=ChecksumMaker.get32BitCheckSum(pkg);
			Log.d("debug", packageSerialNumber+"打包时候生成的校验码："+cs);
			//重新赋予校验码
			packageHeader.setChecksum(cs);
			pkg=ByteArray.joinTwoArray(packageHeader.getBytes(), body);
			packages[i]=pkg;
		}
		return packages;
	}
	
	private static byte[][] subpackage(byte[] bytes,int packageBodyMaxLength){
		//所有包的总数
		int packageCount=(bytes.length+packageBodyMaxLength-1)/packageBodyMaxLength;
		byte[][] results=new byte[packageCount][];
		for(int i=0;i<packageCount;i++){
			//不是最后一个包
			if(i!=packageCount-1){
				//取一部分数据充当包体
				byte[] newBytes=ByteArray.subBytes(bytes, i*packageBodyMaxLength, packageBodyMaxLength);
				results[i]=newBytes;
			}else{//是最后一个包，取剩余的全部数据
				byte[] newBytes=ByteArray.subBytes(bytes, i*packageBodyMaxLength, bytes.length-i*packageBodyMaxLength);
				results[i]=newBytes;
			}
		}
		return results;
	}
}
