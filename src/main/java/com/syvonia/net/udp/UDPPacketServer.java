/*
 * Runs UDP on the port given to the constructor, using the same two-thread design as the client.
 * sendData adds a datagram under packetList's lock and notifies the sender thread. The sender
 * thread removes and sends the most recently added packet first. The receiver thread copies each
 * datagram and passes it with its sender address to the handler, so set the handler before
 * startService. stopService clears both flags, closes the socket and interrupts both threads.
 */
package com.syvonia.net.udp;

import com.syvonia.net.common.PredefineConstant;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class UDPPacketServer implements PacketService {

	/**
	 * The constructor does not read this field, so a caller must pass it in as port.
	 */
	public static int DEFAULT_PORT = 9999;
	
	private DatagramSocket UDPWorker;
	private List<DatagramPacket> packetList;
	
	private PacketReceiver packetReceiverRunnable;
	private Thread recvThread;
	
	private PacketSender packetSenderRunnable;
	private Thread sendThread;
	
	private PacketServiceHandler handler;
	
	public UDPPacketServer(int port) throws SocketException{
		// Binds the given port, and construction fails with a SocketException if that port is
		// already in use.
		UDPWorker = new DatagramSocket(port);
		this.packetList = new ArrayList<DatagramPacket>();
	}

	@Override
	public void sendData(byte[] data,SocketAddress addr) {
		// This lock is shared with the sender thread, and notifyAll wakes it if it is waiting on
		// an empty list.
		synchronized (packetList) {
			DatagramPacket msg=null;
	        msg=new DatagramPacket(data, data.length);
	        msg.setSocketAddress(addr);
	        packetList.add(msg);
	        packetList.notifyAll();
		}
	}

	@Override
	public void setPacketServiceHandler(PacketServiceHandler handler) {
		this.handler = handler; 
	}

	@Override
	public void startService() {
		this.packetReceiverRunnable=new PacketReceiver();//接收线程
		recvThread=new Thread(packetReceiverRunnable);
		recvThread.start();
		
		packetSenderRunnable = new PacketSender();
		sendThread=new Thread(packetSenderRunnable);
		sendThread.start();
	}
	
	class PacketReceiver implements Runnable {
		private boolean flag = true;

		public synchronized void shutDownThread() {
			flag = false;
		}

		public synchronized boolean isRunning() {
			return flag;
		}

		public void run() {
			// One buffer is reused for every receive, so each payload is copied out before the
			// handler sees it.
			byte[] data = new byte[PredefineConstant.package_define.packageMaxLength];
			while (true) {
				if (flag == false) {
					UDPWorker.close();
					break;
				}
				DatagramPacket msg = new DatagramPacket(data, data.length);
				try {
					UDPWorker.receive(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Checked again after receive, because closing the socket in stopService is what
				// ends a blocked receive.
				if (flag == false) {
					UDPWorker.close();
					break;
				}
				// 截取实际接收长度的数据
				byte[] recvData = msg.getData();
				// For example, a 100-byte datagram gives getLength() 100 and a 100-byte copy,
				// whatever the buffer size.
				byte[] realData = new byte[msg.getLength()];
				System.arraycopy(recvData, 0, realData, 0, msg.getLength());
				// The handler runs on this thread. A sendData call made from inside it only queues
				// the data, because sending happens on the sender thread.
				handler.handlePacket(realData, msg.getSocketAddress());
			}
		}
	}
	
	class PacketSender implements Runnable {
		private boolean flag = true;

		public synchronized void shutDownThread() {
			flag = false;
		}

		public synchronized boolean isRunning() {
			return flag;
		}
		
		public void run() {
			while (flag) {
				synchronized (packetList) {
					// 等待数据
					while (packetList.size() == 0 && flag) {
						try {
							packetList.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (flag == false) {
						return;
					}
					DatagramPacket packet;
					// Takes the last element, so with A then B queued, B is sent before A.
					packet = packetList.get(packetList.size()-1);
					// Removing from the end of an ArrayList shifts no elements.
					packetList.remove(packetList.size()-1);
					try {
						if (UDPWorker != null) {
							UDPWorker.send(packet);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void stopService() {
		// Flags are cleared before the interrupts, so the woken sender sees false and returns.
		// An interrupt does not wake a blocked receive: closing the socket does, and the receiver
		// then sees false and ends.
		packetReceiverRunnable.shutDownThread();
		packetSenderRunnable.shutDownThread();
		UDPWorker.close();
		if(!sendThread.isInterrupted())
			sendThread.interrupt();
		if(!recvThread.isInterrupted())
			recvThread.interrupt();
		try {
			// The port is released only once the receiver has left receive. The wait is bounded,
			// for a stop called from the handler on the receiver's own thread.
			recvThread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
