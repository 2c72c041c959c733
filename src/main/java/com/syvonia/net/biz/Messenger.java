/*
 * Contract to start and stop a messenger, set its MessageHandler, and send messages to clients.
 */
package com.syvonia.net.biz;

import com.syvonia.net.biz.msg.BasicMessage;

import java.net.SocketAddress;

public interface Messenger {
	void startMessenger();
	void stopMessenger();
	void setMessageHandler(MessageHandler messageHandler);
	void sendMessage(long clientId, BasicMessage basicMessage, SocketAddress addr);
}
