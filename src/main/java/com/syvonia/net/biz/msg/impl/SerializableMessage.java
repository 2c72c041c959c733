/*
 * Carries one command string and one Serializable object, converted to and from a single-entry
 * layout: a 4-byte UInt32 total that counts itself, a 4-byte command length, the command bytes, a
 * 4-byte length of the object's bytes from SerializableUtil, and those bytes. fromBytes reads the
 * parts in that order and replaces both fields.
 */
package com.syvonia.net.biz.msg.impl;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.pack.datatype.UInt32;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.util.ByteArray;
import com.syvonia.net.util.SerializableUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class SerializableMessage implements BasicMessage{
	String cmd;
	Serializable serializable;
	
	public SerializableMessage(){
		
	}
	
	public SerializableMessage(String cmd,Serializable serializable) {
		this.cmd = cmd;
		this.serializable = serializable;
	}
	
	@Override
	public byte[] toBytes() {
		// Placeholder header, overwritten with the full length once all parts are joined.
		byte[] bytes = new byte[4];
		
		// cmd must be non-null here, or getBytes throws NullPointerException; its length uses the
		// platform default charset, as does the String built in fromBytes.
		UInt32 cmdLength = new UInt32(cmd.getBytes().length);
		byte[] cmdLengthBytes = cmdLength.getBytes();
		byte[] serializableBytes = SerializableUtil.getBytesFromSerializable(serializable);
		UInt32 serializableBytesLength = new UInt32(serializableBytes.length);
		
		bytes = ByteArray.joinTwoArray(bytes, cmdLengthBytes);
		bytes = ByteArray.joinTwoArray(bytes, cmd.getBytes());
		bytes = ByteArray.joinTwoArray(bytes, serializableBytesLength.getBytes());
		bytes = ByteArray.joinTwoArray(bytes, serializableBytes);
		
		// With cmd "go" and 10 object bytes the total is 4+4+2+4+10 = 24.
		UInt32 totalLength = new UInt32(bytes.length);
		updateTotalLength(bytes, totalLength.getBytes());
		
		return bytes;
	}
	
	private void updateTotalLength(byte[] source, byte[] totalLength) {
		source[0] = totalLength[0];
		source[1] = totalLength[1];
		source[2] = totalLength[2];
		source[3] = totalLength[3];
	}

	@Override
	public byte getMessageType() {
		return PredefineConstant.data_type.SERIALIZABLE_OBJECT;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
		// The total is read only to move past the header; decoding relies on the two inner length
		// fields instead.
		byte[] totalLengthBytes = new byte[4];
		try {
			bai.read(totalLengthBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] cmdLengthBytes = new byte[4];
		try {
			bai.read(cmdLengthBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long cmdLength = new UInt32(cmdLengthBytes).getLong();
		
		byte[] cmdBytes = new byte[(int)cmdLength];
		try {
			bai.read(cmdBytes);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		byte[] serializableLengthBytes = new byte[4];
		try {
			bai.read(serializableLengthBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long serializableBytesLength = new UInt32(serializableLengthBytes).getLong();
		
		byte[] serializableBytes = new byte[(int)serializableBytesLength];
		try {
			bai.read(serializableBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.cmd = new String(cmdBytes);
		// The cast means a decoded value that is not Serializable throws ClassCastException, while
		// null passes through.
		this.serializable = (Serializable) SerializableUtil.getSerializableFromBytes(serializableBytes);
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public Serializable getSerializable() {
		return serializable;
	}

	public void setSerializable(Serializable serializable) {
		this.serializable = serializable;
	}

}
