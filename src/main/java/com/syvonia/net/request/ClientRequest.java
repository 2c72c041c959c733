/*
 * Contract for a single request: set the client ID, payload, listeners and timeout, then send to
 * an address.
 */
package com.syvonia.net.request;

import com.syvonia.net.biz.msg.BasicMessage;

import java.net.SocketAddress;

public interface ClientRequest {
	public void setClientId(long clientId);//设置客户端ID
	public void setData(BasicMessage data);//设置发送数据
	public void send(SocketAddress addr);//发送请求到服务器特定地址
	public void setOnRequestCompleteListener(RequestCompleteListener requestCompleteListener);
	public void setOnRequestTimeoutListener(RequestTimeoutListener requestTimeoutListener);
	/**
	 * In the shown implementation the timeout is in milliseconds and is read after send starts.
	 */
	public void setTimeout(long timeout);
}
