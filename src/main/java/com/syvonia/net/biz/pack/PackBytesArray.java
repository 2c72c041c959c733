/*
 * Collects the bodies of one message by sequence number until all totalPackageCount of them have
 * arrived, then joins them in order. addPackage accepts only indexes in [0, totalPackageCount) and
 * keeps the first body seen for each. So a map size equal to the total means every index is
 * present, which getCompletionBytes relies on when it fetches keys 0 to total-1.
 */
package com.syvonia.net.biz.pack;

import com.syvonia.net.util.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * 该对象用于存放一条消息的所有包
 *
 */
public class PackBytesArray {
	/**
	 * 消息的目标id
	 */
	private long clientId;
	/**
	 * 消息制造的顺序，从0开始
	 */
	private long dataNumber;
	/**
	 * 每个包的序号与其本身，在一个HashMap中
	 * key表示包的序列号，value表示该包的数据
	 */
	Map<Long,byte[]> pkgs;
	/**
	 * 总包数，这个开始不知道，收到第一个包务必决定总包数是多少
	 */
	private long totalPackageCount;
	/**
	 * 最后接收到新包的时间
	 */
	private long lastRecvTime=System.currentTimeMillis();
	
	public PackBytesArray(long clientId,long dataNumber,long totalPackageCount) {
		this.clientId = clientId;
		this.dataNumber = dataNumber;
		this.totalPackageCount = totalPackageCount;
	}
	/**
	 * 判断该包的队列是否完整
	 * @return
	 */
	public boolean isCompletion(){
		/**
		 * 1.totalPackageCount是0
		 * 2.pkgs是null
		 * 3.pkgs.size()!=totalPackageCount
		 */
		if(totalPackageCount==0 || pkgs==null || pkgs.size()!=totalPackageCount){
			// With a total of 0, addPackage rejects every index and this stays false, so
			// getCompletionBytes returns null.
			return false;
		}
		return true;
	}
	/**
	 * 加入新的包的数据
	 * @param packageNumber
	 * @param bodyBytes
	 */
	public void addPackage(long packageNumber,byte[] bodyBytes){
		//包序号必须在[0,totalPackageCount)范围内
		if(packageNumber<0 || packageNumber>=totalPackageCount){
			return;
		}
		Map<Long, byte[]> map=getPkgs();
		if(map==null){
			pkgs=new HashMap<Long, byte[]>();
			map=getPkgs();
		}
		//首先查看pkgs里边是否存在了该包，不存在才向pkgs里边加入这个数据
		byte[] b=map.get(packageNumber);
		if(b==null){
			// A duplicate resend is dropped here, but lastRecvTime below is still refreshed for
			// it.
			map.put(packageNumber, bodyBytes);
		}
		//一个新包成功放入以后，更新最后接收到新包的时间
		lastRecvTime=System.currentTimeMillis();
	}
	public long getClientId() {
		return clientId;
	}
	public long getDataNumber() {
		return dataNumber;
	}
	public Map<Long, byte[]> getPkgs() {
		return pkgs;
	}
	public long getTotalPackageCount() {
		return totalPackageCount;
	}
	public byte[] getCompletionBytes(){
		if(!isCompletion()){
			return null;
		}
		int totalCount = (int)totalPackageCount;
		//所有包的包体的有序集合
		byte[] bytes=null;
		// The map is keyed by Long, so i must be a long for get to find entries; an int loop
		// variable would box to Integer and never match.
		for (long i = 0; i < totalCount; i++) {
			byte[] bs = pkgs.get(i);
			bytes=ByteArray.joinTwoArray(bytes , bs);
		}
		return bytes;
	}
	public long getLastRecvTime() {
		return lastRecvTime;
	}
}
