/*
 * Runs a UDP message server that splits outgoing messages into datagrams, sends them and resends
 * each until it is acknowledged, and turns incoming datagrams back into whole messages for a
 * MessageHandler. Data moves through linked lists that double as monitors: messageToSent →
 * packetToSent → UDP, with packetHasSent feeding resends, and UDP → packetHasRecv → reassembly in
 * bizDatas → messageHasRecv → handler. Six worker threads each wait on the list they consume and
 * notifyAll on the list they fill. Callers construct the server (which binds the port), set the
 * handler, call startMessenger, and later call stopMessenger.
 */
package com.syvonia.net.biz;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.MessageFactory;
import com.syvonia.net.biz.pack.Pack;
import com.syvonia.net.biz.pack.PackBytesArray;
import com.syvonia.net.biz.pack.header.PackageHeader;
import com.syvonia.net.checksum.ChecksumMaker;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.log.Log;
import com.syvonia.net.udp.Packet;
import com.syvonia.net.udp.PacketServiceHandler;
import com.syvonia.net.udp.UDPPacketServer;
import com.syvonia.net.util.ByteArray;
import com.syvonia.net.util.DataNumberGenerator;

import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 抽象基于UDP的服务端消息处理器
 */
public class UDPMessagerServer implements Messenger{
	
	/**
	 * 待发送的数据包列表
	 */
	private LinkedList<Packet> packetToSent;
	/**
	 * 已经发送待确认的数据包列表
	 */
	private LinkedList<Packet> packetHasSent;
	/**
	 * 收集到的数据包列表
	 */
	private LinkedList<Packet> packetHasRecv;
	
	/**
	 * 已经处理的（接收到之后）的数据包
	 * 用于等待发送端的多次发送数据包列表
	 */
	private LinkedList<Packet> packetHasDispatch;
	
	/**
	 * 待发送的业务包列表
	 */
	private LinkedList<MessagePacket> messageToSent;
	/**
	 * 收集到的业务包列表
	 */
	private LinkedList<MessagePacket> messageHasRecv;
	
	/**
	 * 数据块序号缓存区
	 */
	private Queue<Long> dataNumberBuffer;
	
	/**
	 * Each worker runnable is kept beside its thread so stopMessenger can clear the runnable's
	 * flag before interrupting the thread; all of these stay null until startMessenger runs.
	 */
	private PacketSender packetSenderRunnable;
	private Thread packetSenderThread;
	
	private PacketReSender packetReSenderRunnable;
	private Thread packetReSenderThread;
	
	private UnPackThread unPackRunnable;
	private Thread unPackThread;
	
	private MessageSender messageSenderRunnable;
	private Thread messageSenderThread;
	
	private MessageDispatcherThread messageDispatcherRunnable;
	private Thread messageDispatcherThread;
	
	private RecoverThread recoverRunnable;
	private Thread recoverThread;
	
	private UDPPacketServer udpPacket;
	
	/**
	 * 业务处理接口 
	 */
	private MessageHandler messageHandler;
	
	/**
	 * Holds partly reassembled blocks, keyed by client id and then data number, guarded by its own
	 * monitor; the unpack thread adds to it under that lock and the recover thread prunes it under
	 * the same lock.
	 */
	private Map<Long,Map<Long,PackBytesArray>> bizDatas = new HashMap<Long,Map<Long,PackBytesArray>>();
	
	/**
	 * Only creates the queues and binds the socket; no worker thread runs until startMessenger.
	 */
	public UDPMessagerServer(int port) throws SocketException{
		packetToSent = new LinkedList<Packet>();
		packetHasSent = new LinkedList<Packet>();	
		packetHasRecv = new LinkedList<Packet>();	
		packetHasDispatch = new LinkedList<Packet>();	
		
		messageToSent = new LinkedList<MessagePacket>();
		messageHasRecv = new LinkedList<MessagePacket>();
		
		dataNumberBuffer = new LinkedList<Long>(); 	
		
		if( udpPacket == null ){
			try {
				// If binding fails, the exception is rethrown, so construction fails and no server
				// object is returned.
				udpPacket = new UDPPacketServer(port);
				udpPacket.setPacketServiceHandler(new ServerPacketServiceHandler());
			} catch (SocketException e) {
				Log.d("调试", this.getClass() + "数据包收发服务程序启动出现异常...");
				e.printStackTrace();
				throw e;//端口无法绑定时（如已被占用）告知调用者
			}
		}
	}
	
	public class ServerPacketServiceHandler implements PacketServiceHandler{

		@Override
		public void handlePacket(byte[] data, SocketAddress addr) {
			// Only wraps the datagram and queues it, which keeps the receive callback short;
			// header parsing and checks happen later on the unpack thread.
			Packet packet = new Packet(addr,data);
			
			synchronized (packetHasRecv) {
				packetHasRecv.add(packet);
				packetHasRecv.notifyAll();//唤醒拆包线程
			}
		}
		
	}
	
	@Override
	/**
	 * 发送并不是真正的发送，而是将消息添加到待发送列表中
	 * 业务包发送线程将自动检查待发送列表并且发送
	 */
	public void sendMessage(long clientId, BasicMessage bm,SocketAddress addr) {
		// One data number is drawn per message, so every datagram made from it shares that number
		// and the receiver can group fragments by client id and data number.
		long dataNumber = DataNumberGenerator.makeSerialNumber();
		
		synchronized (messageToSent) {
			MessagePacket mp = new MessagePacket(clientId,dataNumber,bm,addr);
			messageToSent.add(mp);
			messageToSent.notifyAll();//唤醒消息发送线程
		}
		
		// After queuing, the caller pauses one millisecond; an interrupt during the pause is
		// printed and the method returns normally.
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	@Override
	/**
	 * 设置逻辑接口(核心)
	 */
	public void setMessageHandler(MessageHandler handler) {
		this.messageHandler = handler;
	}


	@Override
	public void startMessenger() {
		// The UDP service is started before any worker, so PacketSender never sends through a
		// service that has not started yet.
		if( udpPacket != null ){
			udpPacket.startService();//启动UDP服务
			
			packetSenderRunnable = new PacketSender();
			packetSenderThread = new Thread(packetSenderRunnable);
			packetSenderThread.start();//启动数据包发送线程
			
			packetReSenderRunnable = new PacketReSender();
			packetReSenderThread = new Thread(packetReSenderRunnable);
			packetReSenderThread.start();//启动数据包重发线程
			
			unPackRunnable = new UnPackThread();
			unPackThread = new Thread(unPackRunnable);
			unPackThread.start();//启动数据包接收与拆分线程
			
			messageSenderRunnable = new MessageSender();
			messageSenderThread = new Thread(messageSenderRunnable);
			messageSenderThread.start();//启动业务包发送
			
			messageDispatcherRunnable = new MessageDispatcherThread();
			messageDispatcherThread = new Thread(messageDispatcherRunnable);
			messageDispatcherThread.start();//启动业务包接收与分发
			
			recoverRunnable = new RecoverThread();
			recoverThread = new Thread(recoverRunnable);
			recoverThread.start();//启动垃圾回收线程
		}else{
			Log.d("error", "服务器未启动!");
		}
	}
	
	/**
	 * 业务包发送线程
	 * 主线程将修改 flag 来关闭发送线程
	 *
	 */
	public class MessageSender implements Runnable{
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Takes messages in FIFO order, splits each with Pack.makePackages, and queues every
		 * datagram on packetToSent while still holding the messageToSent lock, so the lock order
		 * here is messageToSent then packetToSent.
		 */
		public void run(){
			while( true ){
				if( !flag ){
					Log.d("debug", "终止业务包发送线程!");
					break;
				}
				
				synchronized (messageToSent) {
					// The loop rechecks both the list and the flag, so a spurious wakeup waits
					// again, and an interrupt sent after shutDownThread lets the caught exception
					// fall through to a false flag.
					while( messageToSent.size() == 0 && flag){
						try {
							messageToSent.wait();//等待新任务
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if( flag ){
						MessagePacket mp = messageToSent.poll();//根据FIFO的原则，获取一个待发送的业务包
						BasicMessage bm = mp.getBasicMessage();
						long clientId = mp.getClientId();
						long dataNumber = mp.getDataNumber();
						SocketAddress addr = mp.getAddr();
						// If makePackages returns three arrays, three Packets addressed to the
						// same client are appended to packetToSent in that order.
						byte[][] packets = Pack.makePackages(clientId,dataNumber, bm);
						
						for( int i = 0; i < packets.length; i++ ){
							byte[] bytes = packets[i];
							Packet p = new Packet(addr,bytes);
							synchronized (packetToSent) {
								packetToSent.add(p);
								packetToSent.notifyAll();
							}
						}
					}else{
						Log.d("debug", "终止业务包发送线程!");
						break;	
					}
				}
			}
		}
	}
	
	
	/**
	 * 数据包立即发送线程类
	 * 主线程将修改 flag 来关闭发送线程
	 * 此线程只发送数据包，不重发数据包
	 *
	 */
	public class PacketSender implements Runnable{
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Sends the head of packetToSent, stamps the send time, and while the send count is below
		 * MAX_SEND_COUNT increments it and tracks the packet in packetHasSent; lock order is
		 * packetToSent then packetHasSent.
		 */
		public void run(){
			while( true ){
				if( !flag ){
					Log.d("debug", "终止基本包发送线程!");
					break;
				}
				synchronized (packetToSent) {
					while( packetToSent.size() == 0 && flag ){
						try {
							packetToSent.wait();//等待新任务
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if( flag ){
						Packet p = packetToSent.poll();//根据FIFO的原则，获取长时间没有成功发送的数据包准备发送
						
						udpPacket.sendData(p.getData(),p.getAddr());//UDP发送
						p.setLastSendTime(System.currentTimeMillis());//记录最后一次该包被发送的时间
						
						// A packet already at the limit is sent this last time and then tracked
						// nowhere; with a limit of 3, a packet sent at count 2 moves to count 3
						// and is tracked, and after its next send it is dropped.
						if( p.getSendCount() < PredefineConstant.conn_config.MAX_SEND_COUNT ){//最多尝试发送30次(每次重发机制的等待时间200ms，共计最多能等待6秒)
							p.setSendCount(p.getSendCount() + 1);//发送尝试次数记录加一
							synchronized (packetHasSent) {
								packetHasSent.add(p);//进入已发送数据包列表
								packetHasSent.notifyAll();
							}
						}
					}else{
						Log.d("debug", "终止基本包发送线程!");
						break;
					}
				}
			}//while
		}
	}
	
	/**
	 * 数据包重发线程类
	 * 主线程将修改 flag 来关闭发送线程
	 * 此线程只专注于重发数据包
	 *
	 */
	public class PacketReSender implements Runnable{
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Scans packetHasSent for the first packet whose last send is older than
		 * RESEND_INTERVAL_TIME, takes it out, and only after releasing that lock hands it to
		 * packetToSent, so this thread never holds both locks at once.
		 */
		public void run(){
			while( true ){
				if( !flag ){
					Log.d("debug", "终止基本包重发线程!");
					break;
				}//flag进行判断
				Packet toResend = null;
				synchronized (packetHasSent) {
					while( packetHasSent.size() == 0 && flag){
						try {
							packetHasSent.wait();//等待一个已经发送的数据包
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}//while
					
					// When packets are tracked but none is due yet, the loop rescans at once
					// without waiting, because the list is not empty.
					if( flag ){
						//能够进入循环体说明数据包列表（已发送）中一定有数据包
						for( int i = 0; i < packetHasSent.size(); i++ ){
							Packet p = packetHasSent.get(i);//获取一个未确认发送成功的数据包
							long currentTime = System.currentTimeMillis();
							long interval = currentTime - p.getLastSendTime();
							if( interval > PredefineConstant.package_define.RESEND_INTERVAL_TIME ){//重发间隔200ms
								p.setLastSendTime(System.currentTimeMillis());//修改最后发送时间记录
								//将当前数据包返回，并在下面进行重发
								toResend = p;
								// The packet is removed by index before break, so the index used
								// still refers to the element just read.
								packetHasSent.remove(i);
								
								break;
							}
						}
					}else{
						Log.d("debug", "终止基本包重发线程!");
						break;
					}
				}//synchronized
				
				if( toResend != null ){
					synchronized(packetToSent){
						packetToSent.add(toResend);
						packetToSent.notifyAll();
					}
				}//需要重发的包(数据包抽象)
			}
		}//run		
	}
	
	/**
	 * 数据包接收线程类
	 * 主线程将修改 flag 来关闭解包线程
	 *
	 */
	public class UnPackThread implements Runnable{
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Each pass takes one datagram and, while holding packetHasRecv, checks it for duplicates,
		 * verifies its checksum and sorts it by type; the updates to shared lists and the UDP
		 * reply happen after that lock is released.
		 */
		public void run(){
			while(true){
				if( !flag ){
					Log.d("debug", "终止解包线程!");
					break;
				}
				
				Packet packetToDelete = null;//如果确定这个包以被成功处理，那么就从“已发送”列表中删除
				Packet packetToResend = null;//接收端要求重发的包
				Packet packetToReply = null;//返回报文
				Packet currentPacket = null;//当前报文
				
				MessagePacket messagePacket = null;
				
				boolean isPacketRepeat = false;//是否是服务器还在缓冲区
				boolean isPacketHasDispatch = false;//是否已经处理过
				boolean isVerificationTrue=false;//校验和是否正确
				
				synchronized (packetHasRecv) {
					while( packetHasRecv.size() == 0 && flag){
						try {
							packetHasRecv.wait();//等待一个收到的数据包
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}//while
					if( flag ){
						Packet p = packetHasRecv.poll();//获取一个接收到的数据包
						
						if( p.getData() == null || p.getData().length < PredefineConstant.package_define.packageHeaderLength ){
							continue;//长度不足一个包头的数据包直接丢弃
						}
						
						currentPacket = p;
						printPacket(p);
						
						//判断此数据包是否已经收到过,是否正在等待服务器处理
						int pkgIndex;
						synchronized (packetHasDispatch) {
							// A fragment counts as a repeat when packetHasDispatch already holds
							// one with the same client id, data number and package number, that
							// is, a resent fragment of a block still being assembled.
							pkgIndex = searchFromPacketList(packetHasDispatch, p);
						}
						if( pkgIndex != -1 ){
							//服务器当前缓冲区已经收到过此包
							isPacketRepeat = true;
						}
						
						//判断数据块是否已经处理过
						byte[] headerBytes = ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
						PackageHeader ph = PackageHeader.fromBytes(headerBytes);
						// Only the data number is compared here, so a block completed recently,
						// within the bounded buffer, is recognised and not reassembled again.
						synchronized (dataNumberBuffer) {
							Iterator<Long> iterator = dataNumberBuffer.iterator();
							while( iterator.hasNext() ){
								long dn = iterator.next();
								if( dn == ph.getDataNumber() ){
									isPacketHasDispatch = true;
								}
							}	
						}
						
						//校验和判断
						long checksum = ph.getChecksum();
						byte[] bytes = p.getData();
						PackageHeader header = PackageHeader.fromBytes(ByteArray.subBytes(bytes, 0, PredefineConstant.package_define.packageHeaderLength));
						header.setChecksum(0);
						// The third argument of subBytes is a length, so this takes all bytes from
						// the end of the header to the end of the datagram.
						byte[] bs = ByteArray.joinTwoArray(header.getBytes(), ByteArray.subBytes(bytes, PredefineConstant.package_define.packageHeaderLength, bytes.length-PredefineConstant.package_define.packageHeaderLength));
						long vChecksum = ChecksumMaker.get32BitCheckSum(bs);
						
						if( checksum == vChecksum ){
							isVerificationTrue = true;
						}
						
						//判断包的类型
						{
							byte packageType = ph.getPackageType();
							
							if( packageType == PredefineConstant.data_type.REPLIES ){
								packetToDelete = p;
							}else if( packageType == PredefineConstant.data_type.RESEND ){
								packetToResend = p;
							}else{
								//回送报文
								PackageHeader rep = PackageHeader.fromBytes(headerBytes);
								rep.setPackageType(PredefineConstant.data_type.REPLIES);
								rep.setChecksum(0);
								long cs = ChecksumMaker.get32BitCheckSum(rep.getBytes());
								rep.setChecksum(cs);
								Packet rp = new Packet(p.getAddr(), rep.getBytes());
								
								if( isVerificationTrue ){
									packetToReply = rp;//校验失败的包不确认，发送端会重发
								}
								//组包与分发
								if( !isPacketRepeat && !isPacketHasDispatch && isVerificationTrue ){
									//数据包处理
									synchronized (bizDatas) {
										// bizDatas is locked because the recover thread walks the
										// same maps and because parsePackage calls
										// bizDatas.notifyAll, which needs its monitor.
										messagePacket = parsePackage(p.getData(), p.getAddr());
									}
								}
							}
						}//判断包类型
						
					}else{
						Log.d("debug", "终止解包线程!");
						break;
					}//终止本现场的必要性检查
				}//synchronized
				
				//数据包处理(将接收到的完整数据包进行分发)
				if( messagePacket == null ){
					//组成包失败
					if( !isPacketRepeat && !isPacketHasDispatch && isVerificationTrue ){
						synchronized (packetHasDispatch) {
							packetHasDispatch.add(currentPacket);
							packetHasDispatch.notifyAll();
						}
					}
				}else{
					synchronized (messageHasRecv) {
						messageHasRecv.add(messagePacket);
						messageHasRecv.notifyAll();
					}
					
					//在服务器全局范围内删除缓存数据
					long dn = messagePacket.getDataNumber();
					// Once a block completes, its fragments leave packetHasDispatch and its data
					// number enters a FIFO of at most DATA_NUMBER_BUFFER_MAX_LENGTH; with a limit
					// of 2 holding [a, b], completing c drops a and leaves [b, c].
					removeHasDispatchPacketByDataNumber(dn);//成功组成数据块在缓冲区
					
					//此数据块编号是否存在于服务器缓冲区中
					//判定缓存区大小
					synchronized (dataNumberBuffer) {
						if( dataNumberBuffer.size() >= PredefineConstant.queue_config.DATA_NUMBER_BUFFER_MAX_LENGTH ){
							dataNumberBuffer.poll();//删除最老的缓存数据
						}
						
						dataNumberBuffer.offer(dn);
						dataNumberBuffer.notifyAll();
					}
				}
				
				//数据包处理(将接收到的包从已发送列表里面删除)
				if( packetToDelete != null && packetHasSent.size() > 0 ){
					synchronized (packetHasSent) {
						//packetHasSent 锁内不会再申请其他锁， 所以不存在双向持锁的问题
						int indexToDelete = searchFromPacketList( packetHasSent ,packetToDelete );
					
						if( indexToDelete != -1 ){
							packetHasSent.remove(indexToDelete);
						}
					}
				}
				
				//将接收端要求重发的数据包从已发送列表中取出并立即重发
				if( packetToResend != null && packetHasSent.size() > 0 ){
					Packet resend = null;
					
					synchronized (packetHasSent) {
						//packetHasSent 锁内不会再申请其他锁， 所以不存在双向持锁的问题
						int index = searchFromPacketList(packetHasSent, packetToResend);
						
						if( index != -1 ){
							resend = packetHasSent.get(index);
							packetHasSent.remove(index);
						}
					}
					
					if( resend != null ){
						//立即重发：经待发送列表发出，发出后重新进入已发送列表，丢失时仍会重发
						synchronized(packetToSent){
							packetToSent.add(resend);
							packetToSent.notifyAll();
						}
					}
				}
				
				// Acknowledgements go straight to the socket and bypass the queues and resend
				// tracking; a lost acknowledgement is only replaced when the peer resends and a
				// new one is produced.
				if( packetToReply != null ){//回复报告
					udpPacket.sendData(packetToReply.getData(), packetToReply.getAddr());//UDP发送
				}
			}//while
		}//run
		
		/**
		 * 解包
		 * @param pkg 数据包
		 * @return 一个完整的逻辑数据包(MessagePacket)
		 * 如果返回值为NULL说明该数据包的逻辑数据包并没有接收完成
		 */
		public MessagePacket parsePackage( byte[] pkg ,SocketAddress addr){
			byte[] header = ByteArray.subBytes(pkg, 0, PredefineConstant.package_define.packageHeaderLength);

			PackageHeader ph = PackageHeader.fromBytes(header);
			
			long clientId = ph.getClientId();
			long dataNumber = ph.getDataNumber();//获取数据编号
			long totalCount = ph.getTotalPackageCount();//获取包总数
			byte type = ph.getPackageType();//获取包类型
			long packageNumber = ph.getPackageNumber();//获取包序号
			long declaredBodyLength = ph.getPackageBodyLength();
			// For a 100-byte datagram and a header length of 20, declared body lengths from 0 to
			// 80 are accepted and 81 returns null before any state changes.
			if( declaredBodyLength < 0 || declaredBodyLength > pkg.length - PredefineConstant.package_define.packageHeaderLength ){
				return null;//包头声明的数据长度超出实际数据包长度
			}
			int packageBodyLength = (int)declaredBodyLength;//获取本包中数据的长度
			byte[] bodyBytes = ByteArray.subBytes(pkg,PredefineConstant.package_define.packageHeaderLength,packageBodyLength);//从数据包中提取业务数据
			
			Map<Long,PackBytesArray> bdMap = bizDatas.get(clientId);
			if( bdMap == null ){
				bdMap = new HashMap<Long, PackBytesArray>();
				bizDatas.put(clientId, bdMap);
			}
			
			PackBytesArray bd = bdMap.get(dataNumber);
			
			if( bd == null ){
				bd = new PackBytesArray(clientId,dataNumber,totalCount);//根据第一次包的数据建立字节数组
				bdMap.put(dataNumber, bd);
			}
			
			bd.addPackage(packageNumber, bodyBytes);
			
			MessagePacket mp = null;
			if( bd.isCompletion() ){
				BasicMessage bm = MessageFactory.fromBytes(bd.getCompletionBytes(),type);
				mp = new MessagePacket(clientId, dataNumber, bm, addr);
				// Only the block entry is removed; a client map left empty here is deleted later
				// by the recover thread.
				bizDatas.get(clientId).remove(dataNumber);
			}
			
			// Wakes the recover thread, which waits while bizDatas is empty.
			bizDatas.notifyAll();
			
			return mp;
		}
	}
	
	/**
	 * Walks from the end so that each remove leaves the indexes still to be visited unchanged; it
	 * matches the data number only, across all clients. The recover thread calls it while holding
	 * bizDatas, so that path locks bizDatas and then packetHasDispatch.
	 */
	private void removeHasDispatchPacketByDataNumber( long dataNumber ){
		Log.d("debug", "删除编号为："+dataNumber+"的数据包...");
		synchronized (packetHasDispatch) {
			for( int i = packetHasDispatch.size() - 1; i >= 0; i-- ){
				Packet p = packetHasDispatch.get(i);
				
				PackageHeader ph = PackageHeader.fromBytes(ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength));
				if( ph.getDataNumber() == dataNumber ){
					packetHasDispatch.remove(i);
				}
			}
		}		
	}
	
	/**
	 * 在指定的package列表中，查询指定的package的对象位置
	 * @param source 指定的package列表
	 * @param searchPacket 指定的package
	 * @return -1 为不存在于这个列表，其他的为具体的位置
	 */
	private int searchFromPacketList( List<Packet> source, Packet searchPacket ){
		// Packets are matched by client id, data number and package number taken from the header,
		// and type and address are ignored, which is how a REPLIES or RESEND header finds the data
		// packet it refers to; callers hold the lock of source, and the first match is returned.
		int index = -1;

		if( source == null || source.size() == 0 ){
			return index;
		}
		
		byte[] allBytes = searchPacket.getData();
		
		byte[] theadBytes = ByteArray.subBytes(allBytes, 0, PredefineConstant.package_define.packageHeaderLength);
		PackageHeader tph = PackageHeader.fromBytes(theadBytes);
		
		for( int i = 0; i < source.size(); i++ ){
			Packet p = source.get(i);
			PackageHeader ph = null;
			
			byte[] headerBytes = ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
			ph = PackageHeader.fromBytes(headerBytes);
			
			if( tph.getClientId() == ph.getClientId() && tph.getDataNumber() == ph.getDataNumber() && tph.getPackageNumber() == ph.getPackageNumber() ){
				index = i;
				break;
			}
		}
		
		return index;
	}

	/**
	 * 打印数据包
	 * @param p
	 */
	private String printPacket( Packet p ){
		// Builds a single log line from the header fields, logs it and also returns it.
		String result = "";
		byte[] headBytes = ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
		PackageHeader ph = PackageHeader.fromBytes(headBytes);
		result += ("客户端编号："+ph.getClientId());
		result += ("包类型："+ph.getPackageType());
		result += ("数据编号："+ph.getDataNumber());
		result += ("包序号："+ph.getPackageNumber());
		result += ("总包数："+ph.getTotalPackageCount());
		Log.d("debug", result);
		return result;
	}	
	
	class MessageDispatcherThread implements Runnable {
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Takes one received message at a time; when a handler is set, each message gets its own
		 * new thread, so handlers run concurrently and may finish out of order; with no handler
		 * the message is discarded.
		 */
		public void run(){
			while( true ){
				if( !flag ){
					Log.d("debug", "终止业务包分发线程!");
					break;
				}
				
				synchronized (messageHasRecv) {
					while( messageHasRecv.size() == 0 && flag){
						try {
							messageHasRecv.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}//while
					if( flag){
						//业务数据分发
						MessagePacket mp = messageHasRecv.poll();//获取一个已经接收的业务包
						
						if( messageHandler != null ){
							HandleBizMessageThread hbmt = new HandleBizMessageThread(mp.getBasicMessage(), mp.getClientId(), mp.getAddr());
							Thread handleThread  = new Thread(hbmt);
							handleThread.start();					
						}
					}else{
						Log.d("debug", "终止业务包分发线程!");
						break;
					}
					
				}//synchronized
				
				// Runs after messageHasRecv is released, so logging never holds the dispatcher's
				// lock while taking the other lists' locks.
				printShareListSize();
			}//while
		}
	}
	
	public class HandleBizMessageThread implements Runnable{
		private BasicMessage basicMessage;
		private long clientId;
		private SocketAddress socketAddress;
		
		public HandleBizMessageThread(
				BasicMessage bm, long clientId, SocketAddress addr){
			this.basicMessage = bm;
			this.clientId = clientId;
			this.socketAddress = addr;
		}

		@Override
		public void run() {
			// A non-null reply goes back through sendMessage to the same client id and address and
			// receives a new data number of its own.
			BasicMessage result = messageHandler.handleMessage(basicMessage,clientId,socketAddress);
			if( result != null ){//处理器返回null表示无需回复
				sendMessage(clientId, result,socketAddress);
			}
		}
		
	}
	
	/**
	 * 调试信息:
	 * 本方法用于获取共享链表的大小并输出
	 * 生产环境中应该关闭此方法
	 */
	private void printShareListSize(){
		// Each size is read under its own lock, one after another, so the logged numbers are not
		// taken at a single instant.
		int packetToSentSize;
		synchronized (packetToSent) {
			packetToSentSize = packetToSent.size();
		}
		int packetHasSentSize;
		synchronized (packetHasSent) {
			packetHasSentSize = packetHasSent.size();
		}
		int packetHasRecvSize;
		synchronized (packetHasRecv) {
			packetHasRecvSize = packetHasRecv.size();
		}
		int packetHasDispatchSize;
		synchronized (packetHasDispatch) {
			packetHasDispatchSize = packetHasDispatch.size();
		}
		
		int messageToSentSize;
		synchronized (messageToSent) {
			messageToSentSize = messageToSent.size();
		}
		
		int messageHasRecvSize;
		synchronized (messageHasRecv) {
			messageHasRecvSize = messageHasRecv.size();
		}
		
		int dataNumberBufferSize;
		synchronized (dataNumberBuffer) {
			dataNumberBufferSize = dataNumberBuffer.size();
		}
		Log.d("debug", "待发送的数据包:"+packetToSentSize);
		Log.d("debug", "已发送待确认的数据包(重发队列):"+packetHasSentSize);
		Log.d("debug", "已经接收的数据包:"+packetHasRecvSize);
		Log.d("debug", "已经接收并处理但还没组成业务包的的数据包:"+packetHasDispatchSize);
		Log.d("debug", "待发送的业务包:"+messageToSentSize);
		Log.d("debug", "已接收的业务包:"+messageHasRecvSize);
		Log.d("debug", "已处理的数据块编号缓冲区大小："+dataNumberBufferSize);
	}
	
	
	/**
	 * 垃圾回收线程
	 * 服务于bizDatas结构，逐一核对各个待接收的数据块是否在30秒内有数据更新，如果没有更新，则删除该数据块中缓存的包
	 *
	 */
	public class RecoverThread implements Runnable{
		private boolean flag=true;
		
		public synchronized void shutDownThread()
		{
			flag = false;
		}
		public synchronized boolean isRunning()
		{
			return flag;
		}
		
		/**
		 * Waits while bizDatas is empty; after that each pass, with no pause between passes,
		 * deletes empty client maps and removes at most one block whose last receive is older than
		 * MAX_RECV_INTERVAL, together with its fragments in packetHasDispatch.
		 */
		public void run() {
			while( true ){
				if( !flag ){
					Log.d("debug", "终止垃圾回收线程!");
					break;
				}
				
				synchronized ( bizDatas ) {
					while( (bizDatas == null || bizDatas.size() == 0) && flag){
						try {
							bizDatas.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if( bizDatas != null && bizDatas.size() > 0 ){
						long cid = -1;
						long dn = -1;
						Iterator<Long> iterator = bizDatas.keySet().iterator();
						while( iterator.hasNext() ){
							long clientId = iterator.next();
							Map<Long, PackBytesArray> packBytesArrayMap = bizDatas.get(clientId);
							if( packBytesArrayMap == null || packBytesArrayMap.size() == 0 ){
								//确保不存在没有数据的数据块列表
								iterator.remove();
								continue;
							}
							
							// cid is overwritten for every client that still has blocks, but the
							// pair is only used once dn is set; with client A having nothing
							// expired and client B one expired block, cid ends as B and that block
							// is removed.
							cid = clientId;
							
							for( long dataNumber : packBytesArrayMap.keySet() ){
								long currentTime = System.currentTimeMillis();
								PackBytesArray pba = packBytesArrayMap.get(dataNumber);
								
								if( currentTime - pba.getLastRecvTime() > PredefineConstant.conn_config.MAX_RECV_INTERVAL ){//保存数据块的超时时间
									dn = dataNumber;
									break;
								}
							}
							
							if( cid != -1 && dn != -1 )
								break;
						}//for
						
						if( cid != -1 && dn != -1 ){
							if( bizDatas.get(cid) != null )
								bizDatas.get(cid).remove(dn);
							removeHasDispatchPacketByDataNumber( dn );
						}
					}
			}//synchronized
			}//while
		}
		
	}//线程

	/**
	 * 
	 * 停止服务器
	 * 
	 * 
	 */
	@Override
	public void stopMessenger() {
		// packetSenderRunnable is only set by startMessenger, so a server that was never started
		// returns here.
		if( packetSenderRunnable == null ){
			return;//未成功启动时没有可停止的线程
		}
		// Flags are cleared before the interrupts, so each thread woken from wait sees a false
		// flag and leaves its loop instead of waiting again; the threads are not joined, so this
		// returns before they finish.
		packetSenderRunnable.shutDownThread();
		packetReSenderRunnable.shutDownThread();
		unPackRunnable.shutDownThread();
		messageSenderRunnable.shutDownThread();
		messageDispatcherRunnable.shutDownThread();
		recoverRunnable.shutDownThread();
		
		packetSenderThread.interrupt();
		packetReSenderThread.interrupt();
		unPackThread.interrupt();
		messageSenderThread.interrupt();
		messageDispatcherThread.interrupt();
		recoverThread.interrupt();
		
		udpPacket.stopService();
	}
}
