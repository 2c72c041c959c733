/*
 * Mutable holder bundling one BasicMessage with a client id, a data number and a socket address,
 * each with a plain getter and setter and no checks.
 */
package com.syvonia.net.biz;

import com.syvonia.net.biz.msg.BasicMessage;

import java.net.SocketAddress;

public class MessagePacket {
	private long clientId;
	private long dataNumber;
	private SocketAddress addr;
	private BasicMessage basicMessage;

	/**
	 * Takes the message before the address, unlike the field order, so callers must keep that
	 * argument order.
	 */
	public MessagePacket(long clientId, long dataNumber,
			BasicMessage basicMessage, SocketAddress addr) {
		super();
		this.clientId = clientId;
		this.dataNumber = dataNumber;
		this.basicMessage = basicMessage;
		this.addr = addr;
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


	public SocketAddress getAddr() {
		return addr;
	}

	public void setAddr(SocketAddress addr) {
		this.addr = addr;
	}

	public BasicMessage getBasicMessage() {
		return basicMessage;
	}

	public void setBasicMessage(BasicMessage basicMessage) {
		this.basicMessage = basicMessage;
	}

}
