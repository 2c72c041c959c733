package com.syvonia.net.biz.msg;

/**
 * 消息的基本接口
 */
public interface BasicMessage {
	/**
	 * 将字节数组转成消息类型所对应的实体。
	 * @param bs 待转换内容
	 */
	void fromBytes(byte[] bs);
	/**
	 * 将消息实体转成对应的字节数组
	 * @return 字节数组
	 */
	byte[] toBytes();
	/**
	 * 获取消息类型
	 */
	byte getMessageType();
}
