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
import com.syvonia.net.udp.UDPPacketClient;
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
 * UDP（基于用户数据报协议）数据传输客户端实现
 * <dl>
 * <dt>该类为UDP数据传输服务客户端的实现</dt>
 * <dd>操作步骤总结如下：
 * <ol>
 * <li>实现MessageHandler接口处理接收到的消息</li>
 * <li>建立数据传输客户端实例:Messenger messenger=new UDPMessagerClient();</li>
 * <li>设置接收数据处理方式：messenger.setMessageHandler(new MessageHandler实现类());</li>
 * <li>启动数据传输服务：messenger.startMessenger();</li>
 * <li>发送数据：messenger.sendMessage(clientId, bm, addr);</li>
 * </ol>
 * </dd>
 * </dl>
 * 
 */
public class UDPMessagerClient implements Messenger {
	
	// 待处理的待发送数据包集合
	// ：该数据包，由Messenger启动时，由PacketSender负责发送，同时被添加到packetHasSent队列
	private LinkedList<Packet> packetToSent; 
	// 已发送等待反馈数据包集合
	// ：该数据包，由PacketSender发送，PacketReSender重发，UnPackThread在收到相应ACK包后删除
	private LinkedList<Packet> packetHasSent; 
	// 已接收待处理数据包集合
	// ：该数据包，由ClientPacketServiceHandler接收后添加进来，UnPackThread负责处理，并添加到packetHasDispatch队列
	private LinkedList<Packet> packetHasRecv; 
	// 已处理但为组装成完整业务包数据包集合
	// ：该数据包，由UnPackThread处理后添加，然后根据总包数判断是否组成当前业务包，组成后从列表移除，
	// 否则一直存在，直到超时（RecoverThread）后删除
	private LinkedList<Packet> packetHasDispatch;
	// 待发送业务包集合
	// ：业务包由实现类调用该类的接口提交进来，由MessageSender负责处理发送
	private LinkedList<MessagePacket> messageToSent; 
	// 已接收业务包集合（等待业务包交付托管处理）
	// 该数据包由UnPackThread组装业务互包后并打包添加进来，MessageDispatcherThread负责从队列移除，
	// 然后传递给实现了MessageHandler接口的托管实现类处理，如果托管处理未实现，直接移除
	private LinkedList<MessagePacket> messageHasRecv; 
	// 已处理的数据包编号队列
	// ：该队列模拟先进先出队列处理方式，用于存储已处理业务包的编号，最多PredefineConstant.queue_config.DATA_NUMBER_BUFFER_MAX_LENGTH个
	// 该元素添加由UnPackThread完成，业务组装互包后添加进该队列，如果该队列为满，会在添加前移除最早进来的编号数据
	// 如果当前数据包，他所对应的业务包编号已保存在该队列中，代表属于迟到的已处理过的包，直接删除
	private Queue<Long> dataNumberBuffer; 
	
	// 数据包发送器
	private PacketSender packetSenderRunnable; 
	/**
	 * Each Thread field holds the thread running the runnable declared just above it;
	 * stopMessenger uses the runnable to clear its flag and the thread to interrupt it.
	 */
	private Thread packetSenderThread;
	// 数据包重发器
	private PacketReSender packetReSenderRunnable; 
	private Thread packetReSenderThread;
	// 数据包解包器
	private UnPackThread unPackRunnable; 
	private Thread unPackThread;
	// 业务包发送器
	private MessageSender messageSenderRunnable; 
	private Thread messageSenderThread;
	// 业务包分发器
	private MessageDispatcherThread messageDispatcherRunnable; 
	private Thread messageDispatcherThread;
	// 业务包组装缓冲区的内存恢复工具
	private RecoverThread recoverRunnable; 
	private Thread recoverThread;

	// UDP数据包服务对象
	private UDPPacketClient udpPacket; 
	
	// 托管处理的处理器
	private MessageHandler messageHandler;
	
	// 互包缓冲集合
	// <key1,value1>
	// key1=数据包的客户端编号,
	// value1=<key2,value2>
	// value1中的key2=数据包的数据番号,
	// value2=PackBytesArray
	private Map<Long, Map<Long, PackBytesArray>> bizDatas = 
		new HashMap<Long, Map<Long, PackBytesArray>>();
	
	/**
	 * 初始化数据容器和UDP服务
	 * <dl>
	 * <dt>初始化步骤如下</dt>
	 * <dd>1.初始化数据队列</dd>
	 * <dd>2.新建UDP数据包服务对象，并设置处理器为ClientPacketServiceHandler</dd>
	 * </dl>
	 */
	public UDPMessagerClient() {
		// Every queue is created before any worker exists, and each list later serves as its own
		// lock and wait/notify monitor, so these fields must not be reassigned once startMessenger
		// has run.
		packetToSent = new LinkedList<Packet>();
		packetHasSent = new LinkedList<Packet>();
		packetHasRecv = new LinkedList<Packet>();
		packetHasDispatch=new LinkedList<Packet>();
		messageToSent = new LinkedList<MessagePacket>();
		messageHasRecv = new LinkedList<MessagePacket>();
		// Typed as a Queue but backed by a LinkedList, so poll removes the oldest data number and
		// offer appends the newest; UnPackThread relies on this order to evict the oldest entry
		// first.
		dataNumberBuffer=new LinkedList<Long>();
		
		if(udpPacket==null){
			try {
				// If the socket cannot be opened, the exception is only logged and udpPacket stays
				// null. startMessenger then logs an error and starts nothing, and stopMessenger
				// returns early because no runnable was created.
				udpPacket=new UDPPacketClient();
				udpPacket.setPacketServiceHandler(new ClientPacketServiceHandler());
			} catch (SocketException e) {
				Log.d("调试",this.getClass()+"数据包收发服务程序启动出现异常...");
				e.printStackTrace();
			}
		}
	}

	/**
	 * UDP数据包构建托管处理类</br>
	 * ：收包的唯一入口，在该类中把数据包添加到待解包缓存
	 * 
	 */
	public class ClientPacketServiceHandler implements PacketServiceHandler {
		/**
		 * UDP服务收到数据包后在此方法中进行托管
		 * <dl>
		 * <dt>处理步骤：</dt>
		 * <dd>1.将直接收到的字节数组生成Packet对象</dd>
		 * <dd>2.将该包放入packetHasRecv集合中，最后通知解包程序处理该包</dd>
		 * </dl>
		 * 
		 * @param data 接收到的数据字节数组
		 * @param addr 数据发送者地址信息
		 */
		public void handlePacket(final byte[] data,final SocketAddress addr) {
			// 不足一个包头长度的数据不是有效数据包
			if (data == null || data.length < PredefineConstant.package_define.packageHeaderLength) {
				// Shorter datagrams are dropped here because every later step reads the first
				// packageHeaderLength bytes as a header without checking the length again.
				return;
			}
			// 生成清包对象
			Packet packet=new Packet(addr,data);
			// Runs on the UDP service's receiving thread and holds the lock only long enough to
			// append the packet and wake UnPackThread, the single consumer of packetHasRecv.
			synchronized(packetHasRecv){
				// 添加到待处理的接收的数据包集合
				packetHasRecv.add(packet);
				// 通知UnPackThread该线程处理接收到的数据包（packetHasRecv）,等待方式：packetHasRecv.wait();
				packetHasRecv.notifyAll();				
			}
		}	
	}

	/**
	 * 提交一条消息（即业务包）
	 * <dl>
	 * <dt>操作步骤如下：</dt>
	 * <dd>1、获取当前数据包编号</dd>
	 * <dd>2、将传入的参数转换为MessagePacket对象并添加到messageToSent集合中</dd>
	 * <dd>3、通知MessageSender:消息（业务）数据包已经添加（messageToSent），等待方式：messageToSent.wait();</dd>
	 * </dl>
	 * 
	 * @param clientId 唯一标识客户端id
	 * @param bm 待发送的业务包
	 * @param addr 目标地址信息
	 */
	public void sendMessage(final long clientId, final BasicMessage bm,
			final SocketAddress addr) {
		
		// 生成业务包编号
		final long dataNumber = DataNumberGenerator.makeSerialNumber();
		
		// The data number is generated outside the lock and passed with the message to
		// Pack.makePackages; the receiver's parsePackage groups parts by the data number it reads
		// from each header.
		synchronized(messageToSent){
			// 生成业务包
			MessagePacket mp = new MessagePacket(clientId, dataNumber, bm, addr);
			// 添加到待处理的消息切割集合
			this.messageToSent.add(mp);
			// 通知MessageSender线程：消息（业务）数据包已经添加,等待方式：messageToSent.wait();
			this.messageToSent.notifyAll();	
		}
		
		try {
			// Each call pauses the submitting thread for about one millisecond after queuing. An
			// interrupt during that pause is printed and not re-raised.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置托管处理器，在构建业务包完成后使用
	 */
	public void setMessageHandler(MessageHandler handler) {
		// MessageDispatcherThread reads this field without synchronization. Messages dequeued
		// while it is still null are discarded, not held.
		this.messageHandler = handler;
	}
	
	/**
	 * 启动消息传递服务
	 * <dl>
	 * <dt>启动模块有：</dt>
	 * <dd>1、PacketSender：数据包发送线程类</dd>
	 * <dd>2、PacketReSender：数据包重发线程类</dd>
	 * <dd>3、UnPackThread：数据包解包线程类</dd>
	 * <dd>4、MessageSender：业务包切割线程类</dd>
	 * <dd>5、MessageDispatcherThread：业务包分发线程类</dd>
	 * <dd>6、RecoverThread：业务包等待队列回收线程类</dd>
	 * </dl>
	 */
	public void startMessenger() {
		// udpPacket is null only when the constructor failed to open the socket.
		if(udpPacket!=null){
			//启动UDP数据包服务
			udpPacket.startService();
			
			//启动各种Thread线程服务			
			// 数据包发送器
			packetSenderRunnable=new PacketSender();
			packetSenderThread=new Thread(packetSenderRunnable);
			// The start order does not matter, because each thread blocks on its own queue until
			// work arrives.
			packetSenderThread.start();
			// 数据包重发器
			packetReSenderRunnable=new PacketReSender();
			packetReSenderThread=new Thread(packetReSenderRunnable);
			packetReSenderThread.start();
			// 数据包解包器
			unPackRunnable=new UnPackThread();
			unPackThread=new Thread(unPackRunnable);
			unPackThread.start();
			// 业务包发送器
			messageSenderRunnable=new MessageSender();
			messageSenderThread=new Thread(messageSenderRunnable);
			messageSenderThread.start();
			// 业务包分发器
			messageDispatcherRunnable=new MessageDispatcherThread();
			messageDispatcherThread=new Thread(messageDispatcherRunnable);
			messageDispatcherThread.start();
			// 业务包恢复器:主要对未接收完整业务包列表数据(bizDatas)进行清理
			recoverRunnable=new RecoverThread();
			recoverThread=new Thread(recoverRunnable);
			recoverThread.start();
		}else{
			Log.d("error", "服务器未启动!");
		}
	}

	/**
	 * 业务包发送线程类
	 * <dl>
	 * <dt>业务包发送程序，负责将用户提交的数据包拆成基本数据包，并将该基本包存入待发送数据包队列中(消息发送由网络底层完成)</dt>
	 * <dd>操作步骤如下：</dd>
	 * <dd>1.从待处理的消息切割集合messageToSent中取出一个业务包</dd>
	 * <dd>2.将该业务包切割成基本数据包，并将其添加到待发送的数据包集合(packetToSent)</dd>
	 * <dd>3.重复步骤2，直至所有基本包添加到队列</dd>
	 * <dd>4.通知PacketSender:待发送数据包队列中已添加消息，等待方式：packetToSent.wait();</dd>
	 * <dd>5.保持步骤1~4的循环，直至线程终止</dd>
	 * </dl>
	 * 
	 */
	public class MessageSender implements Runnable {
		// 线程是否运行标识
		private boolean flag = true;
		/**
		 * 该方法用于终止业务包发送线程类
		 * <dl>
		 * <dt>相当于终止业务包切割服务</dt>
		 * <dd>1.获取当前对象锁的使用权限</dd>
		 * <dd>2.将业务包发送线程运行标识flag赋为false</dd>
		 * </dl>
		 */
		public synchronized void shutDownThread() {
			// This only sets the flag. A thread blocked in messageToSent.wait() sees the change
			// once stopMessenger interrupts it, because its wait loop re-checks the flag.
			this.flag = false;
		}
		
		/**
		 * 判断业务包发送线程类是否处于运行状态
		 * 
		 * @return 业务包发送线程类是否处于运行状态
		 */
		public synchronized boolean isRunning(){
			return this.flag;
		}

		/**
		 * 业务包发送线程实现的主体
		 * <dl>
		 * <dt>操作步骤如下：</dt>
		 * <dd>1.等待消息（业务）数据包已经添加，等待方式：messageToSent.wait()</dd>
		 * <dd>2.从待处理的消息切割集合messageToSent中取出一个业务包</dd>
		 * <dd>3.将该业务包切割成基本数据包，并将其添加到待发送的数据包集合(packetToSent)</dd>
		 * <dd>4.重复步骤3，直至所有基本包添加到队列</dd>
		 * <dd>5.通知PacketSender:待发送数据包队列中已添加消息，等待方式：packetToSent.wait()</dd>
		 * <dd>6.保持步骤1~5的循环，直至线程终止</dd>
		 * </dl>
		 */
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止业务包发送线程!");
					return;
				}
				synchronized(messageToSent){
					// 如果没有消息数据包，等待，wait()
					while (messageToSent.size() == 0&&this.flag) {
						try {
							messageToSent.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (this.flag) {
						// 取出第一个消息切割数据包
						MessagePacket mp = messageToSent.poll();	
						// 获得数据包信息
						BasicMessage bm = mp.getBasicMessage();
						long clientId = mp.getClientId();
						long dataNumber = mp.getDataNumber();
						SocketAddress addr = mp.getAddr();
						// 存储拆分后的结果
						byte[][] packets = Pack.makePackages(clientId, dataNumber, bm);
						// 循环把包数据添加到待发送的数据包集合
						for (int i = 0; i < packets.length; i++) {
							// Each array from Pack.makePackages becomes one Packet addressed to
							// the message's target, queued in array order. The messageToSent lock
							// stays held throughout, so sendMessage callers block until the whole
							// message has been queued.
							byte[] bytes = packets[i];
							Packet p = new Packet(addr, bytes);
							// Locks nest as messageToSent, then packetToSent. Notifying after each
							// packet lets PacketSender start sending before the rest of the
							// message is queued.
							synchronized(packetToSent){								
								// 添加到待发送数据包集合
								packetToSent.add(p);
								// 通知packetSender线程：数据包已添加
								packetToSent.notifyAll();
							}
						}
					}else{
						Log.d("debug", "终止业务包发送线程!");
						return;
					}
				}
			}
		}
	}

	/**
	 * 数据包发送程序，负责将待发送数据包发送到指定地址,并将该包添加到待二次发送的数据包集合中
	 * 
	 */
	public class PacketSender implements Runnable {
		// 线程是否运行标识
		private boolean flag = true;
		/**
		 * 该方法用于终止数据包发送线程类
		 * <dl>
		 * <dt>相对于停机...</dt>
		 * <dd>1.获取当前对象锁的使用权限</dd>
		 * <dd>2.将数据包发送线程运行标识flag赋为false</dd>
		 * </dl>
		 */
		public synchronized void shutDownThread(){
			this.flag=false;
		}
		/**
		 * 判断数据包发送线程类是否处于运行状态
		 * 
		 * @return 数据包发送线程类是否处于运行状态
		 */
		public synchronized boolean isRunning(){
			return this.flag;
		}
		
		/**
		 * Sends one packet per pass while holding the packetToSent lock, then moves it to
		 * packetHasSent, where PacketReSender may resend it and UnPackThread may drop it. Locks
		 * nest as packetToSent, then packetHasSent.
		 */
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止基本包发送线程!");
					return;
				}
				synchronized(packetToSent){
					// 如果没有数据包要发送，wait()
					while (packetToSent.size() == 0&&this.flag) {
						try {
							packetToSent.wait();
						} catch (Exception e) {							
							e.printStackTrace();
						}
					}
					if (this.flag) {
						// 获得数据包
						Packet p = packetToSent.poll();
						// 发送数据
						udpPacket.sendData(p.getData(), p.getAddr());						
						// 设置最后发送信息
						p.setLastSendTime(System.currentTimeMillis());
						
						// 发送次数未达上限时，放入待重发集合
						if (p.getSendCount() < 30) {
							// The count rises only when the packet is tracked again. A packet with
							// count 29 is sent, becomes 30 and is tracked once more; on its next
							// send it fails this test and is no longer kept for resending or
							// acknowledgement matching.
							p.setSendCount(p.getSendCount()+1);
							synchronized(packetHasSent){
								// 添加进待重发的数据包集合
								packetHasSent.add(p);
								// 通知packetReSender线程：packetHasSent数据包已添加
								packetHasSent.notifyAll();
							}
						}
					} else {
						Log.d("debug", "终止基本包发送线程!");
						return;
					}
				}
			}
		}
	}

	/**
	 * 数据包重发(判断是否接收到返回包，没到进行重发)
	 * 
	 */
	public class PacketReSender implements Runnable {
		// 当前线程是否正在运行标识
		private boolean flag = true;
		/**
		 * 终止线程
		 */
		public synchronized void shutDownThread(){
			this.flag=false;
		}
		/**
		 * 返回当前线程的运行标识
		 * 
		 * @return 当前线程的运行标识:true表示正在运行，反之则反
		 */
		public synchronized boolean isRunning(){
			return this.flag;
		}
		
		/**
		 * Each pass moves at most one packet whose last send is older than RESEND_INTERVAL_TIME
		 * back to packetToSent. When none is overdue, the loop scans again right away without
		 * waiting.
		 */
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止基本包重发线程!");
					return;
				}
				// 待重复发送的包备份
				Packet toResend = null;
				
				synchronized(packetHasSent){
					// 如果返回包列表为空，且线程运行中，等待
					while (packetHasSent.size() == 0&&this.flag) {
						try {
							packetHasSent.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 如果线程不在运行中，则返回，终止本线程
					if(!this.flag){
						Log.d("debug", "终止基本包重发线程!");
						return;
					}
					
					// 循环包列表，距上次发送超过200毫秒仍未确认的包进行重发
					for (int i = 0; i < packetHasSent.size(); i++) {
						Packet p = packetHasSent.get(i);
						long currentTime = System.currentTimeMillis();
						// Example: with an interval constant of 200 and a last send at 1000 ms,
						// the packet is skipped at 1200 ms (200 is not greater than 200) and taken
						// at 1201 ms.
						long interval = currentTime - p.getLastSendTime();
						if (interval <= PredefineConstant.package_define.RESEND_INTERVAL_TIME) {
							continue;
						}
						p.setLastSendTime(System.currentTimeMillis());
						// 将该重复包进行存准备送出
						toResend = p;
						// 从返回列表删除
						packetHasSent.remove(i);
						break;
					}
				}
				// 将需要返送的包放回待发送集合
				if (toResend != null) {
					// packetToSent is locked only after packetHasSent has been released, so this
					// thread never holds both locks at once.
					synchronized(packetToSent){
						packetToSent.add(toResend);
						// 通知packetSender线程：数据包已添加
						packetToSent.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * 解包线程：把已经收到的包进行解包分析
	 */
	public class UnPackThread implements Runnable {
		// 该线程是否正在运行中
		private boolean flag = true;
		/**
		 * 终止解包程序线程
		 */
		public synchronized void shutDownThread(){
			this.flag=false;
		}
		/**
		 * 返回该进程的运行状态
		 * 
		 * @return 该进程的运行状态:true表示正在运行，反之则反
		 */
		public synchronized boolean isRunning(){
			return this.flag;
		}

		/**
		 * One received packet is handled per pass. The repeat, late and checksum tests and the
		 * branch on package type run under the packetHasRecv lock. The queue changes for
		 * acknowledgements, resend requests and completed messages, and the outgoing ACK, happen
		 * after that lock is released, using the locals set here.
		 */
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止解包线程!");
					return;
				}
				// 表示需要从发送队列中删除的备份包，必须在从接收包队列移除后，设置该备份包
				Packet packetToDelete = null;
				// 需要重新发送的备份包
				Packet packetToResend = null;
				// 需要回复的ACK包
				Packet packetToReply = null;
				// 已解包数据包备份
				Packet currentPacket = null;
				// 完整业务包
				MessagePacket messagePacket = null;
				
				// A packet is reassembled or recorded only when it is not a repeat, not late and
				// its checksum matches.
				boolean isPacketRepeat=false;
				boolean isPacketHasDispatch=false;
				boolean isVerificationTrue=false;
				
				synchronized(packetHasRecv){
					// 如果接收包队列里为空时，线程挂起,执行wait()
					while (packetHasRecv.size() == 0&&this.flag) {
						try {
							packetHasRecv.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(!this.flag){
						Log.d("debug", "终止解包线程!");
						return;
					}
					// 运行到此为线程被唤醒
					// 提取接收队列里面第一个数据包
					Packet p = packetHasRecv.poll();
					// 记录当前数据包，为后序删除提供备份
					currentPacket = p;
					
					printPacket(p);
					
					// 判断是否是重复包
					int pkgIndex=-1;
					synchronized(packetHasDispatch){
						// A match on client id, data number and package number in
						// packetHasDispatch means this part was already stored for a message that
						// is still being assembled.
						pkgIndex=searchFromPacketList(packetHasDispatch, p);
					}
					if(pkgIndex!=-1) isPacketRepeat=true;
					
					byte[] headerBytes = ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
					PackageHeader ph = PackageHeader.fromBytes(headerBytes);
					
					// 判断是否迟到已处理包
					synchronized (dataNumberBuffer) {
						// Matches on data number alone. The buffer holds the numbers of completed
						// messages, so a part that arrives after its message was delivered is
						// caught here even after packetHasDispatch has been cleared of that
						// number.
						for (Iterator<Long> iterator = dataNumberBuffer.iterator(); iterator.hasNext();) {
							long dn = iterator.next();
							if(dn==ph.getDataNumber()) isPacketHasDispatch=true;
						}
					}
										
					// 校验检验码
					long checksum=ph.getChecksum();
					// 获取全部字节数组
					byte[] bytes = p.getData();
					// 获取包头
					PackageHeader header = PackageHeader.fromBytes(ByteArray.subBytes(bytes,0,PredefineConstant.package_define.packageHeaderLength));
					// 设置包头校验码为0
					header.setChecksum(0L);
					// 合并二进制数组
					byte[] bs=ByteArray.joinTwoArray(header.getBytes(), ByteArray.subBytes(bytes, PredefineConstant.package_define.packageHeaderLength, bytes.length-PredefineConstant.package_define.packageHeaderLength));
					// 计算包校验码
					long vChecksum=ChecksumMaker.get32BitCheckSum(bs);
					if(checksum==vChecksum) isVerificationTrue=true;
										
					byte packageType = ph.getPackageType();

					if (packageType == PredefineConstant.data_type.REPLIES) {
						// 该包为ACK包，需删除packetHasSent队列相对应的发送包
						packetToDelete = p;
					} 
					else if (packageType == PredefineConstant.data_type.RESEND) {
						// 该包要求重发对应的发送包
						packetToResend = p;
					} 
					else {
						// 构建该包的确认(ACK)包回复对方
						PackageHeader rep = PackageHeader.fromBytes(headerBytes);

						// The ACK is the received header with only its type changed, so it keeps
						// the client id, data number and package number that searchFromPacketList
						// matches against packetHasSent on the sending side.
						rep.setPackageType(PredefineConstant.data_type.REPLIES);
						rep.setChecksum(0L);
						// The checksum is computed over the ACK header with the field zeroed
						// first, the same rule used to verify incoming packets. Repeats and late
						// parts that pass verification are still acknowledged.
						long cs=ChecksumMaker.get32BitCheckSum(rep.getBytes());
						rep.setChecksum(cs);
						// 构建接收包确认包
						Packet rp = new Packet(p.getAddr(), rep.getBytes());
						// 放入回发包中等待送出；校验失败的包不确认，发送端会重发
						if(isVerificationTrue) packetToReply = rp;

						// 非重复、非已处理且校验正确的包才进行解包
						if(!isPacketRepeat&&!isPacketHasDispatch&&isVerificationTrue){
							// 解包
							synchronized (bizDatas) {
								// parsePackage must run while holding the bizDatas lock, because
								// it calls bizDatas.notifyAll; without owning that monitor, the
								// call throws IllegalMonitorStateException.
								messagePacket = parsePackage(p.getData(),p.getAddr());
							}
						}
					}
				}
				
				// 如果业务包不为空，添加到业务接收包列表
				if(messagePacket==null){
					// A packet that passed all three tests but did not complete a message is kept
					// in packetHasDispatch, where later copies with the same identifiers count as
					// repeats.
					if(!isPacketRepeat&&!isPacketHasDispatch&&isVerificationTrue){
						synchronized(packetHasDispatch){
							packetHasDispatch.add(currentPacket);
							packetHasDispatch.notifyAll();
						}
					}
				}else{
					synchronized(messageHasRecv){
						// 添加到业务接收包列表
						messageHasRecv.add(messagePacket);
						// 通知messageDispatcher线程：消息（业务）数据包已经接收完整添加到业务包接收列表
						messageHasRecv.notifyAll();
					}
					
					long dn=messagePacket.getDataNumber();
					// Once a message is complete, its parts are dropped from packetHasDispatch,
					// and its data number moves to dataNumberBuffer to catch any later copies.
					removeHasDispatchPacketByDataNumber(dn);
					
					synchronized (dataNumberBuffer) {
						// 添加记录到已处理的数据块编号缓存
						if(dataNumberBuffer.size()>=PredefineConstant.queue_config.DATA_NUMBER_BUFFER_MAX_LENGTH) dataNumberBuffer.poll();//按缓存长度，最多DATA_NUMBER_BUFFER_MAX_LENGTH个
						dataNumberBuffer.offer(dn); // 使用序列号来判断报重复				
						// 通知缓存监听线程，有新序列号加入
						dataNumberBuffer.notifyAll();
					}
				}

				// 当前需要删除包不为空，且其备份存放的待发送包列表中，删除该备份包
				if (packetToDelete != null && packetHasSent.size() > 0) {
					synchronized(packetHasSent){
						int indexToDelete;
						indexToDelete = searchFromPacketList(packetHasSent, packetToDelete);
						if(indexToDelete != -1){
							packetHasSent.remove(indexToDelete);
						}						
					}
				}

				// 需要重发的包如果不为空，且其备份存放的待发送包列表中，删除该包后，放回待发送集合重发（发出后重新进入待重发集合）
				if(packetToResend != null && packetHasSent.size() > 0){
					// The tracked copy is taken out of packetHasSent before it is queued, so it is
					// never in both lists while PacketSender sends it. A request for a packet that
					// is not tracked does nothing.
					Packet resend=null;
					synchronized(packetHasSent){
						int index =searchFromPacketList(packetHasSent, packetToResend);
						if(index != -1) {
							resend = packetHasSent.get(index);
							packetHasSent.remove(index);
						}
					}
					if(resend!=null){
						synchronized(packetToSent){
							packetToSent.add(resend);
							packetToSent.notifyAll();
						}
					}
				}
				
				// 回复ACK包
				if (packetToReply != null) {					
					// The ACK goes straight through udpPacket instead of packetToSent, so it is
					// never tracked or resent itself.
					udpPacket.sendData(packetToReply.getData(), packetToReply.getAddr());
				}
			}
		}

		/**
		 * 将数据包体存入互包缓存，若业务包已接收完整则组装成业务传输包
		 * 
		 * @param pkg 数据包字节数组
		 * @param addr 发送者地址信息
		 * @return 完整的业务传输包，未完整时为null
		 */
		public MessagePacket parsePackage(byte[] pkg, SocketAddress addr) {
			// 将头字节序列转换为头对象
			byte[] header = ByteArray.subBytes(pkg, 0, PredefineConstant.package_define.packageHeaderLength);
			PackageHeader ph = PackageHeader.fromBytes(header);
			// 解析头
			long clientId = ph.getClientId();
			long dataNumber = ph.getDataNumber();
			long totalCount = ph.getTotalPackageCount();
			byte type = ph.getPackageType();
			long packageNumber = ph.getPackageNumber();
			// 获得包体
			long bodyLength = ph.getPackageBodyLength();
			// Rejects a body length that is negative or larger than the bytes after the header.
			// Example: with a header of H bytes and a datagram of H+10, a length of 10 is
			// accepted, while 12 returns null and stores nothing.
			if (bodyLength < 0 || bodyLength > pkg.length - PredefineConstant.package_define.packageHeaderLength) {
				return null;
			}
			// The cast cannot overflow, because the check above bounds bodyLength by the length of
			// an array.
			int pl = (int) bodyLength;
			byte[] bodyBytes = ByteArray.subBytes(pkg,PredefineConstant.package_define.packageHeaderLength,pl);

			// 生成记录存贮容器
			// 如果有此客户映射，则取出，否则创建该map到bizDatas
			Map<Long, PackBytesArray> bdMap = bizDatas.get(clientId);
			// Parts are grouped first by client id and then by data number, so two clients can use
			// the same data number without their parts mixing.
			if (bdMap == null) {
				bdMap = new HashMap<Long, PackBytesArray>();
				bizDatas.put(clientId, bdMap);
			}
			// 从该map中找出该包的互包数据对象
			PackBytesArray bd = bdMap.get(dataNumber);
			// 如果没有，则创建新对象
			if (bd == null) {
				// The total count in the first part seen sizes the PackBytesArray; the total
				// counts in later parts are not consulted here.
				bd = new PackBytesArray(clientId, dataNumber, totalCount);
				bdMap.put(dataNumber, bd);
			}
			
			// 向互包存储集合中添加包体数据
			bd.addPackage(packageNumber, bodyBytes);
			
			// 当当前互包存储集合已经完整则处理，否则再等
			MessagePacket mp=null;
			// A completed entry is removed, so a later copy of any part would start a new
			// incomplete entry; UnPackThread uses dataNumberBuffer to keep such copies from
			// reaching this method.
			if (bd.isCompletion()) {
				// 生成基本业务包
				BasicMessage bm = MessageFactory.fromBytes(bd
						.getCompletionBytes(), type);			
				// 生成业务传输包
				mp = new MessagePacket(clientId, dataNumber, bm, addr);
				
				// 清理缓存
				bizDatas.get(clientId).remove(dataNumber);
			}
			// Wakes RecoverThread, which waits while bizDatas is empty. This runs on every call,
			// whether or not a message completed.
			bizDatas.notifyAll();
			return mp;
		}
	}
	
	/**
	 * 依据数据块编码从packetHasDispatch删除
	 * 
	 * @param dataNumber
	 */
	private void removeHasDispatchPacketByDataNumber(long dataNumber){
		Log.d("debug","删除编号为："+dataNumber+"的数据包...");
		// Matches on data number across all clients and walks from the last index down, so each
		// removal shifts only elements already visited. With matching parts at 0, 1 and 2,
		// removals go 2, 1, 0 and none is skipped.
		synchronized(packetHasDispatch){
			// 由后往前进行数据包清理
			for(int i=packetHasDispatch.size()-1;i>=0;i--){
				Packet p=packetHasDispatch.get(i);
				PackageHeader ph=PackageHeader.fromBytes(ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength));
				if(ph.getDataNumber()==dataNumber) packetHasDispatch.remove(i);				
			}
		}
	}
	
	/**
	 * 业务包等待队列回收线程类
	 * <dl>
	 * <dt>包收回程序/垃圾回收类</dt>
	 * <dd>回收不完整的互包库，把超过30秒未收到后续包的不完整记录删除，并在packetHasDispatch中，删除相关联的数据包</dd>
	 * </dl>
	 */
	public class RecoverThread implements Runnable {
		private boolean flag = true;
		public synchronized void shutDownThread(){
			this.flag=false;
		}
		public synchronized boolean isRunning(){
			return this.flag;
		}
		
		/**
		 * Holds the bizDatas lock for a whole pass, so UnPackThread cannot store parts during a
		 * scan. A pass removes empty client maps and at most one expired message, and while
		 * entries remain it loops again without waiting.
		 */
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止垃圾回收线程!");
					return;
				}
				synchronized(bizDatas){		
					// 清理机制：如果数据列表数据为空，先挂起该线程
					while ((bizDatas==null || bizDatas.size()==0)&&this.flag) {
						try {
							bizDatas.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(bizDatas!=null && bizDatas.size()>0){					
						// 查找一个最后一次接收时间距离当前时间已过30秒的记录
						long cid=-1,dn=-1;
						// The first message whose last receipt is older than MAX_RECV_INTERVAL is
						// recorded in cid and dn, and both loops then stop.
						for (Iterator iterator = bizDatas.keySet().iterator(); iterator.hasNext();) {
							long clientId = (Long) iterator.next();
							// 获取缓存子项
							Map<Long, PackBytesArray> packBytesArrayMap=bizDatas.get(clientId);
							// 如果对某个子记录为空，则清除该记录
							if(packBytesArrayMap==null||packBytesArrayMap.size()==0){
								// 清除
								iterator.remove();
							}else{
								for (Iterator iterator2 = packBytesArrayMap.keySet().iterator(); iterator2.hasNext();) {
									long dataNumber = (Long) iterator2.next();
									long currentTime=System.currentTimeMillis();
									PackBytesArray pba=packBytesArrayMap.get(dataNumber);
									// 如果30秒没有后续包收到，则属于废包
									if(currentTime-pba.getLastRecvTime()>PredefineConstant.conn_config.MAX_RECV_INTERVAL){
										cid=clientId;
										dn=dataNumber;
										break;
									}
								}
								if(cid!=-1&&dn!=-1) break;
							}
						}
						// The expired entry is removed only after both iterations finish, because
						// removing it inside the inner loop would make the iterator throw
						// ConcurrentModificationException. Its parts are then cleared from
						// packetHasDispatch, taking that lock inside bizDatas.
						if(cid!=-1 && dn!=-1){
							if(bizDatas.get(cid)!=null) bizDatas.get(cid).remove(dn);
							// 清理对应已接收的数据查询记录
							removeHasDispatchPacketByDataNumber(dn);
						}
					}
				}
			}
		}
	}	
	
	/**
	 * 在指定列表中查找与目标包的客户端编号、数据编号、包序号都相同的包
	 * 
	 * @param source
	 * @param searchPacket
	 * @return 找到的包的下标，未找到时为-1
	 */
	private int searchFromPacketList(List<Packet> source,Packet searchPacket){
		int index=-1;
		// A null or empty list returns -1 without parsing the target's header. The match ignores
		// package type and checksum, which lets an ACK built from a data packet's header find that
		// packet; the first matching index is returned.
		if(source!=null && source.size()!=0){
			// 获取当前资源包头量数据
			byte[] allBytes=searchPacket.getData();
			byte[] theadBytes=ByteArray.subBytes(allBytes, 0, PredefineConstant.package_define.packageHeaderLength);
			PackageHeader tph=PackageHeader.fromBytes(theadBytes);
			// 循环判断列表中的包
			for(int i=0;i<source.size();i++){
				Packet p=source.get(i);
				// 获取该包头数据
				PackageHeader ph=null;
				byte[] headerBytes=ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
				ph=PackageHeader.fromBytes(headerBytes);
				if(tph.getClientId()==ph.getClientId() 
						&& tph.getDataNumber()==ph.getDataNumber() 
						&& tph.getPackageNumber()==ph.getPackageNumber()){
					index=i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * 打印报数据
	 * 
	 */
	private String printPacket(Packet p){
		// Header fields are concatenated without separators between values. The string is logged
		// and returned, and UnPackThread does not use the return value.
		String result="";
		byte[] headBytes=ByteArray.subBytes(p.getData(), 0, PredefineConstant.package_define.packageHeaderLength);
		PackageHeader ph=PackageHeader.fromBytes(headBytes);
		result+="客户端编号："+ph.getClientId();
		result+="包类型："+ph.getPackageType();
		result+="数据编号："+ph.getDataNumber();
		result+="包序号："+ph.getPackageNumber();
		result+="总包数："+ph.getTotalPackageCount();
		Log.d("debug",result);
		return result;
	}
	
	/**
	 * Delivers completed messages one at a time in arrival order. The handler runs while
	 * messageHasRecv is locked, so UnPackThread waits to add another completed message until
	 * handleMessage returns.
	 */
	class MessageDispatcherThread implements Runnable {
		private boolean flag = true;
		public synchronized void shutDownThread(){
			this.flag=false;	
		}
		public synchronized boolean isRunning(){
			return this.flag;				
		}
		
		public void run() {
			while (true) {
				if (!this.flag) {
					Log.d("debug", "终止业务包分发线程!");
					return;
				}
				synchronized(messageHasRecv){
					// 如果没有收到包，等待
					while (messageHasRecv.size() == 0&&this.flag) {
						try {
							messageHasRecv.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 线程被终止
					if(!this.flag){
						Log.d("debug", "终止业务包分发线程!");
						return;
					}
					// 取出最早收到的完整业务包
					MessagePacket mp = messageHasRecv.poll();
					// 调用实现的托管处理器进行托管处理
					if (messageHandler != null) {
						// 交付托管处理器进行处理
						messageHandler.handleMessage(mp.getBasicMessage(), mp
								.getClientId(), mp.getAddr());
					}
				}
				// 显示容器内数量
				printShareListSize();
			}
		}
	}
	/**
	 * 调试时显示中间容量
	 * <dl>
	 * <dt>记录用途如下：</dt>
	 * <dd>1.待发送的数据包</dd>
	 * <dd>2.已发送待确认的数据包(重发队列)</dd>
	 * <dd>3.已经接收的数据包</dd>
	 * <dd>4.已经接收并处理但还没组成业务包的的数据包</dd>
	 * <dd>5.待发送的业务包</dd>
	 * <dd>6.已接收的业务包</dd>
	 * <dd>7.已处理的数据块编号缓冲区大小</dd>
	 * </dl>
	 */
	private void printShareListSize(){
		// Each size is read under its own lock, one after another, so the seven counts may come
		// from different moments. The dispatcher calls this after each message it takes.
		int packetToSentSize,packetHasSentSize, packetHasRecvSize, packetHasDispatchSize;
		int messageToSentSize, messageHasRecvSize, dataNumberBufferSize;
		
		synchronized(packetToSent){packetToSentSize=packetToSent.size();}
		synchronized(packetHasSent){packetHasSentSize=packetHasSent.size();}
		synchronized(packetHasRecv){packetHasRecvSize=packetHasRecv.size();}
		synchronized(packetHasDispatch){packetHasDispatchSize=packetHasDispatch.size();}
		synchronized(messageToSent){messageToSentSize=messageToSent.size();}
		synchronized(messageHasRecv){messageHasRecvSize=messageHasRecv.size();}	
		synchronized(dataNumberBuffer){dataNumberBufferSize=dataNumberBuffer.size();}
		
		Log.d("debug","待发送的数据包:"+packetToSentSize);
		Log.d("debug","已发送待确认的数据包(重发队列):"+packetHasSentSize);
		Log.d("debug","已经接收的数据包:"+packetHasRecvSize);
		Log.d("debug","已经接收并处理但还没组成业务包的的数据包:"+packetHasDispatchSize);
		Log.d("debug","待发送的业务包:"+messageToSentSize);
		Log.d("debug","已接收的业务包:"+messageHasRecvSize);
		Log.d("debug","已处理的数据块编号缓冲区大小："+dataNumberBufferSize);
	}

	/**
	 * 终止消息传递发送接收服务
	 * <dl>
	 * <dt>该线程服务操作步骤如下：</dt>
	 * <dd>1.设置线程终止标识</dd>
	 * <dd>2.中断线程服务</dd>
	 * <dd>3.停止数据包收发服务</dd>
	 * </dl>
	 */
	public void stopMessenger() {
		// 未成功启动时没有可停止的线程
		if(this.packetSenderRunnable==null) return;
		// 线程停止
		this.packetSenderRunnable.shutDownThread();
		// All flags are cleared before any interrupt, so a thread woken from wait() by its
		// interrupt finds its flag already false and returns.
		this.packetReSenderRunnable.shutDownThread();
		this.unPackRunnable.shutDownThread();
		this.messageSenderRunnable.shutDownThread();
		this.messageDispatcherRunnable.shutDownThread();
		this.recoverRunnable.shutDownThread();
		// 线程服务停止
		this.packetSenderThread.interrupt();
		this.packetReSenderThread.interrupt();
		this.unPackThread.interrupt();
		this.messageSenderThread.interrupt();
		this.messageDispatcherThread.interrupt();
		this.recoverThread.interrupt();
		// 数据包收发始服务停止
		this.udpPacket.stopService();
	}
}
