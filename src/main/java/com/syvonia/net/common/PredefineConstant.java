/*
 * Groups the protocol's fixed settings in nested classes: the package header size and body limit
 * used when packing, content type codes, the map from content type to message class, queue length
 * limits, and connection timing.
 */
package com.syvonia.net.common;

import com.syvonia.net.biz.msg.impl.JsonMessage;
import com.syvonia.net.biz.msg.impl.MediaMessage;
import com.syvonia.net.biz.msg.impl.SerializableMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量信息
 * 
 *
 */
public final class PredefineConstant {
	public static final class package_define{
		/**
		 * 定义包头的长度
		 */
		public static final int     packageHeaderLength = 
			    	8 //客户端的Id
			    	+ 1 //包含的内容的类型的包的内容0--Json,1--Media,2--对象
			    	+ 8 //包含内容生成时的数据号，用来标示一个数据
			    	+ 4 //包的自身序列号，从0开始
			    	+ 4 //该包所在的消息所含有的总的包数
			    	+ 4 //包的校验码
			    	+ 4; //当前包的包体部分的长度
		/**
		 * 定义一个数据包的最大长度Math.pow(2, 12)
		 */
		public static final int packageMaxLength= 4096;
		/**
		 * The seven header fields sum to 33 bytes and the package limit is 4096 bytes, so bodies
		 * are capped at 4096-33 = 4063 bytes, the value Pack.subpackage splits on.
		 */
		public static final int packageBodyMaxLength= packageMaxLength-packageHeaderLength;
		/**
		 * 包重发的间隔时间
		 */
		public static final int RESEND_INTERVAL_TIME = 200;
	}
	/**
	 * 数据的类型
	 *
	 */
	public static final class data_type{
		/**
		 * Codes 0 to 2 label message content and double as the keys of messageMap; the negative
		 * codes REPLIES and RESEND have no entry there.
		 */
		public static final byte JSON = 0x00;
		public static final byte MEDIA = 0x01;
		public static final byte SERIALIZABLE_OBJECT = 0x02;
		/**
		 * 回应包的类型
		 */
		public static final byte REPLIES = -1;
		
		/**
		 * 重发包的类型
		 */
		public static final byte RESEND = -2;
	}
	/**
	 * 封装消息的类型
	 *
	 */
	public static final class message_config{
		/**
		 * Filled once when message_config is first loaded, giving a HashMap that maps each content
		 * type byte to its message class.
		 */
		public static final Map<Byte, Class> messageMap=getMap();
		
		private static Map<Byte, Class> getMap(){
			Map<Byte, Class> res=new HashMap<Byte, Class>();
			res.put(data_type.JSON, JsonMessage.class);
			res.put(data_type.MEDIA, MediaMessage.class);
			res.put(data_type.SERIALIZABLE_OBJECT, SerializableMessage.class);
			return res;
		}
	}
	/**
	 * 消息队列长度定义
	 *
	 */
	public static final class queue_config{
		//PACKET_TO_SEND的最大长度
		public static final int PACKET_TO_SEND_MAX_LENGTH;

		//PACKET_HAS_SEND的最大长度
		public static final int PACKET_HAS_SEND_MAX_LENGTH;
		
		//PACKET_HAS_RECV的最大长度
		public static final int PACKET_HAS_RECV_MAX_LENGTH;
		//PACKET_HAS_DISPATCH_MAX_LENGTH的最大长度
		public static final int PACKET_HAS_DISPATCH_MAX_LENGTH;
		
		//MESSAGE_TO_SENT的最大长度
		public static final int MESSAGE_TO_SENT_MAX_LENGTH;
		//MESSAGE_HAS_RECV的最大长度
		public static final int MESSAGE_HAS_RECV_MAX_LENGTH;
		
		//DATA_NUMBER_BUFFER的最大长度
		public static final int DATA_NUMBER_BUFFER_MAX_LENGTH;
		
		static{
			// The packet and message queues get Integer.MAX_VALUE as their length, so only the
			// data number buffer has a practical cap here.
			PACKET_TO_SEND_MAX_LENGTH=Integer.MAX_VALUE;
			PACKET_HAS_SEND_MAX_LENGTH=Integer.MAX_VALUE;
			PACKET_HAS_RECV_MAX_LENGTH=Integer.MAX_VALUE;
			PACKET_HAS_DISPATCH_MAX_LENGTH=Integer.MAX_VALUE;
			MESSAGE_TO_SENT_MAX_LENGTH=Integer.MAX_VALUE;
			MESSAGE_HAS_RECV_MAX_LENGTH=Integer.MAX_VALUE;
			// Must hold the numbers of the messages completed while their late resends can still
			// come (30 resends, 200 ms apart); reached, the oldest number is dropped.
			DATA_NUMBER_BUFFER_MAX_LENGTH=10000;
		}
	}
	/**
	 * 长连接的心跳参数设置
	 *
	 */
	public static final class conn_config{
		/**
		 * 连接重发的次数，超过该次数，关闭连接
		 */
		public static final int MAX_SEND_COUNT;
		/**
		 * 长连接的最大回复间隔
		 * 超过该间隔（毫秒）即认为掉线
		 */
		public static final int MAX_RECV_INTERVAL;
		static{
			// Thirty sends 200 ms apart span 6000 ms, and a MAX_RECV_INTERVAL of 30000 ms means 30
			// seconds without a reply.
			MAX_SEND_COUNT = 30;
			MAX_RECV_INTERVAL = 30000;
		}
	}
}
