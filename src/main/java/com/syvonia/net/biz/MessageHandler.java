/*
 * Callback taking a message, client id and address, returning a message.
 */
package com.syvonia.net.biz;

import com.syvonia.net.biz.msg.BasicMessage;

import java.net.SocketAddress;

public interface MessageHandler {
	BasicMessage handleMessage(BasicMessage basicMessage, long clientId, SocketAddress addr);
}
