/*
 * Builds a BasicMessage from bytes by looking up the class registered for a type byte and letting
 * a new instance decode itself.
 */
package com.syvonia.net.biz.msg;

import com.syvonia.net.common.PredefineConstant;

public class MessageFactory {
	/**
	 * 将字节数组转成消息类型所对应的实体
	 * @param bytes 消息内容
	 * @param messageType 消息类型
	 */
	@SuppressWarnings("rawtypes")
	public static BasicMessage fromBytes(byte[] bytes, byte messageType) {
		BasicMessage bm = null;
		
		// An unmapped type, or a failed no-argument instantiation, leaves the result null.
		Class cl = PredefineConstant.message_config.messageMap.get(messageType);
		if(cl != null) {
			try {
				bm = (BasicMessage) cl.newInstance();
				bm.fromBytes(bytes);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
}
