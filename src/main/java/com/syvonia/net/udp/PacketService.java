/*
 * Datagram transport: start, stop, queue outgoing data and route incoming packets to a handler.
 */
package com.syvonia.net.udp;

import java.net.SocketAddress;

public interface PacketService {
	void startService();
	void stopService();
	void sendData(byte[] data, SocketAddress addr);
	void setPacketServiceHandler(PacketServiceHandler handler);
}
