/*
 * Callback that receives each incoming payload together with its sender's address.
 */
package com.syvonia.net.udp;

import java.net.SocketAddress;

public interface PacketServiceHandler {
	void handlePacket(byte[] data, SocketAddress dist);
}
