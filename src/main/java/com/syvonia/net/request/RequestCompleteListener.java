package com.syvonia.net.request;

import com.syvonia.net.biz.msg.BasicMessage;

/**
 * Receives the reply message of a request that answered before its timeout.
 */
public interface RequestCompleteListener {
	//业务请求响应数据包
	public void requestComplete(BasicMessage dat);
}
