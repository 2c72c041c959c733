/*
 * Holds one datagram's payload and destination together with its client ID, sequence number, send
 * count and send time. It is plain mutable state with no logic.
 */
package com.syvonia.net.udp;

import java.net.SocketAddress;

public  class Packet {
	private long clientId;//客户端ID
	private long dataNumber;//业务包流水号
	private byte[] data;
	private int sendCount = 0;
	private SocketAddress addr;
	/**
	 * Taken from the clock in epoch milliseconds at construction and has no setter, unlike
	 * lastSendTime.
	 */
	private long createTime = System.currentTimeMillis();
	/**
	 * Stays 0 until setLastSendTime is called.
	 */
	private long lastSendTime;
	
	/**
	 * Leaves clientId, dataNumber and sendCount at 0.
	 */
	public Packet(SocketAddress addr, byte[] data){
		this.addr = addr;
		this.data = data;
	}

	/**
	 * count becomes sendCount, and createTime still comes from the clock at construction.
	 */
	public Packet(SocketAddress addr,long clientId,long number, byte[] data, int count) {
		this.addr = addr;
		this.clientId = clientId;
		dataNumber = number;
		this.data = data;
		this.sendCount = count;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public long getDataNumber() {
		return dataNumber;
	}

	public void setDataNumber(long dataNumber) {
		this.dataNumber = dataNumber;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it are seen by the packet.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public SocketAddress getAddr() {
		return addr;
	}

	public void setAddr(SocketAddress addr) {
		this.addr = addr;
	}

	public long getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public long getCreateTime() {
		return createTime;
	}
	
	
	
}
