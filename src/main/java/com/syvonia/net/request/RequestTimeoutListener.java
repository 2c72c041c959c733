package com.syvonia.net.request;

/**
 * Called once no reply has arrived within the request's timeout.
 */
public interface RequestTimeoutListener {
	//业务请求响应超时
	public void requestTimeout();
}
